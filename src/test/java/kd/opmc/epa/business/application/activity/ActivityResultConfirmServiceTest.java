/*
 * Tests ActivityResultConfirmService on the activity-life seed. startUpHandle moves objects into
 * result confirmation and returns a map from each refused id to its reason. terminalHandle takes a
 * mutable id list, abandons each object's workflow and returns the failures. The failing ids are
 * also removed from the list it was given. workflowHandle is protected, so the second test
 * overrides it to simulate an abandon failure.
 */
package kd.opmc.epa.business.application.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activity.ActivityResultConfirmService;

class ActivityResultConfirmServiceTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/activity-life.json");
        Host.user(1L);
    }

    /**
     * Each call reads the row again from Host, so assertions see what was persisted rather than an
     * earlier copy.
     */
    private static DynamicObject object(long id) {
        return Host.rows("epa_actevalobj", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void confirmationStartsThenEndsWithTheWorkflowAbandoned() {
        ActivityResultConfirmService confirm = new ActivityResultConfirmService();
        // Of the three ids, only 221 is refused; 220 and 222 start.
        Map<Long, String> refused = confirm.startUpHandle(List.of(220L, 221L, 222L));
        assertEquals(List.of(221L), new ArrayList<>(refused.keySet()));
        DynamicObject started = object(220L);
        // The whole tuple is compared as one string: node 8, node index 3, node status "20", cfsop
        // 90.5, cflop 2 and source "sop". A mismatch therefore shows every value at once.
        assertEquals("8 3 20 90.5 2 sop", started.getLong("assessnode.id") + " " + started.getInt("nodeindex") + " "
                + started.getString("nodestatus") + " " + started.get("cfsop") + " " + started.get("cflop") + " "
                + started.get("cfsopsource"));
        assertEquals(2, object(221L).getInt("nodeindex"));

        // A mutable copy is needed because terminalHandle may remove ids from the list.
        List<Long> ids = new ArrayList<>(List.of(220L, 222L));
        assertTrue(confirm.terminalHandle(ids).isEmpty());
        assertEquals("30", object(222L).getString("assessstaus"));
        assertNull(object(222L).get("assessnode"));
        // The workflow instance is found by business key "220", which is the object id as a
        // string.
        assertEquals("abandoned", Host.rows("wf_processinstance", new QFilter("businesskey", "=", "220")).get(0)
                .getString("state"));
        assertEquals(2, Host.rows("epa_actobjrecord", new QFilter("assessnode", "=", 8L)).size());
    }

    @Test
    void anObjectWhoseWorkflowCannotBeAbandonedIsNotConfirmed() {
        // This anonymous subclass reports 220 as failed without touching any workflow rows.
        ActivityResultConfirmService confirm = new ActivityResultConfirmService() {
            @Override
            protected void workflowHandle(List<String> workflowBusinessIdList, Map<Long, String> errorMap) {
                errorMap.put(220L, "abandon failed");
            }
        };
        confirm.startUpHandle(List.of(220L, 222L));
        List<Long> ids = new ArrayList<>(List.of(220L, 222L));
        // 220 is returned as a failure and dropped from ids, so only 222 is confirmed with status
        // "30". 220 keeps "20".
        assertEquals(List.of(220L), new ArrayList<>(confirm.terminalHandle(ids).keySet()));
        assertEquals(List.of(222L), ids);
        assertEquals("20 30", object(220L).getString("assessstaus") + " " + object(222L).getString("assessstaus"));
    }
}
