/*
 * Validates parsed import bills in batches and forwards the bills that have no row errors to the
 * next stage's queue. call() first builds one form view per entity and releases the save
 * dispatcher's semaphore. beforeValidate then fills a shared DataValidateParams, and the loop
 * keeps taking batches from the parser queue while the suggester allows more tasks. Each batch
 * goes through the dataValidate extension point on the manager thread, then runs in a pooled task
 * through every ValidatorEnum step in order. The inherited childThreadMonitor counter links the
 * tasks to the suggester's limit.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.ValidateDataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorEnum;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * @Description 数据校验工作类
 */
public class IndDataValidateManager extends IndImportWorker {

    private static final Log LOGGER = LogFactory.getLog(IndDataValidateManager.class);

    /**
     * 记录第一个数据校验开始时间
     */
    private Date validateStartTime;
    /**
     * Suggests how many validation tasks may run at once; canSubmitTask compares that suggestion
     * with the count of running tasks.
     */
    private ValidateDataFlowSuggester suggester;

    /**
     * Thread cap handed to the base worker, to the suggester and to end() once the loop finishes.
     */
    private int workerMaxThread;
    /**
     * Built once in beforeValidate before any batch is taken, then shared by every task and passed
     * to each InnerValidateHandler.
     */
    private DataValidateParams dataValidateParams;

    /**
     * 行重复
     */
    private RepeatDataValidator repeatDataValidator;
    private GroupIndicatorScoreValidator groupIndicatorScoreValidator;
    private IndicatorScoreValidator indicatorScoreValidator;
    private GroupIndicatorNameValidator groupIndicatorNameValidator;
    private IndicatorEvalTypeValidator indicatorEvalTypeValidator;
    private IndicatorNameValidator indicatorNameValidator;
    private IndicatorAdjustTypeValidator indicatorAdjustTypeValidator;

    /**
     * Extra handlers per validation step; while this is null each step runs only its built-in
     * handler from ValidatorEnum.
     */
    private MultiValueMap<ValidatorEnum, AbstractValidateHandler> customValidateHandlers = null;
    /**
     * Default extension-point services, wrapped in a plugin proxy on each use so a registered
     * plugin can take part.
     */
    private static final IDataValidateService DATA_VALIDATE_SERVICE = IDataValidateService.getInstance();

    private static final IInnerValidatorBeforeService INNER_VALIDATOR_BEFORE_SERVICE = IInnerValidatorBeforeService.getInstance();

    public IndDataValidateManager(IndImportStart importStart, ImportQueue<ImportBillData> outQueue,
                                  int workerMaxThread) {
        // Input is the import's parser queue and output is the given queue, so this worker sits
        // between parsing and the next stage.
        super(IndDataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue,
                workerMaxThread);
        this.workerMaxThread = workerMaxThread;

        this.repeatDataValidator = new RepeatDataValidator(importStart);
        this.groupIndicatorScoreValidator=new GroupIndicatorScoreValidator(importStart);
        this.groupIndicatorNameValidator=new GroupIndicatorNameValidator(importStart);
        this.indicatorEvalTypeValidator=new IndicatorEvalTypeValidator();
        this.indicatorScoreValidator = new IndicatorScoreValidator(importStart);
        this.indicatorNameValidator = new IndicatorNameValidator(importStart);
        this.indicatorAdjustTypeValidator = new IndicatorAdjustTypeValidator(importStart);

        // The suggester gets the same thread cap and output queue as this worker.
        this.suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);
    }

    public Date getValidateStartTime() {
        return validateStartTime;
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    /**
     * Runs on the manager thread: it loops until the import stops or the input ends, and hands
     * each batch to a pooled task.
     */
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        // Copies the request trace id onto this thread so its log lines match the import request.
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("DataValidateManager_started.");
        try {
            // 初始化实体与FormView对应关系
            importContext.setFormIdEntityFormViewMap(initEntityAllFormView());
            // 释放保存调度器等待的信号量
            IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher)importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
            // Released only after the form view map is stored in the context, so the dispatcher
            // that waits on this semaphore continues once that map exists.
            saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().release();
            // 获取校验参数
            LOGGER.info("DataValidateManager_beforeValidate");
            // Must complete before the first batch, because the tasks read dataValidateParams.
            beforeValidate();
            // 普通模式
            while (true) {
                // isEnd is the inherited end-of-input flag; either it or a stop request ends the
                // loop.
                if (importStart.isStoped() || isEnd) {
                    break;
                }
                try {
                    // When the suggester allows no more tasks, canSubmitTask has already slept 500
                    // ms, so this loop polls about twice a second.
                    if (canSubmitTask()) {

                        // 获取新的一批数据
                        List<ImportBillData> batchData = super.getBatchData(1000);

                        LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());

                        // Sums the bill count of every item, e.g. items holding 2, 1 and 4 bills
                        // give 7, and the task adds that to the finished-validate count.
                        AtomicInteger countInit = new AtomicInteger();
                        batchData.forEach(item -> {
                            countInit.getAndAdd(ImportUtil.statisticsBillCount(item));
                        });

                        // 记录第一个数据校验开始时间
                        if (validateStartTime == null && countInit.get() > 0) {
                            // Set once, by the first batch that carries at least one bill; empty
                            // batches leave it null.
                            validateStartTime = new Date();
                        }
                        // 数据校验
                        dataValidate(batchData, importContext, countInit);
                        // 提交任务
                        submitTask(batchData, importContext, countInit);
                    }
                } catch (Throwable e) {
                    // A failure in one round is logged and interrupts the main thread, but the
                    // loop still runs until the stop or end flag is seen.
                    LOGGER.error(e);
                    importStart.writeErrorLog(e);
                    interruptMainThread();
                }
            }
            // Reached only when the loop exits normally; an exception outside the loop skips it
            // and goes to the outer handler.
            super.end(workerMaxThread);
        } catch (Throwable exception) {
            LOGGER.error("DataValidateManager-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }

        // Records this worker's total run time even when it failed.
        importStart.getMonitor().addExpenseStatistics(this.getName(),
                Long.valueOf(System.currentTimeMillis() - start), true);

        return null;
    }

    /**
     * Creates one form view per entityName in the area config, keyed by entity name; two areas
     * with the same entity leave only the last view.
     */
    private Map<String, IFormView> initEntityAllFormView() {
        long start = System.currentTimeMillis();
        Map<String, Map<String, Object>> areaConfigMap = getImportStart().getImportContext().getAreaConfigMap();
        Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(areaConfigMap.size());
        areaConfigMap.forEach((key, values) -> {
            String entityName = (String)values.get("entityName");
            IFormView mainEntityFormView = CommonUtil.createEntityFormView(entityName);
            formIdEntityFormViewMap.put(entityName, mainEntityFormView);
        });
        // Records setup cost under its own name in the import monitor.
        importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", Long.valueOf(System.currentTimeMillis() - start), true);
        return formIdEntityFormViewMap;
    }

    /**
     * 准备校验参数（必录字段、控件配置、权限信息）
     */
    private void beforeValidate() {
        ImportContext importContext = importStart.getImportContext();

        //数据操作类型
        String importType = "new";
        boolean isDeleteTemplate = false;
        // Delete-template mode is fixed off for this import.
        this.dataValidateParams = new DataValidateParams(isDeleteTemplate);
        this.dataValidateParams.setSerialModel(importContext.isSerialModel());
        // A new container per import; validatePutToOutQueue later copies it into the import
        // context.
        this.dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        this.dataValidateParams.setImportStart(importStart);
        this.dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        this.dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());

        // 填充校验参数
        Map<String, List<IDataEntityProperty>> entityToFields = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
        // For each area, loads its config record by confid from confEntity and gathers the fields
        // marked as mandatory.
        areaConfigMap.forEach((key, values) -> {
            List<IDataEntityProperty> fields = Lists.newArrayListWithCapacity(16);
            String entityName = (String)values.get("entityName");
            String confEntity = (String)values.get("confEntity");
            Long confId = (Long)values.get("confid");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(confEntity);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            DataEntityPropertyCollection properties = mainType.getProperties();
            DynamicObject conf = serviceHelper.queryOne(confId);
            // 必录字段
            DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
            // Keeps an entry only when its area field has ismustinput set, and maps
            // areafield.number to the entity property of the same name; numbers with no matching
            // property are skipped without error.
            for (DynamicObject fieldInfo : entryEntity) {
                DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                if (areaField.getBoolean("ismustinput")) {
                    String fieldKey = fieldInfo.getString("areafield.number");
                    properties.stream().filter(x -> HRStringUtils.equals(x.getName(), fieldKey)).findFirst()
                            .ifPresent(fields::add);
                }
            }
            // Keyed by area key, while the form view maps below are keyed by entity name.
            entityToFields.put(key, fields);
        });
        this.dataValidateParams.setEntity2MustFillInFields(entityToFields);
        // 国家电话区号
        this.dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();

        // 获取详细控件配置信息
        formIdEntityFormViewMap.forEach((key, value) -> {
            // For each entity's form, ValidatorUtils fills these collections with the telephone,
            // email, date-range and time-range controls and the marks found among its controls.
            List<String> allTelephoneControls = new ArrayList<>();
            List<String> allEmailControls = new ArrayList<>();
            Map<String, String> allDateRangeControls = new HashMap<>();
            Map<String, String> allTimeRangeControls = new HashMap<>();
            Map<String, String> marks = new HashMap<>();
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(key);
            // Walks the root items of the view built in initEntityAllFormView; the cast goes
            // through Object to reach FormRoot.
            List<Control> contains = ((FormRoot)(Object)formIdEntityFormViewMap.get(key).getRootControl()).getItems();
            ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls,
                allDateRangeControls, allTimeRangeControls, fieldApMap, marks);
            this.dataValidateParams.setNeedFormatTelFields(key, allTelephoneControls);
            this.dataValidateParams.setNeedFormatEmailFields(key, allEmailControls);
            this.dataValidateParams.setDateRangeFields(key, allDateRangeControls);
            this.dataValidateParams.setTimeRangeFields(key, allTimeRangeControls);
            this.dataValidateParams.setMarksMap(key, marks);
        });

        // 获取面板/字段 权限的过滤条件
        String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);
        // Table rows are form ids, columns are permission status codes, and cells hold the data
        // rule expression for that pair.
        Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();
        // Data rules and field rules are built only for the main form, not for the other entities
        // in the area config.
        String mainFormId = importStart.getImportContext().getMainFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
        putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, entityType.getAppId());
        // 构建行校验需要的字段权限参数
        putFieldControlRules(mainFormId, entityType);
        this.dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);
        LOGGER.info("DataValidateManager.beforeValidate()_end");

    }

    /**
     * Always stores the rule for permissionStatus; when importType equals updateandnew, ignoring
     * case, it also stores the rule for the fixed status code in its own column.
     */
    private void putDataRuleScript(String importType, String permissionStatus,
        Table<String, String, BOSExpression> entityToDataRuleScript, String entityFormId, String appId) {
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_before,permissionStatus:{},entityFormId:{},appId:{}", permissionStatus, entityFormId, appId);
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permissionStatus, entityFormId, appId);
        entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_new,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());

        if (importType.equalsIgnoreCase("updateandnew")) {
            //修改
            bosExpression = DataValidateServiceHelper.getDataRuleScript("4715a0df000000ac", entityFormId, appId);
            entityToDataRuleScript.put(entityFormId, "4715a0df000000ac", bosExpression);
            LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_modify,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        }
    }

    /**
     * Stores the field set returned by getFieldControlRules for the main form; when the helper
     * returns null, nothing is stored for that form.
     */
    private void putFieldControlRules(String entityFormId, MainEntityType baseEntityType) {
        Set<String> nonFieldPermSet = DataValidateServiceHelper.getFieldControlRules(baseEntityType.getAppId(), entityFormId);
        LOGGER.info("DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}", baseEntityType.getAppId(), entityFormId, nonFieldPermSet);
        if (nonFieldPermSet != null) {
            this.dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
        }
    }

    /**
     * Runs the suggester, then allows a task only while fewer tasks run than it suggests; e.g. a
     * suggestion of 4 with 4 running sleeps 500 ms and returns false.
     */
    private boolean canSubmitTask() {
        this.suggester.runDataFlowSuggest();
        if (this.suggester.getSuggestThreads() <= this.childThreadMonitor.get()) {
            try {
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            return false;
        }
        return true;
    }

    /**
     * 数据校验
     */
    private void dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // Wraps the default service so a registered plugin can act on the batch before it is
        // submitted; the batch, context, bill count and this manager are passed in.
        HRPluginProxy<IDataValidateService> proxy = HRPlugInProxyFactory.create(
                DATA_VALIDATE_SERVICE,
                IDataValidateService.class,
                "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService#dataValidate",
                (PluginFilter) null);
        proxy.callReplaceIfPresent(service ->
                service.dataValidate(batchData, importContext, countInit, this)
        );
    }

    /**
     * 提交任务
     */
    private void submitTask(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // Name under which each task's cost is recorded in the monitor.
        String taskName = getClass().getSimpleName() + "_task";
        super.submitWithTimeOut(() -> {
            long start = System.currentTimeMillis();
            // Turns off the cached reference basedata load for this task thread.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            AtomicInteger beforeDataValidatorCount = new AtomicInteger();
            try {
                // Raises the running-task count that canSubmitTask reads; the finally block lowers
                // it and releases childThreadSemaphore, whatever the outcome.
                childThreadMonitor.getAndIncrement();
                MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());

                // Counted inside the task so the catch block can mark the whole batch as finished.
                batchData.forEach(item -> {
                    beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item));
                });

                // 处理导入的每一行记录
                List<ImportBillData> billDataList = handleBatchData(batchData);
                // 放入队列
                validatePutToOutQueue(billDataList);
            } catch (Throwable e) {
                LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(batchData, importStart, e);
                // On failure every bill in the batch is counted as finished and its rows get
                // exception logs, so progress can still reach the total.
                importContext.addFinishedBillCount(beforeDataValidatorCount.get());
            }
            finally {
                // The finished-validate count grows by the batch's bill count on success and on
                // failure alike.
                importStart.getImportContext().addFinishedValidateBillCount(countInit.get());
                long spense = System.currentTimeMillis() - start;
                importStart.getMonitor().addExpenseStatistics(taskName, spense,  false);
                childThreadMonitor.getAndDecrement();
                childThreadSemaphore.release();
            }
            return null;
        });
    }

    /**
     * 按校验器顺序对整批数据执行校验
     */
    protected List<ImportBillData> handleBatchData(List<ImportBillData> billDataList)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {

        // Every ValidatorEnum step runs for every batch, ordered by getOrder.
        List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());
        toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));

        for (ValidatorEnum validator : toSort) {

            AbstractValidateHandler validateHandler = null;

            List<AbstractValidateHandler> list = new LinkedList<>();
            // The built-in handler is created again for each batch through its no-argument
            // constructor; a blank class name means the step has no built-in handler.
            if (!StringUtils.isBlank(validator.getClassName())) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractValidateHandler)validatorClass.newInstance();
            }
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractValidateHandler> tempList = customValidateHandlers.get(validator);
                // True when every custom handler is REPLACE or IGNORE, and also for an empty list;
                // then the built-in handler is left out. e.g. one REPLACE handler gives a list of
                // only that handler.
                boolean has = tempList.stream().allMatch(x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE
                        || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if (!has && validateHandler != null) {
                    // When kept, the built-in handler runs before the custom handlers.
                    list.add(validateHandler);
                }
                list.addAll(tempList);
                tempList.sort(Comparator.comparing(AbstractValidateHandler::getValidatorOrderEnum));
            } else if (validateHandler != null) {
                list.add(validateHandler);
            }

            //校验插件前置处理，可修改插件列表，控制某个数据包的某个插件等
            HRPluginProxy<IInnerValidatorBeforeService> proxy = HRPlugInProxyFactory.create(
                    INNER_VALIDATOR_BEFORE_SERVICE,
                    IInnerValidatorBeforeService.class,
                    "kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IInnerValidatorBeforeService#beforeInnerValidate",
                    (PluginFilter) null);
            // A plugin here may add, remove or reorder handlers in the list for this step.
            proxy.callReplaceIfPresent(service ->
                    service.beforeInnerValidate(list)
            );

            // Steps with no handler left are skipped.
            if (list.isEmpty()) {
                continue;
            }

            // 按照顺序执行数据校验
            list.forEach(validatorTemp -> {
                // Returning here skips only this handler; each handler after it checks the stop
                // flag again.
                if (importStart.isStoped()) {
                    return;
                }
                long start = System.currentTimeMillis();
                // Inner handlers get the shared params and always run; other handlers are skipped
                // when marked IGNORE.
                if (validatorTemp instanceof InnerValidateHandler) {
                    InnerValidateHandler handler = (InnerValidateHandler)validatorTemp;
                    handler.setCustomParams(this.dataValidateParams);
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                } else {
                    if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                        validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                    }
                }
                // Each handler's run time is logged and added to the monitor under its class name.
                long spense = System.currentTimeMillis() - start;
                String simpleName = validatorTemp.getClass().getSimpleName();
                LOGGER.info(simpleName + "_validator_end.cost=" + spense);
                importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);

            });
        }

        // Handlers work on the same list and record errors in the import log; the list itself is
        // returned.
        return billDataList;
    }

    /**
     * 校验完成后，放入队列，并且过滤掉发生异常的数据
     */
    protected void validatePutToOutQueue(List<ImportBillData> dataList) {
        // Publishes the shared basedata container to the context for the next stage.
        if (this.dataValidateParams != null) {
            getImportStart().getImportContext().setBaseDataContainer(this.dataValidateParams.getBaseDataContainer());
        }
        // Errors are keyed by sheet name, then by row index.
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = getImportStart().getImportContext().getImportLog().getRowErrors();
        List<ImportBillData> collect = dataList.stream().filter(billData -> {
            // 清理基础资料json数据
            billData.clearBaseDataJson();
            // Basedata JSON is cleared from every bill, whether it is kept or dropped.
            ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors.get(billData.getSheetName());
            if (errLogMap == null) {
                return true;
            }

            // Drops the bill when any error row lies in its inclusive row range, e.g. rows 10 to
            // 12 with an error at 11; a dropped bill's count goes to the finished count.
            Enumeration<Integer> keys = errLogMap.keys();
            while (keys.hasMoreElements()) {
                Integer row = keys.nextElement();
                if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                    importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData));
                    return false;
                }
            }
            return true;

        }).collect(Collectors.toList());

        // Only a non-empty list is queued, and each queued bill's count is added to the
        // validated-success count.
        if (collect.size() > 0) {
            super.putToOutQueue(collect);
            collect.forEach(item -> {
                int count = ImportUtil.statisticsBillCount(item);
                importStart.getImportContext().addSuccessedValidateBillCount(count);
            });
        }
    }
}
