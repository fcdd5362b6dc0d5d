/*
 * Form plugin for a dialog that picks an assessment form and hands its id back to the calling
 * view. The assessform lookup and the save operation are both gated by the same activity
 * permission check. The lookup is narrowed to forms in organizations the current user holds
 * permission for and that are not yet linked to an activity. After a successful save, the chosen
 * id goes to the parent view and the dialog closes.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 选择考核方式 校验并返回
 */
public class ActSelectAssFrom extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers this plugin as the before-F7 listener of the assessform field, so
        // beforeF7Select runs when that lookup opens.
        BasedataEdit assessformEdit = (BasedataEdit) this.getView().getControl("assessform");
        assessformEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // A failed permission check cancels the save, so afterDoOperation never returns data to
        // the parent. The check itself shows the error message.
        if ("save".equals(source.getOperateKey())) {
            boolean actPerm = checkActivityPermission(getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Proceeds when the operation result is absent as well as when it reports success.
        if ("save".equals(source.getOperateKey()) && (args.getOperationResult() == null
                || args.getOperationResult().isSuccess())) {
            // Returns the chosen assessment form id to the parent and closes the dialog. Nothing
            // is returned when assessform is empty.
            DynamicObject assessFormDy = (DynamicObject) this.getModel().getValue("assessform");
            if (assessFormDy == null) {
                return;
            }
            Map<String, Long> returnData = new HashMap<>(16);
            // The parent reads the selected id under the key assessFormId.
            returnData.put("assessFormId", assessFormDy.getLong("id"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        // Only the assessform field is handled; lookups on other fields get neither the check nor
        // the filters.
        if ("assessform".equals(fieldKey)) {
            boolean actPerm = checkActivityPermission(getView());
            if (!actPerm) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            this.setF7Filter(beforeF7SelectEvent, "epa_assessform");
        }
    }

    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        // 去掉控制策略过滤，改用有权限的组织过滤
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.removeIf(item -> "ctrlstrategy".equals(item.getProperty()));

        String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        // Collects the organizations where the current user holds the given permission on
        // epa_activity under the activity app. These become a base-data filter for entityId,
        // replacing the control-strategy filter removed above.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "36", appId, "epa_activity", "47150e89000000ac");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);

        // 只显示未关联考核活动的考核方式
        QFilter qFilter = new QFilter("activity", "is null", null).or(new QFilter("activity", "=", 0));
        // A form counts as unlinked when its activity is either null or 0. This filter is added
        // next to the organization filter in the custom filters.
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);

    }


    /**
     * 校验是否有考核活动的绩效流程修改权限
     */
    public static boolean checkActivityPermission(IFormView formView) {
        // Public and static, so both save and lookup share it. On failure it shows the error
        // notification on formView and returns false, leaving cancellation to the caller.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“考核活动”的“绩效流程修改”权限，请联系管理员。",
                    "ActSelectAssFrom_0", "opmc-epa-business"));
        }
        return isPass;
    }
}
