package kd.bos.metadata.form;

/** Stand-in for the host platform: the style of a control: margin, padding and border. */
public class Style {

    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }
    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
}
