// Stand-in for the platform's IFormView: a form page with its show parameter, data model, page cache and controls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    void initialize(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    /** The control of a field of the form, or null when the form has no such field. */
    Control getControl(String key);

    Control getRootControl();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void returnDataToParent(Object data);

    void close();
}
