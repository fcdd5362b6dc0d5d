/*
 * Queries interview objects stored in epa_interobj. Most queries are scoped to one interview
 * activity through the interact field and are often narrowed by interstatus. Each method returns
 * one of three things: an array of rows with a chosen field list, a count, or an existence flag.
 * Three methods skip the query on missing input and return null or an empty array instead, so
 * callers must handle both.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class InterviewObjEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interobj");

    public static InterviewObjEntityService getInstance() {
        return ServiceFactory.getService(InterviewObjEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Keeps only the activity's objects whose interstatus equals the JOINED status code, and
     * returns rows with the listed fields, including empposrel position and company.
     */
    public DynamicObject[] queryInterviewFlowsMap(Long activityId) {
        QFilter filter = new QFilter("interact", "=", activityId).and("interstatus", "=", InterStatusEnum.JOINED.getStatus());
        String selectPro = "id, interflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company, interflowins";
        return this.query(selectPro, new QFilter[]{filter});
    }

    /**
     * An empty ids list returns an empty array without querying. An empty selectFields falls back
     * to "id", so a call with null and [5, 7] returns at most two rows that carry only ids.
     */
    public DynamicObject[] queryInterviewobjsById(String selectFields, List<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        } else {
            if (HRStringUtils.isEmpty(selectFields)) {
                selectFields = "id";
            }
            return this.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    public DynamicObject queryInterViewObjectById(Long interobjId) {
        return this.loadSingle(interobjId);
    }

    /**
     * Selects only interact.id for every object of the activity, via queryOriginalArray.
     */
    public DynamicObject[] queryIntActObjByIntActivityIds(Long intActivityId) {
        QFilter qFilter = new QFilter("interact.id", "=", intActivityId);
        return this.queryOriginalArray("interact.id", new QFilter[]{qFilter});
    }

    /**
     * Counts through the shared helper and names epa_interobj explicitly.
     */
    public int countByIntActivityId(Long intActivityId) {
        QFilter qFilter = new QFilter("interact.id", "=", intActivityId);
        return HELPER.count("epa_interobj", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryInterViewObjectsByIds(Long[] actevalobjIds) {
        return this.loadDynamicObjectArray(actevalobjIds);
    }

    /**
     * Uses the same field list as queryInterviewFlowsMap plus evalobj, but applies no status
     * filter.
     */
    public DynamicObject[] queryInterObj(Long activityId) {
        QFilter filter = new QFilter("interact", "=", activityId);
        String selectPro = "evalobj,id, interflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company, interflowins";
        return this.query(selectPro, new QFilter[]{filter});
    }

    /**
     * Both filters apply together: the result holds the activity's objects whose interstatus is
     * neither "10" nor "50".
     */
    public DynamicObject[] queryInterObjNoTOBe(Long activityId) {
        QFilter filter = new QFilter("interact", "=", activityId);
        QFilter interstatus =new QFilter("interstatus","not in", new String[]{"10","50"});
        String selectPro = "evalobj,id, interflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company, interflowins";
        return this.query(selectPro, new QFilter[]{filter,interstatus});
    }

    /**
     * A null activityId yields null, not an empty array. Otherwise each row holds only
     * interstatus, and the caller derives counts from those rows.
     */
    public DynamicObject[] queryInterviewObjCountByActId(Long activityId) {
        if (activityId == null) {
            return null;
        } else {
            return this.queryOriginalArray("interstatus", new QFilter[]{new QFilter("interact", "=", activityId)});
        }
    }

    /**
     * Needs a non-null activityId and at least one id, otherwise returns null. The id filter is
     * combined with the activity filter, so ids that belong to other activities are dropped.
     */
    public DynamicObject[] queryInterObjByIdsAndIntAct(Long activityId, List<Long> ids) {
        if (activityId != null && ids != null && ids.size() >= 1) {
            QFilter filter = new QFilter("interact", "=", activityId).and("id", "in", ids);
            String selectPro = "interstatus,interflowins.procstatus,perffile.name,perffile.billno,endtime,modifytime";
            return this.query(selectPro, new QFilter[]{filter});
        } else {
            return null;
        }
    }

    public boolean isExistsTobeInterObjByActId(Long activityId) {
        QFilter filter = new QFilter("interact", "=", activityId).and("interstatus", "=", InterStatusEnum.JOINED.getStatus());
        return this.isExists(filter);
    }

    /**
     * True if any object of the activity has interstatus JOINED or HAVE_IN_HAND.
     */
    public boolean isExistsInProgress(Long intActivityId) {
        List<String> inProgressStatus = new ArrayList(2);
        inProgressStatus.add(InterStatusEnum.JOINED.getStatus());
        inProgressStatus.add(InterStatusEnum.HAVE_IN_HAND.getStatus());
        QFilter filter = new QFilter("interact.id", "=", intActivityId).and("interstatus", "in", inProgressStatus);
        return this.isExists(new QFilter[]{filter});
    }

    public boolean isExistsIntObj(Long intActivityId) {
        QFilter filter = new QFilter("interact.id", "=", intActivityId);
        return this.isExists(new QFilter[]{filter});
    }

    /**
     * Returns rows of the activity whose interstatus is not in the given array. selectFields is
     * passed through unchanged.
     */
    public DynamicObject[] queryByActAndNotEqualInterstatus(String selectFields, Long activityId, String[] interstatus) {
        QFilter activityFilter = new QFilter("interact", "in", activityId);
        QFilter interflowinsFilter = new QFilter("interstatus", "not in", interstatus);
        return this.query(selectFields, new QFilter[]{activityFilter, interflowinsFilter});
    }

    /**
     * Unlike queryInterviewobjsById, it has no guard for an empty objIds list and no default field
     * list.
     */
    public DynamicObject[] queryInterviewObjById(String selectPro, List<Long> objIds) {
        QFilter filter = new QFilter("id", "in", objIds);
        return this.query(selectPro, new QFilter[]{filter});
    }
}
