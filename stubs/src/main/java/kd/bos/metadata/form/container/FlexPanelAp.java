package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

/** Stand-in for the host platform: layout metadata of a flex panel. */
public class FlexPanelAp extends ControlAp {

    private boolean wrap;
    private int fontSize;

    public boolean isWrap() { return wrap; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
}
