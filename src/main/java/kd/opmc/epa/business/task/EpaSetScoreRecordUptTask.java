/*
 * Scheduled update that moves every objective score-setting record to the evaluation-process
 * assessment node. Records are loaded with only id and assessnode, ordered by creation time, and
 * given the node id from NodeTabMapEnum.EVAL_PROCESS. They are then saved back in a single call,
 * with the elapsed time logged.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class EpaSetScoreRecordUptTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(EpaSetScoreRecordUptTask.class);
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(MessageFormat.format("=================start Update {0}=================", Thread.currentThread().getName()));
        long startTime = System.currentTimeMillis();
        
        // An empty QFilter array applies no condition, so every record is loaded into memory at
        // once; when none exist, save receives an empty array.
        DynamicObject[] setScoreRecordDyArr = OBJSET_SCORERECORD_ENTITY_SERVICE.query("id , assessnode ", new QFilter[0], "createtime");
        for (DynamicObject setScoreRecordDy : setScoreRecordDyArr) {
            setScoreRecordDy.set("assessnode",NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        }
        
        OBJSET_SCORERECORD_ENTITY_SERVICE.save(setScoreRecordDyArr);
        
        LOG.info(MessageFormat.format("excute cost:{0} ms", System.currentTimeMillis() - startTime));

        LOG.info(MessageFormat.format("=================end Update {0}=================", Thread.currentThread().getName()));
    }
}
