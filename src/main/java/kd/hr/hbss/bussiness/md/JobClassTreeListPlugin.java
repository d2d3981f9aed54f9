/*
 * Drives a list whose left tree shows job sequences, job families, first-level job classes and
 * their second-level sub classes, and filters the list beside it by the node in focus. Every node
 * id except the fixed root is a one-digit layer prefix from 1 to 4 followed by the record id, and
 * several methods split ids on that first character. Before each list operation the node that
 * should keep focus is saved in the page cache under "currentnodeid" and the tree is moved to the
 * root. buildTreeListFilter then filters by the saved id, and afterDoOperation restores focus,
 * applies any class level returned by the job class form, clears the cache and refreshes. A
 * show-disabled flag passed through the form parameter and the page cache decides whether disabled
 * rows appear in the tree.
 */
package kd.hr.hbss.bussiness.md;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多级岗位列表插件
 */
public class JobClassTreeListPlugin extends StandardTreeListPlugin {

    /**
     * Id of the "all" root node; unlike the other nodes it carries no layer digit, so its first
     * character matches none of the layer cases and every layer switch takes its default branch
     * for it.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String TBL_NEW = "tblnew";
    private static final String SEARCH = "searchap";

    @Override
    public void registerListener(EventObject e) {
        // The tree filter button is routed to click, which opens the filter dialog.
        addClickListeners(new String[]{"btntreefilter"});
        // 搜索框添加Enter监听事件
        Search search = (Search)this.getView().getControl(SEARCH);
        // The search control may be absent from the layout, so the Enter listener is only added
        // when the control is found.
        if (null != search) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        // The focused node id is kept as the "id" custom parameter before the tree is rebuilt from
        // the database.
        Map<String, Object> focusNode = treeState.getFocusNode();
        if(null != focusNode){
            this.getView().getFormShowParameter().setCustomParam("id",focusNode.get("id"));
        }
        // loadAllNodes already sets this root and makes it the current node; the root is set once
        // more here with the same object.
        this.getTreeModel().setRoot(this.loadAllNodes());
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if(StringUtils.equalsIgnoreCase(control.getKey(),"btntreefilter")){
            this.showTreeFilterDialog();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so the job class form opens from here, with
        // a status chosen from the stored record.
        args.setCancel(true);
        BillList billListSource = (BillList)args.getHyperLinkClickEvent().getSource();
        Long id = (Long)billListSource.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        BaseShowParameter baseShowParameter = new BaseShowParameter();

        baseShowParameter.setFormId("hjms_jobclass");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setPkId(id);
        // The "callback" action id makes closedCallBack save the focused node and refresh the list
        // when this form closes.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobclass");
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject jobClass = hrBaseServiceHelper.queryOne("id, status", new QFilter[]{qFilter});

        // A missing record gives an empty status, which falls to the default branch and opens the
        // form view-only.
        String billStatus = jobClass != null ? jobClass.getString("status") : "";

        // Only status "A" opens the record for editing; every other status, including empty, opens
        // it for viewing.
        switch (billStatus) {
            case "A":
                baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
                break;
            default:
                baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
                break;
        }

        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        // The returned data is stored under "jobclasslevel" for every closed form, the filter
        // dialog included; afterDoOperation reads it to move focus between layers 3 and 4.
        String jobClassLevel = (String)closedCallBackEvent.getReturnData();
        pageCache.put("jobclasslevel", jobClassLevel);

        // Only the job class form, opened for editing or adding, triggers the refresh; its
        // operation passes through beforeDoOperation and afterDoOperation.
        if (HRStringUtils.equals("callback", closedCallBackEvent.getActionId())) {
            pageCache.put("currentnodeid", this.getTreeModel().getCurrentNodeId());
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {

        HRPageCache pageCache = new HRPageCache(this.getPageCache());

        // The id saved by beforeDoOperation wins over the event's node, because beforeDoOperation
        // has already moved the tree's current node to the root.
        String nodeId = pageCache.get("currentnodeid", String.class);
        if(null == nodeId){
            nodeId = (String) e.getNodeId();
        }

        // 构建列表动态筛选
        QFilter treeFilter = this.buildAppQFilter(nodeId);
        // buildAppQFilter returns null for a null or empty id, in which case no filter is added at
        // all.
        if (null != treeFilter) {
            e.addQFilter(treeFilter);
        }
        // 禁用原组件动态过滤
        e.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The node saved here is read back by buildTreeListFilter and afterDoOperation; for
        // disable and delete it may be an ancestor of the focused node.
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String currentNodeId = this.getSpecificNodeId(formOperate.getOperateKey(), args);
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        pageCache.put("currentnodeid", currentNodeId);

        // 设置根节点为当前结点
        this.getTreeModel().setCurrentNodeId(ROOT_NODE_ID);
    }

    /**
     * For disable and delete, if the focused node's record is among the selected rows, returns an
     * enabled ancestor's node id, because the focused node may be hidden or removed; for other
     * operations the current id is returned unchanged. Example: focus "3123" with row 123 selected
     * for delete gives "2" plus its family id when that family is enabled.
     */
    private String getSpecificNodeId(String operateKey, BeforeDoOperationEventArgs args) {
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        switch (operateKey) {
            case "disable":
            case "delete":
                List<String> jobClassIds = this.getSelectedJobClassIds(args);
                // 去掉层级前缀后的节点数据id
                String nodeId = currentNodeId.substring(1, currentNodeId.length());
                Boolean isContain = Boolean.FALSE;
                // The loop does not stop at a match; one match anywhere in the selection is enough
                // to move focus.
                for (String jobClassId : jobClassIds) {
                    if (HRStringUtils.equals(jobClassId, nodeId)) {
                        isContain = Boolean.TRUE;
                    }
                }

                if (isContain) {
                    currentNodeId = this.getCurrentNodeIdBasedOnCurrentNode(currentNodeId);
                }
                break;
            default:
                break;
        }

        return currentNodeId;
    }

    /**
     * Collects the selected rows' primary keys as decimal strings, skipping null and zero keys; an
     * empty selection gives an empty list, so focus stays on the current node.
     */
    private List<String> getSelectedJobClassIds(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedJobClassIds = args.getListSelectedData();
        List<String> jobClassIds = new ArrayList<>();

        if (!selectedJobClassIds.isEmpty()) {
            for (ListSelectedRow selectedJobClass : selectedJobClassIds) {
                Long rowId = (Long) selectedJobClass.getPrimaryKeyValue();
                if (null != rowId && !rowId.equals(0L)) {
                    jobClassIds.add(Long.toString(rowId.longValue()));
                }
            }
        }

        return jobClassIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        String currentNodeId = pageCache.get("currentnodeid", String.class);
        String jobClassLevel = pageCache.get("jobclasslevel", String.class);

        // A level is only present after a form has returned one; a changed level can turn a
        // first-level class into a sub class or back, which changes its layer digit.
        if (null != jobClassLevel) {
            String currentNodeLayer = currentNodeId.substring(0, 1);
            String jobClassId = currentNodeId.substring(1, currentNodeId.length());
            switch (currentNodeLayer) {
                case "1":
                case "2":
                    break;
                // A layer-3 class saved with level "2" now sits under a parent class, so for
                // example "3123" becomes "4123".
                case "3":
                    if (HRStringUtils.equals(jobClassLevel, "2")) {
                        currentNodeId = "4" + jobClassId;
                    }
                    break;
                case "4":
                    // A layer-4 sub class saved with level "1" is now a first-level class, so
                    // "4123" becomes "3123".
                    if (HRStringUtils.equals(jobClassLevel, "1")) {
                        currentNodeId = "3" + jobClassId;
                    }
                    break;
                default:
                    break;
            }

        }

        // The id and the returned level are removed once they are consumed, so buildTreeListFilter
        // falls back to the event's node id on the next load and a level rewrites the focus once.
        pageCache.remove("currentnodeid");
        pageCache.remove("jobclasslevel");

        // Only the id matters for focusing; text and parent id are left empty.
        TreeNode node = new TreeNode("", currentNodeId, "");
        this.getTreeListView().getTreeView().focusNode(node);
        // The model's current node is also set, so the next operation and the next filter build
        // start from this node and not from the root.
        this.getTreeModel().setCurrentNodeId(currentNodeId);

        // Any operation other than refresh triggers a refresh; that refresh's own pass ends here
        // without invoking another, so the chain stops after one round.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "refresh":
                break;
            default:
                this.getView().invokeOperation("refresh");
                break;
        }

    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 获取是否显示禁用数据
        boolean isShowDisable = this.getIsShowDisableValue();
        // Rebuilds the sequence-level subtree from the database, using the current show-disabled
        // flag.
        e.setChildNodes(this.getJobSeqTreeNode(isShowDisable));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Only the "new" toolbar item is intercepted; all other items keep their default
        // behaviour.
        if (HRStringUtils.equals(evt.getItemKey(),TBL_NEW)){
            evt.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("hjms_jobclass");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));

            // The new job class is pre-filled from the focused node: the ancestors' ids go under
            // "cusParam" together with the node's layer digit. With no current node the form opens
            // without this parameter.
            String nodeId = (String)this.treeListView.getTreeModel().getCurrentNodeId();
            if (null != nodeId && !HRStringUtils.isEmpty(nodeId)) {

                Map<String, Object> cusParamMap = new HashMap();
                String nodeLayer = nodeId.substring(0,1);
                String nodeLayerId = nodeId.substring(1, nodeId.length());

                switch (nodeLayer){
                    case "1":
                        // A sequence node only identifies the sequence.
                        cusParamMap.put("jobseqid", nodeLayerId);
                        break;
                    case "2":
                        HRBaseServiceHelper jobFamilyHelper = new HRBaseServiceHelper("hjms_jobfamily");
                        QFilter jobFamilyFilter = new QFilter("id", "=", nodeLayerId);
                        // A family node's sequence is read from the family record.
                        DynamicObject jobFamilyObj = jobFamilyHelper.queryOne("id, jobseqid", new QFilter[] {jobFamilyFilter});
                        cusParamMap.put("jobseqid", jobFamilyObj.get("jobseqid.id"));
                        cusParamMap.put("jobfamilyid", nodeLayerId);
                        break;
                    case "3":
                        HRBaseServiceHelper jobClassHelper = new HRBaseServiceHelper("hjms_jobclass");
                        QFilter jobClassFilter = new QFilter("id", "=", nodeLayerId);
                        DynamicObject jobClassObj = jobClassHelper.queryOne("id, jobfamilyid, jobseqid", new QFilter[] {jobClassFilter});
                        cusParamMap.put("jobseqid", jobClassObj.get("jobseqid.id"));
                        cusParamMap.put("jobfamilyid", jobClassObj.get("jobfamilyid.id"));
                            // The focused first-level class becomes the parent of the new class.
                            cusParamMap.put("parent", nodeLayerId);
                        break;
                    case "4":
                        HRBaseServiceHelper jobSubClassHelper = new HRBaseServiceHelper("hjms_jobclass");
                        QFilter jobSubClassFilter = new QFilter("id", "=", nodeLayerId);
                        // With a sub class in focus, the new class takes the same parent, family
                        // and sequence as that sub class, becoming its sibling.
                        DynamicObject jobSubClassObj = jobSubClassHelper.queryOne("id, parent, jobfamilyid, jobseqid", new QFilter[] {jobSubClassFilter});
                        cusParamMap.put("jobseqid", jobSubClassObj.get("jobseqid.id"));
                        cusParamMap.put("jobfamilyid", jobSubClassObj.get("jobfamilyid.id"));
                        cusParamMap.put("parent", jobSubClassObj.get("parent.id"));
                        break;
                    default:
                        // The root node falls here, so only "layer" is passed.
                        break;
                }

                cusParamMap.put("layer", nodeLayer);
                baseShowParameter.setCustomParam("cusParam", cusParamMap);
            }

            this.getView().showForm(baseShowParameter);
        }

    }

    /**
     * 加载树
     *
     * @return 根节点
     */
    private TreeNode loadAllNodes() {
        TreeNode root = new TreeNode();
        Map<String, Object> rootData = new HashMap<>();
        // 缓存是否需要显示禁用数据
        boolean isShowDisable = this.getIsShowDisableValue();
        // The flag is cached so showTreeFilterDialog can hand it to the filter dialog.
        this.getPageCache().put("chkshowdisable",String.valueOf(isShowDisable));

        rootData.put("type", "root");
        root.setData(rootData);
        root.setText(ResManager.loadKDString("全部", "JobClassTreeListPlugin_0", "hrmp-hbss-business", new Object[0]));
        root.setParentid("");
        root.setId(ROOT_NODE_ID);
        root.setIsOpened(true);
        // The whole four-layer tree is loaded at once; no layer is loaded lazily.
        root.addChildren(this.getJobSeqTreeNode(isShowDisable));

        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());

        return root;
    }

    private List<TreeNode> getJobSeqTreeNode(boolean isShowDisable) {

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobseq");
        // 根据是否有禁用数据负载过滤条件
        QFilter seqFilter = new QFilter("1", "=", "1");
        if (!isShowDisable) {
            seqFilter.and("enable", "=", "1");
        }
        DynamicObject[] seqObjArrays = hrBaseServiceHelper.query("id, name, number", new QFilter[] {seqFilter});
        List<TreeNode> treeNodeList = new ArrayList<>(seqObjArrays.length);

        // Families are grouped by sequence id; a group whose sequence is not among the queried
        // rows, such as a disabled one that is hidden, is never attached to the tree.
        Map<String, List<TreeNode>> familyMap = this.getJobFamilyTreeNode(isShowDisable);

        for (DynamicObject seqObj : seqObjArrays) {
            TreeNode treeNode = new TreeNode(ROOT_NODE_ID, "1" + seqObj.getString("id"), seqObj.getString("name"));
            List<TreeNode> familyList = familyMap.get(seqObj.getString("id"));
            // A sequence node is opened only when it has family children.
            if (null != familyList && !familyList.isEmpty()) {
                treeNode.addChildren(familyList);
                treeNode.setIsOpened(true);
            }
            treeNodeList.add(treeNode);
        }

        return treeNodeList;
    }

    /**
     * Returns family nodes grouped by sequence id; each node's parent id is "1" plus the sequence
     * id, matching the sequence node ids.
     */
    private Map<String, List<TreeNode>> getJobFamilyTreeNode(boolean isShowDisable) {

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobfamily");
        // 根据是否有禁用数据负载过滤条件
        QFilter familyFilter = new QFilter("1", "=", "1");
        if (!isShowDisable) {
            familyFilter.and("enable", "=", "1");
        }
        DynamicObject[] familyObjArrays = hrBaseServiceHelper.query("id, name, number, jobseqid", new QFilter[] {familyFilter});
        Map<String, List<TreeNode>> familyMap = new HashMap();
        List<TreeNode> familyList;

        Map<String, List<TreeNode>> classMap = this.getJobClassTreeNode(isShowDisable);

        for (DynamicObject familyObj : familyObjArrays) {
            // The first family of a sequence creates and registers the list; later families append
            // to it. Both branches build the same node.
            familyList = familyMap.get(familyObj.getString("jobseqid.id"));
            if (null == familyList) {
                familyList = new ArrayList<>();
                TreeNode treeNode = new TreeNode("1" + familyObj.getString("jobseqid.id"),
                        "2" + familyObj.getString("id"), familyObj.getString("name"));

                // Class children are looked up by family id; a family is opened only when it has
                // any.
                List<TreeNode> classList = classMap.get(familyObj.getString("id"));
                if (null != classList && !classList.isEmpty()) {
                    treeNode.addChildren(classList);
                    treeNode.setIsOpened(true);
                }
                familyList.add(treeNode);
                familyMap.put(familyObj.getString("jobseqid.id"), familyList);
            } else {
                TreeNode treeNode = new TreeNode("1" + familyObj.getString("jobseqid.id"),
                        "2" + familyObj.getString("id"), familyObj.getString("name"));
                List<TreeNode> classList = classMap.get(familyObj.getString("id"));
                if (null != classList && !classList.isEmpty()) {
                    treeNode.setIsOpened(true);
                    treeNode.addChildren(classList);
                }
                familyList.add(treeNode);
            }
        }


        return familyMap;
    }

    /**
     * Returns first-level classes (jobclasslevel 1) grouped by family id, each with its sub
     * classes attached. Unlike the higher layers, these nodes are not set opened, so their sub
     * classes start collapsed.
     */
    private Map<String, List<TreeNode>> getJobClassTreeNode(boolean isShowDisable) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobclass");
        // 根据是否有禁用数据负载过滤条件
        QFilter classFilter = new QFilter("jobclasslevel", "=", 1);
        classFilter.and("1", "=", "1");
        if (!isShowDisable) {
            classFilter.and("enable", "=", "1");
        }
        DynamicObject[] classObjArrays = hrBaseServiceHelper.query("id, name, number, jobfamilyid",
                new QFilter[] {classFilter});
        Map<String, List<TreeNode>> classMap = new HashMap();
        List<TreeNode> classList;

        Map<String, List<TreeNode>> subClassMap = this.getSubJobClassTreeNode(isShowDisable);

        for (DynamicObject classObj : classObjArrays) {
            // The family id is the grouping key; a class whose family is missing from the family
            // query is dropped from the tree.
            classList = classMap.get(classObj.getString("jobfamilyid.id"));
            if (null == classList) {
                classList = new ArrayList<>();
                TreeNode treeNode = new TreeNode("2" + classObj.getString("jobfamilyid.id"),
                        "3" + classObj.getString("id"), classObj.getString("name"));
                List<TreeNode> subClassList = subClassMap.get(classObj.getString("id"));
                if (null != subClassList && !subClassList.isEmpty()) {
                    treeNode.addChildren(subClassList);
                }
                classList.add(treeNode);
                classMap.put(classObj.getString("jobfamilyid.id"), classList);
            } else {
                TreeNode treeNode = new TreeNode("2" + classObj.getString("jobfamilyid.id"),
                        "3" + classObj.getString("id"), classObj.getString("name"));
                List<TreeNode> subClassList = subClassMap.get(classObj.getString("id"));
                if (null != subClassList && !subClassList.isEmpty()) {
                    treeNode.addChildren(subClassList);
                }
                classList.add(treeNode);
            }
        }


        return classMap;
    }

    /**
     * Returns second-level classes (jobclasslevel 2) grouped by parent class id; each node's
     * parent id is "3" plus that id, matching the first-level class nodes.
     */
    private Map<String, List<TreeNode>> getSubJobClassTreeNode(boolean isShowDisable) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobclass");
        // 根据是否有禁用数据负载过滤条件
        QFilter subClassFilter = new QFilter("jobclasslevel", "=", 2);
        subClassFilter.and("1", "=", "1");
        if (!isShowDisable) {
            subClassFilter.and("enable", "=", "1");
        }
        DynamicObject[] subClassObjArrays = hrBaseServiceHelper.query("id, name, number, parent",
                new QFilter[] {subClassFilter});
        Map<String, List<TreeNode>> subClassMap = new HashMap();
        List<TreeNode> subClassList;

        for (DynamicObject subClassObj : subClassObjArrays) {

            // A sub class whose parent is filtered out, for example a disabled parent when
            // disabled rows are hidden, is never attached.
            subClassList = subClassMap.get(subClassObj.getString("parent.id"));
            if (null == subClassList) {
                subClassList = new ArrayList<>();
                TreeNode treeNode = new TreeNode("3" + subClassObj.getString("parent.id"),
                        "4" + subClassObj.getString("id"), subClassObj.getString("name"));
                subClassList.add(treeNode);
                subClassMap.put(subClassObj.getString("parent.id"), subClassList);
            } else {
                TreeNode treeNode = new TreeNode("3" + subClassObj.getString("parent.id"),
                        "4" + subClassObj.getString("id"), subClassObj.getString("name"));
                subClassList.add(treeNode);
            }

        }

        return subClassMap;
    }

    /**
     * Turns a layer-prefixed node id into the list filter; a null or empty id returns null.
     */
    private QFilter buildAppQFilter(String nodeId) {
        if (null != nodeId && !HRStringUtils.isEmpty(nodeId)) {

            String nodeLayer = nodeId.substring(0, 1);
            QFilter qFilter;

            switch (nodeLayer) {
                case "1":
                    // Sequence node: all classes of that sequence.
                    qFilter = new QFilter("jobseqid", "=", nodeId.substring(1, nodeId.length()));
                    break;
                case "2":
                    // Family node: all classes of that family.
                    qFilter = new QFilter("jobfamilyid", "=", nodeId.substring(1, nodeId.length()));
                    break;
                case "3":
                    // 兼容到子岗位, qfilter将查询岗位和其子岗位
                case "4":
                    // Example: "3123" gives id = 123 or parent = 123, so the class and its sub
                    // classes; the same filter serves a layer-4 id.
                    String classNodeId = nodeId.substring(1, nodeId.length());
                    qFilter = new QFilter("id", "=", classNodeId);
                    qFilter.or("parent", "=", classNodeId);
                    break;
                default:
                    // The root and any id without a layer digit match every row.
                    qFilter = new QFilter("id", "is not null", "");
                    break;
            }

            return qFilter;
        }
        return null;

    }

    /**
     * 显示左侧树的过滤弹窗
     */
    private void showTreeFilterDialog(){
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // The dialog floats below the tree filter button, which is set as its target.
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.BottomCenter);
        openStyle.setTargetKey("btntreefilter");
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"treefilteroperation"));
        formShowParameter.setFormId("hjms_jobclassfilterdialog");
        // Passes the flag string cached by loadAllNodes or getIsShowDisableValue, so the dialog
        // opens with the current choice.
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        formShowParameter.setCustomParam("chkshowdisable",chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Picks the node to focus once the current node's record is disabled or deleted. Layers 1 and
     * 2 go straight to the root; layers 3 and 4 walk up to the nearest enabled ancestor.
     */
    private String getCurrentNodeIdBasedOnCurrentNode(String currNodeId) {
        String currentNodeId = ROOT_NODE_ID;
        String nodeLayer = currNodeId.substring(0, 1);
        String nodeLayerId = currNodeId.substring(1, currNodeId.length());
        switch (nodeLayer) {
            case "1":
            case "2":
                currentNodeId = ROOT_NODE_ID;
                break;
            case "3":
                currentNodeId = getCurrentNodeIdByThree(currentNodeId, nodeLayerId);
                break;
            case "4":
                currentNodeId = getCurrentNodeIdByFour(currentNodeId, nodeLayerId);
                break;
            default:
                break;
        }

        return currentNodeId;
    }

    /**
     * For a sub class, tries its parent class, then its family, then its sequence, taking the
     * first whose enable field is "1". If none is enabled, the record is missing or the id is
     * empty, the passed-in id, the root, is returned.
     */
    private String getCurrentNodeIdByFour(String currentNodeId, String nodeLayerId) {
        if (!HRStringUtils.isEmpty(nodeLayerId)) {
            HRBaseServiceHelper jobSupClassHelper = new HRBaseServiceHelper("hjms_jobclass");
            QFilter jobSupClassFilter = new QFilter("id", "=", nodeLayerId);
            DynamicObject jobSupClass = jobSupClassHelper.queryOne(
                    "id, parent.id, parent.enable, jobfamilyid.id, jobfamilyid.enable, jobseqid.id, jobseqid.enable",
                    new QFilter[] {jobSupClassFilter});
            if(null == jobSupClass) {
                return currentNodeId;
            }
            if (HRStringUtils.equals("1", jobSupClass.getString("parent.enable"))) {
                currentNodeId = "3" + jobSupClass.getString("parent.id");
            } else if (HRStringUtils.equals("1", jobSupClass.getString("jobfamilyid.enable"))) {
                currentNodeId = "2" + jobSupClass.getString("jobfamilyid.id");
            } else if (HRStringUtils.equals("1", jobSupClass.getString("jobseqid.enable"))) {
                currentNodeId = "1" + jobSupClass.getString("jobseqid.id");
            }
        }

        return currentNodeId;
    }

    /**
     * For a first-level class, tries its family, then its sequence, taking the first whose enable
     * field is "1". Otherwise the passed-in root id is kept.
     */
    private String getCurrentNodeIdByThree(String currentNodeId, String nodeLayerId) {
        if (!HRStringUtils.isEmpty(nodeLayerId)) {
            HRBaseServiceHelper jobClassHelper = new HRBaseServiceHelper("hjms_jobclass");
            QFilter jobClassFilter = new QFilter("id", "=", nodeLayerId);
            DynamicObject jobClass = jobClassHelper.queryOne(
                    "id, jobfamilyid.id, jobfamilyid.enable, jobseqid.id, jobseqid.enable",
                    new QFilter[] {jobClassFilter});
            if(null == jobClass) {
                return currentNodeId;
            }
            if (HRStringUtils.equals("1", jobClass.getString("jobfamilyid.enable"))) {
                currentNodeId = "2" + jobClass.getString("jobfamilyid.id");
            } else if (HRStringUtils.equals("1", jobClass.getString("jobseqid.enable"))) {
                currentNodeId = "1" + jobClass.getString("jobseqid.id");
            }
        }

        return currentNodeId;
    }

    /**
     * 获取是否显示禁用数据的缓存结果
     *
     * @return boolean
     */
    private boolean getIsShowDisableValue() {
        boolean isShowDiable = false;
        // The form parameter wins and is copied into the page cache, so later calls in the same
        // page still see it. Without the parameter the cached string is parsed, and with neither
        // the flag is false.
        Boolean isShowDisableParam = (Boolean)this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (null != isShowDisableParam) {
            this.getPageCache().put("chkshowdisable", String.valueOf(isShowDisableParam));
            isShowDiable = isShowDisableParam;
        } else {
            String cacheShowDiable = this.getPageCache().get("chkshowdisable");
            isShowDiable =  cacheShowDiable != null ? Boolean.parseBoolean(cacheShowDiable) : false;
        }

        return isShowDiable;
    }
}
