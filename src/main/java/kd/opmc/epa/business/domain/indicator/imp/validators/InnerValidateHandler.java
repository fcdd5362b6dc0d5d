/*
 * Base validator that other import validators extend; its own validate does nothing and it returns
 * no order role. It holds an enable flag and the DataValidateParams that its lookups read from. It
 * builds where-clause keys and field paths for base-data fields according to the import format. It
 * maps entity field keys to Excel column indexes and column names. It also resolves the business
 * units the current user may use for an entity, caching the result in the BaseDataContainer passed
 * in.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;

class InnerValidateHandler extends AbstractValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(InnerValidateHandler.class);
    /**
     * Starts enabled; setEnable lets a caller switch this validator off.
     */
    protected boolean isEnable = true;
    /**
     * Must be set through setCustomParams before getCellIndex or getCellName is used, since both
     * read it without a null check.
     */
    private DataValidateParams customParams;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setCustomParams(DataValidateParams customParams) {
        this.customParams = customParams;
    }

    public DataValidateParams getDataValidateParams() {
        return customParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return null;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

    }

    /**
     * 主实体数据where条件查询使用的key。
     */
    protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        // bdFieldMainPropName supplies the property names that hold the number and the name. Each
        // is read from dynamicObject as customKey joined directly to that name, with no separator.
        String realNumber = (String) bdFieldMainPropName.get("number");
        String realName = (String) bdFieldMainPropName.get("name");
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.isNotEmpty(realNumber)) {
            jsonObject.put(realNumber, dynamicObject.get(customKey.concat(realNumber)));
        }
        if (StringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(customKey.concat(realName)));
        }
        // number_name format marks the value with a "##" split token for the helper that builds
        // the key.
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("$bdSplit", "##");
        }
        // id format adds the object's own id beside the number and name values.
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }
        return getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName);
    }


    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        return ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
    }

    /**
     * 获取基础资料的实体字段key。
     */
    protected String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {

        // number_name leaves the key as is. Any other format appends the mapped property, for
        // example "org" with format number mapped to "number" becomes "org.number".
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            final String keytmp;
            // A primary-key property maps to "id" instead of a property name.
            if (val instanceof PKFieldProp) {
                keytmp = "id";
            } else {
                keytmp = (String) val;
            }

            fieldKey = fieldKey.concat(".").concat(keytmp);
        }
        return fieldKey;
    }

    /**
     * 获取字段在EXCEL对应的列号
     *
     * @param fieldKey     实体字段标识
     */
    protected String getCellIndex(String fieldKey, String mainEntityId) {
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = getDataValidateParams().getCellIndexOfEntities(mainEntityId);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        try {
            // On a miss, the template config for the first-level key gives imptattr. The key is
            // retried as fieldKey.imptattr, and if that is also absent, as fieldKey plus the
            // current language string.
            if (StringUtils.isBlank(cellIndex)) {
                DynamicObject fieldDy = tplFieldConfig.get(mainEntityId).get(ImportUtil.getLevelOneKey(fieldKey));
                String dbFormat = fieldDy.getString("imptattr");
                fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) == null ? fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat(dbFormat);
                cellIndex = cellIndexOfEntities.get(fieldKey);
            }
        } catch (NullPointerException exception) {
            LOGGER.info("AbstractValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{},mainEntityId:{}", fieldKey, cellIndexOfEntities, mainEntityId);
        }
        return cellIndex;
    }

    /**
     * 获取字段在EXCEL对应的列名
     *
     * @param fieldCellIndex 实体字段在EXCEL对应的列号
     */
    protected String getCellName(String fieldCellIndex, String mainEntityId) {
        // Maps a column index back to its column name for messages; null when the index is
        // unknown.
        Map<String, String> cellNameIndexOfEntities = getDataValidateParams().getCellNameIndexOfEntities(mainEntityId);
        LOGGER.info("============================{}=================================", cellNameIndexOfEntities);
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }

    /**
     * 获取主实体业务单元集合
     * -2 表示全部业务单元, -1 表示无有权限的业务单元
     */
    protected List<Long> getPermMainBU(BaseDataContainer baseDataContainer, MainEntityType entityType, String entityNumber) {
        // Results are cached per entity number in the container, so the permission query runs at
        // most once per entity while that container is used.
        List<Long> permBU = baseDataContainer.getPermBU(entityNumber);
        if (permBU == null) {
            if (StringUtils.isBlank(entityType.getMainOrg())) {
                // An entity with no main org field is treated as open to all business units.
                permBU = Collections.singletonList(-2L);
            } else {
                String appId = DataValidateServiceHelper.getBizAppId(entityNumber);
                String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityNumber);
                LOGGER.info("ControlledBaseDataValidator--getPermOrg(),orgViewType:{},appId2:{},entityNumber:{}", orgViewType, appId, entityNumber);
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, entityNumber, "47150e89000000ac");
                LOGGER.info("ControlledBaseDataValidator--getPermOrg(),hasAllOrgPerm:{},hasPermOrgs:{},entityNumber:{}", result.hasAllOrgPerm(), result.getHasPermOrgs(), entityNumber);
                if (result.hasAllOrgPerm()) {
                    permBU = Collections.singletonList(-2L);
                } else {
                    // Null or empty permitted orgs become -1. Otherwise the permission service's
                    // list is returned as is.
                    permBU = Objects.isNull(result.getHasPermOrgs()) || result.getHasPermOrgs().size() == 0 ? Collections.singletonList(-1L) : result.getHasPermOrgs();
                }
            }
            baseDataContainer.setPermBU(entityNumber, permBU);
        }
        return permBU;
    }
}
