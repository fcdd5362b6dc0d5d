/*
 * Covers the indicator group service on the indicator-group seed. It copies a group into an
 * activity together with its area instances, and refuses the copy when an area would be left
 * empty. It deletes a group with its instances and keeps each object's area rows in step with the
 * template entries. updateEvalObjByIndicGroupId then recomputes each object's assweight and
 * assscore. The last test checks which groups count as referenced and which indicator names clash.
 */
package kd.opmc.epa.business.application.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;

/** Indicator groups and the indicator entries of the objects' areas, as the UI calls them. */
class IndicatorGroupApplicationServiceTest {

    private final IndicatorGroupApplicationService groups = IndicatorGroupApplicationService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/indicator-groups.json");
        Host.user(1L);
    }

    private static DynamicObject one(String entity, long id) {
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    /**
     * Lists one field of every entryentity row of a stored record, in stored order.
     */
    private static List<String> entries(String entity, long id, String field) {
        return one(entity, id).getDynamicObjectCollection("entryentity").stream().map(e -> e.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void copiesAGroupWithItsIndicatorsAndRefusesOneWithAnEmptyArea() {
        // Copying group 700 into activity 101 with names Sales and Service yields a copy named
        // Sales（1） with no problems reported. Its two area instances are new records holding the
        // original indicators.
        Tuple<Long, List<String>> copy = groups.copyIndicatorGroup(groups.queryIndicatorGroup(700L),
                new HashSet<>(Set.of("Sales", "Service")), 101L);
        DynamicObject group = one("epa_indicatorgroup", copy.item1);
        assertEquals(List.of(), copy.item2);
        assertEquals("Sales（1）", group.getString("name"));
        assertEquals(101L, group.getLong("activity"));
        DynamicObjectCollection areas = group.getDynamicObjectCollection("indareaconfentry");
        assertEquals(List.of("Revenue", "Margin"), entries("epa_genareainstance", areas.get(0).getLong("areainstance"), "indctrname"));
        assertEquals(List.of("Award"), entries("epa_addsubareains", areas.get(1).getLong("areainstance"), "indctrname"));

        // Instances are counted before the refused copy to show that the refusal creates none.
        int instances = Host.rows("epa_genareainstance").size() + Host.rows("epa_addsubareains").size();
        // Group 701 is refused: the id comes back as 0, with two messages.
        copy = groups.copyIndicatorGroup(groups.queryIndicatorGroup(701L), new HashSet<>(Set.of("Sales")), 101L);
        assertEquals(0L, copy.item1);
        assertEquals(2, copy.item2.size());
        assertEquals(instances, Host.rows("epa_genareainstance").size() + Host.rows("epa_addsubareains").size());

        // Deleting group 700 also removes its area instances 800 and 801.
        groups.deleteIndicatorGroup(groups.queryIndicatorGroup(700L));
        assertTrue(Host.rows("epa_indicatorgroup", new QFilter("id", "=", 700L)).isEmpty());
        assertTrue(Host.rows("epa_genareainstance", new QFilter("id", "=", 800L)).isEmpty());
        assertTrue(Host.rows("epa_addsubareains", new QFilter("id", "=", 801L)).isEmpty());
    }

    @Test
    void objectAreasFollowTheTemplateAndTheScoresAreRecomputed() {
        // An unsaved entry Quality, id 8003, is added to template 800 and pushed to the object
        // areas. Area 850 then has a fourth seq, and area 851 has Quality after Revenue and
        // Margin.
        DynamicObjectCollection template = one("epa_genareainstance", 800L).getDynamicObjectCollection("entryentity");
        DynamicObject quality = template.addNew();
        quality.set("id", 8003L);
        quality.set("indctrname", "Quality");
        quality.set("weight", 20L);
        quality.set("indctrscore", 20L);
        groups.addObjIndicatorAreaEntry(2L, 800L, quality);
        assertEquals(List.of("1", "2", "3", "4"), entries("epa_objgenareains", 850L, "seq"));
        assertEquals(List.of("Revenue", "Margin", "Quality"), entries("epa_objgenareains", 851L, "indctrname"));

        // Revenue's template weight becomes 70 and is pushed, entry 8002 is deleted, and seqs are
        // renumbered 1 to 3. The objects of group 700 are then recomputed.
        template.get(0).set("weight", 70L);
        groups.updateObjIndicatorAreaEntry(2L, template.get(0));
        groups.deleteAndUpdateSeqObjIndicatorAreaEntry(2L, 800L, 8002L);
        groups.updateEvalObjByIndicGroupId(700L);
        assertEquals(List.of("Revenue", "Teamwork", "Quality"), entries("epa_objgenareains", 850L, "indctrname"));
        assertEquals(List.of("1", "2", "3"), entries("epa_objgenareains", 850L, "seq"));
        assertEquals(List.of("70", "20"), entries("epa_objgenareains", 851L, "realweight"));
        assertEquals("1.00", one("epa_actevalobj", 200L).getString("assweight"));
        assertEquals("90/100", one("epa_actevalobj", 200L).getString("assscore"));
        assertEquals("0.90", one("epa_actevalobj", 201L).getString("assweight"));
        assertEquals("80/100", one("epa_actevalobj", 201L).getString("assscore"));

        // Deleting template entry 8003 removes Quality from the object areas, and no
        // epa_objgenareaind row still points to 8003 through from.
        groups.deleteObjIndicatorAreaEntry(2L, 8003L);
        assertEquals(List.of("Revenue"), entries("epa_objgenareains", 851L, "indctrname"));
        assertTrue(Host.rows("epa_objgenareaind", new QFilter("from", "=", 8003L)).isEmpty());
    }

    @Test
    void onlyObjectsInTheActivityCountAsReferencesAndOnlyOwnIndicatorsAsNameClashes() {
        assertTrue(groups.isRefActevalObj(700L));
        assertTrue(groups.isProcessOrDistrActevalObj(700L));
        assertFalse(groups.isRefActevalObj(701L));
        assertFalse(groups.isProcessOrDistrActevalObj(701L));
        // True means a clash: Teamwork exists in an object area, while Revenue, which also comes
        // from template 800, is not counted.
        assertTrue(groups.checkNameIndicatorAreaEntry(2L, 800L, "Teamwork"));
        assertFalse(groups.checkNameIndicatorAreaEntry(2L, 800L, "Revenue"));
    }
}
