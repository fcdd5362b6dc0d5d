/*
 * Exposes only a static accessor that obtains the service instance from ServiceFactory; the class
 * defines no other operations.
 */
package kd.opmc.epa.business.application.service.todomessage;

import kd.opmc.epa.business.ServiceFactory;

public class ToDoMessageApplicationService {

    public static ToDoMessageApplicationService getInstance(){
        return ServiceFactory.getService(ToDoMessageApplicationService.class);
    }

}
