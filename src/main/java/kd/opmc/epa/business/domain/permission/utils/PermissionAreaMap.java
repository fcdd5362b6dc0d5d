/*
 * Caches each area-level display and update setting from the performance settings entity in two
 * static maps, once per class load. Both maps are keyed by
 * activity-nodetypeid-nodeparameter-areaid. The lookups are plain map reads, while getAreaDisplay
 * and getAreaUpdate turn the stored code into a Boolean. Settings changed after the class is
 * loaded are not seen, because the maps are filled only in the static block.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.common.enums.per.AreaDisplayEnum;

public class PermissionAreaMap extends AbstractPermissionMap {

    /**
     * Both maps use the same keys, since each settings row writes to both.
     */
    private static final Map<String, String> AREA_DISPlAY_MAP;
    private static final Map<String, String> AREA_UPDATE_MAP;

    static {
        AREA_DISPlAY_MAP = new HashMap<>();
        AREA_UPDATE_MAP = new HashMap<>();

        // Runs during class initialisation, so a failing query here makes the class unusable.
        DynamicObject[] dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryAreaPermission();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The key is the four parts joined by "-", e.g. activity "x", node type 12, parameter
            // "p" and area 3 give "x-12-p-3". A later row with the same key overwrites an earlier
            // one, because put is used.
            AREA_DISPlAY_MAP.put(new StringBuilder(dynamicObject.getString("activity")).append("-")
                            .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                            .append(dynamicObject.getString("nodeparameter")).append("-")
                            .append(dynamicObject.getLong("areapageregid.id")).toString(),
                    dynamicObject.getString("areadisplay")
            );
            AREA_UPDATE_MAP.put(new StringBuilder(dynamicObject.getString("activity")).append("-")
                            .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                            .append(dynamicObject.getString("nodeparameter")).append("-")
                            .append(dynamicObject.getLong("areapageregid.id")).toString(),
                    dynamicObject.getString("areaupdate")
            );
        }
    }

    /**
     * @param key
     * 界面code-节点类型ID-节点角色-区域标识
     *
     */
    public static String getAreaDisplayMapValue(String key){
        return AREA_DISPlAY_MAP.get(key);
    }

    /**
     * @param key
     * 界面code-节点类型ID-节点角色-区域标识
     *
     */
    public static String getAreaUpdateMapValue(String key){
        return AREA_UPDATE_MAP.get(key);
    }

    /**
     * True when the stored code equals either OPEN_AND_DISABLED or OPEN_CAN_CLOSE. A missing key
     * gives null, which matches neither, so the result is false.
     */
    public static Boolean getAreaDisplay(String key ){
        String value = AREA_DISPlAY_MAP.get(key);
        if(AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)){
            return Boolean.TRUE;
        }
        if(AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Compares the update code against the same two AreaDisplayEnum values used for display.
     */
    public static Boolean getAreaUpdate(String key ){
        String value = AREA_UPDATE_MAP.get(key);
        if(AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)){
            return Boolean.TRUE;
        }
        if(AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


}
