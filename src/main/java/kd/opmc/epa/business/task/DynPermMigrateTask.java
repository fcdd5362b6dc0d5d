/*
 * Scheduled task that runs the dynamic permission configuration migration, using one
 * epa_dynpermupdaterecord row with the fixed id 1000000 as its progress flag.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.MigrateDynPermissionConfigService;

/**
 * 动态权限配置数据迁移的定时任务
 */
public class DynPermMigrateTask extends AbstractTask {



    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {

        MigrateDynPermissionConfigService dynPermissionConfigService = new MigrateDynPermissionConfigService();
        QFilter idFilter = new QFilter("id","=",1000000L);
        DynamicObject flagLogObj = BusinessDataServiceHelper.loadSingle("epa_dynpermupdaterecord",new QFilter[]{idFilter});
        // On the first run the flag row is created and saved before migrating, so the service
        // receives a persisted row; on later runs a status of "1" skips the migration entirely.
        if(null==flagLogObj){
            flagLogObj = BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
            flagLogObj.set("id",1000000L);
            SaveServiceHelper.save(new DynamicObject[]{flagLogObj});
        }else{
            String status = flagLogObj.getString("status");
            if("1".equals(status)){ //迁移完成
                return;
            }
        }
        //迁移数据
        dynPermissionConfigService.migratePermissionData(flagLogObj);
    }
}
