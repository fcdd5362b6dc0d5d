// Stand-in for the platform's FormController: lets the plugins of a view register their listeners, and releases
// the view from the session.
package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FormController implements IFormController {

    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    @Override
    public void registerListener() {
        ((AbstractFormView) view).registerListener();
    }

    /** Removes the page from the session and empties its cache. */
    public void release(Object args) {
        SessionManager.getCurrent().removeView(view.getFormShowParameter().getPageId());
        view.getPageCache().getAll().keySet().forEach(view.getPageCache()::remove);
    }
}
