// Stand-in for the platform's form view: holds the show parameter, the data model over one row of the form's
// entity, the page cache, the controls (one per field of the entity) and the plugins; it records what the code
// shows and returns (last notification, client actions, data returned to the parent, closing) for the host to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;

public class AbstractFormView implements IFormView {

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private FormShowParameter formShowParameter;
    private FormDataModel model;
    private String lastNotification;
    private Object returnData;
    private boolean closed;

    /**
     * Takes the parameter (a page id is made when it has none), keeps it in the page cache under
     * "FormShowParameter", makes a new data row of the form's entity and registers the page in the session.
     */
    @Override
    public void initialize(FormShowParameter parameter) {
        formShowParameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (!services.containsKey(IPageCache.class)) {
            services.put(IPageCache.class, new PageCache(parameter.getPageId()));
        }
        getPageCache().put(FormShowParameter.class.getSimpleName(), parameter.toJsonString());
        model = new FormDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        model.createNewData();
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IFormController.class && !services.containsKey(type)) {
            services.put(type, new FormController(this));
        }
        return type.cast(services.get(type));
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty property = model.getProperty(key);
            if (property == null) {
                return null;
            }
            control = property instanceof BasedataProp
                    ? new BasedataEdit(key, ((BasedataProp) property).getBaseEntityId()) : new Control(key);
            controls.put(key, control);
        }
        return control;
    }

    /** The form root with one control per field of the form's entity and entries. */
    @Override
    public Control getRootControl() {
        List<Control> items = new ArrayList<>();
        for (String key : model.getDataEntityType().getAllFields().keySet()) {
            items.add(getControl(key));
        }
        return new FormRoot(formShowParameter.getFormId(), items);
    }

    @Override
    public void showErrorNotification(String message) {
        lastNotification = message;
    }

    @Override
    public void showTipNotification(String message) {
        lastNotification = message;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** Attaches a form plugin to the view (the host does this when it opens the form). */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Lets every plugin register its listeners, as the host does when the page opens. */
    public void registerListener() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
    }

    /**
     * Runs an operation of the form (a button such as "save"): the plugins' beforeDoOperation, then, unless one
     * of them cancelled it, a successful result and the plugins' afterDoOperation. The stand-in's operation
     * itself changes no data. Gives the result, or null when cancelled.
     */
    public OperationResult invokeOperation(String operateKey) {
        AbstractOperate operate = new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The text of the last error or tip notification. */
    public String getLastNotification() {
        return lastNotification;
    }

    /** What the page returned to its parent. */
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
