/*
 * Drives JobClassTreeListPlugin through a TreeListView over one shared data set and checks the
 * tree it builds, the filter a selected node puts on the list, the forms it opens and where the
 * focus lands. Tree node ids are a layer digit followed by a record id: 111 is sequence 11, 2201
 * family 201, 3301 class 301 and 4411 class 411 at class level 2. Disabled rows are seeded at
 * every layer, so the tests see hidden nodes as well as enabled children under disabled parents.
 */
package kd.hr.hbss.bussiness.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.list.TreeListView;

/** The job-class list as the host drives it: each test fires a user's clicks. */
class JobClassTreeListPluginTest {

    /**
     * Id of the tree's root node. It is the current node right after open, and the last fallback
     * when every ancestor of a disabled class is disabled too.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @BeforeAll
    static void data() {
        DBRoute hbss = new DBRoute("hbss");
        // Sequence 13 is disabled. Family 203 is disabled under enabled sequence 12, and family
        // 204 under disabled sequence 13.
        DB.execute(hbss, "insert into t_hjms_jobseq (fid, fname, fenable) values (11, 'Mgmt', '1'), (12, 'Tech', '1'), (13, 'Old', '0')", null);
        DB.execute(hbss, "insert into t_hjms_jobfamily (fid, fname, fenable, fjobseqid) values (201, 'Admin', '1', 11),"
                + " (202, 'Soft', '1', 12), (203, 'Hard', '0', 12), (204, 'Arch', '0', 13)", null);
        // Each disabled level-1 class (303, 305, 306) has an enabled level-2 child (404, 405,
        // 406), so the tests can check children of disabled parents.
        DB.execute(hbss, "insert into t_hjms_jobclass (fid, fname, fstatus, fenable, fjobclasslevel, fparentid, fjobfamilyid, fjobseqid) values"
                + " (301, 'Manager', 'A', '1', 1, 0, 201, 11), (303, 'Clerk', 'C', '0', 1, 0, 201, 11),"
                + " (411, 'Lead', 'C', '1', 2, 301, 201, 11), (404, 'Aide', 'C', '1', 2, 303, 201, 11),"
                + " (302, 'Dev', 'C', '1', 1, 0, 202, 12), (401, 'Backend', 'A', '1', 2, 302, 202, 12),"
                + " (307, 'Tester', 'C', '1', 1, 0, 202, 12), (305, 'Fixer', 'C', '0', 1, 0, 203, 12),"
                + " (405, 'Repairer', 'C', '1', 2, 305, 203, 12), (306, 'Keeper', 'C', '0', 1, 0, 204, 13),"
                + " (406, 'Filer', 'C', '1', 2, 306, 204, 13)", null);
    }

    /**
     * A null showDisable leaves chkshowdisable out of the parameter, so the plugin's default
     * applies; the first test reads that default back as false.
     */
    private static TreeListView open(Boolean showDisable) {
        FormShowParameter parameter = new FormShowParameter();
        if (showDisable != null) {
            parameter.setCustomParam("chkshowdisable", showDisable);
        }
        TreeListView list = new TreeListView(parameter, "hjms_jobclass", "id");
        list.addControl(new Control("btntreefilter"));
        list.addControl(new Search("searchap"));
        list.addPlugin(new JobClassTreeListPlugin());
        list.open();
        return list;
    }

    /**
     * Renders a subtree as its id followed by its children in brackets, separated by spaces, e.g.
     * 111[2201[3301[4411]]].
     */
    private static String tree(TreeNode node) {
        return node.getId() + (node.getChildren().isEmpty() ? ""
                : node.getChildren().stream().map(JobClassTreeListPluginTest::tree).collect(Collectors.joining(" ", "[", "]")));
    }

    /**
     * Returns null when the id is not in the tree, which is how the tests detect hidden nodes.
     */
    private static String node(TreeListView list, String id) {
        TreeNode node = list.getTreeModel().getRoot().getTreeNode(id);
        return node == null ? null : tree(node);
    }

    /**
     * Selects the node first, then collects the list's ids into a sorted set so assertions don't
     * depend on row order.
     */
    private static TreeSet<Long> rows(TreeListView list, String nodeId) {
        list.selectNode(nodeId);
        return Arrays.stream(list.getBillList().getRows()).map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static FormShowParameter lastShown(TreeListView list) {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void treeShowsDisabledNodesOnlyWhenAsked() {
        TreeListView list = open(null);
        assertEquals(ROOT, list.getTreeModel().getCurrentNodeId());
        // 404 is enabled but hangs under disabled 303, so it is hidden with its parent; sequence
        // 13 is missing entirely.
        assertEquals("111[2201[3301[4411]]]", node(list, "111"));
        assertNull(node(list, "113"));
        assertEquals("false", list.getPageCache().get("chkshowdisable"));

        TreeListView all = open(Boolean.TRUE);
        // With the flag set, 3303 and its child 4404 appear, and sequence 13 comes in with its
        // disabled family and class.
        assertEquals("111[2201[3301[4411] 3303[4404]]]", node(all, "111"));
        assertEquals("113[2204[3306[4406]]]", node(all, "113"));
        assertEquals("true", all.getPageCache().get("chkshowdisable"));
        all.refreshNode(ROOT);
        // Refreshing the root keeps the flag, so all three sequences 111, 112 and 113 stay.
        assertEquals(3, all.getTreeModel().getRoot().getChildren().size());

        // the form parameter wins over the cached flag
        TreeListView param = open(Boolean.FALSE);
        param.getPageCache().put("chkshowdisable", "true");
        param.invokeOperation("refresh");
        assertNull(node(param, "113"));
    }

    @Test
    void selectedNodeFiltersTheListByItsLayer() {
        TreeListView list = open(null);
        // The list starts unfiltered at the root and holds all 11 classes, disabled ones included.
        assertEquals(11, list.getBillList().getRows().length);
        // Sequence and family nodes filter by their own record, so 111 and 2201 give the same four
        // classes of sequence 11 and family 201, including disabled 303 and the hidden 404.
        assertEquals("[301, 303, 404, 411]", rows(list, "111").toString());
        assertEquals("[301, 303, 404, 411]", rows(list, "2201").toString());
        // A level-1 class node selects itself and its children (301 and 411); a level-2 node
        // selects only itself.
        assertEquals("[301, 411]", rows(list, "3301").toString());
        assertEquals("[411]", rows(list, "4411").toString());
        assertEquals(11, rows(list, ROOT).size());
    }

    @Test
    void treeFilterDialogGetsTheFlagAndItsAnswerShowsDisabledNodes() {
        TreeListView list = open(null);
        list.<Control>getControl("btntreefilter").click();
        FormShowParameter dialog = lastShown(list);
        assertEquals("hjms_jobclassfilterdialog", dialog.getFormId());
        assertEquals(ShowType.Floating, dialog.getOpenStyle().getShowType());
        assertEquals(FloatingDirection.BottomCenter, dialog.getOpenStyle().getFloatingDirection());
        assertEquals("btntreefilter", dialog.getOpenStyle().getTargetKey());
        // The dialog receives the current flag as a string, false here because the list was opened
        // without it.
        assertEquals("false", dialog.getCustomParam("chkshowdisable"));
        assertEquals("treefilteroperation", dialog.getCloseCallBack().getActionId());

        // With no form parameter set, the cached value written here decides on refresh, unlike the
        // parameter case in the first test.
        list.getPageCache().put("chkshowdisable", "true"); // the dialog's answer
        list.closeShownForm(dialog, null);
        list.invokeOperation("refresh");
        assertEquals("113[2204[3306[4406]]]", node(list, "113"));
    }

    @Test
    void rowOpensEditableOnlyInStatusAAndRefreshesOnReturn() {
        TreeListView list = open(null);
        // isCancel true means the plugin stopped the default handling and showed its own modal
        // form; 301 has status A, so it opens for editing.
        assertTrue(list.clickHyperLink(301L, "number").isCancel());
        BaseShowParameter shown = (BaseShowParameter) lastShown(list);
        assertEquals("hjms_jobclass", shown.getFormId());
        assertEquals(301L, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
        list.clickHyperLink(411L, "number");
        assertEquals(BillOperationStatus.VIEW, ((BaseShowParameter) lastShown(list)).getBillStatus());
        // Id 999 has no row and still opens for viewing, the same as a class not in status A.
        list.clickHyperLink(999L, "number");
        assertEquals(BillOperationStatus.VIEW, ((BaseShowParameter) lastShown(list)).getBillStatus());

        list.closeShownForm(shown, null);
        // Closing the edit form with no returned value makes the plugin invoke refresh exactly
        // once.
        assertEquals("[refresh]", list.getInvokedOperations().toString());
    }

    @Test
    void newClassGetsTheSelectedNodesSequenceFamilyAndParent() {
        TreeListView list = open(null);
        // At layer 3 the parent is the selected class itself (301). At layer 4 it is that class's
        // parent (301 again for 4411). The root passes only a layer.
        String[][] cases = {
            {"111", "{jobseqid=11, layer=1}"},
            {"2201", "{jobfamilyid=201, jobseqid=11, layer=2}"},
            {"3301", "{jobfamilyid=201, jobseqid=11, layer=3, parent=301}"},
            {"4411", "{jobfamilyid=201, jobseqid=11, layer=4, parent=301}"},
            {ROOT, "{layer=8}"}};
        for (String[] c : cases) {
            list.selectNode(c[0]);
            assertTrue(list.clickItem("tblnew").isCancel());
            BaseShowParameter shown = (BaseShowParameter) lastShown(list);
            assertEquals(OperationStatus.ADDNEW, shown.getStatus());
            assertEquals(c[1], new TreeMap<>((Map<?, ?>) shown.getCustomParam("cusParam")).toString(), c[0]);
        }
        // tbldel is not cancelled and opens no form, so the count stays at one form per case.
        assertFalse(list.clickItem("tbldel").isCancel());
        assertEquals(cases.length, list.getShownForms().size());
    }

    @Test
    void disablingTheFocusedNodeFocusesItsNearestEnabledAncestor() {
        TreeListView list = open(null);
        list.selectNode("4401");
        list.selectRows(401L);
        list.invokeOperation("disable");
        // 401's parent 302 is enabled, so the focus moves there and the filter becomes 302 plus
        // its children.
        assertEquals("3302", list.getTreeModel().getCurrentNodeId());
        assertEquals("3302", list.getTreeView().getTreeState().getFocusNode().get("id"));
        assertEquals("112[2202[3302 3307]]", node(list, "112"));
        assertEquals("[(id = 302 or (parent = 302))]", list.getBillList().getFilters().toString());

        // parent class, then family, then sequence, then the root
        String[][] cases = {{"4404", "2201"}, {"4405", "112"}, {"4406", ROOT}, {"3307", "2202"}, {"3305", "112"}};
        // 4404's parent 303 is disabled, so the focus goes to family 2201. 4405 has parent and
        // family disabled, so it goes to 112. 4406 has parent, family and sequence all disabled,
        // so it goes to the root. Level-1 classes 3307 and 3305 fall back to family 2202, or to
        // 112 when family 203 is disabled.
        for (String[] c : cases) {
            list.selectNode(c[0]);
            // Dropping the layer digit from the node id gives the class id to select, e.g. 4404
            // gives 404.
            list.selectRows(Long.valueOf(c[0].substring(1)));
            list.invokeOperation("disable");
            assertEquals(c[1], list.getTreeModel().getCurrentNodeId(), c[0]);
        }
    }

    @Test
    void returnedLevelMovesTheFocusedClassOnce() {
        TreeListView list = open(null);
        list.selectNode("3301");
        list.clickHyperLink(301L, "number");
        // Returned level 2 moves the focused class 301 to layer 4, node 4301.
        list.closeShownForm(lastShown(list), "2");
        assertEquals("4301", list.getTreeModel().getCurrentNodeId());

        list.selectNode("3301");
        // A later refresh keeps the selected 3301, so the returned level was applied once and then
        // dropped.
        list.invokeOperation("refresh");
        assertEquals("3301", list.getTreeModel().getCurrentNodeId());
    }
}
