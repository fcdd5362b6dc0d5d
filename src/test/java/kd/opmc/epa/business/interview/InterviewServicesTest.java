/*
 * Drives the interview services against activity 601 after AddInterObjTask has created interviews
 * for evaluation objects 200 and 201. The test walks one order of calls: set the activity running,
 * read the counts, finish one interview, delete the other, then end the activity. Status and
 * counts are checked after each step.
 */
package kd.opmc.epa.business.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;

/** The interview services that the UI calls, on an activity whose interviews AddInterObjTask added. */
class InterviewServicesTest {

    private static String status(long act) {
        return Host.rows("epa_interactconf", new QFilter("id", "=", act)).get(0).getString("activitystatus");
    }

    @Test
    void activityRunsAndEndsOnlyWhenNoInterviewIsOpen() throws Exception {
        Host.seed("examples/interview-jobs.json");
        Host.user(1L);
        Host.run("kd.opmc.epa.business.task.AddInterObjTask",
                Map.of("evalobjlist", new ArrayList<>(List.of(200L, 201L)), "activity", 601L));
        InterviewActivityConfApplication conf = InterviewActivityConfApplication.getInstance();
        InterviewObjApplication objApp = InterviewObjApplication.getInstance();
        // After the update, the activity with its two new interviews reads "20".
        conf.updateIntActivityStatus(601L);
        assertEquals("20", status(601L));
        assertEquals(Map.of("10", 2), conf.queryObjCountGroupByStatus(601L));
        // checkEndIntStatus answers true while both interviews are at "10" and false once the only
        // one left is at "30".
        assertTrue(conf.checkEndIntStatus(601L));

        List<DynamicObject> objs = Host.rows("epa_interobj");
        // Interviews are picked by position from the list read before the deletion, so objs.get(1)
        // still holds the deleted row below.
        objApp.finishIntview(List.of(objs.get(0).getLong("id")));
        objApp.deleteInterObj(new DynamicObject[] {objs.get(1)});
        List<DynamicObject> left = Host.rows("epa_interobj");
        assertEquals(1, left.size());
        assertEquals("30", left.get(0).getString("interstatus"));
        // Deleting an interview also removes its flow instance row in pbs_flowruproc.
        assertTrue(Host.rows("pbs_flowruproc", new QFilter("id", "=", objs.get(1).getLong("interflowins"))).isEmpty());
        // The counts for 601 now cover only the remaining interview, which counts as completed.
        assertEquals(Map.of("completed", 1, "have_in_hand", 0, "not_started", 0, "all", 1),
                conf.queryCountByInteractId(List.of(601L)).get(601L));
        assertFalse(conf.checkEndIntStatus(601L));
        // Ending the activity moves it to "30".
        conf.endActivity(601L);
        assertEquals("30", status(601L));
    }
}
