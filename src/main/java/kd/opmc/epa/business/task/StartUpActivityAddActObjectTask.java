/*
 * Runs a scheduled start-up job that adds evaluation objects to the one assessment activity named
 * by the activity_id parameter. It holds a distributed lock for that activity and queries
 * candidate assessment objects. The query keeps objects that match the scheme and scope groups,
 * are not yet in the activity, and have archive status 1. The service filter and valid's group,
 * date, cycle and duplicate checks then narrow this list. The survivors are split into batches of
 * 100 and each batch is saved on a pool thread. A shared semaphore caps unfinished batches at
 * five, and a latch makes the caller wait for all of them before it reports the activity's joined
 * count.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.timetag.enums.TimeStampEnums;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * Replaces the parent's execute entirely and reuses only its progress feedback. Its lock prefix is
 * the same string as the parent's, so both jobs lock the same name for a given activity.
 */
public class StartUpActivityAddActObjectTask extends StartUpActivityTask {

  private static final Log LOG = LogFactory.getLog(StartUpActivityAddActObjectTask.class);

  private static final AssessObjectApplicationService ASSESS_OBJECT =
      AssessObjectApplicationService.getInstance();

  private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
      AssessActivityApplicationService.getInstance();

  private static final ActivityEvaluationObjectApplicationService
      ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE =
          ActivityEvaluationObjectApplicationService.getInstance();

  private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE =
      AssessGroupApplicationService.getInstance();

  private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE =
      AssessSchemeApplicationService.getInstance();

  /**
   * Comes from the same getInstance call as ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE and
   * serves the joined and existing evaluation-object lookups.
   */
  private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE =
      ActivityEvaluationObjectApplicationService.getInstance();

  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
      ActEvalObjManageApplicationService.getInstance();

  /** 线程池，用来异步执行批量新增评估对象。 */
  private static final ThreadPool THREAD_POOL =
      ThreadPools.newCachedThreadPool("StartUpActivityAddActObjectTask#&", 3, 5);

  /**
   * Static, so its five permits are shared by every run of this task class. A sixth acquire blocks
   * the submitting thread until some batch finishes and releases.
   */
  private static final Semaphore SEMAPHORE = new Semaphore(5);
  /**
   * The activity id is appended to form the lock name.
   */
  private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

  /**
   * Does nothing without activity_id. Otherwise it holds the lock for the whole run, including the
   * wait for all batches, so a second start-up of the same activity waits until this one ends.
   * Try-with-resources releases the lock on every exit.
   */
  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    if (map.containsKey("activity_id")) {
      try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
        lock.lock();
        // The id is parsed from its string form, so a non-numeric value throws
        // NumberFormatException.
        long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
        /**
         * 线程问题优化，每次执行往缓存里放一个对应活动的key值，添加完成后再清空。
         */
        final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // Stores the id under its own id in the shared customRegion cache. The value is reset to
        // an empty string only after the latch wait returns normally.
        cache.put(String.valueOf(map.get("activity_id")), String.valueOf(map.get("activity_id")));

        DynamicObject activityDynObj =
            ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);

        // 直接查询所有的符合范围的考核对象
        DynamicObject[] joinInAssessObjectArr =
            ASSESS_OBJECT.queryByFilters(new QFilter[] {getFilter(assessActivityPkId)});
        // The service narrows the query result against the activity before valid applies its own
        // checks.
        DynamicObject[] joinInAssess =
            ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.filterPerffileAssess(joinInAssessObjectArr,
                activityDynObj);

        String desc = ResManager.loadKDString("正在为您自动添加评估对象...",
            "StartUpActivityAddActObjectTask_0", "opmc-epa-business");
        // Reports 20 percent before any batch runs. Batch progress then climbs toward 89.
        super.feedbackProgress(20, desc, null);
        // Filled by valid with the objects that pass every check, and may stay empty.
        List<DynamicObject> sucessDyns = new ArrayList<>();
        valid(sucessDyns, joinInAssess, activityDynObj);
        // Splits the list into consecutive views of at most 100. For example, 250 objects give
        // batches of 100, 100 and 50.
        List<List<DynamicObject>> activityDynObjs = Lists.partition(sucessDyns, 100);
        int count = activityDynObjs.size();// 批量添加批次数量
        // One count per batch. With zero batches the await below returns at once.
        CountDownLatch latch = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
          List<DynamicObject> assessObjectColls = activityDynObjs.get(i);
          // For 4 batches this gives 22, 45, 67 and 90. With 200 batches the first gives 0, which
          // the worker skips. Batches run concurrently, so these updates can arrive out of order.
          int pecent = (i + 1) * 90 / count;
          // May block here while five batches are still unfinished.
          batchsaveEvaluationObject(assessObjectColls, activityDynObj, desc, pecent, latch);
        }
        try {
          latch.await();// 主线程先等待所有任务执行完成
          /**
           * 线程问题优化，每次执行往缓存里放一个对应活动的key值，添加完成后再清空。
           */
          cache.put(String.valueOf(map.get("activity_id")), "");
          List<Long> longList = new ArrayList<Long>(10);
          longList.add(assessActivityPkId);
          // Counts statuses for this single activity. Its joined figure is the success number sent
          // back.
          Map<Long, ActObjStatBo> mapresult =
              ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.countActObjStatusByActivityIds(longList);
          HashMap<String, Object> taskInfoMap = new HashMap<String, Object>(16);
          // With no statistics the success count is reported as 0.
          if (mapresult.isEmpty()) {
            taskInfoMap.put("sucess", 0);
          } else {
            taskInfoMap.put("sucess", mapresult.get(assessActivityPkId).getJoined());
          }
          // The key is spelled "sucess" as it stands, and readers must use that exact key.
          feedbackCustomdata(taskInfoMap); // 反馈已参评数量
        } catch (InterruptedException interruptedException) {
          LOG.error(
              "==================StartUpActivityAddActObjectTask==================",
              interruptedException);
          // Restores the interrupt flag. The cache reset and the count feedback are skipped on
          // this path.
          Thread.currentThread().interrupt();
        }
      }
    }

  }

  /**
   * 提供多线程处理方式，批量保存评估对象
   * 
   * @param assessObjectColls 保存的考核对象组
   * @param activityDynObj 活动对象
   * @param desc 描述
   * @param pecent 进度条比例
   * @param latch 用来等待所有批次执行完成的计数器
   */
  private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls,
      DynamicObject activityDynObj, String desc, int pecent, CountDownLatch latch) {
    try {
      LOG.info(
          "==================start StartUpActivityAddActObjectTask==================");
      // Acquiring before submitting means the submitting thread itself is throttled, not the pool.
      SEMAPHORE.acquire();
      LOG.info(
          "==================acquire semaphore StartUpActivityAddActObjectTask==================");
      // Hands the caller's RequestContext to the pool so the worker runs under the same request
      // context.
      THREAD_POOL.execute(() -> {
        try {
          // Passes the task itself to the service along with the batch and the activity.
          ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.addEvaluationObjects(
              assessObjectColls.toArray(new DynamicObject[] {}), activityDynObj, this);
          // A batch whose percent is 0 reports nothing. Otherwise it reports one less than its
          // share, so the final batch reports 89.
          if (pecent > 0) {
            super.feedbackProgress(pecent - 1, desc, null);
          }
        } catch (Exception exception) {
          LOG.error(
              "==================StartUpActivityAddActObjectTask==================",
              exception);
        } finally {
          // Releasing and counting down in finally covers both success and failure. Without it a
          // failed batch would leave execute waiting on the latch forever.
          SEMAPHORE.release();
          latch.countDown();
          LOG.info(
              "==================release semaphore StartUpActivityAddActObjectTask==================");
        }
      }, RequestContext.get());
    } catch (InterruptedException interruptedException) {
      LOG.error(
          "==================StartUpActivityAddActObjectTask InterruptedException==================",
          interruptedException);
      // Counts down even though the batch never ran, so the latch can still reach zero. No permit
      // was taken, so none is released.
      latch.countDown();
      Thread.currentThread().interrupt();
    }

  }

  /**
   * Delegates to the inherited feedbackProgress, as the parent's version does.
   */
  @Override
  public void feedbackStartUpProgress(int progress, String desc, Map<String, Object> customData) {
    feedbackProgress(progress, desc, customData);
  }

  /**
   * 通过活动id，查询执行方案对应的方案id
   *
   * @param assessActivityId 活动id
   * @return 方案id
   */
  private long getSchemeId(final long assessActivityId) {
    final DynamicObject executeSchemeDynObj =
        ASSESS_ACTIVITY_APPLICATION_SERVICE.getExecuteSchemeById(assessActivityId);
    return executeSchemeDynObj.getLong("scheme.id");
  }

  /**
   * 跟据给定的活动，构造查询过滤条件
   *
   * @param activityId 活动id
   * @return 查询过滤条件
   */
  private QFilter getFilter(final Long activityId) {
    // 通过活动对象，查询方案和考核划归组，
    // 再组装方案id和考核划归组的查询过滤条件
    DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    long schemeId = activity.getDynamicObject("scheme").getLong("id");
    QFilter qFilter = new QFilter("scheme", "=", schemeId);
    // 再查询关联范围对应的考核划归组
    Set<Long> groupIds = getScopeGroupsByAct(activity);
    // Restricts candidates to the groups of the activity's assessment scope.
    QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
    qFilter.and(groupFilter);
    // 查询出已参评的考核对象作为过滤条件
    Set<Long> objIds = getJoinedObjIdsByAct(activity);
    // Excludes files that already have an evaluation object in this activity. valid repeats this
    // check on the result.
    qFilter.and(new QFilter("perfile", "not in", objIds));
    // Only files with archive status "1" are candidates.
    qFilter.and(new QFilter("perfile.archivesstatus", "=", "1"));
    return qFilter;
  }

  /**
   * 通过活动对象，查询关联考核范围对应的考核划归组
   *
   * @param activity 活动对象
   * @return 关联考核范围对应的考核划归组
   */
  private Set<Long> getScopeGroupsByAct(final DynamicObject activity) {
    // Follows the path activity → executescheme → assessscope to reach the scope id.
    DynamicObject executeScheme = activity.getDynamicObject("executescheme");
    Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
    DynamicObject[] assessGroups =
        ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(true, assessScopeId);
    Set<Long> groupIds =
        Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    return groupIds;
  }

  /**
   * 根据活动的周期类型，修正活动的目标周期时间标签
   *
   * @param period 活动的目标周期时间标签
   * @param scheme 活动对应的方案
   * @return 修正后的目标周期时间标签
   */
  private String getPeriod(String period, DynamicObject scheme) {
    Long cycleTypeId = scheme.getLong("cycletype.id");
    // 如果周期类型为月，则比较精确时间
    if (cycleTypeId.equals(TimeStampEnums.M1.getTypeId())) {
      return period;
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(period, 0, 4);
    // 如果周期类型为年，则后续时间标签用“Y”补齐
    if (cycleTypeId.equals(TimeStampEnums.Y.getTypeId())) {
      stringBuilder.append(TimeStampEnums.Y.getTag());
    } else if (cycleTypeId.equals(TimeStampEnums.H1.getTypeId())) {
      // 如果周期类型为半年，则需要判断目标时间属于上半年还是下半年
      stringBuilder.append(calculateHalfTag(period));
    } else if (cycleTypeId.equals(TimeStampEnums.Q1.getTypeId())) {
      // 如果周期类型为季度，则需要判断目标时间属于哪个季度
      stringBuilder.append(calculateQuarterTag(period));
    }
    return stringBuilder.toString();
  }

  /**
   * 计算半年标签
   *
   * @param period 精确的时间标签
   * @return 半年标签
   */
  private String calculateHalfTag(String period) {
    // 周期标签为季度
    if (period.charAt(4) == 'Q') {
      int value = getValueFromPeriod(period);
      // 取值大于2且小于等于4，则为H2
      if (value > 2 && value <= 4) {
        return TimeStampEnums.H2.getTag();
      }
      // 否则，取值大于0且小于等于2，则为H1
      if (value > 0 && value <= 2) {
        return TimeStampEnums.H1.getTag();
      }
    }
    // 周期标签为月
    if (period.charAt(4) == 'M') {
      int value = getValueFromPeriod(period);
      // 取值大于6且小于等于12，则为H2
      if (value > 6 && value <= 12) {
        return TimeStampEnums.H2.getTag();
      }
      // 否则，取值大于0且小于等于6，则为H1
      if (value > 0 && value <= 6) {
        return TimeStampEnums.H1.getTag();
      }
    }
    return period.substring(4);
  }

  /**
   * 计算季度标签
   *
   * @param period 精确的时间标签
   * @return 季度标签
   */
  private String calculateQuarterTag(String period) {
    // 周期标签为月
    if (period.charAt(4) == 'M') {
      int value = getValueFromPeriod(period);
      // 取值大于9且小于等于12，则为Q4
      if (value > 9 && value <= 12) {
        return TimeStampEnums.Q4.getTag();
      }
      // 取值大于6且小于等于9，则为Q3
      if (value > 6 && value <= 9) {
        return "Q3";
      }
      // 取值大于3且小于等于6，则为Q2
      if (value > 3 && value <= 6) {
        return "Q2";
      }
      // 取值大于0且小于等于3，则为Q1
      if (value > 0 && value <= 3) {
        return TimeStampEnums.Q1.getTag();
      }
    }
    return period.substring(4);
  }

  /**
   * 从活动的目标周期时间标签中，获取末端周期所在的月份或季度
   *
   * @param period 目标周期时间标签
   * @return 末端周期所在的月份或季度
   */
  private int getValueFromPeriod(String period) {
    String lastTwoDigits = period.substring(5);
    return Integer.parseInt(lastTwoDigits);
  }

  /**
   * 通过活动对象，查询已参评的对象
   *
   * @param activity 活动对象
   * @return 已参评的对象
   */
  private Set<Long> getJoinedObjIdsByAct(final DynamicObject activity) {
    // 已经添加的评估对象
    DynamicObject[] evaluationObject =
        EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId((Long) activity.getPkValue());
    // 已参评的对象
    Set<Long> joinObjIds = Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id"))
        .collect(Collectors.toSet());
    // Holds the perffile.id of each evaluation object already in the activity. The activity's
    // primary key must be a Long for the cast above.
    return joinObjIds;
  }

  /**
   * Appends each object in assessObj that passes every check, in input order, to sucessList. The
   * first failing check skips that object.
   */
  private void valid(List<DynamicObject> sucessList, DynamicObject[] assessObj,
      DynamicObject curActivity) {
    // These file ids are used only for the existing-evaluation lookup below.
    List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> {
      DynamicObject pef = obj.getDynamicObject("perfile");
      return pef.getLong("id");
    }).collect(Collectors.toList());
    // These are the groups listed on the activity's own group entry, which are distinct from the
    // scope groups.
    DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
    Set<Long> actGroupIdSet = (Set<Long>) assGroupsEntry.stream()
        .map(obj -> obj.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());
    // 查询出范围指定的组织范围
    Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
    // 查询出已参评的考核对象
    Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
    // Maps perffile id to an existing evaluation object for the activity's period. Any file found
    // here is left out at the final check.
    Map<Long, DynamicObject> existedEvaMap = EVALUATION_OBJECT_APPLICATION_SERVICE
        .queryExistEvalObjectByPerfIds(curActivity.getString("period"), perffileIds);
    String period = curActivity.getString("period");
    long schemeId = curActivity.getDynamicObject("scheme").getLong("id");
    Set<String> leftTag = new HashSet<String>(16);
    Set<String> rightTag = new HashSet<String>(16);

    DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryCycleInfoById(schemeId);
    String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
    // The first letter of the scheme's start time tag decides the cycle test. "M" compares against
    // tag sets, and any other letter compares against topTimeTag.
    String tag = startTagYear.substring(0, 1);

    // Only month schemes fill leftTag and rightTag. For other schemes both sets stay empty and are
    // never read, because both month flags require tag M.
    if ("M".equals(tag)) {
      EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
    }
    // 最大的周期计算
    String topTimeTag = getTimeTag(scheme, period);
    Date actStart = curActivity.getDate("periodstartdate");
    Date actEnd = curActivity.getDate("periodenddate");

    // The label changes nothing here, because each continue acts on this same loop.
    label: for (DynamicObject dataEntity : assessObj) {
      long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");
      long perffileId = dataEntity.getLong("perfile.id");
      // Objects whose group is not on the activity's group entry are skipped.
      if (!actGroupIdSet.contains(groupId)) {
        continue;
      }
      Date perfStartDate = dataEntity.getDate("perfile.startdate");
      Date perfEndDate = dataEntity.getDate("perfile.enddate");
      // Skips an object only when both file dates are set and the file ends before the activity
      // starts or starts after it ends. Sharing a boundary day counts as overlapping. If either
      // date is null, no date check is made.
      if (perfStartDate != null && perfEndDate != null
          && (perfEndDate.compareTo(actStart) < 0 || perfStartDate.compareTo(actEnd) > 0)) {
        continue label;
      }
      String startCycle = dataEntity.getString("startcycle");
      String endCycle = dataEntity.getString("endcycle");
      boolean notContainsMonthPeriod = false;
      boolean notContainsOtherPeriod = false;
      // 考核对象必填内容
      // 考核开始周期
      // 考核终止周期，空表示和考核开始周期相等
      // 组别
      // 任职档案 （过滤手动新增评估对象）
      // 任职档案开始日期和结束日期。都没值表示没有限定
      // 如果某个有值，赋值不要和活动时间重叠
      if (StringUtils.isEmpty(startCycle)) {
        // An object without a start cycle is never added.
        continue;
      }
      // 开始周期可能是月的时间标签，考核终止周期，空表示和考核开始周期相等。如果等于或者包含在范围内，含比较特殊。
      if (StringUtils.isEmpty(endCycle)) {
        // With no end cycle, a month scheme needs startCycle in leftTag, and other schemes need
        // startCycle at or before topTimeTag. For example, topTimeTag 2023Q2 with start 2023Q3 is
        // skipped.
        notContainsMonthPeriod =
            tag.charAt(0) == 'M' && (leftTag.contains(startCycle) ? false : true);
        notContainsOtherPeriod =
            tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle) < 0 ? true : false);
      } else {
        // With rightTag empty, only the start cycle is tested for month schemes, even when an end
        // cycle is present.
        if (rightTag.isEmpty()) {
          notContainsMonthPeriod =
              tag.charAt(0) == 'M' && (leftTag.contains(startCycle) ? false : true);
        } else {
          // 右边不为空时，月比较情况下开始周期需在左边范围内，终止周期需在右边范围内
          notContainsMonthPeriod =
              tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
        }
        // 月比较前面已经比较，所以这里只需非月就行
        notContainsOtherPeriod =
            tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle) < 0
                || topTimeTag.compareTo(endCycle) > 0);

      }
      // For non-month schemes an object is kept when startCycle ≤ topTimeTag ≤ endCycle in string
      // order. With topTimeTag 2023Q2, the cycles 2023Q1 to 2023Q4 pass, while 2023Q1 to 2023Q1
      // fails.
      if (notContainsMonthPeriod || notContainsOtherPeriod) {
        continue;
      }
      // 是否包含在范围内
      boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
      // 是否已参评
      boolean joinedObj = joinedObjIds.contains(perffileId);
      // Objects outside the scope groups, or already in the activity, are skipped.
      if (notContainsScopeGroup || joinedObj) {
        continue;
      }

      // 未参评且任职档案状态不为2的考核对象才添加
      if (!existedEvaMap.containsKey(perffileId)
          && !HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"), "2")) {
        // The final check skips files with an evaluation object in the lookup map or with archive
        // status "2".
        sucessList.add(dataEntity);
      }
    }

  }

  /**
   * Turns the activity period into the tag at the scheme's cycle level, using the period's year
   * and the letter and number that follow the year.
   */
  private String getTimeTag(DynamicObject scheme, String period) {
    String timeTag = null;
    String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
    String tag = startTagYear.substring(0, 1);
    // 目标周期的年
    int periodYear = Integer.parseInt(period.substring(0, 4));
    String periodTag = period.substring(4, 5);
    int periodNumber = 0;
    // This is the value returned for start tags other than Y, H and Q, such as month schemes: the
    // year followed by the whole start tag name.
    timeTag = periodYear + startTagYear;
    switch (tag) {
      case "Y":
        // For example, 2023Y.
        timeTag = periodYear + tag;
        break;
      case "H":
        // Parses everything after the letter, so leading zeros drop: "2023M05" gives 5.
        periodNumber = Integer.parseInt(period.substring(5));
        if ("H".equals(periodTag)) {
          // 目标周期本身为半年
          timeTag = periodYear + tag + periodNumber;
        } else if ("Q".equals(periodTag)) {
          // Quarter to half: Q1 and Q2 give H1, Q3 and Q4 give H2 (4/3+1 = 2).
          timeTag = periodYear + tag + (periodNumber / 3 + 1);
        } else {
          // Month to half: months 1–6 give H1 and months 7–12 give H2. For example, "2023M09"
          // gives 9/7+1 = 2, so "2023H2".
          timeTag = periodYear + tag + (periodNumber / 7 + 1);
        }
        break;
      case "Q":
        periodNumber = Integer.parseInt(period.substring(5));
        if ("Q".equals(periodTag)) {
          timeTag = periodYear + tag + periodNumber;
        } else {
          // Month to quarter: "2023M05" gives (5−1)/3+1 = 2, so "2023Q2".
          timeTag = periodYear + tag + ((periodNumber - 1) / 3 + 1);
        }
        break;
      default:
        break;
    }
    return timeTag;
  }


}
