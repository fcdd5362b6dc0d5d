// ActSelectAssFrom: the dialog that picks an assessment form for an activity, opened as the form host does.
import host.*;
import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.*;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.service.ActSelectAssFrom;

Host.seed("examples/select-assessform.json");
DynamicObjectType.of("epa_selectassform").addProperty(new BasedataProp("assessform", DynamicObjectType.of("epa_assessform")));
void open(long userId) {
    Host.user(userId);
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("epa_selectassform");
    AbstractFormView view = (AbstractFormView) parameter.createView();
    view.initialize(parameter);
    view.addPlugin(new ActSelectAssFrom());
    view.getService(IFormController.class).registerListener();
    var event = ((BasedataEdit) view.getControl("assessform")).showF7(new QFilter("ctrlstrategy", "=", "5"));
    List<Long> selectable = new ArrayList<>();
    if (!event.isCancel()) {
        for (var form : Host.rows("epa_assessform", event.getCustomQFilters().toArray(new QFilter[0]))) {
            selectable.add(form.getLong("id"));
        }
    }
    System.out.println("user " + userId + ": F7 cancelled " + event.isCancel() + ", list filters "
        + ((kd.bos.list.ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters()
        + ", custom filters " + event.getCustomQFilters().size() + ", selectable forms " + selectable
        + ", notification " + view.getLastNotification());
    view.getModel().setValue("assessform", Host.rows("epa_assessform", new QFilter("id", "=", 31L)).get(0));
    var result = view.invokeOperation("save");
    System.out.println("user " + userId + ": save " + (result == null ? "cancelled" : "done") + ", returned "
        + view.getReturnData() + ", closed " + view.isClosed() + ", notification " + view.getLastNotification());
}
open(1L);
open(2L);
/exit
