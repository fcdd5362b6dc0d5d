/*
 * Tests adding pmd_perffile rows to scheme 10 as assessment objects, listing them by activity, and
 * deleting them by file or by organization, on the rules-and-schemes seed. stored renders every
 * epa_assessobject row as perfile id:startcycle-endcycle/datasource, so a whole table state fits
 * in one string that an assertion can compare.
 */
package kd.opmc.epa.business.application.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

class AssessObjectApplicationServiceTest {

    private final AssessObjectApplicationService objects = AssessObjectApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/rules-and-schemes.json");
        Host.user(1L);
    }

    private static String stored() {
        // Missing values print as null, as in 60:2026Y-null/null.
        return Host.rows("epa_assessobject").stream().map(o -> o.getLong("perfile.id") + ":" + o.getString("startcycle")
                + "-" + o.getString("endcycle") + "/" + o.getString("datasource")).collect(Collectors.joining(" "));
    }

    private static DynamicObjectCollection selected(Long... perfFileIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Long perfFileId : perfFileIds) {
            // Each selected row is taken from the second epa_assessobject_joinin row with its
            // perffile replaced, so its other fields come from that row. The lookup throws if
            // fewer than two rows exist.
            DynamicObject row = Host.rows("epa_assessobject_joinin").get(1);
            row.set("perffile", Host.rows("pmd_perffile", new QFilter("id", "=", perfFileId)).get(0));
            rows.add(row);
        }
        return rows;
    }

    @Test
    void selectedFilesJoinTheSchemeAndObjectsAreListedCountedAndDeleted() {
        // Saving files 60 and 62 returns two rows. 61 was already stored, and only 62 gets an end
        // cycle and datasource 10.
        assertEquals(2, objects.saveAssessObject(10L, selected(60L, 62L), null).length);
        assertEquals("60:2026Y-null/null 61:2026Y-null/null 62:2026Y-2027Y/10", stored());
        DynamicObject activity = Host.rows("epa_activity").get(0);
        // With an activity, saveAssessObjectWithInput stores 63 with no cycles and datasource 20.
        // saveAssessObject then gives it start cycle 2026Y, which the check of the fourth row
        // shows.
        objects.saveAssessObjectWithInput(10L, selected(63L), activity);
        assertEquals("63:null-null/20", stored().split(" ")[3]);
        objects.saveAssessObject(10L, selected(63L), activity);
        assertEquals("63:2026Y-null/20", stored().split(" ")[3]);
        // An unknown scheme 99 gives null.
        assertNull(objects.saveAssessObject(99L, selected(60L), null));
        // Listing by activity returns 60, 62 and 63 but not 61.
        assertEquals(List.of(60L, 62L, 63L), java.util.Arrays.stream(objects.queryListByActivity(activity))
                .map(o -> o.getLong("perfile.id")).collect(Collectors.toList()));

        objects.deleteAssessObjectByPerfFileIdList(10L, List.of(62L));
        assertEquals(3, Host.rows("epa_assessobject").size());
    }

    @Test
    void orgDeletesExpandToLowerOrgsOnlyWhenAsked() {
        // The map pairs an org id with a flag. With false, only the objects of org 2 itself go,
        // leaving 61.
        objects.deleteAssObjByOrgNSchemeId(10L, Map.of(2L, false));
        assertEquals("61:2026Y/", Host.rows("epa_assessobject").stream()
                .map(o -> o.getLong("perfile.id") + ":" + o.getString("startcycle") + "/").collect(Collectors.joining()));
        objects.saveAssessObject(10L, selected(62L, 60L), null);
        // The lower-org delete with true removes 62 and keeps 61 and 60.
        objects.deleteOrgLowerAssObjByOrgNSchemeId(10L, Map.of(2L, true));
        assertEquals(List.of(61L, 60L), Host.rows("epa_assessobject").stream().map(o -> o.getLong("perfile.id"))
                .collect(Collectors.toList()));
        // The same org delete with true clears every remaining row.
        objects.deleteAssObjByOrgNSchemeId(10L, Map.of(2L, true));
        assertEquals(0, Host.rows("epa_assessobject").size());
    }
}
