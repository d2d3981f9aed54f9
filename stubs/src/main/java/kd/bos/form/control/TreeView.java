package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/** Stand-in for the host platform: the tree control of a page and its state (the focused node). */
public class TreeView extends Control {

    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    /** What the client reports of the tree. */
    public static class TreeState {

        private Map<String, Object> focusNode;

        /** The focused node (id, parentid, text), or null when none has focus. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
