/*
 * Builds query filters for, and validates, assessment objects to be added to an assessment
 * activity. generatorFilter appends scheme, group, joined-object and archive-status filters to the
 * caller's list and runs a query with them. It then keeps only objects whose start and end cycles
 * cover the activity period, and appends an id filter naming those survivors. valid re-checks
 * chosen object ids against the activity's groups, its period dates, the same cycle rules,
 * existing participation and archive status, and sorts each id into a success or failed list with
 * one message line per failure. getTimeTag, and in generatorFilter also getPeriod, turn the period
 * string into a tag that is compared with stored cycle strings.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.timetag.enums.TimeStampEnums;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * 获取考核计划的方案，绩效档案周期类型、考核周期
 *
 */
public class ActivityManageUtils {
    /**
     * Service instances are fetched once when the class loads and shared by every static method;
     * the class holds no other state.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();


    /**
     * Mutates qFilters in place, so the caller must pass a modifiable list; any filters already in
     * it also restrict the query below, and the closing id filter is appended only after that
     * query.
     */
    public static void generatorFilter(DynamicObject activity, long schemeId, List<QFilter> qFilters) {
        // 方案过滤
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        qFilters.add(schemeFilter);

        // Only groups under the execute scheme's assessment scope are eligible.
        Set<Long> groupIds = getScopeGroupsByAct(activity);
        // 考核组过滤
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilters.add(groupFilter);

        String period = activity.getString("period");
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryCycleInfoById(schemeId);
        // 取半年（H1，H2），季（Q1，Q2，Q3，Q4）、月（M6，M7）的周期类型名称
        if (scheme.getBoolean("isperiodassess")) {
            // For period-assessed schemes the period is rewritten to the scheme's cycle type, e.g.
            // 2023M08 under a half-year cycle becomes 2023 plus the H2 tag; the rewritten value
            // feeds both the month tag sets and getTimeTag.
            period = getPeriod(period, scheme);
        }

        Set<Long> objIds = getJoinedObjIdsByAct(activity);
        // 不是考核活动中参与对象
        qFilters.add(new QFilter("perfile", "not in", objIds));
        // 排除停止考核对象
        qFilters.add(new QFilter("perfile.archivesstatus", "=", "1"));

        // Runs with every filter added so far, including any the caller put in the list
        // beforehand.
        DynamicObject[] datas = ASSESS_OBJECT_APPLICATION_SERVICE.queryByFilters(qFilters.toArray(new QFilter[0]));

        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        // Only the first letter of the scheme's start tag name picks the mode: M uses the month
        // tag sets filled by EvalObjectUtils, any other letter compares against topTimeTag.
        String tag = startTagYear.substring(0, 1);
        if ("M".equals(tag)) {
            // 方案中的开始月和结束月
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }
        // Null when the mode letter is M; the lambda never dereferences it then, because each
        // non-month check starts with tag.charAt(0) != 'M'.
        String topTimeTag = getTimeTag(scheme, period);
        List<DynamicObject> filterResults = Arrays.stream(datas).filter(data -> {
            String startCycle = data.getString("startcycle");
            String endCycle = data.getString("endcycle");
            boolean notContainsMonthPeriod = false;
            boolean notContainsOtherPeriod = false;
            // 判断是不是在人员周期范围内
            if (StringUtils.isEmpty(startCycle)) {
                // Objects without a start cycle are always dropped.
                return false;
            }
            // Non-month rule, as string comparison: keep when startCycle <= topTimeTag and, if
            // endCycle is set, endCycle >= topTimeTag; e.g. topTimeTag 2023Q2 keeps start 2023Q1
            // with end 2023Q4 but drops start 2023Q3.
            if (StringUtils.isEmpty(endCycle)) {
                // With no end cycle, month mode only requires the start cycle to be in leftTag.
                notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                notContainsOtherPeriod = tag.charAt(0) != 'M' && topTimeTag.compareTo(startCycle) < 0;
            } else {
                // When no right-hand tags were produced, month mode does not check the end cycle.
                if (rightTag.isEmpty()) {
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                } else {
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
                }
                notContainsOtherPeriod = tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle) < 0 || topTimeTag.compareTo(endCycle) > 0);
            }
            // In each mode the other mode's flag is false, so only the active mode's rule decides.
            return !notContainsMonthPeriod && !notContainsOtherPeriod;
        }).collect(Collectors.toList());

        // 考核对象过滤
        qFilters.add(new QFilter("id", "in", filterResults.stream().map(data -> data.getLong("id")).collect(Collectors.toList())));
    }


    /**
     * Perf file ids, read from field perffile.id, of the evaluation objects already on the
     * activity; the set drops duplicates. Objects whose perf file is in this set are excluded or
     * fail.
     */
    public static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId((Long) activity.getPkValue());
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }


    /**
     * Resolves the activity's execute scheme to its assessment scope and returns the ids of the
     * groups the service returns for that scope.
     */
    private static Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
        DynamicObject[] assessGroups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(true, assessScopeId);
        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns period unchanged for the M1 cycle type; otherwise keeps the first four characters
     * (the year) and appends the Y tag, a half-year tag or a quarter tag by cycle type. Any other
     * cycle type leaves only the year, e.g. 2023M08 becomes 2023.
     */
    private static String getPeriod(String period, DynamicObject scheme) {
        Long cycleTypeId = scheme.getLong("cycletype.id");
        if (cycleTypeId.equals(TimeStampEnums.M1.getTypeId())) {
            return period;
        }
        StringBuilder stringBuilder = new StringBuilder();
        //获取字符串前缀到键盘输入的period
        stringBuilder.append(period, 0, 4);
        if (cycleTypeId.equals(TimeStampEnums.Y.getTypeId())) {
            //按年期间
            stringBuilder.append(TimeStampEnums.Y.getTag());
        } else if (cycleTypeId.equals(TimeStampEnums.H1.getTypeId())) {
            //按半年期间，计算键盘期间输入的period是属于哪个半年
            stringBuilder.append(calculateHalfTag(period));
        } else if (cycleTypeId.equals(TimeStampEnums.Q1.getTypeId())) {
            //按季期间
            stringBuilder.append(calculateQuarterTag(period));
        }
        return stringBuilder.toString();
    }


    /**
     * Reads the unit letter at index 4 and the number after it: quarters 1-2 and months 1-6 give
     * the H1 tag, quarters 3-4 and months 7-12 the H2 tag, e.g. 2023Q3 gives 3 and so H2. Any
     * other letter, or a number outside those ranges, returns the text from index 4, e.g. 2023H1
     * gives H1.
     */
    private static String calculateHalfTag(String period) {
        if (period.charAt(4) == 'Q') {
            int value = getValueFromPeriod(period);
            if (value > 2 && value <= 4) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 2) {
                return TimeStampEnums.H1.getTag();
            }
        }
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 6 && value <= 12) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 6) {
                return TimeStampEnums.H1.getTag();
            }
        }
        return period.substring(4);
    }


    /**
     * Only month periods are mapped: months 1-3, 4-6, 7-9 and 10-12 give Q1 to Q4, e.g. 2023M08
     * gives 8 and so Q3; any other input returns the text from index 4.
     */
    private static String calculateQuarterTag(String period) {
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 9 && value <= 12) {
                return TimeStampEnums.Q4.getTag();
            } else if (value > 6 && value <= 9) {
                return "Q3";
            } else if (value > 3 && value <= 6) {
                return "Q2";
            } else if (value > 0 && value <= 3) {
                return TimeStampEnums.Q1.getTag();
            }
        }
        return period.substring(4);
    }

    /**
     * Parses everything from index 5, so 2023M08 and 2023M8 both give 8; a non-numeric tail makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getValueFromPeriod(String period) {
        String lastTwoDigits = period.substring(5);
        return Integer.parseInt(lastTwoDigits);
    }

    //校验及返回结果
    public static void valid(List<Long> sucessList, List<Long> failedList, StringBuilder message, Object[] objIds, Long activityId) {
        // Reassigned for each loaded object; every object's id ends up in exactly one of
        // sucessList or failedList, and the checks run in a fixed order so only the first failing
        // check writes a message.
        Long id;

        // The perf file ids collected from these objects are used to look up evaluation objects
        // that already exist for the activity period.
        DynamicObject[] assessObj = ASSESS_OBJECT_APPLICATION_SERVICE.loadDynamicObjectArrayByIds(objIds);
        //绩效档案id
        List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> obj.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());
        //获取到当前活动
        DynamicObject curActivity = getCurActivity(activityId);

        //获取活动考核组
        @SuppressWarnings("unchecked")
		DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // Groups listed on the activity itself; an object whose group is not among them fails
        // first, before any date or cycle check.
        Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());

        // 活动行政组织层级过来的考核组
        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
        // 已参与该活动的筛选对象
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        //查询所有已存在活动考核对象
        Map<Long, DynamicObject> existedEvaMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryExistEvalObjectByPerfIds(curActivity.getString("period"), perffileIds);


        String period = curActivity.getString("period");
        long schemeId = curActivity.getDynamicObject("scheme").getLong("id");

        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);

        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryCycleInfoById(schemeId);

        // Same mode selection as in generatorFilter; here the activity period is used as stored,
        // without the getPeriod rewrite.
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        if ("M".equals(tag)) {
            // 方案中的开始月和结束月
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }
        String topTimeTag = getTimeTag(scheme, period);

        // 活动上考核周期开始截止日期校验
        Date actStart = curActivity.getDate("periodstartdate");
        Date actEnd = curActivity.getDate("periodenddate");
        for (DynamicObject dataEntity : assessObj) {
            long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getLong("perfile.id");
            id = dataEntity.getLong("id");

            if (!actGroupIdSet.contains(groupId)) {
                //考核活动中不存在考核对象的考核组，失败
                recordGroupValidateMessage(dataEntity, message);
                failedList.add(id);
            } else {
                Date perfStartDate = dataEntity.getDate("perfile.startdate");
                Date perfEndDate = dataEntity.getDate("perfile.enddate");

                // Overlap test: fails only when both perf file dates are set and the file ends
                // before the activity period starts or begins after it ends. If either date is
                // missing, this check is skipped.
                if (perfStartDate != null && perfEndDate != null && (perfEndDate.compareTo(actStart) < 0 || perfStartDate.compareTo(actEnd) > 0)) {
                    recordPerfTimeValidateMessage(dataEntity, message);
                    failedList.add(id);
                } else {
                    String startCycle = dataEntity.getString("startcycle");
                    String endCycle = dataEntity.getString("endcycle");

                    boolean notContainsMonthPeriod = false;
                    boolean notContainsOtherPeriod = false;
                    // 判断是不是在人员周期范围内
                    if (StringUtils.isEmpty(startCycle)) {
                        recordNotExistValidateMessage(dataEntity, message);
                        failedList.add(id);
                    } else {
                        if (StringUtils.isEmpty(endCycle)) {
                            notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                            notContainsOtherPeriod = tag.charAt(0) != 'M' && topTimeTag.compareTo(startCycle) < 0;
                        } else {
                            if (rightTag.isEmpty()) {
                                notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                            } else {
                                notContainsMonthPeriod = tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
                            }
                            notContainsOtherPeriod = tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle) < 0 || topTimeTag.compareTo(endCycle) > 0);
                        }

                        // Besides the cycle rules, the object also fails with the same not-exist
                        // message when its group is outside the activity's scope groups or its
                        // perf file has already joined the activity.
                        boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
                        boolean joinedObj = joinedObjIds.contains(perffileId);
                        if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
                            recordNotExistValidateMessage(dataEntity, message);
                            failedList.add(id);
                        } else {
                            // 所选的分配对象存在已存在活动中的考核对象
                            if (existedEvaMap.containsKey(perffileId)) {
                                // The existing evaluation object is passed on so that the message
                                // can name it.
                                DynamicObject curEvalObject = existedEvaMap.get(perffileId);
                                recordPartInValidateMessage(dataEntity, message, curEvalObject);
                                failedList.add(id);
                            } else if (HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"), "2")) {
                                recordPerfileStopMessage(dataEntity, message);
                                failedList.add(id);
                            } else {
                                sucessList.add(id);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取用户输入的时间周期标记
     *
     * @param scheme 考核方案
     * @param period 考核周期
     * @return 时间周期标记
     */
    private static String getTimeTag(DynamicObject scheme, String period) {
        // Builds the year, the scheme's mode letter and an index at the scheme's granularity from
        // a period such as 2023Q3, where index 4 holds the unit letter and index 5 onward the
        // number.
        String timeTag = null;
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        //获取用户输入的考核周期的年份和周期
        int periodYear = Integer.parseInt(period.substring(0, 4));
        String periodTag = period.substring(4, 5);
        int periodNumber = 0;
        switch (tag) {
            // Year schemes ignore the unit, e.g. 2023M08 gives 2023Y.
            case "Y":
                //按照年
                timeTag = periodYear + tag;
                break;
            case "H":
                //按照半年
                periodNumber = Integer.parseInt(period.substring(5));
                // Half-year scheme: quarter n maps to n/3+1, so Q1 and Q2 give 1 and Q3 and Q4
                // give 2; any other letter is treated as a month n mapped to n/7+1, so M6 gives 1
                // and M7 to M12 give 2.
                if ("H".equals(periodTag)) {
                    //如果用户输入的考核周期是半年
                    timeTag = periodYear + tag + periodNumber;
                } else if ("Q".equals(periodTag)) {
                    //如果用户输入的考核周期是季
                    timeTag = periodYear + tag + (periodNumber / 3 + 1);
                } else {
                    //如果用户输入的考核周期是月
                    timeTag = periodYear + tag + (periodNumber / 7 + 1);
                }
                break;
            case "Q":
                //按照季
                periodNumber = Integer.parseInt(period.substring(5));
                // Month n maps to (n-1)/3+1, e.g. M3 gives 1, M4 gives 2 and M12 gives 4.
                if ("Q".equals(periodTag)) {
                    //如果用户输入的考核周期是季
                    timeTag = periodYear + tag + periodNumber;
                } else {
                    //如果用户输入的考核周期是月
                    timeTag = periodYear + tag + ((periodNumber - 1) / 3 + 1);
                }
                break;
            // Any other letter, including M, leaves the result null.
            default:
                break;
        }
        return timeTag;
    }


    /**
     * Each record method appends one localized line with the person's name and number filled into
     * {0} and {1}; a newline goes first only when message already holds non-blank text, so lines
     * are separated without a leading break.
     */
    private static void recordPerfTimeValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}-{1}：档案有效期间不在考核周期起止日期内", "ActivityManageUtils_0", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"),
                object.getDynamicObject("person").getString("number")));
    }


    /**
     * {2} is filled with the object's assessment group name.
     */
    private static void recordGroupValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}-{1}：考核活动中不存在考核组-{2}", "ActivityManageUtils_1", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"),
                object.getDynamicObject("person").getString("number"),
                object.getDynamicObject("assgroup").getString("name")));
    }


    private static void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}-{1}：数据不存在或已加入考核活动",
                "ActivityManageUtils_2", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"),
                object.getDynamicObject("person").getString("number")));
    }

    /**
     * The third argument is the existing evaluation object for the perf file, despite its
     * parameter name; its name fills {2}.
     */
    private static void recordPartInValidateMessage(DynamicObject object, StringBuilder message, DynamicObject curActivity) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }

        message.append(ResManager.loadKDString("{0}-{1}：已在{2}中参与考核", "ActivityManageUtils_3", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"),
                object.getDynamicObject("person").getString("number"), curActivity.getString("name")));
    }


    /**
     * Used when the perf file's archive status is 2.
     */
    private static void recordPerfileStopMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}-{1}：档案状态为“停止考核”", "ActivityManageUtils_4", "opmc-epa-business",
                object.getDynamicObject("person").getString("name"),
                object.getDynamicObject("person").getString("number")));
    }

    /**
     * valid reads the group entries, scheme, period and period dates of this activity from the
     * result.
     */
    private static DynamicObject getCurActivity(Long activityId) {
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    }

}
