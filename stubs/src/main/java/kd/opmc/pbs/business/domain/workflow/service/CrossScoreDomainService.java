// Stand-in for the performance base's CrossScoreDomainService: the cross-scoring settings on the store (entity pbs_crossroleset: flowdefnode, indicator, defroleid, turnoversort, entryentity.handlerid): it keeps the handlers that a definition role gives indicators on a node and answers which role sets give an indicator its handlers.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;

public class CrossScoreDomainService {

    private static final HRBaseServiceHelper CROSS_ROLE_SET = new HRBaseServiceHelper("pbs_crossroleset");

    private static final CrossScoreDomainService INSTANCE = new CrossScoreDomainService();

    public static CrossScoreDomainService getInstance() {
        return INSTANCE;
    }

    /** Keeps, for each indicator, the role set of the setting (replacing the one of the same role and round). */
    public boolean setCrossScore(CrossScoreParamsBo params) {
        for (Long indicatorId : params.getIndicatorIds()) {
            CROSS_ROLE_SET.deleteByFilter(new QFilter[] {new QFilter("flowdefnode", "=", params.getNodeDefId()),
                new QFilter("indicator", "=", indicatorId), new QFilter("defroleid", "=", params.getDefRoleId()),
                new QFilter("turnoversort", "=", params.getTurnoverSort())});
            DynamicObject set = CROSS_ROLE_SET.generateEmptyDynamicObject();
            set.set("flowdefnode", params.getNodeDefId());
            set.set("indicator", indicatorId);
            set.set("defroleid", FlowRuProcDomainService.ref("pbs_flowdefrole", params.getDefRoleId()));
            set.set("turnoversort", params.getTurnoverSort());
            DynamicObjectCollection handlers = set.getDynamicObjectCollection("entryentity");
            for (Long userId : params.getHandlerIds()) {
                handlers.addNew().set("handlerid", FlowHandlerDomainService.user(userId));
            }
            CROSS_ROLE_SET.saveOne(set);
        }
        return true;
    }

    /** The role sets of each indicator on a definition node, by indicator. */
    public Map<Long, QueryHandlerVO> queryHandlerByCross(Long nodeDefId, List<Long> indicatorIds) {
        Map<Long, QueryHandlerVO> result = new LinkedHashMap<>();
        for (Long indicatorId : indicatorIds) {
            result.put(indicatorId, new QueryHandlerVO(
                    queryCrossRoleSetByIndicatorList(nodeDefId, Collections.singletonList(indicatorId))));
        }
        return result;
    }

    /** The role sets of the indicators on a definition node, in round order. */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeDefId, List<Long> indicatorIds) {
        return new ArrayList<>(Arrays.asList(CROSS_ROLE_SET.query(null, new QFilter[] {
            new QFilter("flowdefnode", "=", nodeDefId), new QFilter("indicator", "in", indicatorIds)},
            "turnoversort asc")));
    }
}
