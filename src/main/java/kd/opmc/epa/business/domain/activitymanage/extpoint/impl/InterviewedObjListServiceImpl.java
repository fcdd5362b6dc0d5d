/*
 * Builds the parameter for opening an interviewed object's form in a new main tab, in view status,
 * carrying the record id both as the primary key and as a custom parameter.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IInterviewedObjListService;

public class InterviewedObjListServiceImpl implements IInterviewedObjListService {

    @Override
    public BaseShowParameter getInterObjInfoPage(String formId, Long InterObjId, String pageId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(InterObjId);
        // 设置页面标识
        showParameter.setPageId(pageId);
        // VIEW status opens the record for reading rather than editing.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("InteredList", "true");
        showParameter.setCustomParam("pkId", InterObjId);
        return showParameter;
    }
}
