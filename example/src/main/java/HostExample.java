/*
 * Runs the module's public entry points one after another against the hbss route: it seeds shared
 * rows, sets the request user, then runs the strategy upgrades, the job-scheme helpers, the
 * employee-group lookup and the job-class tree list, printing each result. Every step uses the
 * same route key, so rows one step inserts are visible to the steps after it. The upgrade step is
 * the exception: it points hbss at a separate in-memory database and clears that redirect when it
 * ends, so the steps after it read the rows data() seeded.
 */
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.base.BaseShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.list.TreeListView;
import kd.hr.hbss.bussiness.md.JobClassTreeListPlugin;
import kd.hr.hbss.bussiness.md.JobScmServiceHelper;
import kd.hr.hbss.bussiness.md.JobSeqScmServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.EmpGroupServiceHelper;

/**
 * Does the host's part, and no more: starts the stand-in database with a little data, sets the
 * request user, calls the module as the host and other modules do, and prints what comes back.
 */
public class HostExample {

    /**
     * Route key hbss; while strategyUpgrades has the system property db.route.hbss set, this same
     * constant reaches the upgrade database instead of the seeded one.
     */
    private static final DBRoute HBSS = new DBRoute("hbss");

    public static void main(String[] args) {
        // Seeding must come first: jobSchemes resolves creator and job-sequence names from these
        // rows, and employeeGroups reads the app and group rows.
        data();
        // User 1 is the admin row seeded just before; the saved job scheme's creator comes from
        // the request user, which jobSchemes prints as creator.name.
        RequestContext.get().setUserId("1");
        strategyUpgrades();
        jobSchemes();
        employeeGroups();
        jobClassTreeList();
    }

    private static void data() {
        // data() runs before strategyUpgrades sets db.route.hbss, so these rows land in the
        // database hbss reaches by default.
        DB.execute(HBSS, "insert into t_bos_user (fid, fnumber, fname) values (1, 'admin', 'Administrator')", null);
        DB.execute(HBSS, "insert into t_bos_org (fid, fnumber, fname, fenable) values (100000, 'root', 'Group', '1')", null);
        DB.execute(HBSS, "insert into t_hjms_jobseq (fid, fnumber, fname, fenable) values (11, 'M', 'Management', '1')", null);
        // App id hrapp carries number hrcs, and the business-type row below links it to business
        // field 1010, the field both employee groups use.
        DB.execute(HBSS, "insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('hrapp', 'hrcs', 'HR core')", null);
        DB.execute(HBSS, "insert into t_hbss_appbusinesstype (fid, fappid, fbusinesstypeid, fenable) values (1, 'hrapp', 1010, '1')", null);
        // Group 21 is enabled and group 22 disabled, both on field 1010, so the lookup by app hrcs
        // shows how the enable flag is treated.
        DB.execute(HBSS, "insert into t_hbss_empgroup (fid, fnumber, fbussinessfieldid, fenable) values (21, 'G1', 1010, '1'), (22, 'G2', 1010, '0')", null);
    }

    /**
     * The upgrade framework, after its SQL scripts, calls both management-strategy upgrade services on
     * the database being upgraded (its own here, so the other calls' data stay apart), then copies a
     * table to a database of its own with a caller's UpgradeByCrossDatabaseService.
     */
    private static void strategyUpgrades() {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection
        // closes, so the rows inserted below are still there when the upgrade services open their
        // own connections.
        System.setProperty("db.route.hbss", "jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1");
        List<Object[]> strategies = new java.util.ArrayList<>();
        // Fifteen business fields times types 0 to 5 give 90 strategy rows. The list jumps from
        // 1100 to 1120, so field 1110 gets no rows.
        for (long field : new long[]{1010, 1020, 1030, 1040, 1050, 1060, 1070, 1080, 1090, 1100, 1120, 1130, 1140, 1150, 1160}) {
            for (int type = 0; type <= 5; type++) {
                // Strategy id is field * 10 + type. For example, field 1100 with type 5 gives
                // 11005 and field 1090 with type 3 gives 10903, the ids the employee strategies
                // below point to.
                strategies.add(new Object[]{field * 10 + type, field, String.valueOf(type)});
            }
        }
        // All 90 rows go in one batch, with fenable fixed to '1' in the SQL rather than taken from
        // the parameters.
        DB.executeBatch(HBSS, "insert into t_hbss_strategy (fid, fbussinessfieldid, fstrategytype, fenable) values (?, ?, ?, '1')", strategies);
        // Three employee-strategy heads: 501 on root org 100000 with strategy 11005, 502 on org
        // 2001 with HR BU 300 and strategy 10903 (field 1090, type 3), and 503 on org 2002 with
        // 10900 (field 1090, type 0).
        DB.execute(HBSS, "insert into t_hbss_empstrategy (fid, fadminorgid, fstrategyid, fhrbuid, finheritedorgid, fsourceorgid, fcreatorid, fcreatetime)"
                + " values (501, 100000, 11005, 0, 0, 0, 1, '2021-03-01 09:00:00'), (502, 2001, 10903, 300, 2001, 2001, 1, '2021-03-02 09:00:00'),"
                + " (503, 2002, 10900, 0, 0, 0, 1, '2021-03-03 09:00:00')", null);
        // Entry 901 has fid 0, which matches none of the heads 501 to 503, and is stored disabled;
        // its strategy 10303 is field 1030, type 3.
        DB.execute(HBSS, "insert into t_hbss_empstrentry (fentryid, fid, fseq, fadminorgid, fbussinessfieldid, fstrategyid, fhrbuid, fenable)"
                + " values (901, 0, 0, 2001, 1030, 10303, 300, '0')", null);
        // Org strategies 601 and 602 use field 1120 with types 3 and 1; this is the table the
        // cross-database copy moves below.
        DB.execute(HBSS, "insert into t_hbss_orgstrategy (fid, fadminorgid, fstrategyid, fhrbuid, fcreatorid, fcreatetime)"
                + " values (601, 2001, 11203, 300, 1, '2021-04-01 09:00:00'), (602, 2002, 11201, 400, 1, '2021-04-02 09:00:00')", null);
        // Both services run twice on the same data, and the tables are printed after each run, so
        // whatever a second pass changes shows up in the output.
        for (int run = 1; run <= 2; run++) {
            System.out.println("upgrade run " + run + ": " + new kd.hr.hbss.bussiness.upgrade.ManageStrategyUpgradeServiceImpl()
                    .afterExecuteSqlWithResult("1.0", "1", "hbss", "upgrade.sql").getLog());
            // Groups entries by head fid and prints the count, smallest strategy and smallest HR
            // BU for each, so entries the upgrade adds appear under their heads.
            System.out.println("  " + DB.query(HBSS, "select fid, count(*) entries, min(fstrategyid) strategy, min(fhrbuid) hrbu"
                    + " from t_hbss_empstrentry group by fid order by fid", DB::rows));
            System.out.println("history run " + run + ": " + new kd.hr.hbss.bussiness.upgrade.OrgManageStrategyHisUpgradeService()
                    .afterExecuteSqlWithResult("1.0", "1", "hbss", "upgrade.sql").getLog());
            // The left join keeps history heads that have no entries; they print with a count of
            // 0.
            System.out.println("  " + DB.query(HBSS, "select h.fid, h.forgteamid, count(e.fentryid) entries from t_hbss_orgstrategyhis h"
                    + " left join t_hbss_orgstrentryhis e on e.fvid = h.fvid group by h.fid, h.forgteamid order by 1", DB::rows));
        }
        // Route hbssnew gets its own in-memory database, and the property is set before the copy
        // so the service's target key resolves to it.
        System.setProperty("db.route.hbssnew", "jdbc:h2:mem:hbssnew;DB_CLOSE_DELAY=-1");
        // Overrides excute to set the table name, the source and target route keys and the
        // comma-separated column list, then runs moveAllTableData with those values.
        new kd.hr.hbss.bussiness.upgrade.UpgradeByCrossDatabaseService() {
            @Override
            public void excute() {
                tableStr = "t_hbss_orgstrategy";
                srcDBRoutKey = "hbss";
                tarDBRoutKey = "hbssnew";
                colunmFileds = "FID,FADMINORGID,FORGTEAMID,FSTRATEGYID,FHRBUID";
                // moveAllTableData throws a checked exception; wrapping it in
                // IllegalStateException lets it leave excute, which declares none.
                try {
                    moveAllTableData();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.excute();
        // Reads the copy back through route hbssnew. The source was the upgrade database, because
        // db.route.hbss is still set at this point.
        System.out.println("copied to route hbssnew: " + DB.query(DBRoute.of("hbssnew"), "select fid, forgteamid from t_hbss_orgstrategy", DB::rows));
        // Clearing the property sends later hbss calls back to the database data() filled. It must
        // come after the copy, or the copy would read the seeded database instead.
        System.clearProperty("db.route.hbss");
    }

    private static void jobSchemes() {
        // The header input carries only simplename and createorg; saveOne stores it under the id
        // given as its second argument, 1001.
        DynamicObject input = new DynamicObject(null);
        input.set("simplename", "2026");
        input.set("createorg", 100000L);
        JobScmServiceHelper.saveOne(input, 1001L);
        // Second argument is null. In JobScmServiceHelpersTest the same call leaves createorg read
        // back as 0, while status keeps the A set on save.
        JobScmServiceHelper.updateById(1001L, null, "JS-2026", "Job scheme 2026", "2026", "Scheme of the year");
        DynamicObject scheme = JobScmServiceHelper.getJobScmById(1001L);
        // creator.name resolves through user 1, set in main, so it prints Administrator.
        System.out.println("job scheme: " + scheme.getString("number") + " " + scheme.getString("name")
                + ", status " + scheme.getString("status") + ", created by " + scheme.getString("creator.name"));

        // These rows go in as an array keyed by the row's own names (jobseq, jobscm, number,
        // name). JobScmServiceHelpersTest instead passes a DynamicObjectCollection with form keys
        // such as seqnumber and jobseqscm.
        DynamicObject seq = new DynamicObject(null);
        seq.set("jobseq", 11L);
        seq.set("jobscm", 1001L);
        seq.set("number", "M-2026");
        seq.set("name", "Management 2026");
        JobSeqScmServiceHelper.saveAll(new DynamicObject[]{seq});
        for (DynamicObject row : JobSeqScmServiceHelper.getJobSeqByScmId(1001L)) {
            // jobseq.name reads through sequence 11 seeded in data(), so it prints Management.
            System.out.println("  sequence row: " + row.getString("number") + " -> job sequence " + row.getString("jobseq.name"));
        }
    }

    private static void employeeGroups() {
        // The lookup takes the app's number hrcs, not its id hrapp.
        List<Long> groups = EmpGroupServiceHelper.getEmpgroupByAppNumber("hrcs");
        System.out.println("employee groups of app hrcs: " + groups);
        // No app row has number none, so this prints what a lookup that matches nothing returns.
        System.out.println("employee groups of app none: " + EmpGroupServiceHelper.getEmpgroupByAppNumber("none"));
    }

    /** The host's list form for job classes with JobClassTreeListPlugin, driven by a user's clicks. */
    private static void jobClassTreeList() {
        // Adds sequence 12, so the tree gets a second sequence branch beside sequence 11 from
        // data().
        DB.execute(HBSS, "insert into t_hjms_jobseq (fid, fnumber, fname, fenable) values (12, 'T', 'Technology', '1')", null);
        DB.execute(HBSS, "insert into t_hjms_jobfamily (fid, fnumber, fname, fenable, fjobseqid) values "
                + "(201, 'M1', 'Administration', '1', 11), (202, 'T1', 'Software', '1', 12)", null);
        String insertClass = "insert into t_hjms_jobclass (fid, fnumber, fname, fstatus, fenable, fjobclasslevel, fparentid,"
                + " fjobfamilyid, fjobseqid) values ";
        // Class 303 is disabled. 301 and 401 are the only classes in status A. 401 and 402 are
        // level-2 children of 302.
        DB.execute(HBSS, insertClass + "(301, 'M11', 'Manager', 'A', '1', 1, 0, 201, 11),"
                + " (303, 'M12', 'Clerk', 'C', '0', 1, 0, 201, 11), (302, 'T11', 'Developer', 'C', '1', 1, 0, 202, 12),"
                + " (401, 'T111', 'Backend developer', 'A', '1', 2, 302, 202, 12),"
                + " (402, 'T112', 'Frontend developer', 'C', '1', 2, 302, 202, 12)", null);
        // The list opens with no chkshowdisable parameter, so disabled classes such as 303 stay
        // out of the tree, as the tests show for the default.
        FormShowParameter listParameter = new FormShowParameter();
        listParameter.setFormId("hjms_jobclass");
        // Selects number as well as id because print writes each row's number.
        TreeListView list = new TreeListView(listParameter, "hjms_jobclass", "id, number");
        // The tree-filter button and the search box are added before the plugin and before open,
        // the same order the plugin tests use.
        list.addControl(new Control("btntreefilter"));
        list.addControl(new Search("searchap"));
        // When tree is true, print walks the tree depth first with an explicit stack. In every
        // case it then prints the list rows, the focused and current node, the list filter and the
        // last form shown.
        BiConsumer<String, Boolean> print = (title, tree) -> {
            System.out.println(title + ":");
            Deque<Object[]> nodes = new ArrayDeque<>();
            // Each stack entry pairs a node with its indent; every level down adds two spaces.
            nodes.push(new Object[] {list.getTreeModel().getRoot(), "    "});
            while (tree && !nodes.isEmpty()) {
                Object[] top = nodes.pop();
                TreeNode node = (TreeNode) top[0];
                System.out.println(top[1] + node.getId() + " " + node.getText());
                // Children are pushed last to first so they pop, and print, in their own order.
                for (int i = node.getChildren().size() - 1; i >= 0; i--) {
                    nodes.push(new Object[] {node.getChildren().get(i), top[1] + "  "});
                }
            }
            StringBuilder rows = new StringBuilder();
            for (DynamicObject row : list.getBillList().getRows()) {
                rows.append(' ').append(row.getString("number"));
            }
            System.out.println("  focus " + list.getTreeView().getTreeState().getFocusNode() + ", current "
                    + list.getTreeModel().getCurrentNodeId() + ", filter " + list.getBillList().getFilters() + ", rows" + rows);
            // Closed forms stay in getShownForms, so the last entry is the newest form even after
            // it has been closed.
            if (!list.getShownForms().isEmpty()) {
                BaseShowParameter shown = (BaseShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
                System.out.println("  last form shown: " + shown.getFormId() + " " + shown.getOpenStyle().getShowType() + " "
                        + shown.getBillStatus() + "/" + shown.getStatus() + " pk " + shown.getPkId() + " "
                        + shown.getCustomParams() + ", callback " + shown.getCloseCallBack().getActionId());
            }
        };
        list.addPlugin(new JobClassTreeListPlugin());
        list.open();
        print.accept("job-class list opened", true);
        // A node id is the layer digit followed by the record id, so 3302 is class 302 at layer 3.
        // Selecting it filters the list to the class and its children: 302, 401 and 402.
        list.selectNode("3302");
        print.accept("node 3302 (Developer) selected", false);
        // Row 402 has status C, so the form opens for viewing; only status A opens for editing.
        list.clickHyperLink(402L, "number");
        print.accept("row 402 (status C) opened", false);
        // Indices 0, 1 and 2 are the three forms this method opens, which holds only because
        // closed forms stay in the list. Closing with no returned value makes the plugin refresh
        // the list.
        list.closeShownForm(list.getShownForms().get(0), null);
        list.selectNode("3301");
        list.clickHyperLink(301L, "number");
        print.accept("node 3301 selected, row 301 (status A) opened", false);
        // The returned level maps to the class node at layer level plus two. So 1 keeps the focus
        // on 3301, just as level 2 gives 4301 in JobClassTreeListPluginTest.
        list.closeShownForm(list.getShownForms().get(1), "1");
        print.accept("row 301 saved and closed (level 1)", false);
        list.selectNode("4401");
        // From a level-2 node, the new form gets that class's parent as parent: here 302, with
        // family 202, sequence 12 and layer 4. The new class therefore sits beside 401.
        list.clickItem("tblnew");
        print.accept("node 4401 selected, new clicked", false);
        // Class 403 is inserted before the form is closed, so whatever the close reloads already
        // includes it.
        DB.execute(HBSS, insertClass + "(403, 'T113', 'Mobile developer', 'A', '1', 2, 302, 202, 12)", null);
        list.closeShownForm(list.getShownForms().get(2), "2");
        print.accept("new class 403 saved and closed (level 2)", false);
        // Disabling a class moves the focus to its nearest enabled ancestor. In the tests,
        // disabling 401 under 302 focuses node 3302 and drops 4401 from the tree.
        list.selectRows(401L);
        list.invokeOperation("disable");
        print.accept("focused class 401 disabled", true);
    }
}
