/*
 * Checks the job-scheme service helpers against rows seeded once: a user, an org, a job sequence
 * with one family, and a job class. Each test saves under its own scheme id (501, 502, 504, 505),
 * so no test finds another's rows in the shared database. The sequence and family helpers take a
 * DynamicObjectCollection built with form keys and store the rows under the entity's names, while
 * the class helper takes rows that already use their own names.
 */
package kd.hr.hbss.bussiness.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class JobScmServiceHelpersTest {

    private static final DBRoute HBSS = new DBRoute("hbss");

    @BeforeAll
    static void data() {
        DB.execute(HBSS, "insert into t_bos_user (fid, fname) values (?, ?)", new Object[]{9001L, "Ada"});
        DB.execute(HBSS, "insert into t_bos_org (fid, fname) values (?, ?)", new Object[]{9101L, "HQ"});
        DB.execute(HBSS, "insert into t_hjms_jobseq (fid, fname) values (?, ?)", new Object[]{9201L, "Tech"});
        DB.execute(HBSS, "insert into t_hjms_jobfamily (fid, fname, fjobseqid) values (?, ?, ?)", new Object[]{9301L, "Dev", 9201L});
        DB.execute(HBSS, "insert into t_hjms_jobclass (fid, fname) values (?, ?)", new Object[]{9401L, "Java"});
        // The saved header's creator comes from the request user, which the first test reads back
        // as Ada.
        RequestContext.get().setUserId("9001");
    }

    /**
     * Takes alternating key and value arguments; an odd count would index past the end of the
     * array.
     */
    private static DynamicObject row(Object... keyValues) {
        DynamicObject row = new DynamicObject(null);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void headerIsSavedUnderTheGivenIdAndUpdatedKeepingStatus() {
        JobScmServiceHelper.saveOne(row("simplename", "S", "description", "D", "createorg", 9101L), 501L);
        DynamicObject saved = JobScmServiceHelper.getJobScmById(501L);
        assertEquals("A", saved.getString("status"));
        // Save sets status A and enable 2 by itself; neither value is in the input.
        assertEquals("2", saved.getString("enable"));
        assertEquals("Ada", saved.getString("creator.name"));
        assertEquals("HQ", saved.getString("createorg.name"));

        JobScmServiceHelper.updateById(501L, null, "JS01", "Scheme", "S2", "D2");
        DynamicObject updated = JobScmServiceHelper.getJobScmById(501L);
        assertEquals("JS01", updated.getString("number"));
        assertEquals("S2", updated.getString("simplename"));
        assertEquals("A", updated.getString("status"));
        // Passing null as the second update argument leaves createorg read back as 0, while status
        // stays A.
        assertEquals(0L, updated.getLong("createorg"));
    }

    @Test
    void sequenceRowsAreCopiedFromFormKeysFoundAndDeletedByScheme() {
        DynamicObjectCollection form = new DynamicObjectCollection();
        // Form keys map to stored fields: jobseqscm to the scheme, seqnumber to number and seqname
        // to name.
        form.add(row("jobseq", 9201L, "jobseqscm", 502L, "seqnumber", "SQ1", "seqname", "Tech line"));
        JobSeqScmServiceHelper.saveAll(form);

        DynamicObject[] rows = JobSeqScmServiceHelper.getJobSeqByScmId(502L);
        assertEquals(1, rows.length);
        assertEquals("SQ1", rows[0].getString("number"));
        assertEquals("Tech", rows[0].getString("jobseq.name"));
        assertEquals(rows[0].getLong("id"), JobSeqScmServiceHelper.getJobSeqByJobSeq(9201L, 502L).getLong("id"));
        // The lookup by sequence is scoped to the scheme: the same sequence under scheme 503 finds
        // nothing.
        assertNull(JobSeqScmServiceHelper.getJobSeqByJobSeq(9201L, 503L));

        JobSeqScmServiceHelper.deleteJobSeqByScmId(502L);
        assertEquals(0, JobSeqScmServiceHelper.getJobSeqByScmId(502L).length);
    }

    @Test
    void familyRowsAreCopiedFromFormKeysAndFoundByFamilyAndScheme() {
        DynamicObjectCollection form = new DynamicObjectCollection();
        // familyjobseq becomes the row's jobseq, which is why jobseq.name reads Tech below.
        form.add(row("familyjobseq", 9201L, "jobfamilyscm", 504L, "familynumber", "F1", "familyname", "Dev", "jobfamily", 9301L));
        JobFamilyScmServiceHelper.saveAll(form);

        DynamicObject[] rows = JobFamilyScmServiceHelper.getJobFamilyByScmId(504L);
        assertEquals(1, rows.length);
        assertEquals("Tech", rows[0].getString("jobseq.name"));
        assertEquals(9301L, JobFamilyScmServiceHelper.getJobFamilyByJobFamily(9301L, 504L).getLong("jobfamily"));

        JobFamilyScmServiceHelper.deleteJobFamilyByScmId(504L);
        assertEquals(0, JobFamilyScmServiceHelper.getJobFamilyByScmId(504L).length);
    }

    @Test
    void classRowsAreCopiedUnderTheirOwnNamesAndFoundByClassAndScheme() {
        // Class rows are passed as an array already named number, name, jobscm, jobclass and
        // jobfamily.
        DynamicObject source = row("number", "C1", "name", "Java", "jobscm", 505L, "jobclass", 9401L, "jobfamily", 9301L);
        JobClassScmServiceHelper.saveAll(new DynamicObject[]{source});

        DynamicObject[] rows = JobClassScmServiceHelper.getJobClassByScmId(505L);
        assertEquals(1, rows.length);
        assertEquals("Java", rows[0].getString("jobclass.name"));
        assertEquals("Dev", rows[0].getString("jobfamily.name"));
        assertEquals(9401L, JobClassScmServiceHelper.getJobClassByJobClass(9401L, 505L).getLong("jobclass"));
        assertNull(JobClassScmServiceHelper.getJobClassByJobClass(9401L, 506L));

        JobClassScmServiceHelper.deleteJobClassByScmId(505L);
        assertEquals(0, JobClassScmServiceHelper.getJobClassByScmId(505L).length);
    }
}
