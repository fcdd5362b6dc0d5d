/*
 * Exercises the dynamic permission configuration service on the dyn-permission seed. It reads a
 * stored record into a DynamicPermissionConfigVO whose scope and content maps are keyed by flow
 * node id. It also builds preset permissions from an execute scheme, inserts one or many records,
 * updates, batch saves across schemes and copies a record. Finally, it reads a VO from the
 * distributed sessionless cache with default content added. Assertions compare stored entries as
 * node/configtype strings and scope entries as sorted score-show area ids.
 */
package kd.opmc.epa.business.application.dynpermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/** The dynamic permission configuration that the UI reads and writes, on examples/dyn-permission.json. */
class DynPermissionConfigServiceTest {

    private final DynPermissionConfigService service = new DynPermissionConfigService();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/dyn-permission.json");
        Host.user(1L);
    }

    private static DynamicObject row(String entity, long id) {
        return Host.rows(entity, new QFilter("id", "=", id)).get(0);
    }

    /** "node/configtype" of each permission entry of a record, in order. */
    private static List<String> entries(long id) {
        // Turns each perconfigentry row into flowdefnodeid/configtype, such as 3201/1, in stored
        // order, so tests can check both grouping and order.
        return row("epa_dynamicpermission", id).getDynamicObjectCollection("perconfigentry").stream()
            .map(e -> e.getLong("flowdefnodeid") + "/" + e.getString("configtype")).collect(Collectors.toList());
    }

    private static List<Long> shows(List<ScopeAreaEntry> scope) {
        // Sorting makes the assertions independent of the order in which the service lists scope
        // entries.
        return scope.stream().map(ScopeAreaEntry::getScoreShowAreaId).sorted().collect(Collectors.toList());
    }

    @Test
    void readGroupsTheEntriesByFlowNode() {
        // A null node list reads every node of record 800. Record 999 gives null even when a node
        // list is passed.
        DynamicPermissionConfigVO vo = service.getDynamicPermissions(800L, null);
        assertEquals("2026 plan permissions", vo.getPermissionName());
        // Flow node 3202 maps to node 4.
        assertEquals(4L, vo.getFlowNodeWithAssnodeMap().get(3202L));
        assertEquals(List.of(904L), shows(vo.getScopeAreaEntriesMap().get(3202L)));
        ContentAreaEntry area = vo.getContentAreaEntriesMap().get(3201L).get(0);
        assertEquals(1650L, area.getFieldEntries().get(0).getAreaFieldInsId());
        assertTrue(area.getFieldEntries().get(0).getFieldModify());
        assertNull(service.getDynamicPermissions(999L, List.of(3201L)));
    }

    @Test
    void presetPermissionsOfASchemeFollowTheSettingsAndAreInserted() {
        // The preset VO of scheme 20 exists only in memory here, and the insert further down
        // stores it.
        DynamicPermissionConfigVO vo = PresetPermissionUtils.setDynamicPermissionConfigVO(row("epa_executescheme", 20));
        assertEquals(List.of(902L, 903L), shows(vo.getScopeAreaEntriesMap().get(3201L)), "score and weight");
        assertEquals(List.of(904L), shows(vo.getScopeAreaEntriesMap().get(3202L)), "the cross-scoring node");
        assertEquals(List.of(905L), shows(vo.getScopeAreaEntriesMap().get(8L)), "result confirmation");
        ContentAreaEntry cross = vo.getContentAreaEntriesMap().get(3202L).get(0);
        assertEquals("Key results", cross.getAreapageInsname());
        assertFalse(cross.getAreaModify());
        ContentAreaEntry review = vo.getContentAreaEntriesMap().get(3301L).get(0);
        assertEquals("Weight", review.getFieldEntries().get(0).getAreaFieldName());
        assertTrue(review.getAreaModify(), "the reviewer of 3301 can edit");
        // The first content area of node 3201 is the fixed-named summary area, ahead of Key
        // results.
        assertEquals(List.of("汇总区", "Key results"), vo.getContentAreaEntriesMap().get(3201L).stream()
            .map(ContentAreaEntry::getAreapageInsname).collect(Collectors.toList()));

        // The overload with 201 and 0 yields no scope areas at all, and a content area on node 8
        // whose page id is the long constant asserted.
        DynamicPermissionConfigVO hidden = PresetPermissionUtils.setDynamicPermissionConfigVO(
            row("epa_executescheme", 21), 201L, 0L);
        assertTrue(hidden.getScopeAreaEntriesMap().isEmpty());
        assertEquals(1960097310314606592L, hidden.getContentAreaEntriesMap().get(8L).get(0).getAreapageId());

        // Insert returns the new record id. Entries come out as 3301 first, then 3201, 3202 and 8,
        // and within a node every configtype 1 entry precedes the configtype 2 entries.
        long id = service.insertDynamicPermission(vo);
        assertEquals(List.of("3301/2", "3201/1", "3201/1", "3201/2", "3201/2", "3202/1", "3202/2", "8/1", "8/2"),
            entries(id));
        // The array overload stores each VO with the given bindtype, here 2, and returns one id
        // per VO. The query that follows finds both stored records.
        assertEquals(2, service.insertDynamicPermission(new DynamicPermissionConfigVO[] {vo, hidden}, "2").length);
        assertEquals(2, Host.rows("epa_dynamicpermission", new QFilter("bindtype", "=", "2")).size());
        // The single-argument array overload given an empty array returns 0.
        assertEquals(0L, service.insertDynamicPermission(new DynamicPermissionConfigVO[0]));
    }

    @Test
    void updateRebuildsTheEntriesAndBatchSaveReachesEveryScheme() {
        DynamicPermissionConfigVO vo = service.getDynamicPermissions(800L, null);
        // The only scope entry of 3202 is dropped and a field's required setting is nulled before
        // updating. Afterwards just the 3201 entries remain, so update rebuilds the entries from
        // the VO rather than merging them into the stored ones.
        vo.getScopeAreaEntriesMap().get(3202L).remove(0);
        vo.getContentAreaEntriesMap().get(3201L).get(0).getFieldEntries().get(0).setFieldRequiredSetting(null);
        service.updateDynamicPermission(vo);
        assertEquals(List.of("3201/1", "3201/2"), entries(800));
        assertEquals("2", service.getDynamicPermissions(800L, null).getContentAreaEntriesMap().get(3201L).get(0)
            .getFieldEntries().get(0).getFieldUpdateSetting(), "a field without required setting keeps the others");

        // Record 810 is loaded, rebound to flow 200 and form 300, and given the 3201 scope of 800.
        // batchSave then writes it for each listed scheme: scheme 20's matching record 800 is
        // overwritten, and scheme 21 gets a new record numbered B-21 and named pilot.
        vo = service.getDynamicPermissions(810L, null);
        vo.setPerfWorkflow(row("epa_perfworkflow", 200));
        vo.setAssessForm(row("epa_assessform", 300));
        vo.getScopeAreaEntriesMap().put(3201L, service.getDynamicPermissions(800L, null).getScopeAreaEntriesMap().get(3201L));
        service.batchSave(new DynamicPermissionBatchVo(vo, List.of(
            new BatchPermissionProperInfo(row("epa_executescheme", 20), "plan", "B-20"),
            new BatchPermissionProperInfo(row("epa_executescheme", 21), "pilot", "B-21"))));
        assertEquals(List.of("3201/1", "8/1"), entries(800), "800 is the record of scheme 20, form 300 and flow 200");
        DynamicObject made = Host.rows("epa_dynamicpermission", new QFilter("number", "=", "B-21")).get(0);
        assertEquals(List.of("3201/1", "8/1"), entries(made.getLong("id")));
        assertEquals("pilot", made.getString("name"));
        assertEquals(List.of("8/1"), entries(810), "810 binds flow 201, so it is not scheme 21's match");

        // Copying record 810 returns a new id whose record has 810's entries and the name
        // asserted.
        long copy = service.createNewObjFromSourceObj(810L);
        assertEquals("pilot permissions", row("epa_dynamicpermission", copy).getString("name"));
        assertEquals(List.of("8/1"), entries(copy));
    }

    @Test
    void cachedConfigGetsDefaultsWhereANodeHasNoContent() {
        // The VO is put in the commonRegion cache as fastjson text, and
        // getDynamicPermissionsWithNode reads it back by key.
        var cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
        cache.put("test-800", JSON.toJSONString(service.getDynamicPermissions(800L, null)));
        // The read fills in a default content area for 3202, keeps 3201 as stored, and writes the
        // completed VO back under the same key.
        DynamicPermissionConfigVO vo = service.getDynamicPermissionsWithNode("test-800");
        assertEquals("Key results", vo.getContentAreaEntriesMap().get(3202L).get(0).getAreapageInsname());
        assertEquals(1, vo.getContentAreaEntriesMap().get(3201L).get(0).getFieldEntries().size(), "kept as stored");
        assertTrue(cache.get("test-800").contains("\"areaUpdateSetting\":\"0\""), "written back");

        cache.put("test-810", JSON.toJSONString(service.getDynamicPermissions(810L, null)));
        // With a form number and node 8, the default area depends on the form. An empty form gives
        // the fixed-named summary information area, and form 300 gives Key results.
        vo = service.getDynamicPermissionsWithNode("test-810", "", 8L);
        assertEquals("汇总信息区", vo.getContentAreaEntriesMap().get(8L).get(0).getAreapageInsname(), "no form");
        // The cache entry is reset because the previous read wrote its completed VO back under
        // this key.
        cache.put("test-810", JSON.toJSONString(service.getDynamicPermissions(810L, null)));
        vo = service.getDynamicPermissionsWithNode("test-810", "300", 8L);
        assertEquals("Key results", vo.getContentAreaEntriesMap().get(8L).get(0).getAreapageInsname(), "form 300");
    }
}
