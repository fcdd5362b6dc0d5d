/*
 * Builds two static lookups when the class loads. The first maps
 * activity-nodetypeid-nodeparameter-scorecontentid to the configured score show-area id and is
 * read from each settings row's score entries. The second is a fixed ordering number for each
 * score content type.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;

public class PermissionShowAreaMap extends AbstractPermissionMap{

    /**
     * Maps a four-part key to the id of the score show area configured for it.
     */
    private static final Map<String, Long> SHOW_AREA_MAP;

    /**
     * Maps a score content id to its display order and is not read from the database.
     */
    private static final Map<Long, Integer> SHOW_AREA_SEQ_MAP;

    static {
        SHOW_AREA_MAP = new HashMap<>();
        SHOW_AREA_SEQ_MAP = new HashMap<>();
        DynamicObject[] dynamicObjects = PERFORMACE_SETTINGS_ENTITYSERVICE.queryShowAreaPermission();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("scoreentry");
            for (DynamicObject objects : entryEntity) {
                // 组装key
                StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("activity")).append("-")
                        .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                        .append(dynamicObject.getString("nodeparameter")).append("-");
                // The last key part is the score content id of the entry's show area, so there is
                // one key per content type per node setting.
                stringBuilder.append(objects.getLong("scoreshowareaid.scorecontent.id"));
                // putIfAbsent keeps the first show area met for a key, so later entries with the
                // same content are ignored.
                SHOW_AREA_MAP.putIfAbsent(stringBuilder.toString(),objects.getLong("scoreshowareaid.id"));
            }
        }
        // Sequence numbers step by 10, from 10 for EVALSCORE to 70 for OTHER_EVA.
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.EVALSCORE.getValue(), 10);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.EVALDESC.getValue(), 20);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.OLE.getValue(), 30);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.OSE.getValue(), 40);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.EVAL.getValue(), 50);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.WEIGHT.getValue(), 60);
        SHOW_AREA_SEQ_MAP.put(ScoreContentEnum.OTHER_EVA.getValue(), 70);
    }

    /**
     * @param key
     * 界面code-节点类型ID-节点角色-评分内容ID
     *
     */
    public static Long getAreaDisplayMapValue(String key){
        return SHOW_AREA_MAP.get(key);
    }

    /**
     * Returns null for a content id that is not in the fixed table above.
     */
    public static Integer getAreaSeqMapValue(Long key){
        return SHOW_AREA_SEQ_MAP.get(key);
    }

}
