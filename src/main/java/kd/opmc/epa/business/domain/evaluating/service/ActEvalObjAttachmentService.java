/*
 * Counts the attachments on an activity evaluation object's attachment panel, using a service
 * instance obtained from ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * 活动考核对象-附件处理服务
 */
public class ActEvalObjAttachmentService {

	private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

	public static ActEvalObjAttachmentService getInstance() {
		return ServiceFactory.getService(ActEvalObjAttachmentService.class);
	}

	/**
	 * 统计对象-附件数据
	 * @param actEvalObjId 活动考核对象ID
	 * @return 附件数量
	 */
	public int countAttachments(Long actEvalObjId) {
		// Looks up attachments of the epa_actevalobj entity with this id in the attachmentpanelap
		// panel, and takes the size of the returned list as the count.
		List<Map<String, Object>> attachments = AttachmentServiceHelper
			.getAttachments("epa_actevalobj", actEvalObjId, ATTACHMENT_PANEL_AP);
		return attachments.size();
	}
}
