/*
 * Reads and creates records of epa_dynpermupdaterecord, which hold a status, trace id and
 * exception description for either a scheme or an activity. queryByBusiness looks a record up by
 * one of those two keys, and generateEmptyDynamicObject stamps new records with the current user
 * and time.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class DynPermUpdateRecordEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_dynpermupdaterecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public static DynPermUpdateRecordEntityService getInstance() {
        return ServiceFactory.getService(DynPermUpdateRecordEntityService.class);
    }


    public DynamicObject queryByBusiness(Long businessId,String type) {
        QFilter qFilter=null;
        String selectors="scheme,activity,status,traceid,exceptiondesc,creator,modifier,createtime,modifytime,number";
        DynamicObject[] dyns=null;
        // Type "1" filters on scheme; any other value, null included, filters on activity.
        if("1".equals(type)){
            qFilter=new QFilter("scheme","=",businessId);
            dyns=this.query(selectors,new QFilter[]{qFilter});
        }else{
            qFilter=new QFilter("activity","=",businessId);
            dyns=this.query(selectors,new QFilter[]{qFilter});
        }
        // No match returns null; with several matches, the first in query order is returned, since
        // no sort is given.
        if(dyns.length==0){
          return null;
        }
        return dyns[0];
    }


    @Override
    public DynamicObject generateEmptyDynamicObject() {
        // Creator and modifier both take the current request user, and both timestamps are set to
        // the current time, so a fresh record carries its audit fields before it is saved.
        DynamicObject dyn=super.generateEmptyDynamicObject();
        dyn.set("creator",RequestContext.get().getCurrUserId());
        dyn.set("modifier",RequestContext.get().getCurrUserId());
        dyn.set("createtime", new Date());
        dyn.set("modifytime", new Date());
        return dyn;
    }
}
