/*
 * Turns a form's area registration rows and its employee-info and summary settings into the set of
 * score-content ids that permission presets work with. getAreaCollBo groups the rows by area kind
 * and loads the normal-indicator, plus-minus, custom and attach configurations. setEmpAndSum loads
 * the employee-info and summary configurations plus the employee-info area registration.
 * getAreaFieldNameSet reads the normal-indicator and plus-minus configurations from the first
 * result and the summary configuration from the second, so both builders must run first on the
 * same form data. Each configured area field maps to one score-content id, and the set drops
 * repeats.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;

public class PresetUtils {
    /**
     * One shared service instance, read only by setEmpAndSum to fetch the employee-info area
     * registration.
     */
    private static final AreaRegEntityService AREA_REGENTITY_SERVICE = AreaRegEntityService.getInstance();

    /**
     * 根据参数 dynamicObjectCollection 返回对应的 AreaCollBO 对象
     *
     * @param areColls 包含区域注册表中ID和对应的配置ID的集合
     * @return 对应的 AreaCollBO 对象
     */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areColls) {
        // 获取常规指标的配置ID集合
        List<Long> normalIdList = areColls.stream().filter(
                        dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.NORMINDCTR.getValue().longValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        // 获取常规指标配置的实体类型
        DynamicObjectType normalType = EntityMetadataCache.getDataEntityType("epa_normalconf");
        // Rows are matched on areareg_id against the enum value as a primitive long. Their
        // areaconf values become the ids loaded here in one batch call on this entity type. A kind
        // with no matching rows passes an empty id array.
        DynamicObject[] norConfArray = BusinessDataServiceHelper.load(normalIdList.toArray(), normalType);

        // 获取加减分配置的配置ID集合
        List<Long> plusIdList = areColls.stream().filter(
                        dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.PLUSMINUS.getValue().longValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        // 获取加减分配置的实体类型
        DynamicObjectType plusType = EntityMetadataCache.getDataEntityType("epa_plusminusconf");
        // Same pattern as the normal-indicator block; only the enum value and the entity name
        // differ.
        DynamicObject[] plusConfArray = BusinessDataServiceHelper.load(plusIdList.toArray(), plusType);

        // 获取自定义分配置的配置ID集合
        List<Long> customIdList = areColls.stream().filter(
                        dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.CUSTOM.getValue().longValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        // 获取自定义分配置的实体类型
        DynamicObjectType customType = EntityMetadataCache.getDataEntityType("epa_customareaconf");
        DynamicObject[] customConfArray = BusinessDataServiceHelper.load(customIdList.toArray(), customType);

        // 获取附加区域的配置ID集合
        List<Long> attachIdList = areColls.stream().filter(
                        dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.ATTACH.getValue().longValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        // 获取附加配置的实体类型
        DynamicObjectType attachType = EntityMetadataCache.getDataEntityType("epa_attachconf");
        // The four arrays are handed to AreaCollBO in the order normal, attach, plus, custom,
        // which differs from the order they are loaded in here.
        DynamicObject[] attachArray = BusinessDataServiceHelper.load(attachIdList.toArray(), attachType);

        // 返回包含以上各种配置的 AreaCollBO 对象
        return new AreaCollBO(norConfArray, attachArray, plusConfArray, customConfArray);
    }

    /**
     * 根据参数的 empinfoconf 与 sumconf 属性值加载对应的 epa_empinfoconf、epa_sumconf 数据，并查询员工信息区域的注册数据，
     * 返回对应的 EmpSumBO 对象
     *
     * @param empAndSumForm 包含员工信息配置ID的 empinfoconf 属性
     * @return 对应的 EmpSumBO 对象
     */
    public static EmpSumBO setEmpAndSum(DynamicObject empAndSumForm) {

        // 从数据库中加载 epa_empinfoconf 表中对应的数据
        DynamicObject empInfConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm.getLong("empinfoconf")),
                "epa_empinfoconf");
        // 查询员工信息区域（EMPINFO）的注册数据
        DynamicObject areaPage = AREA_REGENTITY_SERVICE.queryOne(AreaEnum.EMPINFO.getValue());


        // 从数据库中加载 epa_sumconf 表中对应的数据
        DynamicObject sumConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm.getLong("sumconf")), "epa_sumconf");

        // 返回包含以上数据的 EmpSumBO 对象
        return new EmpSumBO(empInfConf, areaPage, sumConf);
    }


    /**
     * 根据区域集合、员工信息与汇总配置对象，获取要分配的字段名集合
     *
     * @param areColls    分配集合
     * @param empSumBO    员工信息与汇总配置对象
     * @param areaCollBO  分配集合对象
     * @return 要分配的字段名集合
     */
    public static Set<Long> getAreaFieldNameSet(DynamicObjectCollection areColls, EmpSumBO empSumBO, AreaCollBO areaCollBO) {
        // 创建用于存储分配字段名的集合
        Set<Long> areaSet = new HashSet<>();

        // 将评分内容 OTHER_EVA 添加到分配字段名集合中
        areaSet.add(ScoreContentEnum.OTHER_EVA.getValue());

        //将areaCollBO下的指标集合与加减分集合取出
        DynamicObject[] normalCollection = areaCollBO.getNormalCollection();//指标集合
        DynamicObject[] plusCollection = areaCollBO.getPlusCollection();//加减分集合

        //将指标集合、加减分集合转为map,以供后面循环取
        Map<Long, DynamicObject> normalConfMap = convertToArrayMap(normalCollection);
        // The maps let the loop below find a row's configuration by its areaconf value without
        // scanning the arrays.
        Map<Long, DynamicObject> plusConfMap = convertToArrayMap(plusCollection);

        // 遍历分配集合
        for (DynamicObject coll : areColls) {
            // The registration id is read through the areareg.id path and boxed. The equals checks
            // below are true only if getValue() returns a Long of the same value.
            Long areaId = coll.getLong("areareg.id");
            Long areaConf = coll.getLong("areaconf");
            // 如果为常规指标
            if (AreaEnum.NORMINDCTR.getValue().equals(areaId)) {
                // 根据区域配置ID，从normalConfMap中获取常规指标配置对象
                DynamicObject normalConf = normalConfMap.get(areaConf);
                // 如果常规指标配置对象不为空
                if (normalConf != null) {
                    // A row whose areaconf has no loaded configuration is skipped rather than
                    // failing the whole call.
                    addNormalFieldSet(areaSet, normalConf);
                }
                // 如果为加减分
            } else if (AreaEnum.PLUSMINUS.getValue().equals(areaId)) {
                // 根据区域配置ID，从plusConfMap中获取加减分配置对象
                DynamicObject plusConf = plusConfMap.get(areaConf);
                // 如果加减分配置对象不为空
                if (plusConf != null) {
                    // Example: rows normal→101 (entries EVALSCORE, WEIGHT) and plus→202 (entry
                    // PLUSEVALSCORE) give {OTHER_EVA, EVALSCORE, WEIGHT}. EVALSCORE comes from
                    // both sources but is stored once. Rows of any other area kind add nothing
                    // here.
                    addPlusFieldSet(areaSet, plusConf);
                }
            }
        }

        // 遍历汇总配置的分录
        for (DynamicObject entity : empSumBO.getSumConfDynamicObject().getDynamicObjectCollection("entryentity")) {
            // 如果该字段不显示，则跳过
            if (!entity.getBoolean("isshow")) {
                // A hidden summary field grants nothing, so its score content appears only when
                // isshow is true.
                continue;
            }
            // 如果该字段为 OLE，则将评分内容 OLE 添加到分配字段名集合中
            if (FieldEnum.OLE.getValue().equals(entity.getLong("areafield.id"))) {
                // Each entry maps to at most one score content, and field ids other than OLE, OSE
                // and EVAL are ignored.
                areaSet.add(ScoreContentEnum.OLE.getValue());
                // 如果该字段为 OSE，则将评分内容 OSE 添加到分配字段名集合中
            } else if (FieldEnum.OSE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.OSE.getValue());
                // 如果该字段为 EVAL，则将评分内容 EVAL 添加到分配字段名集合中
            } else if (FieldEnum.EVAL.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVAL.getValue());
            }
        }
        //返回保存的字段名的集合
        return areaSet;
    }

    /**
     * Keys each object by its id. Collectors.toMap throws IllegalStateException if two objects
     * share an id, and an empty array gives an empty map.
     */
    private static Map<Long, DynamicObject> convertToArrayMap(DynamicObject[] array) {
        Map<Long, DynamicObject> map = Arrays.stream(array).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        return map;
    }


    /**
     * Plus-minus entries map PLUSEVALSCORE and PLUSEVALDESC onto the same EVALSCORE and EVALDESC
     * ids that normal indicators use, so the resulting set cannot tell which area granted them.
     */
    private static void addPlusFieldSet(Set<Long> areaSet, DynamicObject plusConf) {
        for (DynamicObject entity : plusConf.getDynamicObjectCollection("entryentity")) {
            if (FieldEnum.PLUSEVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
            } else if (FieldEnum.PLUSEVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
            }
        }
    }

    /**
     * Normal-indicator entries add EVALSCORE, EVALDESC or WEIGHT. WEIGHT is added only on this
     * path.
     */
    private static void addNormalFieldSet(Set<Long> areaSet, DynamicObject normalConf) {
        for (DynamicObject entity : normalConf.getDynamicObjectCollection("entryentity")) {
            if (FieldEnum.EVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
            } else if (FieldEnum.EVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
            } else if (FieldEnum.WEIGHT.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.WEIGHT.getValue());
            }
        }
    }


}
