/*
 * Holds the shared state of one indicator import run: request and file details, scoring settings,
 * sheet-to-entity and column-to-field mappings, progress counters and stop flags. Stages of the
 * run read its configuration and update its counters through the add methods. The bill and
 * validation counters are AtomicIntegers, and the file paths and stop flags are volatile, so
 * updates made by one thread are seen by others without locking. Fields marked with both
 * JsonIgnore and JSONField(serialize = false) hold runtime objects such as the request context,
 * form views, entity type and log. Jackson and fastjson both leave those fields out, so serialized
 * output carries only the plain settings, maps and counters.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

public class ImportContext {

    /**
     * Every field starts at its declared default: opType is "new", the counters are 0 and
     * canUserTerminate is true. The initialised maps start empty, while tplFieldConfig,
     * entityBdFieldMainPropName, extOption, effectSheetNames, multiEntityDbTranSeq and
     * pageCustomParams stay null until their setters are called.
     */
    public ImportContext() {
    }

    /**
     * 请求上下文
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;

    /**
     * 数据是否恢复中
     */
    private boolean isRecoveryTask = false;
    /**
     * 操作：覆盖update ，新增new
     */
    private String opType = "new";
    /**
     * 模板字段配置
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    /**
     * 引入基础资料字段的主属性名称
     */
    Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
    /**
     * 系统配置项目
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject sysParam;
    /**
     * 文件大小
     */
    private Long fileSize;
    /**
     * 文件下载地址
     */
    private volatile String filePath;
    /**
     * 文件本地路径
     */
    private volatile String fileLocalPath;
    /**
     * 文件类型
     */
    private String fileType;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 串行模型
     */
    private boolean serialModel = false;
    /**
     * 任务日志
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;
    /**
     * 数据总量
     */
    private int totalRowCount;
    /**
     * 读excel记录
     */
    private int finishedRowCount;
    /**
     * 总共单据量
     */
    private int totalBillCount;
    /**
     * 完成 进度
     */
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);

    /**
     * 成功单据
     */
    private volatile AtomicInteger successedBillCount = new AtomicInteger(0);

    /**
     * 完成校验数据量
     */
    private volatile AtomicInteger finishedValidateBillCount = new AtomicInteger(0);
    /**
     * 成功 校验数据量
     */
    private volatile AtomicInteger successedValidateBillCount = new AtomicInteger(0);
    /**
     * 任务主键
     */
    private Long taskPkId;

    /**
     * 计算方式
     */
    private String scoreCalcway;

    /**
     * 数值 精度
     */
    private String numAccuracy;

    /**
     * 最大值
     */
    private BigDecimal maxScore;


    /**
     * 最小值
     */
    private BigDecimal minScore;

    /**
     * 是否集团导入 true 集团，false 本组织
     */
    private boolean isGroup;

    /**
     * 扩展信息
     */
    private Map<String, Object> extOption;
    /**
     * appId
     */
    private String appId;

    /**
     * 业务服务标识
     */
    private String serviceAppId;

    /**
     * 所在导入页面id
     */
    private String pageId;

    /**
     * 主实体id
     */
    private String mainFormId;

    /**
     * sheet 行数
     */
    private Map<String, Integer> sheetRowCountMap = new HashMap<>(6);

    /**
     * sheet 名称 和实体 映射关系
     */
    private Map<String, String> sheetEntityMap = new HashMap<>(6);

    /**
     * 实体id 和实体唯一性 字段
     */
    private Map<String, String> entityIdToUniqueValMap = new HashMap<>(6);

    /**
     * sheetPage上指定的数据区域
     */
    private ConcurrentHashMap<String, Map<String,Integer>> sheetDataSizeMap = new ConcurrentHashMap<>(6);

    /**
     * 实体关联字段
     */
    private Map<String, String>entityRelationField = Maps.newHashMapWithExpectedSize(6);

    /**
     * 按实体保存的事务 序列
     */
    private List<String> multiEntityDbTranSeq;
    /**
     * 按实体保存，不受事务影响
     */
    private Set<String> excludeMultiEntityDbTran;

    /**
     * 元素集合信息 单页签 key <Entity,FormView>
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String, IFormView> formIdEntityFormViewMap = new HashMap<>(6);
    /**
     * 区域信息
     */
    private Map<String, Map<String, Object>> areaConfigMap = new HashMap<>(6);

    /**
     * 生效的sheet集合
     */
    private List<String> effectSheetNames;

    /**
     * 实体类型
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private MainEntityType entityType;
    /**
     * 操作参数
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private OperateOption opParam;
    /**
     * 是否有错误
     */
    private boolean hasErrorRow = false;

    /**
     * 用户是否停止
     */
    private volatile boolean userHasTerminator = false;
    /**
     * 系统是否停止
     */
    private volatile boolean sysTerminator = false;

    /**
     * 是否需要实体之间的关联关系
     */
    private boolean needRelationInStoreForMEMS = false;
    /**
     * 是否允许用户终止
     */
    private volatile boolean canUserTerminate = true;

    /**
     * 源文件名称
     */
    private String srcFile;

    /**
     *指标分组id
     */
    private Long indicatorgroupid;

    /**
     * 活动评估对象
     */
    private Long actevalObjid;


    /**
     * 保存导入失败后异常错误文件
     */
    private String  errorFileForAllData;

    /**
     * 保存导入失败后异常错误文件(不包含成功的数据)
     */
    private String  errorFileForErrorData;

    /**
     * 页面自定义参数
     */
    private Map<String, Object> pageCustomParams;

    /**
     * Returns the stored map itself, or null if it was never set. Unlike customParams, this field
     * carries no serialization exclusion.
     */
    public Map<String, Object> getPageCustomParams() {
        return pageCustomParams;
    }

    public void setPageCustomParams(Map<String, Object> pageCustomParams) {
        this.pageCustomParams = pageCustomParams;
    }

    /**
     * 自定义参数
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

    /**
     * Returns the live ConcurrentHashMap, so workers can put entries concurrently. As with any
     * ConcurrentHashMap, a null key or value throws NullPointerException. The map is left out of
     * JSON output.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Replaces the whole map. Code that still holds the old reference will not see entries put
     * afterwards.
     */
    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * A plain boolean that defaults to false and, unlike the stop flags, is not volatile.
     */
    public boolean isHasErrorRow() {
        return hasErrorRow;
    }

    public void setHasErrorRow(boolean hasErrorRow) {
        this.hasErrorRow = hasErrorRow;
    }

    /**
     * Starts as an empty map created with an expected size of 6, so it is null only if the setter
     * is given null.
     */
    public Map<String, String> getEntityRelationField() {
        return entityRelationField;
    }

    /**
     * A boxed Long, null until it is set, so unboxing it before it is set throws
     * NullPointerException.
     */
    public Long getIndicatorgroupid() {
        return indicatorgroupid;
    }

    public void setIndicatorgroupid(Long indicatorgroupid) {
        this.indicatorgroupid = indicatorgroupid;
    }

    /**
     * A boxed Long, null until it is set.
     */
    public Long getActevalObjid() {
        return actevalObjid;
    }

    public void setActevalObjid(Long actevalObjid) {
        this.actevalObjid = actevalObjid;
    }

    public void setEntityRelationField(Map<String, String> entityRelationField) {
        this.entityRelationField = entityRelationField;
    }

    /**
     * Starts as an empty HashMap. The setter replaces it as a whole.
     */
    public Map<String, Map<String, Object>> getAreaConfigMap() {
        return areaConfigMap;
    }

    public void setAreaConfigMap(Map<String, Map<String, Object>> areaConfigMap) {
        this.areaConfigMap = areaConfigMap;
    }

    /**
     * <实体编码，<excel列序号，表单field名称>>
     */
    private Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>(6);

    /**
     * <实体编码，<表单field名称，excel列序号>>
     */
    private Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);

    /**
     * 合并单元格信息
     */
    private Map<String, List<String>> mergeCellList = new HashMap<>();

    /**
     * 表单实体基础资料缓存容器
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private BaseDataContainer baseDataContainer;

    /**
     * 获取 列和实体字段的关系
     */
    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        // Returns the live outer map, keyed by entity number, which is a ConcurrentHashMap so that
        // entries for different entities can be added concurrently. Each inner map is exactly the
        // one a caller stored.
        return cellIndexOfEntities;
    }

    /**
     * Despite the setter name, this puts one entity's mapping rather than replacing the whole map.
     * A second call with the same entityNum replaces that entity's inner map, and a null entityNum
     * or map throws NullPointerException because ConcurrentHashMap rejects nulls.
     */
    public void setCellIndexOfEntities(String entityNum,Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities.put(entityNum,cellIndexOfEntities);
    }

    /**
     * The reverse direction of getCellIndexOfEntities, keyed the same way by entity number.
     */
    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    /**
     * Puts one entity's field-to-column map under the same null and replacement rules as
     * setCellIndexOfEntities. Nothing here keeps the two direction maps consistent, so callers
     * fill each one separately.
     */
    public void setCellNameIndexOfEntities(String entityNum,Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities.put(entityNum,cellNameIndexOfEntities);
    }

    /**
     * Starts as an empty HashMap. The setter replaces it as a whole.
     */
    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    public void setMergeCellList(Map<String, List<String>> mergeCellList) {
        this.mergeCellList = mergeCellList;
    }



    /**
     * Holds the request context, which is excluded from JSON output.
     */
    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    /**
     * Defaults to false. The accessors drop the "is" prefix of the field, so bean-based tools see
     * a property named recoveryTask.
     */
    public boolean isRecoveryTask() {
        return isRecoveryTask;
    }

    public void setRecoveryTask(boolean recoveryTask) {
        isRecoveryTask = recoveryTask;
    }

    /**
     * Stored as given, with no check against "new" or "update" here, and it defaults to "new".
     */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    /**
     * Kept as a String and not parsed or validated here.
     */
    public String getNumAccuracy() {
        return numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    /**
     * A boxed Long that is null until it is set.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Volatile, so a path written by one thread is visible to other threads that read it later.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Volatile for the same cross-thread visibility as filePath.
     */
    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The log object is excluded from JSON output.
     */
    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    /**
     * Plain int that only changes through this setter.
     */
    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    /**
     * Reflects both setFinishedRowCount, which overwrites the value, and addParserCount, which
     * adds one. For example, after setTotalRowCount(1000) and 250 calls to addParserCount from
     * zero, this returns 250.
     */
    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    /**
     * Reflects both setTotalBillCount, which overwrites the value, and addTotalBillCount, which
     * accumulates.
     */
    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    /**
     * Returns the AtomicInteger itself, not a snapshot, so callers read it with get() and could
     * also change it directly. There is no setter, so the same instance lasts for the life of the
     * context.
     */
    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }


    /**
     * Same live AtomicInteger contract as getFinishedBillCount.
     */
    public AtomicInteger getSuccessedBillCount() {
        return successedBillCount;
    }

    /**
     * Same live AtomicInteger contract as getFinishedBillCount.
     */
    public AtomicInteger getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    /**
     * Same live AtomicInteger contract as getFinishedBillCount.
     */
    public AtomicInteger getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }


    /**
     * A boxed Long, null until it is set.
     */
    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    /**
     * Stored as a String, with no check of its value here.
     */
    public String getScoreCalcway() {
        return scoreCalcway;
    }

    public void setScoreCalcway(String scoreCalcway) {
        this.scoreCalcway = scoreCalcway;
    }

    /**
     * Null until it is set, and nothing here checks it against minScore.
     */
    public BigDecimal getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(BigDecimal maxScore) {
        this.maxScore = maxScore;
    }

    /**
     * Null until it is set, and nothing here checks that it does not exceed maxScore.
     */
    public BigDecimal getMinScore() {
        return minScore;
    }

    public void setMinScore(BigDecimal minScore) {
        this.minScore = minScore;
    }

    /**
     * Defaults to false.
     */
    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Null until it is set, so callers must check for null before reading entries.
     */
    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    /**
     * Starts as an empty HashMap. The setter replaces the map, not individual entries.
     */
    public Map<String, Integer> getSheetRowCountMap() {
        return sheetRowCountMap;
    }

    public void setSheetRowCountMap(Map<String, Integer> sheetRowCountMap) {
        this.sheetRowCountMap = sheetRowCountMap;
    }

    /**
     * Starts as an empty HashMap. The setter replaces the whole map.
     */
    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }

    /**
     * Starts as an empty HashMap. The setter replaces the whole map.
     */
    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    /**
     * The outer ConcurrentHashMap accepts concurrent puts per sheet. Each inner map is whatever
     * type the caller stored.
     */
    public ConcurrentHashMap<String,Map<String,Integer>> getSheetDataSizeMap() {
        return sheetDataSizeMap;
    }

    public void setSheetDataSizeMap(ConcurrentHashMap<String,Map<String,Integer>> sheetDataSizeMap) {
        this.sheetDataSizeMap = sheetDataSizeMap;
    }

    /**
     * Holds live IFormView instances and is excluded from JSON output.
     */
    public Map<String, IFormView> getFormIdEntityFormViewMap() {
        return formIdEntityFormViewMap;
    }

    public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
        this.formIdEntityFormViewMap = formIdEntityFormViewMap;
    }

    /**
     * Null until it is set.
     */
    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Excluded from JSON output.
     */
    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Excluded from JSON output.
     */
    public OperateOption getOpParam() {
        return opParam;
    }

    public void setOpParam(OperateOption opParam) {
        this.opParam = opParam;
    }

    /**
     * Excluded from JSON output.
     */
    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Excluded from JSON output.
     */
    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Excluded from JSON output, unlike entityBdFieldMainPropName.
     */
    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    /**
     * The field is package-private and has no serialization exclusion, so it is written to JSON.
     * It is null until it is set.
     */
    public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
        return entityBdFieldMainPropName;
    }

    public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
        this.entityBdFieldMainPropName = entityBdFieldMainPropName;
    }

    /**
     * 功能描述:增加已经完成任务量
     */
    public void addFinishedBillCount(int count) {
        // getAndAdd updates the counter atomically and the previous value is discarded. For
        // example, two threads adding 5 and 3 to 10 always give 18, and a negative count lowers
        // the counter.
        this.finishedBillCount.getAndAdd(count);
    }

    /**
     * 功能描述:增加已经成功完成任务量
     */
    public void addSuccessedBillCount(int count) {
        // Same atomic accumulation as addFinishedBillCount.
        this.successedBillCount.getAndAdd(count);
    }

    /**
     * 功能描述:增加已经完成校验的数据量
     */
    public void addFinishedValidateBillCount(int count) {
        // Same atomic accumulation as addFinishedBillCount.
        this.finishedValidateBillCount.getAndAdd(count);
    }

    /**
     * 功能描述:增加已经成功校验的数据量
     */
    public void addSuccessedValidateBillCount(int count) {
        // Same atomic accumulation as addFinishedBillCount.
        this.successedValidateBillCount.getAndAdd(count);
    }

    /**
     * 功能描述:增加总任务量
     */
    public void addTotalBillCount(int count) {
        // Adds to a plain int with +=. For example, a total of 4 plus 6 becomes 10, and a negative
        // count reduces the total.
        this.totalBillCount += count;
    }

    /**
     * 功能描述:增加已经完成解析量
     */
    public void addParserCount() {
        // Adds exactly one per call to the same counter that setFinishedRowCount overwrites.
        this.finishedRowCount++;

    }
    /**
     * Defaults to false.
     */
    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    /**
     * Volatile, so a stop request set on one thread is seen by workers that poll this flag.
     */
    public boolean isUserHasTerminator() {
        return userHasTerminator;
    }

    public void setUserHasTerminator(boolean userHasTerminator) {
        this.userHasTerminator = userHasTerminator;
    }

    /**
     * Volatile for the same cross-thread visibility as userHasTerminator.
     */
    public boolean isSysTerminator() {
        return sysTerminator;
    }

    public void setSysTerminator(boolean sysTerminator) {
        this.sysTerminator = sysTerminator;
    }

    /**
     * Defaults to false.
     */
    public boolean isNeedRelationInStoreForMEMS() {
        return needRelationInStoreForMEMS;
    }

    public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
        this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
    }

    /**
     * Defaults to true and is volatile, so changes are seen by threads that check it.
     */
    public boolean isCanUserTerminate() {
        return canUserTerminate;
    }

    public void setCanUserTerminate(boolean canUserTerminate) {
        this.canUserTerminate = canUserTerminate;
    }

    /**
     * The list order is kept as given, and the field is null until it is set.
     */
    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    /**
     * Null until it is set.
     */
    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }


    public String getErrorFileForAllData() {
        return errorFileForAllData;
    }

    public void setErrorFileForAllData(String errorFileForAllData) {
        this.errorFileForAllData = errorFileForAllData;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    /**
     * Concatenates almost every field, including those excluded from JSON output. actevalObjid and
     * pageCustomParams are not included. The AtomicIntegers print their current values, and maps
     * and runtime objects print through their own toString, so the result can be large.
     */
    @Override
    public String toString() {
        return "ImportContext{" +
                "rc=" + rc +
                ", isRecoveryTask=" + isRecoveryTask +
                ", opType='" + opType + '\'' +
                ", tplFieldConfig=" + tplFieldConfig +
                ", entityBdFieldMainPropName=" + entityBdFieldMainPropName +
                ", sysParam=" + sysParam +
                ", fileSize=" + fileSize +
                ", filePath='" + filePath + '\'' +
                ", fileLocalPath='" + fileLocalPath + '\'' +
                ", fileType='" + fileType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", serialModel=" + serialModel +
                ", importLog=" + importLog +
                ", totalRowCount=" + totalRowCount +
                ", finishedRowCount=" + finishedRowCount +
                ", totalBillCount=" + totalBillCount +
                ", finishedBillCount=" + finishedBillCount +
                ", successedBillCount=" + successedBillCount +
                ", finishedValidateBillCount=" + finishedValidateBillCount +
                ", successedValidateBillCount=" + successedValidateBillCount +
                ", taskPkId=" + taskPkId +
                ", scoreCalcway='" + scoreCalcway + '\'' +
                ", numAccuracy='" + numAccuracy + '\'' +
                ", maxScore=" + maxScore +
                ", minScore=" + minScore +
                ", isGroup=" + isGroup +
                ", extOption=" + extOption +
                ", appId='" + appId + '\'' +
                ", serviceAppId='" + serviceAppId + '\'' +
                ", pageId='" + pageId + '\'' +
                ", mainFormId='" + mainFormId + '\'' +
                ", sheetRowCountMap=" + sheetRowCountMap +
                ", sheetEntityMap=" + sheetEntityMap +
                ", entityIdToUniqueValMap=" + entityIdToUniqueValMap +
                ", sheetDataSizeMap=" + sheetDataSizeMap +
                ", entityRelationField=" + entityRelationField +
                ", multiEntityDbTranSeq=" + multiEntityDbTranSeq +
                ", excludeMultiEntityDbTran=" + excludeMultiEntityDbTran +
                ", formIdEntityFormViewMap=" + formIdEntityFormViewMap +
                ", areaConfigMap=" + areaConfigMap +
                ", effectSheetNames=" + effectSheetNames +
                ", entityType=" + entityType +
                ", opParam=" + opParam +
                ", hasErrorRow=" + hasErrorRow +
                ", userHasTerminator=" + userHasTerminator +
                ", sysTerminator=" + sysTerminator +
                ", needRelationInStoreForMEMS=" + needRelationInStoreForMEMS +
                ", canUserTerminate=" + canUserTerminate +
                ", srcFile='" + srcFile + '\'' +
                ", indicatorgroupid=" + indicatorgroupid +
                ", errorFileForAllData='" + errorFileForAllData + '\'' +
                ", errorFileForErrorData='" + errorFileForErrorData + '\'' +
                ", customParams=" + customParams +
                ", cellIndexOfEntities=" + cellIndexOfEntities +
                ", cellNameIndexOfEntities=" + cellNameIndexOfEntities +
                ", mergeCellList=" + mergeCellList +
                ", baseDataContainer=" + baseDataContainer +
                '}';
    }
}
