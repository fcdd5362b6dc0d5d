// Stand-in for the performance base's MsgSendDomainService: sends a message to users: the message is delivered into the store as a pbs_msgrecord row (template, title, receivers, the business object, the url parameters as JSON, send time).
package kd.opmc.pbs.business.domain.msg.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgSendDomainService {

    private static final HRBaseServiceHelper MESSAGES = new HRBaseServiceHelper("pbs_msgrecord");

    private static final MsgSendDomainService INSTANCE = new MsgSendDomainService();

    public static MsgSendDomainService getInstance() {
        return INSTANCE;
    }

    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bizObj,
            Map<String, String> params, String title) {
        DynamicObject message = MESSAGES.generateEmptyDynamicObject();
        message.set("template", templateId);
        message.set("title", title);
        if (bizObj != null) {
            message.set("bizentity", bizObj.getDynamicObjectType().getName());
            message.set("bizid", bizObj.getPkValue());
        }
        message.set("params", JSON.toJSONString(params));
        message.set("sendtime", new Date());
        DynamicObjectCollection receivers = message.getDynamicObjectCollection("receiverentry");
        for (Long userId : userIds) {
            receivers.addNew().set("receiver", userId);
        }
        MESSAGES.saveOne(message);
    }
}
