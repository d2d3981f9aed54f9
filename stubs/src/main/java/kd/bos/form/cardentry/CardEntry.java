package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** Stand-in for the host platform: an entry shown as cards; selects rows like a grid. */
public class CardEntry extends EntryGrid {

    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }
}
