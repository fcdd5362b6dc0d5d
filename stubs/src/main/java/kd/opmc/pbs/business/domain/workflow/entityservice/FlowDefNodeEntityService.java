// Stand-in for the performance base's FlowDefNodeEntityService: the data calls on the definition nodes (entity pbs_flowdefnode, the nodeentry rows of pbs_flowdefproc: flowdefproc, entryseq, nodename, nodetype, crossscore, nodeweight) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefNodeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefnode");

    private static final FlowDefNodeEntityService INSTANCE = new FlowDefNodeEntityService();

    public static FlowDefNodeEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject getFlowDefNode(long id) {
        return queryOne(id);
    }

    public DynamicObject[] getFlowDefNode(List<Long> ids) {
        return query(null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The definition nodes of the process definitions that a workflow version lists, in entryseq order. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(long workflowId) {
        DynamicObjectCollection nodes = new DynamicObjectCollection(getDataEntityType(), null);
        DynamicObject workflow = WorkFlowEntityService.getInstance().queryOne(workflowId);
        if (workflow == null) {
            return nodes;
        }
        List<Long> procIds = new ArrayList<>();
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            procIds.add(entry.getLong("flowdefproc"));
        }
        nodes.addAll(Arrays.asList(query(null, new QFilter[] {new QFilter("flowdefproc", "in", procIds)},
                "entryseq asc")));
        return nodes;
    }
}
