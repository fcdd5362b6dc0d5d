/*
 * Drives the assessment form selection dialog through a view built in the test host, with the
 * ActSelectAssFrom plugin attached. When the user holds the permission, opening the F7 list of the
 * assessform field leaves the plugin's filters for the free forms of permitted orgs; without it,
 * the opening is cancelled with a notification. A save then either returns the chosen form id and
 * closes the view, or does nothing.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.service.ActSelectAssFrom;

/**
 * The assessment-form selection dialog on the seed of examples/select-assessform.json: user 1 holds the permission,
 * user 2 is disabled; forms 31 and 32 are free, 33 is linked to an activity, 34 belongs to an org not stored.
 */
class ActSelectAssFromTest {

    private AbstractFormView view;

    @BeforeEach
    void open() throws Exception {
        Host.seed("examples/select-assessform.json");
        // The assessform basedata property is added to the dialog type before the view is created,
        // so the model has the field that setValue and the F7 control use.
        DynamicObjectType.of("epa_selectassform")
                .addProperty(new BasedataProp("assessform", DynamicObjectType.of("epa_assessform")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_selectassform");
        view = (AbstractFormView) parameter.createView();
        view.initialize(parameter);
        // The plugin and its listeners are in place before any event is raised, so the F7 and save
        // events reach it.
        view.addPlugin(new ActSelectAssFrom());
        view.getService(IFormController.class).registerListener();
        // Form 31 is preselected, and the save in the first test returns exactly this id.
        view.getModel().setValue("assessform", Host.rows("epa_assessform", new QFilter("id", "=", 31L)).get(0));
    }

    private BeforeF7SelectEvent showF7() {
        // The ctrlstrategy filter stands for one already set on the list; the first test expects
        // the list filter to end up empty and the plugin's conditions to sit in the custom
        // filters.
        return ((BasedataEdit) view.getControl("assessform")).showF7(new QFilter("ctrlstrategy", "=", "5"));
    }

    @Test
    void listsTheFreeFormsOfPermittedOrgsAndReturnsTheChosenOne() {
        Host.user(1L);
        BeforeF7SelectEvent event = showF7();
        assertFalse(event.isCancel());
        assertTrue(((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().isEmpty());
        assertEquals(List.of(31L, 32L), Host.rows("epa_assessform", event.getCustomQFilters().toArray(new QFilter[0]))
                .stream().map(form -> form.getLong("id")).collect(Collectors.toList()));
        view.invokeOperation("save");
        assertEquals(Map.of("assessFormId", 31L), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void withoutThePermissionNeitherListsNorSaves() {
        Host.user(2L);
        assertTrue(showF7().isCancel());
        assertEquals("无“考核活动”的“绩效流程修改”权限，请联系管理员。", view.getLastNotification());
        // A refused save returns null and leaves the view open with no return data.
        assertNull(view.invokeOperation("save"));
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }
}
