package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform: told when a control is clicked (the event's source is the control). */
public interface ClickListener {

    void click(EventObject evt);
}
