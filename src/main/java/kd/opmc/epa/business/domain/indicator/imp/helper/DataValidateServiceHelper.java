/*
 * Wraps permission and metadata lookups used when validating imported rows, and writes per-row
 * validation errors to the import log. Most lookups take the current user from the request context
 * and call remote BOS or HR platform services, returning either a filter, a script, or a set of
 * blocked field keys. getBizAppId is shared: getDataRule and getPermMainBUQFilter both use it to
 * find the application for an entity before asking for permissions. The class holds no state apart
 * from the logger.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * <>校验数据权限工具类</>.
 *
 */
public class DataValidateServiceHelper {

    /**
     * Shared logger for the error trace in writeRowErrorLog.
     */
    private static final Log LOG = LogFactory.getLog(DataValidateServiceHelper.class);

    /**
     * 根据操作状态设置数据权限状态
     */
    public static String getPermissionStatus(String importType) {
        // Maps the import type to a fixed permission item id: "update" and "delete" each have
        // their own id, and every other value, including new-record imports, falls to the default
        // id. A null importType throws, because switching on a String calls hashCode.
        switch (importType) {
            case "update":
                return "4715a0df000000ac";
            case "delete":
                return "4715e1f1000000ac";
            default:
                return "47156aff000000ac";
        }
    }

    /**
     * 获得数据规则脚本
     */
    public static BOSExpression getDataRuleScript(String permissionStatus, String entityFormId, String appId) {

        // Asks the remote PermissionService for the data rule script of the current user on this
        // entity and permission item, passing an empty parameter map. The returned string is
        // compiled as a BOSExpression so that callers can evaluate it against each row.
        return new BOSExpression((String) DispatchServiceHelper.invokeBOSService("bos", "PermissionService",
                "getDataRuleScript", new Object[]{RequestContext.get().getCurrUserId(), appId,
                        entityFormId, permissionStatus, Maps.newHashMap()}));

    }


    /**
     * 基础资料中的数据权限
     */
    public static QFilter getDataRuleForBdProp(String entityFormId, String appId, String propKey, String permItemId) {
        // Delegates to the HR platform data permission service for the filter on one base data
        // property (propKey) of the form. The trailing null fills the service's last argument
        // slot.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRuleForBdProp", new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId,
                        propKey, permItemId, null});
    }

    /**
     * 获取基础资料的数据权限过滤器
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, Long useOrgId) {

        // Gets the base data visibility filter of the entity for one using organisation from the
        // BOS base data service.
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService",
                "getBaseDataFilter", new Object[]{baseDataEntityNumber, useOrgId});
    }

    /**
     * 字段数据权限，返回不可读或不可写的字段
     */
    public static Set<String> getFieldControlRules(String appId, String entityFormId) {
        // Fetches the field-level permission rules of the current user for the form.
        FieldControlRules fieldControlRules = (FieldControlRules) DispatchServiceHelper.invokeBOSService("bos",
                "PermissionService", "getFieldControlRules", new Object[]{
                        RequestContext.get().getCurrUserId(), appId, entityFormId});
        // Null and empty rule lists are treated the same way: the method returns null, not an
        // empty set, so callers must check for null.
        if (fieldControlRules != null && fieldControlRules.getFieldControlRuleDtos().size() > 0) {
            List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
            // Unreadable and unwritable fields go into one set, since either one blocks import. A
            // field listed in several rules, or as both unreadable and unwritable, appears once.
            Set<String> nonFieldPermSet = Sets.newHashSetWithExpectedSize(fieldControlRuleDtos.size());
            fieldControlRuleDtos.forEach(fieldControlRuleDto -> {
                FieldControlRule fieldControlRule = fieldControlRuleDto.getFieldControlRule();
                nonFieldPermSet.addAll(fieldControlRule.getCanNotReadFields());
                nonFieldPermSet.addAll(fieldControlRule.getCanNotWriteFields());
            });
            return nonFieldPermSet;
        }
        return null;
    }

    /**
     * Turns a numeric error type into a localized message and writes it as the error of one row in
     * the import log. params fill the placeholders in order, mostly column number, field name and
     * cell value; type 21 adds a length limit as a fourth value.
     */
    public static void writeRowErrorLog(int type, ImportLog importLog, String sheetName,
                                        int startIndex, int endIndex, int errorIndex, Object... params) {
        LOG.info("=====sheetName:{},  startIndex:{},  endIndex:{}, errorIndex:{},type:{}", sheetName, startIndex, endIndex, errorIndex, type);
        LOG.info("=====params:{}", params);
        String errorInfo = "";
        switch (type) {
            // Type 0, for example, uses params (3, "Name") to report that required field "Name" in
            // column 3 is empty.
            case 0:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的必录字段“%2$s”无数据，请维护数据后上传。", "DataValidateServiceHelper_0", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 1:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段，%2$s。", "DataValidateServiceHelper_1", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 2:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”邮箱格式有误，请维护正确的格式。", "DataValidateServiceHelper_2", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 3:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”格式有误，请维护正确的格式。", "DataValidateServiceHelper_3", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 4:
                errorInfo = String.format(ResManager.loadKDString("无第%1$s列字段“%2$s”的引入权限，如需继续引入，请联系系统管理员。", "DataValidateServiceHelper_4", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 5:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”未在系统中匹配到，请检查数据。", "DataValidateServiceHelper_5", "opmc-epa-business", new Object[0]),
                        params);
                break;
            case 6:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”在系统中匹配到多条数据，请检查数据。", "DataValidateServiceHelper_6",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 7:
                errorInfo = String.format(ResManager.loadKDString("无第%1$s列字段“%2$s”维护的数据“%3$s”的引入权限，如需继续引入，请联系系统管理员。",
                        "DataValidateServiceHelper_7", "opmc-epa-business", new Object[0]), params);
                break;
            // Types 8 to 11 and 20 take the message as it is, with no formatting, so any params
            // passed are not used.
            case 8:
                errorInfo = ResManager.loadKDString("该行在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_8",
                        "opmc-epa-business", new Object[0]);
                break;
            case 9:
                errorInfo = ResManager.loadKDString("该行在系统中匹配到多条数据，无法更新，请检查数据。", "DataValidateServiceHelper_9",
                        "opmc-epa-business", new Object[0]);
                break;
            case 10:
                errorInfo = ResManager.loadKDString("无该行数据的删除权限，如需继续删除，请联系系统管理员。", "DataValidateServiceHelper_10",
                        "opmc-epa-business", new Object[0]);
                break;
            case 11:
                errorInfo = ResManager.loadKDString("无该行数据的引入权限，如需继续引入，请联系系统管理员。", "DataValidateServiceHelper_11",
                        "opmc-epa-business", new Object[0]);
                break;
            case 12:
                errorInfo = String.format(ResManager.loadKDString("已填写开始日期，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_12",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 13:
                errorInfo = String.format(ResManager.loadKDString("已填写结束日期，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_13",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 14:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始日期不能大于第%2$s列结束日期，请检查数据。", "DataValidateServiceHelper_14",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 15:
                errorInfo = String.format(ResManager.loadKDString("已填写开始时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_15",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 16:
                errorInfo = String.format(ResManager.loadKDString("已填写结束时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_16",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 17:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始时间不能大于第%2$s列结束时间，请检查数据。", "DataValidateServiceHelper_17",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 18:
                // The type 18 and 19 texts have no placeholders, so String.format ignores any
                // params given here.
                errorInfo = String.format(ResManager.loadKDString("该行在系统中未匹配到数据，无法删除，请检查数据。", "DataValidateServiceHelper_18",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 19:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中匹配到多条数据，无法删除，请检查数据。", "DataValidateServiceHelper_19",
                        "opmc-epa-business", new Object[0]), params);
                break;
            case 20:
                errorInfo = ResManager.loadKDString("该行分录在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_20",
                        "opmc-epa-business", new Object[0]);
                break;
            case 21:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”输入长度超过限定范围%4$s，请检查数据。",
                        "DataValidateServiceHelper_21", "opmc-epa-business", new Object[0]), params);
                break;
            case 22:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”填写错误，请检查数据。",
                        "DataValidateServiceHelper_22", "opmc-epa-business", new Object[0]), params);
                break;
            case 23:
                errorInfo = String.format(ResManager.loadKDString("仅当更新分录数据才需填写%1$s列“%2$s”字段。",
                        "DataValidateServiceHelper_23", "opmc-epa-business", new Object[0]), params);
                break;
            case 24:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据没有引入权限，请检查数据。",
                        "DataValidateServiceHelper_24", "opmc-epa-business", new Object[0]), params);
                break;
            // A type not handled above leaves errorInfo as the initial empty string, and that
            // still gets written to the log below.
            default:
                break;
        }
        LOG.warn("============errorInfo========={}================", errorInfo);

        // With a null params array the message is only logged and no row error is recorded in the
        // import log.
        if (params == null) {
            return;
        }
        importLog.writeRowLog(sheetName, startIndex, endIndex, errorIndex, errorInfo);
    }

    /**
     * 行权限校验
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, Map<String, Object> customParam) {
        // Row-level data rule for the current user. The application id comes from getBizAppId, so
        // the metadata lookups there run on every call.
        return (QFilter) HRMServiceHelper.invokeHRMPService(
                "hrcs",
                "IHRCSDataPermissionService",
                "getDataRule",
                new Object[]{RequestContext.get().getCurrUserId(),
                        DataValidateServiceHelper.getBizAppId(entityNumber),
                        entityNumber, permItemId, customParam
                });
    }

    /**
     * 获取主业务组织过滤条件
     */
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        // 判断是否开启了数据范围控制
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // Returns null, meaning no restriction, when the entity has no base data scope control.
        if (!isBaseDataCtrl) {
            return null;
        }
        //判断是否有主业务组织
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Entities without a main organisation field cannot be filtered by organisation, so they
        // also get null.
        if (StringUtils.isBlank(entityType.getMainOrg())){
            return null;
        }
        String appId = getBizAppId(entityNumber);
        String orgViewType =PermCommonUtil.getPermOrgViewScheme(entityNumber);
        // Gets the organisations that the user may access under the entity's organisation view
        // scheme for a fixed permission item id.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                orgViewType, appId, entityNumber, "47150e89000000ac");
        // Callers must read null here as "no filter": a user with all-organisation rights gets no
        // organisation condition at all.
        if (result.hasAllOrgPerm()) {// 拥有所有组织数据权限，则无需过滤
            return null;
        }
        // Limits rows to those whose main organisation field is one of the permitted
        // organisations.
        return new QFilter(entityType.getMainOrg(), "in", result.getHasPermOrgs());
    }

    /**
     * 获取单据对应的业务应用
     */
    public static String getBizAppId(String entityNumber) {
        // Tries three sources in turn and stops at the first non-empty one: the publish apps of
        // the entity's permission dimension, then the bizappid of the form metadata, then the
        // developer portal unit mapping. It returns an empty string when none gives a value.
        String bizAppIdStr = "";
        // 获取实体元数据
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(
                        MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
                        MetaCategory.Entity);
        PermissionDimension permissionDimension =
                entityMetadata.getRootEntity().getPermissionDimension();
        if (Objects.nonNull(permissionDimension)
                && HRStringUtils.isNotEmpty(permissionDimension.getPublishApps())) {
            // publishApps is a JSON-style list in string form. For example, ["appA","appB"] loses
            // its brackets and quotes to become appA,appB, and the first item, appA, is taken.
            String appString =
                    permissionDimension
                            .getPublishApps()
                            .replace("[", "")
                            .replace("]", "")
                            .replace("\"", "");
            bizAppIdStr = appString.split(",")[0];
        }
        //如果没获取到则通过表单元数据获取
        if (HRStringUtils.isEmpty(bizAppIdStr)) {
            QFilter [] filterArray = new QFilter[] {
                    new QFilter("number", "=", entityNumber)
            };
            // Reads the form metadata record by entity number through the cache. Its id serves as
            // the key for the last fallback.
            DynamicObject formDynamic = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_formmeta","id,bizappid", filterArray);
            if (Objects.nonNull(formDynamic)) {
                String formId = formDynamic.getString("id");
                bizAppIdStr = formDynamic.getString("bizappid");
                if (HRStringUtils.isEmpty(bizAppIdStr)) {
                    bizAppIdStr = getAppIdByFormId(formId);
                }
            }
        }
        return bizAppIdStr;
    }

    /**
     * 根据表单ID获取应用
     */
    private static String getAppIdByFormId(String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("form", "=", formId)};
        // Looks up the application that the form is registered under in the developer portal. A
        // missing record gives an empty string rather than null.
        DynamicObject unitRelForm = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", filters);
        String bizAppId = unitRelForm == null ? "" : unitRelForm.getString("bizapp");
        return bizAppId;
    }
}
