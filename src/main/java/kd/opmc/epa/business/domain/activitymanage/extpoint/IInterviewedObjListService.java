/*
 * Extension point that builds the show parameter used to open an interviewed object's page from a
 * form id, a record id and a page id.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.base.BaseShowParameter;
import kd.opmc.epa.business.ServiceFactory;

public interface IInterviewedObjListService {
    
    static IInterviewedObjListService getInstance() {
        return ServiceFactory.getService(IInterviewedObjListService.class);
    }

    /**
     *
     * @return BaseShowParameter
     */
    BaseShowParameter getInterObjInfoPage(String formId, Long InterObjId, String pageId);

}
