package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** Stand-in for the host platform: base of tree list plug-ins; the hooks do nothing until overridden. */
public class StandardTreeListPlugin extends AbstractFormPlugin implements SearchEnterListener {

    protected TreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = view instanceof TreeListView ? (TreeListView) view : null;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void search(EventObject evt) {
    }
}
