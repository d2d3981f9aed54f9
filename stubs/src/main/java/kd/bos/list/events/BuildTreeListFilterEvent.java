package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: the list filter for the selected tree node is being built. */
public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final transient List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** True turns off the list's own node filter. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
