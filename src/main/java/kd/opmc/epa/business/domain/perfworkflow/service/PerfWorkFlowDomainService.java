/*
 * Answers which workflows are attached to a performance workflow record, combining two entity
 * services held as static singletons. Both query methods read the record's flowentry rows and keep
 * the enabled ones. They then ask the workflow entity service which of those flowvid ids have
 * publishstatus "20" and the requested workflowtype. queryAssFlowById returns the matching
 * flowentry rows themselves, while queryFlowById returns the boid of each matching workflow. The
 * remaining methods pass straight through to PerfWorkFlowEntityService.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class PerfWorkFlowDomainService {

    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    public PerfWorkFlowDomainService() {
    }

    public static PerfWorkFlowDomainService getInstance() {
        return ServiceFactory.getService(PerfWorkFlowDomainService.class);
    }

    /**
     * An unknown id yields an empty collection rather than null, unlike queryFlowById.
     */
    public DynamicObjectCollection queryAssFlowById(long perfWorkFlowId, String workFlowType) {
        DynamicObject perfWorkFlow = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlowId);
        if (perfWorkFlow == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Disabled rows are dropped before querying. A row's flowvid is the value looked up as id
        // in the workflow entity.
        List<Long> flowVid = flowEntry.stream().filter(entry -> entry.getBoolean("isenable")).map(flow -> flow.getLong("flowvid")).collect(Collectors.toList());
        // Only ids that are published with status "20" and have the requested workflow type
        // survive this filter.
        QFilter flowFilter = new QFilter("id", "in", flowVid).and("publishstatus","=", "20").and("workflowtype","=", workFlowType);
        DynamicObject[] workFlow = WORK_FLOW_ENTITY_SERVICE.query("id", new QFilter[]{flowFilter});
        Set<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toSet());
        // 判断流程的有效性
        return flowEntry.stream().filter(flow -> flowIds.contains(flow.getLong("flowvid"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public List<Long> queryFlowById(long perfWorkFlowId, String workFlowType) {
        DynamicObject perfWorkFlow = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlowId);
        if (perfWorkFlow == null) {
            // Returns null, not an empty list, when the record is missing, so callers must check
            // for null.
            return null;
        }
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        List<Long> flowVid = flowEntry.stream().filter(entry -> entry.getBoolean("isenable")).map(flow -> flow.getLong("flowvid")).collect(Collectors.toList());
        QFilter flowFilter = new QFilter("id", "in", flowVid).and("publishstatus","=", "20").and("workflowtype","=", workFlowType);
        DynamicObject[] workFlow = WORK_FLOW_ENTITY_SERVICE.query("id,boid", new QFilter[]{flowFilter});
        // Collects boid rather than id into a List, so equal boid values are not merged. The order
        // follows the query result.
        List<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("boid")).collect(Collectors.toList());
        return flowIds;
    }

    public DynamicObject loadSingleWorkFlow(long workFlowId) {
        return PERF_WORK_FLOW_ENTITY_SERVICE.loadSingle(workFlowId);
    }

    public DynamicObject getSourceDynamicObject(Long boId) {
        return PERF_WORK_FLOW_ENTITY_SERVICE.getSourceDynamicObject(boId);
    }

}
