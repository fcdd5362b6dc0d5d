// Stand-in for the platform's BasedataEdit: the control of a reference field; it tells its listeners before its
// selection list (F7) opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final String baseEntityId;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * Opens the selection list, as a click on the field does: a list of the referred entity carrying the given
     * list filters goes to every listener. Gives the event, with the listeners' filters and cancel flag.
     */
    public BeforeF7SelectEvent showF7(QFilter... listFilters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(baseEntityId);
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(listFilters));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
