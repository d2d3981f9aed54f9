package kd.bos.form.control;

/** Stand-in for the host platform: the grid of an entry; it keeps the selected row (-1: none). */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
