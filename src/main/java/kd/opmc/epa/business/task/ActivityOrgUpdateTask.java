/*
 * Scheduled task that loads every assessment activity, reading each one's own org and admin org
 * along with those of its scheme. Each activity's org and adminorg are overwritten in memory with
 * the scheme's ids, then all activities are saved in one call. The time spent querying and the
 * time spent updating and saving are each logged in milliseconds.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;

/**
 * 将评估活动的组织与行政组织更新为其所属方案的组织与行政组织
 **/

public class ActivityOrgUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ActivityOrgUpdateTask.class);
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(MessageFormat.format("=================ActivityOrgUpdateTask start Update {0}=================", Thread.currentThread().getName()));
        long startTime = System.currentTimeMillis();
        // No filters are passed, so the query is not narrowed to any subset of activities.
        DynamicObject[] dynamicObjects = ACTIVITY_ENTITY_SERVICE.query("org.id,adminorg.id,scheme.id,scheme.org.id,scheme.adminorg.id", new QFilter[]{}, "");
        LOG.info(MessageFormat.format("queryDepemp cost:{0} ms", System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        List<DynamicObject> executeSchemeDyns = Arrays.stream(dynamicObjects).map(data -> {
            // The ids are set directly as the reference values: an activity whose scheme has org
            // 1001 ends with org 1001 whatever it held before.
            data.set("org", data.getLong("scheme.org.id"));
            data.set("adminorg", data.getLong("scheme.adminorg.id"));
            return data;
        }).collect(Collectors.toList());
        DynamicObjectCollection cols = new DynamicObjectCollection();
        cols.addAll(executeSchemeDyns);
        // Every loaded activity goes into this single save rather than being saved in batches.
        ACTIVITY_ENTITY_SERVICE.save(cols);
        LOG.info(MessageFormat.format("excute cost:{0} ms", System.currentTimeMillis() - startTime));
        LOG.info(MessageFormat.format("=================ActivityOrgUpdateTask end Update {0}=================", Thread.currentThread().getName()));
    }
}
