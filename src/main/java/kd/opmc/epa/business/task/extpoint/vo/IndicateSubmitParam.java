/*
 * Bundles, as plain mutable state, the inputs for one operation: task records, evaluation and flow
 * records, an assessment form record, and several lookup maps and lists keyed mostly by Long ids.
 * Each setter stores the reference it is given and each getter returns that same reference, so
 * every holder shares the one collection or array; nothing is validated, and a field stays null
 * until its setter runs.
 */
package kd.opmc.epa.business.task.extpoint.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IndicateSubmitParam {
    /**
     * Maps one Long id to another; the caller's map is held as is, so entries it adds later are
     * visible here too.
     */
    private Map<Long, Long> evalObjTaskMap;
    /**
     * The array itself is kept, so element writes made through the getter change what every holder
     * of this object sees.
     */
    private DynamicObject[] taskDynamicObjects;
    private Map<Long, DynamicObject> taskIdUserDynamicObjectMap;
    private Map<Long, Boolean> isLastNodeMap;
    /**
     * Kept as a List, so any order and duplicates the caller supplies are preserved.
     */
    private List<Long> lockedTaskList;
    private Map<Long, String> personNameAndNumberMap;
    private List<DynamicObject> flowDynamicObject;
    private DynamicObject[] evalDynamicObject;
    private DynamicObject assessFormDynamicObject;
    /**
     * The only map here keyed by String, with a list of Strings per key rather than a single
     * value.
     */
    private Map<String, List<String>> indicatorMustInputMap;

    /**
     * Returns null when setIndicatorMustInputMap has not been called.
     */
    public Map<String, List<String>> getIndicatorMustInputMap() {
        return indicatorMustInputMap;
    }

    public void setIndicatorMustInputMap(Map<String, List<String>> indicatorMustInputMap) {
        this.indicatorMustInputMap = indicatorMustInputMap;
    }

    public Map<Long, Long> getEvalObjTaskMap() {
        return evalObjTaskMap;
    }

    public void setEvalObjTaskMap(Map<Long, Long> evalObjTaskMap) {
        this.evalObjTaskMap = evalObjTaskMap;
    }

    public DynamicObject[] getTaskDynamicObjects() {
        return taskDynamicObjects;
    }

    public void setTaskDynamicObjects(DynamicObject[] taskDynamicObjects) {
        this.taskDynamicObjects = taskDynamicObjects;
    }

    public Map<Long, DynamicObject> getTaskIdUserDynamicObjectMap() {
        return taskIdUserDynamicObjectMap;
    }

    public void setTaskIdUserDynamicObjectMap(Map<Long, DynamicObject> taskIdUserDynamicObjectMap) {
        this.taskIdUserDynamicObjectMap = taskIdUserDynamicObjectMap;
    }

    public Map<Long, Boolean> getIsLastNodeMap() {
        return isLastNodeMap;
    }

    public void setIsLastNodeMap(Map<Long, Boolean> isLastNodeMap) {
        this.isLastNodeMap = isLastNodeMap;
    }

    public List<Long> getLockedTaskList() {
        return lockedTaskList;
    }

    public void setLockedTaskList(List<Long> lockedTaskList) {
        this.lockedTaskList = lockedTaskList;
    }

    public Map<Long, String> getPersonNameAndNumberMap() {
        return personNameAndNumberMap;
    }

    public void setPersonNameAndNumberMap(Map<Long, String> personNameAndNumberMap) {
        this.personNameAndNumberMap = personNameAndNumberMap;
    }

    public List<DynamicObject> getFlowDynamicObject() {
        return flowDynamicObject;
    }

    public void setFlowDynamicObject(List<DynamicObject> flowDynamicObject) {
        this.flowDynamicObject = flowDynamicObject;
    }

    public DynamicObject[] getEvalDynamicObject() {
        return evalDynamicObject;
    }

    public void setEvalDynamicObject(DynamicObject[] evalDynamicObject) {
        this.evalDynamicObject = evalDynamicObject;
    }

    public DynamicObject getAssessFormDynamicObject() {
        return assessFormDynamicObject;
    }

    public void setAssessFormDynamicObject(DynamicObject assessFormDynamicObject) {
        this.assessFormDynamicObject = assessFormDynamicObject;
    }
}
