/*
 * Builds the print data for a batch of evaluation objects: for each object's id, a list of
 * indicator areas and a list of employee base-info pairs. queryIndicatorAreas reads the area
 * configuration from the first object through queryIndicatorAreaConfig. It batch-loads the area
 * instances of every object, grouped by area type, and hands each area to setIndicatorArea, which
 * turns instance fields into printable strings. queryBaseInfoByObjIds reads the employee-info
 * configuration through the first object's assess form and asks the employee service for work
 * ages. It then formats each shown field per object. Both public methods index element 0, so they
 * need a non-empty array and treat the first object's configuration as valid for all.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaConfBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ActEvalObjPrintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintDomainService.class);

    /**
     * Entity and domain services are fetched once when the class loads and are shared by every
     * call; the class keeps no per-call state in fields.
     */
    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();
    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE = AttachConfigEntityService.getInstance();
    private static final ObjGenAreaIndicatorEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaIndicatorEntityService.getInstance();
    private static final ObjAddSubAreaIndicatorEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaIndicatorEntityService.getInstance();
    private static final ObjAttachAreaIndicatorEntityService OBJ_ATTACH_AREA_INS_ENTITY_SERVICE = ObjAttachAreaIndicatorEntityService.getInstance();

    private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();

    public static ActEvalObjPrintDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjPrintDomainService.class);
    }

    /**
     * Returns, per evaluation object id, one BO per area entry in that object's entry order.
     * Entries whose type is not one of the three handled types, or whose areaconf has no config,
     * still add a BO, left empty.
     */
    public Map<Long, List<IndicatorPrintAreaBO>> queryIndicatorAreas(DynamicObject[] evalObj) {
        Map<Long, List<IndicatorPrintAreaBO>> ret = Maps.newHashMapWithExpectedSize(evalObj.length);

        // Instance ids are collected per area type across all objects so each type needs one batch
        // query; the expected size is only an initial capacity.
        List<Long> normIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> plusMinusIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> attachIns = Lists.newArrayListWithExpectedSize(10);

        // 查询指标配置的区域信息.
        List<IndicatorPrintAreaConfBO> indicatorAreaPrintBOS = queryIndicatorAreaConfig(evalObj[0]);

        Arrays.stream(evalObj).forEach(object -> {
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            areaEntry.forEach(area -> {
                // Area types other than the three handled ones add no id here and get no rows
                // later.
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                Long areaIns = area.getLong("areains");
                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    normIns.add(areaIns);
                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    plusMinusIns.add(areaIns);
                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    attachIns.add(areaIns);
                }
            });
        });

        // 在获取配置后，根据配置中出相应的区域指标.
        DynamicObject[] genAreaInsList = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryAllIndicatorInfoByIds(normIns);
        // Ids are passed as collected, so an instance shared by several objects appears more than
        // once in the list.
        DynamicObject[] addSubAreaInsList = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryAllIndicatorInfoByIds(plusMinusIns);
        DynamicObject[] attachAreaInsList = OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.queryAllIndicatorInfoByIds(attachIns);

        // 将查出出来的结果根据实例id分组.
        Map<Long, List<DynamicObject>> genAreaGroup = Arrays.stream(genAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));
        // The grouping key instanceid is matched against each entry's areains value below, so an
        // area's rows are the instances whose instanceid equals that areains.
        Map<Long, List<DynamicObject>> addSubAreaGroup = Arrays.stream(addSubAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));
        Map<Long, List<DynamicObject>> attachAreaGroup = Arrays.stream(attachAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));

        // 将指标配置根据id 再出一个map, 避免后面for循环每次都进行指标的stream 过滤.
        Map<Long, IndicatorPrintAreaConfBO> areaConfigMap = indicatorAreaPrintBOS.stream()
                .collect(Collectors.toMap(
                        IndicatorPrintAreaConfBO::getId,
                        ind -> ind
                ));
        // Collectors.toMap above throws IllegalStateException if two config BOs share an id, which
        // happens when two area entries of the first object point to the same areaconf.
        LOG.info("考核表打印，获取所有的区域配置的信息: {}", areaConfigMap);

        Arrays.stream(evalObj).forEach(object -> {
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            // Holds exactly one BO per area entry, so the printed areas line up with the object's
            // entries.
            List<IndicatorPrintAreaBO> indicatorInsPerObj = Lists.newArrayListWithExpectedSize(areaEntry.size());
            areaEntry.forEach(area -> {
                IndicatorPrintAreaBO indicatorAreaPrintBO = IndicatorPrintAreaBO.create();

                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                Long areaIns = area.getLong("areains");

                // areaconf is the key into areaConfigMap, which was built from the ids set in
                // queryIndicatorAreaConfig.
                Long areaConf = area.getLong("areaconf");

                // setIndicatorArea leaves the BO empty when areaconf has no entry in areaConfigMap,
                // as for areas skipped in queryIndicatorAreaConfig for lack of config rows.
                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    setIndicatorArea(genAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    setIndicatorArea(addSubAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    setIndicatorArea(attachAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                }

                // 每个区域都放入list 中.
                indicatorInsPerObj.add(indicatorAreaPrintBO);
            });

            // Keyed by object id, so a repeated id in the input keeps only the last object's
            // areas.
            ret.put(object.getLong("id"), indicatorInsPerObj);
        });

        return ret;
    }

    /**
     * Fills one area BO: the column count and header come from the config, and the rows come from
     * the instances. Each row holds one string per configured field, in config order. Example: a
     * config with fields [a, b, c] and two instances gives areaColumn 3, areaRow 2 and a 2×3 value
     * list.
     */
    private void setIndicatorArea(List<DynamicObject> areaInsList, IndicatorPrintAreaConfBO indicatorConf, IndicatorPrintAreaBO indicatorAreaPrintBO) {
        if (indicatorConf == null) {
            LOG.info("这个区域没有配置");
            return;
        }
        // The column count is the number of configured fields after the ignore filtering done in
        // queryIndicatorAreaConfig.
        indicatorAreaPrintBO.setAreaColumn(indicatorConf.getIndicatorName().size());
        indicatorAreaPrintBO.setAreaName(indicatorConf.getAreaName());
        indicatorAreaPrintBO.setIndicatorConf(indicatorConf);

        // Name, columns and config are set before this check, so an area with no instances still
        // prints its header; areaRow and the value list are then left unset.
        if (HRCollUtil.isEmpty(areaInsList)) {
            LOG.info("这个区域没有实例 ，区域配置id ：{}", indicatorConf.getId());
            return;
        }

        List<List<String>> indicatorInsValue = Lists.newArrayListWithExpectedSize(areaInsList.size());

        // 循环页面上的有多少实例.
        areaInsList.forEach(areains -> {
            // getFieldCount only sizes the list. The row length is set by the number of configured
            // fields, because the loop below adds exactly one cell per field.
            List<String> indicatorInsItem = Lists.newArrayListWithExpectedSize(indicatorConf.getFieldCount());
            indicatorConf.getIndicatorName().forEach(conf -> {
                try {
                    // A configured field that the instance type lacks gets an empty cell, keeping
                    // every row as long as the header.
                    if (areains.getDynamicObjectType().getProperties().containsKey(conf.item1)) {
                        Object value = areains.get(conf.item1);
                        // 是否为需要特殊处理的字段.
                        if ("evaltype".equals(conf.item1) || "evalmode".equals(conf.item1)) {
                            // Combo values of evaltype and evalmode are shown by their item name,
                            // looked up in the epa_normindctrarea metadata whatever the area's
                            // type.
                            String evalTypeValue = EntityMetaDataUtils.getEntityComboFieldItemName("epa_normindctrarea", conf.item1, areains.getString(conf.item1));
                            indicatorInsItem.add(evalTypeValue);
                        } else if (value instanceof BigDecimal) {
                            // Drops trailing zeros without scientific notation, e.g. 12.500
                            // becomes "12.5" and 1E+2 becomes "100".
                            indicatorInsItem.add(((BigDecimal) value).stripTrailingZeros().toPlainString());
                        } else if (value instanceof Timestamp) {
                            // Timestamps are printed as dates only, so the time of day is dropped.
                            indicatorInsItem.add(HRDateTimeUtils.format((Timestamp) value, "yyyy-MM-dd"));
                        } else {
                            indicatorInsItem.add(areains.getString(conf.item1));
                        }
                    } else {
                        indicatorInsItem.add("");
                        LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}].", areains.get("id"), conf.item1, indicatorConf.getId());
                    }
                } catch (Exception exception) {
                    // Any failure while reading or formatting one cell yields an empty cell and a
                    // log entry, so one bad field does not drop the row.
                    indicatorInsItem.add("");
                    LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}].  exception msg: {}", areains.get("id"),
                            conf.item1, indicatorConf.getId(), exception.getMessage());
                }
            });
            indicatorInsValue.add(indicatorInsItem);
        });

        // One row per instance, in the order the grouped query returned them.
        indicatorAreaPrintBO.setAreaRow(areaInsList.size());
        indicatorAreaPrintBO.setIndicatorValue(indicatorInsValue);

    }

    /**
     * Builds one config BO per area of the given object, in ascending seq order. Each BO carries
     * the config id, its custom area name and the (field number, custom field name) pairs to
     * print. Areas of an unhandled type, or with no config rows, are skipped, so the list can be
     * shorter than the entry collection.
     */
    private List<IndicatorPrintAreaConfBO> queryIndicatorAreaConfig(DynamicObject evalObjSingle) {
        // 获取配置区域
        DynamicObjectCollection areaEntry = evalObjSingle.getDynamicObjectCollection("areaentry").stream()
                .sorted(Comparator.comparing(area -> area.getInt("seq")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));

        List<IndicatorPrintAreaConfBO> ret = Lists.newArrayListWithExpectedSize(areaEntry.size());

        for (DynamicObject area : areaEntry) {
            IndicatorPrintAreaConfBO tempIapbo = new IndicatorPrintAreaConfBO();
            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
            Long areaconf = area.getLong("areaconf");
            // Stays null for unhandled area types, so the check below skips them.
            DynamicObject[] areaConfig = null;

            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                areaConfig = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginAreaConfByPkt(areaconf);
            } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                areaConfig = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginAreaConfByPkt(areaconf);
            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                areaConfig = ATTACH_CONFIG_ENTITY_SERVICE.queryOriginAreaConfByPkt(areaconf);
            }

            if (areaConfig == null || areaConfig.length <= 0) {
                continue;
            }

            tempIapbo.setId(areaconf);
            // Every returned row is mapped below to one field, so the area name is read from the
            // first row.
            tempIapbo.setAreaName(areaConfig[0].getString("areacustname"));

            // 排除掉不需要的字段
            Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
            // The three ignore sets are rebuilt for each area, though only the one matching the
            // area's type is used.
            Set<String> addNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
            Set<String> attNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());

            // Field order follows the row order of the config query; item1 is the field number
            // later read from instances, and item2 is the printed column name.
            List<Tuple<String, String>> indicatorName = Arrays.stream(areaConfig)
                    .filter(notLoad -> {
                        if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                            return !genNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                        } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                            return !addNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                        } else {
                            // The else branch serves the attach area only: unhandled types never
                            // reach this point, because their null config was skipped above.
                            return !attNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                        }
                    })
                    .map(normal -> Tuple.create(normal.getString("entryentity.areafield.number"), normal.getString("entryentity.fieldcustname")))
                    .collect(Collectors.toList());
            tempIapbo.setIndicatorName(indicatorName);
            ret.add(tempIapbo);
        }

        return ret;
    }

    /**
     * Returns, per evaluation object id, (field display name, value) pairs for every shown
     * base-info field, ordered by the configuration's seq. Every object uses the configuration
     * reached through the first object's activity and assess form.
     */
    public Map<Long, List<Tuple<String, Object>>> queryBaseInfoByObjIds(DynamicObject[] evalObjValue) {
        Map<Long, List<Tuple<String, Object>>> ret = Maps.newHashMapWithExpectedSize(evalObjValue.length);
        // 根据考核表id, 获取配置的考核体系信息.
        long assessFormId = evalObjValue[0].getDynamicObject("activity").getLong("assessform.id");
        DynamicObject assessForms = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
        // The assess form's empinfoconf id selects which employee fields are printed and in what
        // order.
        DynamicObject empInfoConf = ASSESS_RULE_DOMAIN_SERVICE.queryEmpInfoConfigByPk(assessForms.getLong("empinfoconf"));
        // 获取员工信息配置.
        DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        // Only rows marked isshow are kept, and the headsculpture field is always excluded because
        // it has no text value here.
        List<DynamicObject> empBaseInfoConf = entryEntity.stream()
                .filter(emp -> emp.getBoolean("isshow"))
                .filter(emp -> !emp.getString("areafield.number").equals("headsculpture"))
                .sorted(Comparator.comparing(emp -> emp.getInt("seq")))
                .collect(Collectors.toList());

        // 调用外部接口获取员工的服务年限参数.
        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
        // 构建映射关系
        Map<Long, Long> objIdMap = Arrays.stream(evalObjValue)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("employee.id")));

        // objIdMap above maps object id to employee id and throws IllegalStateException on
        // duplicate object ids; the employee ids here are sent to the service in one call.
        List<Object> employeeIds = Arrays.stream(evalObjValue)
                .map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        // Work ages are requested for the employee ids, as of the current date.
        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        requestParam.put("dateTime", new Date());

        // The service result is expected to carry a Boolean "success" and, under "data", a map
        // keyed by employee id.
        Map<String, Object> queryResult = EMPLOYEE_SERVICE.listPersonServiceAgeWithIds(requestParam);

        Map<Long, Map> ageRetMap = Maps.newHashMapWithExpectedSize(evalObjValue.length);
        Boolean success = (Boolean) queryResult.get("success");
        if (success) {
            // When the call is not successful, ageRetMap stays empty and the workyear and
            // entservicelen fields print as empty strings.
            ageRetMap = (Map<Long, Map>) queryResult.get("data");
        }

        for (DynamicObject evlObj : evalObjValue) {
            Long objId = evlObj.getLong("id");
            List<Tuple<String, Object>> baseInfoList = Lists.newArrayListWithExpectedSize(empBaseInfoConf.size());

            for (DynamicObject baseInfoConf : empBaseInfoConf) {
                // 遍历配置的字段，获取该页面上的字段信息.
                String number = baseInfoConf.getString("areafield.number");
                // Empty is the default for any field number not handled by the switch, and for
                // handled cases whose lookup fails.
                String baseValue = "";
                try {
                    switch (number) {
                        case "name":
                            // 获取员工名称.
                            baseValue = evlObj.getString("perffile.name");
                            break;
                        case "number":
                            // 获取员工工号
                            baseValue = evlObj.getString("perffile.billno");
                            break;
                        case "company":
                            // 获取公司. （获取后再复合判断是否有值）
                            baseValue = evlObj.getString("perffile.company.name");
                            // An empty company, position, job or entry date prints as "-", whereas
                            // name, number and admin org are kept as returned.
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "position":
                            // 获取岗位
                            baseValue = evlObj.getString("perffile.position.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "job":
                            // 获取职务
                            baseValue = evlObj.getString("perffile.job.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "entrytime":
                            // 获取入职时间
                            baseValue = HRDateTimeUtils.format(evlObj.getDate("perffile.employedate"), "yyyy-MM-dd");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "adminorg":
                            // 获取行政组织
                            baseValue = evlObj.getString("perffile.adminorg.name");
                            break;
                        case "workyear":
                            // 社会工龄
                            Map map = ageRetMap.get(objIdMap.get(objId));
                            if (map != null && map.containsKey("socialWorkAge")) {
                                BigDecimal socialWorkAge = (BigDecimal) map.get("socialWorkAge");
                                // A present but null age prints as "0", while a missing key leaves
                                // the value empty; e.g. an age of 5.50 prints as "5.5".
                                baseValue = socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString();
                            }
                            break;
                        case "entservicelen":
                            // 服务年限
                            Map map1 = ageRetMap.get(objIdMap.get(objId));
                            if (map1 != null && map1.containsKey("companyWorkAge")) {
                                BigDecimal socialWorkAge = (BigDecimal)map1.get("companyWorkAge");
                                baseValue = socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString();
                            }
                            break;
                    }
                } catch (Exception exception) {
                    // On an exception, the value keeps whatever was assigned before the failure,
                    // often the "" default, and the object's other fields are still processed.
                    LOG.error("There is an exception when get basic information values from the evaluation object[{}]. "
                            + "You should check the value of the performance file.", objId);
                }

                // The pair is keyed by the field's display name, and a null value, e.g. from a
                // missing perffile name, is stored as "".
                Tuple<String, Object> fieldValue = Tuple.create(baseInfoConf.getString("areafield.name"), baseValue == null ? "" : baseValue);
                baseInfoList.add(fieldValue);
            }

            ret.put(objId, baseInfoList);
        }

        return ret;
    }

}
