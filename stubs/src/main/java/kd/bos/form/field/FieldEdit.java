package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the host platform: the edit control of a field (key and page, as any control). */
public class FieldEdit extends Control {
}
