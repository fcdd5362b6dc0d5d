/*
 * Caches field-level display, update and required settings from the performance settings entity in
 * three static maps, filled once when the class loads. The static block calls initializeFieldMaps
 * for six areas. Each call picks the matching area query and stores each fieldentry row under
 * activity-nodetypeid-nodeparameter-fieldid. The getters either return the raw codes or turn them
 * into a Boolean by comparing them with the display, update and required enums.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;

public class PermissionFieldMap extends AbstractPermissionMap {

    /**
     * All three maps share the same keys, since each field entry writes to all three at once.
     */
    private static final Map<String, String> FIELD_DISPlAY_MAP;
    private static final Map<String, String> FIELD_UPDATE_MAP;
    private static final Map<String, String> FIELD_REQUIRED_MAP;

    static {
        FIELD_DISPlAY_MAP = new HashMap<>();
        FIELD_UPDATE_MAP = new HashMap<>();
        FIELD_REQUIRED_MAP = new HashMap<>();

        // Order matters here: putIfAbsent keeps the first value stored. If the same key came from
        // more than one area, the area loaded earlier in this list would win, e.g. EMPINFO over
        // SUM.
        initializeFieldMaps(AreaEnum.EMPINFO.getValue());
        initializeFieldMaps(AreaEnum.NORMINDCTR.getValue());
        initializeFieldMaps(AreaEnum.PLUSMINUS.getValue());
        initializeFieldMaps(AreaEnum.ATTACH.getValue());
        initializeFieldMaps(AreaEnum.CUSTOM.getValue());
        initializeFieldMaps(AreaEnum.SUM.getValue());
    }

    /**
     * Maps an AreaEnum value to its query. A value that matches none leaves dynamicObjects null,
     * and nothing is added.
     */
    private static void initializeFieldMaps(Long areaValue) {
        DynamicObject[] dynamicObjects = null;
        if (AreaEnum.EMPINFO.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryEmpFieldPermission();
        } else if (AreaEnum.NORMINDCTR.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryNormalFieldPermission();
        } else if (AreaEnum.PLUSMINUS.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryPlusFieldPermission();
        } else if (AreaEnum.CUSTOM.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryCustomFieldPermission();
        } else if (AreaEnum.ATTACH.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryAttachFieldPermission();
        } else if (AreaEnum.SUM.getValue().equals(areaValue)) {
            dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.querySumFieldPermission();
        }

        // The null check covers unmatched area values, and HRObjectUtils.isEmpty skips empty query
        // results.
        if (dynamicObjects != null && !HRObjectUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The common prefix activity-nodetypeid-nodeparameter- is built once per settings
                // row and shared by all its field entries.
                StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("activity")).append("-")
                        .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                        .append(dynamicObject.getString("nodeparameter")).append("-");
                DynamicObjectCollection fieldEntry = dynamicObject.getDynamicObjectCollection("fieldentry");
                for (DynamicObject entry : fieldEntry) {
                    // Each entry gets a copy of the prefix, so appending one field id does not
                    // change the prefix for the next entry. For example, prefix "x-12-p-" with
                    // field ids 7 and 8 gives "x-12-p-7" and "x-12-p-8".
                    StringBuilder fieldBuilder = new StringBuilder(stringBuilder);
                    String combinedKey = fieldBuilder.append(entry.getLong("areafieldregid.id")).toString();
                    // putIfAbsent keeps the first row seen for a key, unlike PermissionAreaMap,
                    // which overwrites.
                    FIELD_DISPlAY_MAP.putIfAbsent(combinedKey, entry.getString("fielddisplay"));
                    FIELD_UPDATE_MAP.putIfAbsent(combinedKey, entry.getString("fieldupdate"));
                    FIELD_REQUIRED_MAP.putIfAbsent(combinedKey, entry.getString("fieldrequired"));
                }
            }
        }
    }

    /**
     * @param key 界面code-节点类型ID-节点角色-字段标识
     */
    public static String getAreaDisplayMapValue(String key) {
        return FIELD_DISPlAY_MAP.get(key);
    }


    /**
     * @param key 界面code-节点类型ID-节点角色-字段标识
     */
    public static String getAreaUpdateMapValue(String key) {
        return FIELD_UPDATE_MAP.get(key);
    }

    /**
     * @param key 界面code-节点类型ID-节点角色-字段标识
     */
    public static String getAreaRequiredMapValue(String key) {
        return FIELD_REQUIRED_MAP.get(key);
    }

    /**
     * Four display codes count as visible. Any other code, or no entry for the key, gives false.
     */
    public static Boolean getAreaDisplay(String key) {
        String value = FIELD_DISPlAY_MAP.get(key);
        //可见且禁用
        if (FieldDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //可见且可编辑
        if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //区域控制
        if (FieldDisplayEnum.AREA_ABOUT.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //区域禁用
        if (FieldDisplayEnum.OPEN_AND_DISABLED_AREA.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Three FieldUpdateEnum codes give true. Anything else, including a missing key, gives false.
     */
    public static Boolean getAreaUpdate(String key) {
        String value = FIELD_UPDATE_MAP.get(key);
        //可见且禁用
        if (FieldUpdateEnum.OPEN_AND_DISABLED.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //可见且可编辑
        if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //区域控制
        if (FieldUpdateEnum.AREA_ABOUT.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Three FieldRequiredEnum codes give true. Anything else, including a missing key, gives
     * false.
     */
    public static Boolean getAreaRequired(String key) {
        String value = FIELD_REQUIRED_MAP.get(key);
        //可见且禁用
        if (FieldRequiredEnum.OPEN_AND_DISABLED.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //可见且可编辑
        if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        //区域控制
        if (FieldRequiredEnum.AREA_ABOUT.getValue().equals(value)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
