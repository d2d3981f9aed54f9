package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Stand-in for the host platform: a page (form or list) as the plug-ins see it. */
public interface IFormView {

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    /** Opens another form; the stand-in keeps the parameter it was asked to show. */
    void showForm(FormShowParameter parameter);

    /** Runs an operation of the page (fires beforeDoOperation / afterDoOperation on its plug-ins). */
    void invokeOperation(String operateKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    IDataModel getModel();

    <T> T getService(Class<T> serviceType);

    void sendFormAction(IFormView view);

    void showTipNotification(String message);
}
