// The out-services that other modules ask ServiceFactory for by their interface, with what each gives.
import host.*;
import java.util.*;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.EntryAp;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.extpoint.*;
import kd.opmc.epa.business.domain.outservice.*;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

Host.seed("examples/out-services.json");
Host.user(1L);
void show(String what, Object service, Object result) {
    System.out.println(what + " [" + service.getClass().getSimpleName() + "] -> " + result);
}
var levelScore = ServiceFactory.getService(IEvalLevelAndScoreService.class);
show("IEvalLevelAndScoreService.requireLevelAndScoreShowType", levelScore, levelScore.requireLevelAndScoreShowType());
System.out.println("EvalObjUtils.requireLevelAndScoreShowType (proxy) -> " + EvalObjUtils.requireLevelAndScoreShowType()
    + ", requireLevelAndScoreParam(\"score\") -> " + EvalObjUtils.requireLevelAndScoreParam("score"));
for (DynamicObject form : Host.rows("epa_assessform")) {
    var render = ServiceFactory.getService(IEvalPageRenderService.class);
    show("IEvalPageRenderService.afterCreateEntryAp(form " + form.getLong("id") + ")", render,
        render.afterCreateEntryAp(new LoadCustomControlMetasArgs(), new EntryAp("entryentity"), 11L, form));
}
var plusMinus = ServiceFactory.getService(IAssessFormPlusMinusAreaConfService.class);
show("IAssessFormPlusMinusAreaConfService.getPlusMinusAreaConfSize", plusMinus, plusMinus.getPlusMinusAreaConfSize());
for (DynamicObject permission : Host.rows("epa_dynamicpermission")) {
    var vo = new DynamicPermissionConfigVO();
    vo.setPermissionId(permission.getLong("id"));
    vo.setPermissionNumber(permission.getString("number"));
    var dynExt = ServiceFactory.getService(IDynPermissionExtProcessService.class);
    var back = dynExt.updatePermissionSetting(vo);
    show("IDynPermissionExtProcessService.updatePermissionSetting(" + vo.getPermissionNumber() + ")", dynExt,
        back.getPermissionNumber() + (back == vo ? " (same object)" : ""));
    var update = IUpdatePermissionSettingService.getInstance();
    var updated = update.updatePermissionSetting(permission);
    show("IUpdatePermissionSettingService.updatePermissionSetting(" + permission.getLong("id") + ")", update,
        updated.getString("number") + " " + updated.getString("name"));
    var permExt = ServiceFactory.getService(IPermissionExtService.class);
    var extended = permExt.updateDynamicPermission(permission);
    show("IPermissionExtService.updateDynamicPermission(" + permission.getLong("id") + ")", permExt,
        extended.getString("number") + (extended == permission ? " (same object)" : ""));
}
for (DynamicObject interObj : Host.rows("epa_interobj")) {
    var list = ServiceFactory.getService(IInterviewedObjListService.class);
    BaseShowParameter page = list.getInterObjInfoPage("epa_interobj", interObj.getLong("id"), "page-" + interObj.getLong("id"));
    show("IInterviewedObjListService.getInterObjInfoPage(" + interObj.getLong("id") + ")", list,
        page.getFormId() + " pk " + page.getPkId() + " page " + page.getPageId() + " " + page.getStatus() + " "
        + page.getOpenStyle().getShowType() + " InteredList=" + page.getCustomParam("InteredList") + " pkId=" + page.getCustomParam("pkId"));
}
var f7 = ServiceFactory.getService(IPerffileF7Service.class);
var listParameter = new ListShowParameter();
listParameter.setFormId("pmd_perffile");
f7.afterConsumePerfileF7FormId(listParameter);
show("IPerffileF7Service.afterConsumePerfileF7FormId", f7, listParameter.getFormId() + " filters " + listParameter.getListFilterParameter().getQFilters());
try {
    ServiceFactory.getService("IEvalScoreRange");
} catch (RuntimeException e) {
    System.out.println("getService(\"IEvalScoreRange\") -> " + e.getMessage());
}
/exit
