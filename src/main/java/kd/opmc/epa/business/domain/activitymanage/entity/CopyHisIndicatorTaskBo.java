/*
 * Carries the working state for copying historical indicators from a source to a target. It holds
 * the target DynamicObject array, source DynamicObjects keyed by Long id, and source and target
 * area mappings keyed by String. It also holds a Long-to-String area map, the list of successful
 * object ids, assessment-form maps for both sides, a per-object area map, and a single source and
 * target assessment form. Every field starts as null, and each setter stores the given reference
 * without copying it, so changes made through either reference are seen by the other.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;

public class CopyHisIndicatorTaskBo {

    private DynamicObject[] copyToDynamicObjects;

    /**
     * Source objects looked up by Long id, as the counterpart to the target array above.
     */
    private Map<Long, DynamicObject> copyFromDycMaps;

    /**
     * Source-side area mappings keyed by String; copyToAreaMap has the same shape for the target
     * side.
     */
    private Map<String,AreaNameMappingBo> copyFromAreaMap;

    private Map<String,AreaNameMappingBo> copyToAreaMap;

    /**
     * Maps a Long id to a String; this is the only map here keyed from id to text.
     */
    private Map<Long,String> copyToAreaRegIdMap;

    private List<Long> successObjList;

    /**
     * These fields have no access modifier, so code in the same package can read or replace them
     * directly without going through the accessors.
     */
    Map<Long, DynamicObject> toActivityAssessFromMaps;
    Map<Long, DynamicObject> fromActivityAssessFromMaps;

    /**
     * Nests area maps one level deeper, giving each Long key its own String-to-AreaNameMappingBo
     * map shaped like copyFromAreaMap.
     */
    Map<Long, Map<String,AreaNameMappingBo>> copyFromObjAreaMap;

    DynamicObject copyToAssessFormDy;
    DynamicObject copyFromAssessFormDy;

    public DynamicObject getCopyToAssessFormDy() {
        return copyToAssessFormDy;
    }

    public void setCopyToAssessFormDy(DynamicObject copyToAssessFormDy) {
        this.copyToAssessFormDy = copyToAssessFormDy;
    }

    public DynamicObject getCopyFromAssessFormDy() {
        return copyFromAssessFormDy;
    }

    public void setCopyFromAssessFormDy(DynamicObject copyFromAssessFormDy) {
        this.copyFromAssessFormDy = copyFromAssessFormDy;
    }

    public Map<Long, Map<String, AreaNameMappingBo>> getCopyFromObjAreaMap() {
        return copyFromObjAreaMap;
    }

    public void setCopyFromObjAreaMap(Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap) {
        this.copyFromObjAreaMap = copyFromObjAreaMap;
    }

    public Map<Long, DynamicObject> getToActivityAssessFromMaps() {
        return toActivityAssessFromMaps;
    }

    public void setToActivityAssessFromMaps(Map<Long, DynamicObject> toActivityAssessFromMaps) {
        this.toActivityAssessFromMaps = toActivityAssessFromMaps;
    }

    public Map<Long, DynamicObject> getFromActivityAssessFromMaps() {
        return fromActivityAssessFromMaps;
    }

    public void setFromActivityAssessFromMaps(Map<Long, DynamicObject> fromActivityAssessFromMaps) {
        this.fromActivityAssessFromMaps = fromActivityAssessFromMaps;
    }

    public List<Long> getSuccessObjList() {
        return successObjList;
    }

    public void setSuccessObjList(List<Long> successObjList) {
        this.successObjList = successObjList;
    }

    public DynamicObject[] getCopyToDynamicObjects() {
        return copyToDynamicObjects;
    }

    public void setCopyToDynamicObjects(DynamicObject[] copyToDynamicObjects) {
        this.copyToDynamicObjects = copyToDynamicObjects;
    }

    public Map<Long, DynamicObject> getCopyFromDycMaps() {
        return copyFromDycMaps;
    }

    public void setCopyFromDycMaps(Map<Long, DynamicObject> copyFromDycMaps) {
        this.copyFromDycMaps = copyFromDycMaps;
    }

    public Map<String, AreaNameMappingBo> getCopyFromAreaMap() {
        return copyFromAreaMap;
    }

    public void setCopyFromAreaMap(Map<String, AreaNameMappingBo> copyFromAreaMap) {
        this.copyFromAreaMap = copyFromAreaMap;
    }

    public Map<String, AreaNameMappingBo> getCopyToAreaMap() {
        return copyToAreaMap;
    }

    public void setCopyToAreaMap(Map<String, AreaNameMappingBo> copyToAreaMap) {
        this.copyToAreaMap = copyToAreaMap;
    }

    public Map<Long, String> getCopyToAreaRegIdMap() {
        return copyToAreaRegIdMap;
    }

    public void setCopyToAreaRegIdMap(Map<Long, String> copyToAreaRegIdMap) {
        this.copyToAreaRegIdMap = copyToAreaRegIdMap;
    }
}
