package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform: a plain page that keeps its controls, model, page cache,
 * visible/enable states, tip notifications, the forms it was asked to show and the operations run.
 * The host's part: add controls and plug-ins, then fire the plug-ins' events.
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private IDataModel model;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** Loads a plug-in as the host does and fires its registerListener. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        plugin.registerListener(new EventObject(this));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The host's part when a form shown from this page closes: its close callback fires. */
    public void closeShownForm(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        operations.add(operateKey);
        BeforeDoOperationEventArgs before =
                new BeforeDoOperationEventArgs(new FormOperate(operateKey), getSelectedRows());
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        doOperation(operateKey, before.getListSelectedData());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
    }

    /** The rows an operation works on; a plain form has none. */
    protected ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The operation's own work between the two events; a plain form does none. */
    protected void doOperation(String operateKey, ListSelectedRowCollection selected) {
    }

    public List<String> getInvokedOperations() {
        return operations;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Visible unless set otherwise. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /** Enabled unless set otherwise. */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceType == IDataModel.class) {
            return (T) model;
        }
        return null;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // Nothing is rendered: there is no client to send to.
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTipNotifications() {
        return tips;
    }
}
