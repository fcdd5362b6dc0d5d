/*
 * Scheduled upgrade task that fills a blank area name on per-area indicator records of uniformly
 * distributed evaluation objects. execute fetches those objects once and returns early when there
 * are none. It then runs two passes over the same array, one for cross-indicator records and one
 * for imported-score indicator records, timing and logging each. Both passes keep only area
 * entries registered as the normal indicator area and map each entry's area configuration id to
 * its custom area name. Each pass updates a record only when its area name is empty and saves all
 * changed records in one batch.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * 活动评估对象指标分配信息升级程序
 */
public class ActEvalObjIndUpgradeTask extends AbstractTask {

  private static final Log LOG = LogFactory.getLog(ActEvalObjIndUpgradeTask.class);

  private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
      ActivityEvaluationObjectDomainService.getInstance();
  private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE =
      NormalConfigEntityService.getInstance();
  private static final ActEvalObjDetailApplicationService APP_SERVICE =
      ActEvalObjDetailApplicationService.getInstance();
  private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE =
      ObjCrossIndicatorEntityService.getInstance();
  private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE =
      ObjImportScoreIndEntityService.getInstance();

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map)
      throws KDException {

    LOG.info(MessageFormat
        .format("=================start Update {0}=================",
            Thread.currentThread().getName()));

    long startTime = System.currentTimeMillis();

    // 获取统一分配的评估对象
    DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.getUnifiedDistEvalObj();
    // With no objects neither pass runs and nothing is saved.
    if (ObjectUtils.isEmpty(evalObjs)) {
      LOG.info(
          MessageFormat.format("getUnifiedDistEvalObj is empty !!! cost:{0} ms",
              System.currentTimeMillis() - startTime));
      return;
    }

    // 处理评估对象所有的 交叉类指标区域
    startTime = System.currentTimeMillis();
    // startTime is reset before each pass so the logged cost covers only that pass.
    updateObjCrossIndicator(evalObjs);
    LOG.info(MessageFormat.format("saveObjCrossIndicator excute cost:{0} ms",
        System.currentTimeMillis() - startTime));

    // 处理评估对象所有的 外部系统指标区域
    startTime = System.currentTimeMillis();
    updateImportScoreInd(evalObjs);
    LOG.info(MessageFormat.format("saveImportScoreInd excute cost:{0} ms",
        System.currentTimeMillis() - startTime));

    LOG.info(
        MessageFormat.format("=================end Update {0}=================",
            Thread.currentThread().getName()));
  }

  /**
   * Handles indicators whose eval mode is anything other than system input, setting the area name,
   * modifier and modify time on the area instance's cross-indicator record.
   */
  public void updateObjCrossIndicator(DynamicObject[] evalObjs) {
    // One user id and one timestamp are shared by every record updated in this pass.
    long currUserId = RequestContext.get().getCurrUserId();
    Date date = new Date();
    List<DynamicObject> indicatorDyList = new ArrayList<>(10);

    for (DynamicObject evalObj : evalObjs) {
      DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");

      if (ObjectUtils.isEmpty(areaEntry)) {
        continue;
      }

      // Only entries whose registered area is the normal indicator area are kept; entries of other
      // areas are ignored.
      List<DynamicObject> areaList = areaEntry.stream().filter(
              (areaInfo) -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id")))
          .collect(Collectors.toList());

      if (ObjectUtils.isEmpty(areaList)) {
        continue;
      }

      List<Long> normalConfIds = areaList.stream()
          .map(area -> area.getLong("areaconf"))
          .collect(Collectors.toList());

      DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);

      // Maps configuration id to custom area name; an entry whose configuration is absent from the
      // query result gets a null name below.
      Map<Long, String> confNameMap = Arrays.stream(normalConfs).collect(
          Collectors.toMap(conf -> conf.getLong("id"),
              conf -> conf.getString("areacustname")));

      for (DynamicObject areaInfo : areaList) {
        long areaConfId = areaInfo.getLong("areaconf");
        long areaInstId = areaInfo.getLong("areains");

        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId,
            AreaRegEnum.NORM_INDCTR_AREA);

        if (ObjectUtils.isEmpty(indicatorDys)) {
          continue;
        }

        // System-input indicators are skipped here because updateImportScoreInd handles them.
        for (DynamicObject indicatorDy : indicatorDys) {
          if (HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),
              indicatorDy.getString("evalmode"))) {
            continue;
          }
          // Looked up by area instance id, so every indicator of one area resolves to that area's
          // record.
          DynamicObject objCrossIndicator =
              OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryOneByAreaInstId(areaInstId);
          // Skips when there is no record, no names were found, or a name is already set, so
          // existing names are never overwritten and a rerun leaves filled records alone.
          if (ObjectUtils.isEmpty(objCrossIndicator) || ObjectUtils.isEmpty(confNameMap)
              || !HRStringUtils.isEmpty(objCrossIndicator.getString("areaname"))) {
            continue;
          }

          objCrossIndicator.set("modifytime", date);
          objCrossIndicator.set("modifier", currUserId);
          // For example, an entry with areaconf 1001 whose configuration has areacustname
          // "Quality" gives its record the area name "Quality".
          objCrossIndicator.set("areaname", confNameMap.get(areaConfId));
          indicatorDyList.add(objCrossIndicator);
        }
      }
    }

    // One batch save per pass, skipped when no record changed.
    if (!ObjectUtils.isEmpty(indicatorDyList)) {
      OBJ_CROSS_INDICATOR_ENTITY_SERVICE.save(indicatorDyList.toArray((new DynamicObject[0])));
    }
  }

  /**
   * Same traversal as updateObjCrossIndicator but for system-input indicators only, updating the
   * area instance's imported-score indicator record.
   */
  public void updateImportScoreInd(DynamicObject[] evalObjs) {
    long currUserId = RequestContext.get().getCurrUserId();
    Date date = new Date();
    List<DynamicObject> indicatorDyList = new ArrayList<>(10);

    for (DynamicObject evalObj : evalObjs) {
      DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");

      if (ObjectUtils.isEmpty(areaEntry)) {
        continue;
      }

      List<DynamicObject> areaList = areaEntry.stream().filter(
              (areaInfo) -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id")))
          .collect(Collectors.toList());

      if (ObjectUtils.isEmpty(areaList)) {
        continue;
      }

      List<Long> normalConfIds = areaList.stream()
          .map(area -> area.getLong("areaconf"))
          .collect(Collectors.toList());

      DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);

      Map<Long, String> confNameMap = Arrays.stream(normalConfs).collect(
          Collectors.toMap(conf -> conf.getLong("id"),
              conf -> conf.getString("areacustname")));

      for (DynamicObject areaInfo : areaList) {
        long areaConfId = areaInfo.getLong("areaconf");
        long areaInstId = areaInfo.getLong("areains");

        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId,
            AreaRegEnum.NORM_INDCTR_AREA);

        if (ObjectUtils.isEmpty(indicatorDys)) {
          continue;
        }

        // Inverted test: only system-input indicators reach the update.
        for (DynamicObject indicatorDy : indicatorDys) {
          if (!HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),
              indicatorDy.getString("evalmode"))) {
            continue;
          }
          DynamicObject importScoreInd =
              IMPORT_SCORE_IND_ENTITY_SERVICE.queryOneByAreaInstId(areaInstId);
          // The same skip rules apply: no record, no configuration names, or an area name already
          // present.
          if (ObjectUtils.isEmpty(importScoreInd) || ObjectUtils.isEmpty(confNameMap)
              || !HRStringUtils.isEmpty(importScoreInd.getString("areaname"))) {
            continue;
          }

          importScoreInd.set("modifytime", date);
          importScoreInd.set("modifier", currUserId);
          // The name comes from the configuration of the area entry being traversed, as in the
          // cross-indicator pass.
          importScoreInd.set("areaname", confNameMap.get(areaConfId));
          indicatorDyList.add(importScoreInd);
        }
      }
    }

    // Records collected across all evaluation objects are saved together, and only when at least
    // one changed.
    if (!ObjectUtils.isEmpty(indicatorDyList)) {
      IMPORT_SCORE_IND_ENTITY_SERVICE.save(indicatorDyList.toArray((new DynamicObject[0])));
    }
  }
}
