import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbss.bussiness.md.JobScmServiceHelper;
import kd.hr.hbss.bussiness.md.JobSeqScmServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.EmpGroupServiceHelper;

/**
 * Does the host's part, and no more: starts the stand-in database with a little data, sets the
 * request user, calls the module as the host and other modules do, and prints what comes back.
 */
public class HostExample {

    private static final DBRoute HBSS = new DBRoute("hbss");

    public static void main(String[] args) {
        data();
        RequestContext.get().setUserId("1");
        jobSchemes();
        employeeGroups();
    }

    private static void data() {
        DB.execute(HBSS, "insert into t_bos_user (fid, fnumber, fname) values (1, 'admin', 'Administrator')", null);
        DB.execute(HBSS, "insert into t_bos_org (fid, fnumber, fname, fenable) values (100000, 'root', 'Group', '1')", null);
        DB.execute(HBSS, "insert into t_hjms_jobseq (fid, fnumber, fname, fenable) values (11, 'M', 'Management', '1')", null);
        DB.execute(HBSS, "insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('hrapp', 'hrcs', 'HR core')", null);
        DB.execute(HBSS, "insert into t_hbss_appbusinesstype (fid, fappid, fbusinesstypeid, fenable) values (1, 'hrapp', 1010, '1')", null);
        DB.execute(HBSS, "insert into t_hbss_empgroup (fid, fnumber, fbussinessfieldid, fenable) values (21, 'G1', 1010, '1'), (22, 'G2', 1010, '0')", null);
    }

    private static void jobSchemes() {
        DynamicObject input = new DynamicObject(null);
        input.set("simplename", "2026");
        input.set("createorg", 100000L);
        JobScmServiceHelper.saveOne(input, 1001L);
        JobScmServiceHelper.updateById(1001L, null, "JS-2026", "Job scheme 2026", "2026", "Scheme of the year");
        DynamicObject scheme = JobScmServiceHelper.getJobScmById(1001L);
        System.out.println("job scheme: " + scheme.getString("number") + " " + scheme.getString("name")
                + ", status " + scheme.getString("status") + ", created by " + scheme.getString("creator.name"));

        DynamicObject seq = new DynamicObject(null);
        seq.set("jobseq", 11L);
        seq.set("jobscm", 1001L);
        seq.set("number", "M-2026");
        seq.set("name", "Management 2026");
        JobSeqScmServiceHelper.saveAll(new DynamicObject[]{seq});
        for (DynamicObject row : JobSeqScmServiceHelper.getJobSeqByScmId(1001L)) {
            System.out.println("  sequence row: " + row.getString("number") + " -> job sequence " + row.getString("jobseq.name"));
        }
    }

    private static void employeeGroups() {
        List<Long> groups = EmpGroupServiceHelper.getEmpgroupByAppNumber("hrcs");
        System.out.println("employee groups of app hrcs: " + groups);
        System.out.println("employee groups of app none: " + EmpGroupServiceHelper.getEmpgroupByAppNumber("none"));
    }
}
