/*
 * Scheduled update that realigns each execution scheme row's org and adminorg with the org and
 * adminorg of the scheme it references. Every row is queried with just the five needed fields, the
 * two values are copied over in memory, and the rows are written back through one batch save.
 * Query time and update time are logged separately.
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
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;

public class ExecuteSchemeUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ExecuteSchemeUpdateTask.class);
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(MessageFormat.format("=================start Update {0}=================", Thread.currentThread().getName()));
        long startTime = System.currentTimeMillis();
        
        DynamicObject[] dynamicObjects = EXECUTE_SCHEME_APPLICATION_SERVICE.query("org.id,adminorg.id,scheme.id,scheme.org.id,scheme.adminorg.id", new QFilter[0], "");
        LOG.info(MessageFormat.format("queryDepemp cost:{0} ms", System.currentTimeMillis() - startTime));
        // The timer is reset here, so the later cost log covers only the copy and save, not the
        // query.
        startTime = System.currentTimeMillis();

        List<DynamicObject> executeSchemeDyns = Arrays.stream(dynamicObjects).map(data -> {
            data.set("org", data.getLong("scheme.org.id"));
            data.set("adminorg", data.getLong("scheme.adminorg.id"));
            return data;
        }).collect(Collectors.toList());

        // batchSave is given a DynamicObjectCollection, so the mapped list is copied into one.
        DynamicObjectCollection cols = new DynamicObjectCollection();
        cols.addAll(executeSchemeDyns);
        EXECUTE_SCHEME_APPLICATION_SERVICE.batchSave(cols);
        
        LOG.info(MessageFormat.format("excute cost:{0} ms", System.currentTimeMillis() - startTime));

        LOG.info(MessageFormat.format("=================end Update {0}=================", Thread.currentThread().getName()));
    }
}
