/*
 * Builds display-area entries for permission settings. For each score-content id, it looks up a
 * show-area id in PermissionShowAreaMap under a combined key. processScopeAreaEntry does this once
 * per flow node and stores each node's non-empty list in the config VO.
 * processResultAndCompleteAreaEntry does it once with zero node-type and node ids and returns the
 * list.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/**
 * 作用：用于对权限配置中的区域显示数据进行补充
 *
 */
public class ScopeAreaUtils {
    /**
     * 按流程节点对权限配置的区域显示数据进行补充
     */
    public static void processScopeAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId, DynamicObjectCollection flownodeIds, DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // A null node collection leaves the VO unchanged.
        if (flownodeIds != null) {
            for (DynamicObject dynamicObject : flownodeIds) {
                Long nodeTypeId = dynamicObject.getLong("nodetype.id");
                //        构建 一个初始容量等于areaFieldNameSet的大小的 List 对象
                List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
                //        遍历 areaFieldNameSet
                for (Long areaFieldNameId : areaFieldNameSet) {
                    // The key combines the assessment node, this flow node's type, the score
                    // content and the flow node's own id. A content with no display mapping for
                    // that combination is left out.
                    String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, nodeTypeId, areaFieldNameId, dynamicObject.getLong("id"));
                    if (PermissionShowAreaMap.getAreaDisplayMapValue(key) != null) {
                        ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                        scopeAreaEntry.setScoreContentId(areaFieldNameId);
                        scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
                        // The seq value depends only on the score content, not on the node, while
                        // the list itself follows the set's iteration order.
                        scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
                        list.add(scopeAreaEntry);
                    }
                }
                if (!list.isEmpty()) {
                    // Only nodes with at least one mapped content are written, so a node without
                    // mappings keeps whatever the map already held for it.
                    dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(dynamicObject.getLong("id"), list);
                }
            }
        }
    }

    /**
     * 用于对结果数据的权限进行补充
     */
    public static List<ScopeAreaEntry> processResultAndCompleteAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId) {
        //        构建 一个初始容量等于areaFieldNameSet的大小的 List 对象
        List<ScopeAreaEntry> list = new ArrayList<>(areaFieldNameSet.size());
        //        遍历 areaFieldNameSet
        for (Long areaFieldNameId : areaFieldNameSet) {
            // Zero in the node-type and node-id slots selects the display mappings registered with
            // zeros in those positions.
            String key = MapKeyUtils.getShowAreaCombineKey(assessNodeId, 0L, areaFieldNameId, 0L);
            if (PermissionShowAreaMap.getAreaDisplayMapValue(key) != null) {
                ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
                scopeAreaEntry.setScoreContentId(areaFieldNameId);
                scopeAreaEntry.setScoreShowAreaId(PermissionShowAreaMap.getAreaDisplayMapValue(key));
                scopeAreaEntry.setSeq(PermissionShowAreaMap.getAreaSeqMapValue(areaFieldNameId));
                list.add(scopeAreaEntry);
            }
        }
        // When no content has a mapping, the result is an empty list, not null.
        return list;
    }


}
