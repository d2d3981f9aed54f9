package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform: layout metadata of a control: key, id, text, size and style. */
public class ControlAp {

    private String key;
    private String id;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private Style style;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
}
