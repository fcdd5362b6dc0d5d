/*
 * Reads permission settings from the epa_performacesettings entity for the permission map classes.
 * Each query projects activity, the node type id and nodeparameter; together with an area or field
 * id, these form the lookup keys those maps build. queryAreaPermission returns area-level display
 * and update settings for all rows, and queryShowAreaPermission returns rows that have score
 * entries. The six field queries return fieldentry settings, each limited to one AreaEnum area.
 */
package kd.opmc.epa.business.domain.permission.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 绩效方案
 */
public class PerformaceSettingsEntityService extends OpmcEntityService {

    /**
     * Single helper bound to the settings entity, returned to the base class and used by every
     * query below.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performacesettings");

    public static PerformaceSettingsEntityService getInstance() {
        return ServiceFactory.getService(PerformaceSettingsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryAreaPermission() {
        // No filter is passed, so every settings row is returned, each with its area id and its
        // display and update codes.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,areapageregid.id,areadisplay, areaupdate", null);
    }

    public DynamicObject[] queryShowAreaPermission() {
        // Only rows with a non-null scoreentry are returned, along with each score entry's
        // show-area and content ids.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,scoreentry.scoreshowareaid,scoreentry.scorecontentid",
                new QFilter("scoreentry", "!=",null ).toArray());
    }

    public DynamicObject[] queryEmpFieldPermission() {
        // The six field queries share one column list and differ only in the AreaEnum value
        // compared with areapageregid.id. This one selects the EMPINFO area.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=",AreaEnum.EMPINFO.getValue() ).toArray());
    }

    public DynamicObject[] queryNormalFieldPermission() {
        // Same as above for NORMINDCTR. The four methods below repeat it for PLUSMINUS, ATTACH,
        // SUM and CUSTOM.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=",AreaEnum.NORMINDCTR.getValue() ).toArray());
    }

    public DynamicObject[] queryPlusFieldPermission() {
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=",AreaEnum.PLUSMINUS.getValue() ).toArray());
    }

    public DynamicObject[] queryAttachFieldPermission() {
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.ATTACH.getValue()).toArray());
    }

    public DynamicObject[] querySumFieldPermission() {
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.SUM.getValue()).toArray());
    }

    public DynamicObject[] queryCustomFieldPermission() {
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.CUSTOM.getValue()).toArray());
    }

}
