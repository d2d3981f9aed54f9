package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** Stand-in for the host platform: layout metadata of a field on a form, with the field it shows. */
public class FieldAp extends ControlAp {

    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private Field field;

    public boolean isFireUpdEvt() { return fireUpdEvt; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }
    public String getFieldTextAlign() { return fieldTextAlign; }
    public void setFieldTextAlign(String fieldTextAlign) { this.fieldTextAlign = fieldTextAlign; }
    public Field getField() { return field; }
    public void setField(Field field) { this.field = field; }
}
