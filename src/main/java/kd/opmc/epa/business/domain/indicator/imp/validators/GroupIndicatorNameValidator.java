/*
 * Rejects group indicator bills in which a row's indicator name makes checkNameIndicatorAreaEntry
 * return true for the sheet's area registration, area instance and name. It does nothing unless
 * the import context is a group import. For each bill it reads the sheet's area config, checks the
 * indctrname of every row through IndicatorGroupDomainService, writes a row log for each hit and
 * drops the whole bill from the batch list.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;

/**
 * 同一区域下，指标名称值重复，当前逻辑先只在导入分组指标里面使用
 */
public class GroupIndicatorNameValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(GroupIndicatorScoreValidator.class);
    /**
     * 导入上下文
     */
    private ImportContext importContext;
    private IndicatorGroupDomainService indicatorGroupDomainService;

    /**
     * The import context is captured once here, so an instance serves the import run it was built
     * for.
     */
    public GroupIndicatorNameValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
        indicatorGroupDomainService = IndicatorGroupDomainService.getInstance();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (!importContext.isGroup()) {
            return;
        }
        // A ListIterator lets the current bill be removed from the caller's list during the walk.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            final String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            // Area settings are keyed by sheet name; areaRegId and areainstance from them are
            // passed to the name check.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);

            // AtomicBoolean is used because the forEach lambda below cannot reassign a local flag.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Long areaInstance = (Long) areaMap.get("areainstance");
            next.getData().forEach((key, val) -> {

                // A single JSONObject row is wrapped in a one-element array so both shapes share
                // the loop.
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }

                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    final Integer index = rowDataJson.getInteger("$excelIndex");
                    final Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                    // Rows without an indicator name are not checked.
                    if (objectValue == null) {
                        continue;
                    }
                    // One service call is made per named row.
                    boolean areaRegId = indicatorGroupDomainService.checkNameIndicatorAreaEntry((Long) areaMap.get("areaRegId"), areaInstance, (String) objectValue);
                    if (areaRegId) {
                        final String tip = ResManager.loadKDString("\u5b57\u6bb5\u201c{0}\u201d\u7684\u503c\u5728\u8be5\u5206\u7ec4\u4e0b\u201d\u5236\u5b9a\u5bf9\u8c61\u201c\u4e2d\u540c\u4e00\u4e2a\u533a\u57df\u6307\u6807\u540d\u79f0\u503c\u91cd\u590d\u3002", "GroupIndicatorNameValidator_0", "opmc-epa-business"
                            , new Object[]{objectValue});
                        importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                        canRemove.set(true);
                    }
                }
            });

            // One flagged row removes the whole bill, including its other rows, which later steps
            // then never see.
            if (canRemove.get()) {
                iterator.remove();
            }

        }

    }

}
