package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stand-in for the host platform: a tree list page of one entity (tree "treeview", list
 * "billlistap"). Its public actions fire the plug-ins' events as the host does for a user's clicks.
 * Operations: "refresh" rebuilds the tree and reloads the list; "disable" sets enable "0" on the
 * selected rows; "delete" deletes them.
 */
public class TreeListView extends FormView {

    private final String entityNumber;
    private final String listFields;
    private final TreeModel treeModel = new TreeModel();
    private final TreeView treeView = new TreeView("treeview");
    private final BillList billList = new BillList("billlistap");

    public TreeListView(FormShowParameter parameter, String entityNumber, String listFields) {
        super(parameter);
        this.entityNumber = entityNumber;
        this.listFields = listFields;
        addControl(treeView);
        addControl(billList);
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public BillList getBillList() {
        return billList;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof StandardTreeListPlugin) {
                out.add((StandardTreeListPlugin) plugin);
            }
        }
        return out;
    }

    /** The page opens (after its plug-ins are loaded): the tree is built, then the list loads. */
    public void open() {
        initializeTree();
        loadList();
    }

    private void initializeTree() {
        for (StandardTreeListPlugin plugin : treePlugins()) {
            plugin.initializeTree(new EventObject(treeView));
        }
    }

    /** The user refreshes a node: its children are replaced by the ones the plug-ins give. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeView, nodeId);
        for (StandardTreeListPlugin plugin : treePlugins()) {
            plugin.refreshNode(e);
        }
        TreeNode node = node(nodeId);
        if (node != null && e.getChildNodes() != null) {
            node.getChildren().clear();
            node.addChildren(e.getChildNodes());
        }
    }

    /** The user clicks a tree node: it becomes current and focused, and the list reloads. */
    public void selectNode(String nodeId) {
        TreeNode node = node(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        treeView.focusNode(node != null ? node : new TreeNode(null, nodeId, null));
        loadList();
    }

    private TreeNode node(String nodeId) {
        return treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
    }

    /** Loads the list rows under the filters the plug-ins build for the current node. */
    public void loadList() {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(billList, treeModel.getCurrentNodeId());
        for (StandardTreeListPlugin plugin : treePlugins()) {
            plugin.buildTreeListFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        billList.setData(filters, new HRBaseServiceHelper(entityNumber).query(listFields, filters.toArray(new QFilter[0])));
    }

    /** The user ticks rows of the list. */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        billList.setSelectedRows(rows);
    }

    /** The user clicks a toolbar item; returns the event (cancelled when a plug-in took it over). */
    public BeforeItemClickEvent clickItem(String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeItemClick(e);
        }
        return e;
    }

    /** The user clicks the hyperlink of the row with this primary key; returns the args. */
    public HyperLinkClickArgs clickHyperLink(Object pk, String fieldName) {
        int rowIndex = -1;
        DynamicObject[] rows = billList.getRows();
        for (int i = 0; i < rows.length; i++) {
            if (String.valueOf(pk).equals(String.valueOf(rows[i].getPkValue()))) {
                rowIndex = i;
            }
        }
        billList.setCurrentSelectedRowInfo(new ListSelectedRow(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        for (StandardTreeListPlugin plugin : treePlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        return args;
    }

    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    protected void doOperation(String operateKey, ListSelectedRowCollection selected) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        Object[] pks = selected.getPrimaryKeyValues();
        switch (operateKey) {
            case "refresh":
                open();
                break;
            case "disable":
                DynamicObject[] objects = helper.loadDynamicObjectArray(
                        new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
                for (DynamicObject object : objects) {
                    object.set("enable", "0");
                }
                helper.update(objects);
                break;
            case "delete":
                helper.delete(pks);
                break;
            default:
                break;
        }
    }
}
