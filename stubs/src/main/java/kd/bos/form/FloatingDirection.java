package kd.bos.form;

/** Stand-in for the host platform: where a floating form opens. */
public enum FloatingDirection {
    BottomCenter
}
