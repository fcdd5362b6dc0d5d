/*
 * Tests the migration of epa_processpermsetting rows into epa_dynamicpermission records.
 * migratePermissionData takes a fresh epa_dynpermupdaterecord flag row, optionally with a list of
 * setting ids. A run leaves a status row for each setting plus one for the flag: 1 on success, -1
 * on failure, with the reason in exceptiondesc. Tests inspect the perconfigentry rows of the
 * resulting records, including the JSON text in fieldconfiguration_tag.
 */
package kd.opmc.epa.business.application.dynpermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.MigrateDynPermissionConfigService;

/** The old process-permission settings migrated to dynamic permissions, on examples/dyn-permission.json. */
class MigrateDynPermissionConfigServiceTest {

    private final MigrateDynPermissionConfigService service = new MigrateDynPermissionConfigService();

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/dyn-permission.json");
        Host.user(1L);
    }

    /**
     * Only the id is set. The status later read back for this id belongs to the run as a whole.
     */
    private static DynamicObject flag(long id) {
        DynamicObject flag = BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
        flag.set("id", id);
        return flag;
    }

    private static DynamicObjectCollection entries(long id) {
        return Host.rows("epa_dynamicpermission", new QFilter("id", "=", id)).get(0)
            .getDynamicObjectCollection("perconfigentry");
    }

    private static Map<Long, String> records() {
        Map<Long, String> status = new HashMap<>();
        Host.rows("epa_dynpermupdaterecord").forEach(r -> status.put(r.getLong("id"), r.getString("status")));
        return status;
    }

    @Test
    void eachSettingMigratedAndFailuresRecordedWithWhy() {
        service.migratePermissionData(flag(1000000L));
        DynamicObjectCollection managers = entries(850);
        assertEquals(2, managers.size(), "the overall score is left out on the cross-scoring node 3202");
        assertEquals(3000L, managers.get(0).getLong("flowid"));
        String fields = managers.get(1).getString("fieldconfiguration_tag");
        // Field settings are stored as JSON text, so the test checks that key-value fragments are
        // contained rather than parsing it.
        assertTrue(fields.contains("\"areaFieldInsId\":1650") && fields.contains("\"viewSets\":\"221\""), fields);
        assertTrue(fields.contains("总等级"), "505 has no field of form 300, so it is named as the adjusted rank");
        assertEquals(8L, entries(851).get(0).getLong("passnodeid"));
        // The flag row holds -1 because setting 852 failed. In the last test, with 852 removed,
        // the flag holds 1.
        assertEquals(Map.of(850L, "1", 851L, "1", 852L, "-1", 1000000L, "-1"), records());
        DynamicObject failed = Host.rows("epa_dynpermupdaterecord", new QFilter("id", "=", 852L)).get(0);
        // The failure reason mentions perfWorkflow, and the failed record keeps the setting's
        // name.
        assertTrue(failed.getString("exceptiondesc").contains("perfWorkflow"), failed.getString("exceptiondesc"));
        assertEquals("2025 plan", failed.getString("name"));
    }

    @Test
    void theBatchScoreNodeGetsItsFixedFieldSettingsOnAreaPageFive() {
        // Before migrating, a content area is added directly to setting 851 on area page 5, with
        // area instance 1600 and one displayed field, 202.
        DynamicObject area = Store.row("epa_processpermsetting", 851L).getDynamicObjectCollection("contentareaentry").addNew();
        area.set("pflowdefnode", 1500000000000000000L);
        area.set("areapage", 5L);
        area.set("areapageinsid", 1600L);
        DynamicObject field = area.getDynamicObjectCollection("contentfieldentry").addNew();
        field.set("areafield", 202L);
        field.set("fielddisplayitem", true);
        service.migratePermissionData(flag(1000000L));
        // The migrated entry for that node carries buttonSets 3 and viewSets 202050.
        String fields = entries(851).stream().filter(e -> e.getLong("passnodeid") == 1500000000000000000L)
            .findFirst().get().getString("fieldconfiguration_tag");
        assertTrue(fields.contains("\"buttonSets\":3") && fields.contains("\"viewSets\":\"202050\""), fields);
    }

    @Test
    void listedSettingsMigratedAgain() {
        // With 852 removed, every setting migrates, so the flag's status is 1.
        Store.remove("epa_processpermsetting", 852L);
        service.migratePermissionData(flag(1000000L));
        assertEquals("1", records().get(1000000L));
        // 850's entries are cleared and 851 is removed, then only ids 850 and 777 are migrated,
        // passed in a mutable list. 850 regains its two entries, 851 is not recreated because it
        // was not listed, and 777 does not fail the run.
        Store.row("epa_dynamicpermission", 850L).getDynamicObjectCollection("perconfigentry").clear();
        Store.remove("epa_dynamicpermission", 851L);
        service.migratePermissionData(new ArrayList<>(List.of(850L, 777L)), flag(1000001L));
        assertEquals(2, entries(850).size(), "850 is migrated again");
        assertEquals(0, Host.rows("epa_dynamicpermission", new QFilter("id", "=", 851L)).size());
        assertEquals("1", records().get(1000001L));
    }
}
