// Dynamic permission configuration and the migration of the old process-permission settings, called as the UI does.
import host.*;
import java.util.*;
import com.alibaba.fastjson.JSON;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.dynpermission.*;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.*;

Host.seed("examples/dyn-permission.json");
Host.user(1L);
var service = new DynPermissionConfigService();
void show(DynamicPermissionConfigVO vo) {
    if (vo == null) { System.out.println("  null"); return; }
    System.out.println("  id " + vo.getPermissionId() + " '" + vo.getPermissionName() + "' node->assess node " + vo.getFlowNodeWithAssnodeMap());
    new TreeMap<>(vo.getScopeAreaEntriesMap()).forEach((node, list) -> System.out.println("  scope " + node + ": " + JSON.toJSONString(list)));
    new TreeMap<>(vo.getContentAreaEntriesMap()).forEach((node, list) -> System.out.println("  content " + node + ": " + JSON.toJSONString(list)));
}
void rows(String entity, long... ids) {
    for (var r : Host.rows(entity)) {
        if (ids.length > 0 && Arrays.stream(ids).noneMatch(i -> i == r.getLong("id"))) continue;
        System.out.println("  " + entity + " " + r.getLong("id") + " '" + r.getString("name") + "' scheme " + r.getLong("excutescheme.id")
            + " form " + r.getLong("assessform.id") + " flow " + r.getLong("perfworkflow.id") + " bind " + r.getString("bindtype"));
        for (var e : r.getDynamicObjectCollection("perconfigentry")) {
            System.out.println("    node " + e.getLong("flowdefnodeid") + " pass " + e.getLong("passnodeid") + " flowv " + e.getLong("flowvid")
                + " type " + e.getString("configtype") + " " + e.getString("mainconfiguration")
                + (e.getString("fieldconfiguration_tag") == null ? "" : " fields " + e.getString("fieldconfiguration_tag")));
        }
    }
}

System.out.println("== read 800 whole, 800 at node 3202, 999 at node 3201 (no such record)");
show(service.getDynamicPermissions(800L, null));
show(service.getDynamicPermissions(800L, List.of(3202L)));
show(service.getDynamicPermissions(999L, List.of(3201L)));

System.out.println("== update 800 from its read config with a scope entry added to node 3202");
var vo800 = service.getDynamicPermissions(800L, null);
var added = new ScopeAreaEntry(); added.setScoreContentId(6L); added.setScoreShowAreaId(903L); added.setSeq(60);
vo800.getScopeAreaEntriesMap().get(3202L).add(added);
service.updateDynamicPermission(vo800);
service.updateDynamicPermission(null);
rows("epa_dynamicpermission", 800L);

System.out.println("== batchSave 800's config to schemes 20 (has 800) and 21 (bound to flow 201, so a new record)");
var batch = new DynamicPermissionBatchVo(service.getDynamicPermissions(800L, null), List.of(
    new BatchPermissionProperInfo(Host.rows("epa_executescheme", new QFilter("id", "=", 20L)).get(0), "plan copy", "B-20"),
    new BatchPermissionProperInfo(Host.rows("epa_executescheme", new QFilter("id", "=", 21L)).get(0), "pilot copy", "B-21")));
service.batchSave(batch);
rows("epa_dynamicpermission");
service.batchSave(new DynamicPermissionBatchVo(vo800, List.of()));
System.out.println("  an empty batch leaves " + Host.rows("epa_dynamicpermission").size() + " records");

System.out.println("== preset permissions of execute schemes 20 (target formulation shown) and 21 (hidden, no form)");
var preset20 = PresetPermissionUtils.setDynamicPermissionConfigVO(Host.rows("epa_executescheme", new QFilter("id", "=", 20L)).get(0));
show(preset20);
var preset21 = PresetPermissionUtils.setDynamicPermissionConfigVO(Host.rows("epa_executescheme", new QFilter("id", "=", 21L)).get(0), 201L, 0L);
show(preset21);

System.out.println("== insert: one config, then two with bind type 2, then an empty array and null");
long id20 = service.insertDynamicPermission(preset20);
rows("epa_dynamicpermission", id20);
Object[] saved = service.insertDynamicPermission(new DynamicPermissionConfigVO[] {preset20, preset21}, "2");
System.out.println("  saved " + saved.length);
System.out.println("  array overload gives " + service.insertDynamicPermission(new DynamicPermissionConfigVO[0])
    + ", null gives " + service.insertDynamicPermission((DynamicPermissionConfigVO) null));

System.out.println("== createNewObjFromSourceObj(810)");
long copy = service.createNewObjFromSourceObj(810L);
rows("epa_dynamicpermission", copy);

System.out.println("== getDynamicPermissionsWithNode: the UI's cached config of 800 and of 810, defaults filled where a node has no content");
var cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
cache.put("perm-800", JSON.toJSONString(service.getDynamicPermissions(800L, null)));
show(service.getDynamicPermissionsWithNode("perm-800"));
cache.put("perm-810", JSON.toJSONString(service.getDynamicPermissions(810L, null)));
show(service.getDynamicPermissionsWithNode("perm-810", "", 8L));
System.out.println("  the same with form 300 given");
cache.put("perm-810", JSON.toJSONString(service.getDynamicPermissions(810L, null)));
show(service.getDynamicPermissionsWithNode("perm-810", "300", 8L));

System.out.println("== a field shown (2) and updatable (1) with no required setting: insert, read, update, read again");
var withField = service.getDynamicPermissions(800L, null);
var field = withField.getContentAreaEntriesMap().get(3201L).get(0).getFieldEntries().get(0);
field.setFieldDisplaySetting("2"); field.setFieldUpdateSetting("1"); field.setFieldRequiredSetting(null);
long inserted = service.insertDynamicPermission(withField);
var readBack = service.getDynamicPermissions(inserted, null);
var f1 = readBack.getContentAreaEntriesMap().get(3201L).get(0).getFieldEntries().get(0);
System.out.println("  read: display " + f1.getFieldDisplaySetting() + ", update " + f1.getFieldUpdateSetting() + ", required " + f1.getFieldRequiredSetting());
service.updateDynamicPermission(readBack);
var f2 = service.getDynamicPermissions(inserted, null).getContentAreaEntriesMap().get(3201L).get(0).getFieldEntries().get(0);
System.out.println("  after update: display " + f2.getFieldDisplaySetting() + ", update " + f2.getFieldUpdateSetting() + ", required " + f2.getFieldRequiredSetting());

System.out.println("== MigrateDynPermissionConfigService.migratePermissionData(flag): 850, 851 and 852 (its workflow 299 is gone)");
var migrate = new MigrateDynPermissionConfigService();
var flag = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
flag.set("id", 1000000L);
migrate.migratePermissionData(flag);
rows("epa_dynamicpermission", 850L, 851L, 852L);
for (var r : Host.rows("epa_dynpermupdaterecord")) System.out.println("  record " + r.getLong("id") + " '" + r.getString("name")
    + "' status " + r.getString("status") + " " + r.getString("exceptiondesc"));

System.out.println("== migratePermissionData([850, 777], flag) again after 850's new record was removed");
Store.remove("epa_dynamicpermission", 850L);
var flag2 = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
flag2.set("id", 1000001L);
migrate.migratePermissionData(new ArrayList<>(List.of(850L, 777L)), flag2);
rows("epa_dynamicpermission", 850L);
for (var r : Host.rows("epa_dynpermupdaterecord")) System.out.println("  record " + r.getLong("id") + " status " + r.getString("status"));
/exit
