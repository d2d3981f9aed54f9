package kd.bos.metadata.form;

/** Stand-in for the host platform: the padding of a control (only the top is set by the callers). */
public class Padding {

    private String top;

    public String getTop() { return top; }
    public void setTop(String top) { this.top = top; }
}
