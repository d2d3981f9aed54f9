package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform: told when Enter is pressed in a search box. */
public interface SearchEnterListener {

    void search(EventObject evt);
}
