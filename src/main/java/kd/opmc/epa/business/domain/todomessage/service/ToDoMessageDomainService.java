/*
 * Sends to-do messages about an assessment activity to the users assigned to evaluation rows. The
 * rows are grouped by assigned user, and each group produces one message. A group with a single
 * row sends that row as the message data. A larger group sends a built object whose person name
 * lists up to the first three names. Every message carries the same parameter map, which names the
 * workbench form and the activity id.
 */
package kd.opmc.epa.business.domain.todomessage.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

/**
 * 待办消息发送领域服务
 */
public class ToDoMessageDomainService {
    private static final Long EPA_DEVINDICATOR_SIN = 1631189203540856832L;
    private static final Long EPA_DEVINDICATOR_MUL = 1631189203540856832L;

    private static final String FORMID = "formId";
    private static final String EPA_ASSINDWORKBENCH = "epa_assindworkbench";
    private static final String ACTIVITY_ID = "activityId";

    private static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();

    public static ToDoMessageDomainService getInstance() {
        return ServiceFactory.getService(ToDoMessageDomainService.class);
    }

    public void sendToDoMessage(List<DynamicObject> joinActivityEvaluation, DynamicObject assessActivity) {
        // Groups rows by assigned-user id, so each user gets exactly one message however many rows
        // they have.
        Map<Long, List<DynamicObject>> collect = joinActivityEvaluation.stream().collect(Collectors.groupingBy(this::getAssignUser));
        Map<String, String> params = new HashMap<>();
        params.put(FORMID, EPA_ASSINDWORKBENCH);
        params.put(ACTIVITY_ID, assessActivity.getString("id"));
        // The same params instance is passed to every send.
        collect.forEach((key, value) -> {
            if(value.size() > 1) {
                sendMultipleMessage(value, params);
            } else {
                sendSingleMessage(value, params);
            }
        });
    }

    /**
     * The assignuser field may hold the id itself as a Long or a referenced object. In the second
     * case the id is read through the assignuser.id path.
     */
    private Long getAssignUser(DynamicObject dynamicObject) {
        if (dynamicObject.get("assignuser") instanceof Long) {
            return dynamicObject.getLong("assignuser");
        } else {
            return dynamicObject.getLong("assignuser.id");
        }
    }

    private void sendMultipleMessage(List<DynamicObject> joinActivityEvaluation, Map<String, String> params) {
        // 获取前三个人员名称
        StringBuilder multipleName = new StringBuilder();
        List<String> PersonNames = new ArrayList<>(16);
        // The break runs after the name at index 2 is added, so at most three names are kept. With
        // five rows named A to E, the joined text is "A,B,C".
        for (int index = 0; index < joinActivityEvaluation.size(); index++) {
            PersonNames.add(joinActivityEvaluation.get(index).getString("person.name"));
            if (index >= 2) {
                break;
            }
        }
        multipleName.append(String.join(",", PersonNames));
        // Builds a placeholder evaluation object so the message can show the combined names. Its
        // person is a new object of the first row's person type, with the joined names as its
        // name.
        ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        DynamicObject dynamicObject = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.generateEmptyDynamicObject();
        dynamicObject.set("person", new DynamicObject(joinActivityEvaluation.get(0).getDynamicObject("person").getDynamicObjectType()));
        dynamicObject.set("person.name", multipleName.toString());
        // All rows in a group share one assigned user, so this list holds that same id once per
        // row.
        List<Long> personIds = joinActivityEvaluation.stream().map(this::getAssignUser).collect(Collectors.toList());
        String loadKDString = ResManager.loadKDString("指标制定", "ToDoMessageDomainService_5", "opmc-epa-business", new Object[0]);
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(EPA_DEVINDICATOR_MUL, personIds, dynamicObject, params, loadKDString);
    }

    private void sendSingleMessage(List<DynamicObject> joinActivityEvaluation, Map<String, String> params) {
        // A single-row group needs no merged object, so the row itself is the message data.
        DynamicObject dynamicObject = joinActivityEvaluation.get(0);
        List<Long> personIds = new ArrayList<>();
        personIds.add(getAssignUser(dynamicObject));
        String loadKDString = ResManager.loadKDString("指标制定", "ToDoMessageDomainService_5", "opmc-epa-business", new Object[0]);
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(EPA_DEVINDICATOR_SIN, personIds, dynamicObject, params, loadKDString);
    }


}
