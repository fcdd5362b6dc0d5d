/*
 * Runs a fixed sequence of validators over one batch of import bills, each writing to the
 * context's import log. It then recounts the bills still in the batch and credits the difference
 * from the starting count to the context as finished. The manager supplies only the import start,
 * and the context supplies the log and keeps the counters.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.GroupIndicatorNameValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.GroupIndicatorScoreValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorAdjustTypeValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorEvalTypeValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorNameValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorScoreValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.RepeatDataValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService;

public class DataValidateServiceImpl implements IDataValidateService {
    @Override
    public int dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit, IndDataValidateManager indDataValidateManager) {
        // All seven validators share the same batch list and log, and every one except the
        // eval-type check receives the import start; the recount below runs only after the last of
        // them.
        new RepeatDataValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        new GroupIndicatorScoreValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        new GroupIndicatorNameValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        new IndicatorNameValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        new IndicatorScoreValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        new IndicatorEvalTypeValidator().validate(batchData, importContext.getImportLog());
        new IndicatorAdjustTypeValidator(indDataValidateManager.getImportStart()).validate(batchData, importContext.getImportLog());
        // 校验后剩余单据数与初始单据数之差计入已完成数
        AtomicInteger afterRepeatDataValidatorcount = new AtomicInteger();
        // Bills are recounted with ImportUtil.statisticsBillCount over what remains in batchData.
        batchData.forEach(item -> afterRepeatDataValidatorcount.getAndAdd(ImportUtil.statisticsBillCount(item)));
        // For example, countInit 10 with 7 bills remaining adds 3 to the finished bill count.
        importContext.addFinishedBillCount(countInit.get() - afterRepeatDataValidatorcount.get());
        // The value returned is the context's finished row count, not the bill difference just
        // added.
        return importContext.getFinishedRowCount();
    }
}
