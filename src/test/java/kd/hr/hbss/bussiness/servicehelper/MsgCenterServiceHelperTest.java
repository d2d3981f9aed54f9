/*
 * Tests MsgCenterServiceHelper on a publish-subscribe message store in the hbss database.
 * Publishers carry cloud, app, business-object and action routing plus entries for enabled APIs.
 * Subscribers hold their consumer service and their subscribed APIs. Messages keep one entry per
 * subscription. Messages are created by sendMsgToMsgCenter or generateMesseges, then extended,
 * updated and consumed, while lookups read publisher, subscriber, log and API-deployment rows.
 * Most tests read the data seeded once for the class, and the current user is set to 1 so that
 * sender and creator fields can be checked.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Publisher 701 (MP01, published) with subscriber 801 (active) and 802 (inactive); publisher 702 with 803. */
class MsgCenterServiceHelperTest {

    /**
     * Helper for the message entity that the tests create and read back.
     */
    private static final HRBaseServiceHelper MSG = new HRBaseServiceHelper("hbss_msgcenter");

    private static void sql(String sql) {
        DB.execute(new DBRoute("hbss"), sql, null);
    }

    @BeforeAll
    static void data() {
        // The request user becomes the sender and creator of generated messages.
        RequestContext.get().setUserId("1");
        sql("insert into t_bos_user (fid, fname) values (1, 'Pub'), (2, 'SubA'), (3, 'SubB')");
        sql("insert into t_bos_devportal_bizcloud (fid, fnumber, fname) values ('c1', 'HR', 'HR Cloud')");
        sql("insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('a1', 'hbss', 'Base'), ('a2', 'hrcs', 'Shared')");
        sql("insert into t_bos_entityobject (fid, fnumber) values ('eo1', 'hbss_actionquery'), ('eo2', 'hr_person')");
        sql("insert into t_hbss_actiontype (fid, fnumber, fname) values (501, 'AT01', 'Hire')");
        sql("insert into t_hbss_action (fid, fnumber, fname, factiontypeid) values (601, 'AC01', 'Onboard', 501), (602, 'AC02', 'Leave', 501)");
        // Publisher 701 is enabled with status P and 702 is disabled with status D; both point at
        // action 601 of type 501.
        sql("insert into t_hbss_msgpublisher (fid, fnumber, fmsgpubno, fenable, fpubstatus, fmsgtag, fpublishdate, factioncloudid,"
                + " factionappid, fpublishbdid, factiontypeid, factionid, fpuberid) values"
                + " (701, 'PUB01', 'MP01', '1', 'P', 'hire', timestamp '2024-01-02 00:00:00', 'c1', 'a1', 'eo2', 501, 601, 1),"
                + " (702, 'PUB02', 'MP02', '0', 'D', 'leave', null, 'c1', 'a2', 'eo2', 501, 601, 1)");
        // On publisher 701 only API1 and API3 carry status A.
        sql("insert into t_hbss_msgpubapientry (fentryid, fid, fseq, fapinumber, fapienable) values"
                + " (7011, 701, 1, 'API1', 'A'), (7012, 701, 2, 'API2', 'B'), (7013, 701, 3, 'API3', 'A')");
        // Subscribers 801 and 803 are active and 802 is not.
        sql("insert into t_hbss_msgsubscriber (fid, fmsgpublisherid, fsubstatus, fmsgsubno, fsuberid, fsubscribebdid, fsubtime,"
                + " fconsumercloudid, fconsumerappid, fconsumerservice, fconsumermethod) values"
                + " (801, 701, '1', 'MS01', 2, 'eo2', timestamp '2024-03-01 00:00:00', 'c1', 'a2', 'HireService', 'onHire'),"
                + " (802, 701, '0', 'MS02', 3, 'eo2', null, 'c1', 'a2', 'OffService', 'onHire'),"
                + " (803, 702, '1', 'MS03', 2, 'eo2', timestamp '2024-03-03 00:00:00', 'c1', 'a2', 'LeaveService', 'onLeave')");
        // Subscriber 801 subscribes to API1 and API2 but not API3, and 803's only API4 is
        // unsubscribed.
        sql("insert into t_hbss_msgsubapientry (fentryid, fid, fseq, fapisourceid, fapisubstatus, fapinumber, fapiservice, fapicloudid, fapiappid) values"
                + " (8011, 801, 1, 901, '1', 'API1', 'HireApi', 'c1', 'a1'), (8012, 801, 2, 902, '1', 'API2', 'LogApi', 'c1', 'a1'),"
                + " (8013, 801, 3, 903, '0', 'API3', 'PayApi', 'c1', 'a1'), (8031, 803, 1, 904, '0', 'API4', 'OldApi', 'c1', 'a1')");
        // Deployment 901 has XML and deployment 902 has none.
        sql("insert into t_hbss_apideploy (fid, fapixml, fmainentityid) values (901, '<api/>', 'eo1'), (902, null, 'eo1')");
        // For hbss_actionquery, deployment 901 has two enabled fields and one disabled field, plus
        // a field for another query; deployment 902's only field is disabled.
        sql("insert into t_hbss_apideployentry (fentryid, fid, fseq, fqueryfieldentity1, fqueryfield11, fapifieldkey1, fenablefield1, ffieldmainentity) values"
                + " (9011, 901, 1, 'hbss_action', 'number', 'code', true, 'hbss_actionquery'),"
                + " (9012, 901, 2, 'hbss_actiontype', 'actiontype.name', 'type', true, 'hbss_actionquery'),"
                + " (9013, 901, 3, 'hbss_action', 'name', 'name', false, 'hbss_actionquery'),"
                + " (9014, 901, 4, 'hbss_action', 'fid', 'fid', false, 'other_query'),"
                + " (9021, 902, 1, 'hbss_action', 'number', 'code', false, 'hbss_actionquery')");
        // A subscriber log linking publisher 701 and subscriber 801, and a publisher log pointing
        // at 702.
        sql("insert into t_hbss_submgslog (fid, fpuberid, fsuberid) values (1001, 701, 801)");
        sql("insert into t_hbss_pubmsglog (fid, fpubmsgid) values (1101, 702)");
    }

    /**
     * Lists the subscriber ids of a message's entries in entry order.
     */
    private static List<Long> subscriptions(DynamicObject msg) {
        return msg.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("subscribe")).collect(Collectors.toList());
    }

    @Test
    void savesActionTypesActionsAndBusinessObjects() {
        DynamicObject type = new HRBaseServiceHelper("hbss_actiontype").generateEmptyDynamicObject();
        type.set("id", 511L);
        MsgCenterServiceHelper.saveActionType(type);
        DynamicObject action = new HRBaseServiceHelper("hbss_action").generateEmptyDynamicObject();
        action.set("id", 611L);
        action.set("actiontype", 511L);
        MsgCenterServiceHelper.saveAction(action);
        DynamicObject bo = new HRBaseServiceHelper("hbss_msgprobo").generateEmptyDynamicObject();
        bo.set("number", "BO1");
        MsgCenterServiceHelper.saveMsgProbo(bo);

        // The action's type is found through the action id, and the business object through its
        // new primary key.
        assertEquals(511L, MsgCenterServiceHelper.getActionTypeByActionId(611L).getLong("actiontype.id"));
        assertEquals("BO1", new HRBaseServiceHelper("hbss_msgprobo").queryOne(bo.getPkValue()).getString("number"));
    }

    @Test
    void sendPublishesToTheActiveSubscribersAfterTheCallersEntries() {
        DynamicObject msg = MSG.generateEmptyDynamicObject();
        msg.set("msgpublisher", 701L);
        DynamicObject own = MSG.generateEmptyEntryDynamicObject("entryentity");
        // 803 belongs to publisher 702, but the caller's entry is kept as given.
        own.set("subscribe", 803L);
        msg.getDynamicObjectCollection("entryentity").add(own);

        // The returned id is also written as the message number.
        long id = MsgCenterServiceHelper.sendMsgToMsgCenter(msg);
        DynamicObject saved = MSG.queryOne(id);
        assertEquals(String.valueOf(id), saved.getString("number"));
        // Active subscriber 801 of publisher 701 is appended after the caller's entry, while the
        // inactive 802 is not.
        assertEquals(List.of(803L, 801L), subscriptions(saved));
        assertEquals("B", saved.getDynamicObjectCollection("entryentity").get(1).getString("recstatus"));
        // An appended entry gets receive status B, and its consumer is the subscriber's user,
        // which is user 2 for 801.
        assertEquals(2L, saved.getDynamicObjectCollection("entryentity").get(1).getLong("consumer"));
    }

    @Test
    void generateMakesAMessageForEveryActiveSubscriptionAndRefusesAnUnknownPublisher() {
        Map<String, Object> info = new HashMap<>();
        // The publisher is looked up by its msgpubno, not by its number.
        info.put("msgPubNo", "MP01");
        info.put("actionevent", "gen");
        MsgCenterServiceHelper.generateMesseges(info);

        DynamicObject msg = MSG.queryOne(new QFilter[]{new QFilter("actionevent", "=", "gen")});
        // The message takes the publisher's number and status A, uses its own id as its group, and
        // gets the current user as sender and creator.
        assertEquals("PUB01", msg.getString("number"));
        assertEquals("A", msg.getString("msgstatus"));
        assertEquals(msg.getLong("id"), msg.getLong("msggroup"));
        assertEquals(1L, msg.getLong("sender"));
        assertEquals(1L, msg.getLong("creator"));
        assertEquals(List.of(801L), subscriptions(msg));
        DynamicObject entry = msg.getDynamicObjectCollection("entryentity").get(0);
        // The single entry, for 801, starts with consumer status B and receive status A.
        assertEquals("B/A", entry.getString("consumerstatus") + "/" + entry.getString("recstatus"));

        info.put("msgPubNo", "PUB01");
        info.put("actionevent", "bad");
        // PUB01 is a publisher number, not a msgpubno, so generation throws KDBizException and no
        // message is saved.
        assertThrows(KDBizException.class, () -> MsgCenterServiceHelper.generateMesseges(info));
        assertNull(MSG.queryOne(new QFilter[]{new QFilter("actionevent", "=", "bad")}));
    }

    @Test
    void addsOneSubscribersEntryToAMessage() {
        DynamicObject msg = MSG.generateEmptyDynamicObject();
        msg.set("msgpublisher", 702L);
        msg.set("msgtag", "kept");
        // Sending appends 803, the only active subscriber of 702.
        long id = MsgCenterServiceHelper.sendMsgToMsgCenter(msg);
        Map<String, Object> biz = new HashMap<>();
        biz.put("msgCenterId", id);
        biz.put("msgSubNo", "MS01");
        // The subscriber named by msgSubNo is appended to the message with id msgCenterId.
        MsgCenterServiceHelper.saveMsgToMsgCenter(biz);

        DynamicObject saved = MSG.queryOne(id);
        assertEquals(List.of(803L, 801L), subscriptions(saved));
        assertEquals("B", saved.getDynamicObjectCollection("entryentity").get(1).getString("recstatus"));
        // The appended entry has receive status B, and fields set before, such as msgtag, keep
        // their values.
        assertEquals("kept", saved.getString("msgtag"));
    }

    @Test
    void updatesAndConsumesAMessage() {
        DynamicObject msg = MSG.generateEmptyDynamicObject();
        msg.set("msgpublisher", 701L);
        long id = MsgCenterServiceHelper.sendMsgToMsgCenter(msg);
        DynamicObject saved = MSG.queryOne(id);
        saved.set("msgstatus", "C");
        saved.getDynamicObjectCollection("entryentity").get(0).set("consumerstatus", "A");
        // The message with its edited entry is passed back, and the entry's new consumer status is
        // saved.
        MsgCenterServiceHelper.receiveMsgToMsgCenter(saved);
        assertEquals("A", MSG.queryOne(id).getDynamicObjectCollection("entryentity").get(0).getString("consumerstatus"));

        MsgCenterServiceHelper.consumeMsgToMsgCenter(id);
        // Consuming sets the message status to C and the entry's consumer status back to B; the
        // unknown id -1 throws nothing.
        MsgCenterServiceHelper.consumeMsgToMsgCenter(-1L);
        DynamicObject consumed = MSG.queryOne(id);
        assertEquals("C", consumed.getString("msgstatus"));
        assertEquals("B", consumed.getDynamicObjectCollection("entryentity").get(0).getString("consumerstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void looksUpAPublishersRoutingByNumberOrAction() {
        Map<String, Object> pubSub = MsgCenterServiceHelper.getSimplePubAndSubInfo("MP01");
        assertEquals(701L, pubSub.get("msgPublisherId"));
        List<Map<String, String>> subs = (List<Map<String, String>>) pubSub.get("subInfoList");
        // Only active subscriber 801 is listed, with cloud and app given by number rather than id.
        assertEquals(List.of(Map.of("msgSubNo", "MS01", "consumerCloud", "HR", "consumerAPP", "hrcs",
                "consumerService", "HireService", "consumerMethod", "onHire")), subs);
        // An unknown msgpubno throws instead of returning null.
        assertThrows(NullPointerException.class, () -> MsgCenterServiceHelper.getSimplePubAndSubInfo("none"));

        Map<String, Object> action = MsgCenterServiceHelper.getSimpleActionInfo("MP01");
        // Cloud, app, business object, action type and action come back as raw ids.
        assertEquals("c1/a1/eo2/501/601", action.get("actionCloud") + "/" + action.get("actionApp") + "/"
                + action.get("publishBDId") + "/" + action.get("actionTypeId") + "/" + action.get("actionId"));
        // An unknown msgpubno gives an empty map here, not an exception.
        assertEquals(Map.of(), MsgCenterServiceHelper.getSimpleActionInfo("none"));

        // All subscribers of the publisher with this msgpubno are listed, active or not; a
        // publisher number matches nothing.
        assertEquals(List.of(801L, 802L), MsgCenterServiceHelper.getSubInfoList("MP01").stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
        assertEquals(List.of(), MsgCenterServiceHelper.getSubInfoList("PUB01"));
        // Publishers are found by action id, and the action id comes back as a string.
        assertEquals(List.of(Map.of("msgpubno", "MP01", "actionId", "601", "msgtag", "hire")), MsgCenterServiceHelper.getPubByActionId(601L));
    }

    @Test
    void cataloguesGiveEachPublisherItsOwnActiveSubscriptions() {
        // The rows returned are the active subscribers 801 and 803, across both publishers.
        assertEquals(List.of(801L, 803L), Arrays.stream(MsgCenterServiceHelper.getAllPubInfo()).map(d -> d.getLong("id")).collect(Collectors.toList()));
        DynamicObject[] enabled = MsgCenterServiceHelper.getAllPubInfoValitor();
        assertEquals(1, enabled.length);

        DynamicObject[] pubs = new HRBaseServiceHelper("hbss_msgpublisher").query(null);
        // Each publisher id maps to its own active subscribers only, so 802 is absent under 701.
        Map<Long, DynamicObject[]> subs = MsgCenterServiceHelper.getSubInfoListBySubId(pubs);
        assertArrayEquals(new long[]{801L}, Arrays.stream(subs.get(701L)).mapToLong(d -> d.getLong("id")).toArray());
        assertArrayEquals(new long[]{803L}, Arrays.stream(subs.get(702L)).mapToLong(d -> d.getLong("id")).toArray());
        // An unknown publisher id gives null.
        assertNull(MsgCenterServiceHelper.getPubDyById(9L));
    }

    @Test
    void detailsForListRowsById() {
        // Each subscriber id maps to its publisher, and the unknown id 9 gets no key.
        Map<Long, DynamicObject> bySub = MsgCenterServiceHelper.getPubInfoListBySuberId(List.of(801L, 802L, 803L, 9L));
        assertEquals("701/701/702", bySub.get(801L).getLong("id") + "/" + bySub.get(802L).getLong("id") + "/" + bySub.get(803L).getLong("id"));
        // Related names are reachable through dotted keys, such as the publishing user's name.
        assertEquals("Pub", bySub.get(801L).getString("puber.name"));
        assertEquals(3, bySub.size());
        assertEquals("PUB02", MsgCenterServiceHelper.getPubInfoBySuberId(803L).getString("number"));
        // Log 1001 resolves to publisher 701, and to subscriber 801, whose consumer app a2 is
        // named Shared.
        assertEquals(701L, MsgCenterServiceHelper.getPubInfoListBySubLogId(List.of(1001L)).get(1001L).getLong("id"));
        assertEquals("Shared", MsgCenterServiceHelper.getSubInfoListBySubLogId(List.of(1001L)).get(1001L).getString("consumerapp.name"));
        // Publisher log 1101 resolves to 702, whose action cloud c1 is named HR Cloud.
        assertEquals("HR Cloud", MsgCenterServiceHelper.getPubInfoListByPubLogId(List.of(1101L)).get(1101L).getString("actioncloud.name"));
        // A null message id or a null log id list gives null rather than an empty result.
        assertNull(MsgCenterServiceHelper.getPubInfoByMsgId(null));
        assertNull(MsgCenterServiceHelper.getSubInfoListBySubLogId(null));
    }

    @Test
    void aSubscriberMayCallOnlyItsSubscribedApisThatThePublisherEnabled() {
        // Only API1 is both subscribed by 801 and enabled with A on publisher 701: API2 is not
        // enabled by the publisher, and API3 is not subscribed.
        List<HashMap<String, String>> apis = MsgCenterServiceHelper.getAPIInfoByMsgSubNo("MS01");
        assertEquals(1, apis.size());
        // The id is the API source id 901, and cloud and app are given by number.
        assertEquals("API1/901/HR/hbss/HireApi", apis.get(0).get("number") + "/" + apis.get(0).get("id") + "/"
                + apis.get(0).get("bizcloud") + "/" + apis.get(0).get("bizapp") + "/" + apis.get(0).get("service"));
        // publisher 702 has no API rows: the unsubscribed API4 is still left out
        assertEquals(List.of(), MsgCenterServiceHelper.getAPIInfoByMsgSubNo("MS03"));
    }

    @Test
    void readsApiDeploymentMetadata() {
        assertEquals("<api/>", MsgCenterServiceHelper.getXMLDescById(901L));
        // Deployment 901 has three field rows for hbss_actionquery, enabled or not; row 9014, on
        // another query, is left out.
        assertEquals(3, MsgCenterServiceHelper.getAPIFieldsById(901L, "hbss_actionquery").size());
        // Narrowing to the entity hbss_actiontype leaves its single field, whose key is type.
        assertEquals("type", MsgCenterServiceHelper.getAPIFieldsByEntityName(901L, "hbss_actiontype", "hbss_actionquery").get(0).getString("apifieldkey1"));
        // An unknown deployment gives null rather than an empty list.
        assertNull(MsgCenterServiceHelper.getAPIFieldsById(9L, "hbss_actionquery"));
    }

    @Test
    void fetchesTheFirstRowOfAnApiDeploymentsQuery() {
        // Open data sets are counted before the queries and compared at the end.
        int open = DataSet.OPEN.get();
        // Only enabled fields appear, keyed as entity.fieldkey; ordering by number desc makes AC02
        // the first row, and its action type is Hire.
        assertEquals(Map.of("hbss_action.code", "AC02", "hbss_actiontype.type", "Hire"), MsgCenterServiceHelper.getDataBySub(901L, null, "number desc"));
        assertEquals(Map.of("hbss_action.code", "AC01", "hbss_actiontype.type", "Hire"),
                MsgCenterServiceHelper.getDataBySub(901L, new QFilter("number", "=", "AC01"), null));
        // A filter that matches no row gives an empty map.
        assertEquals(Map.of(), MsgCenterServiceHelper.getDataBySub(901L, new QFilter("number", "=", "none"), null));
        // deployment 902 has a field row but none enabled
        assertEquals(Map.of(), MsgCenterServiceHelper.getDataBySub(902L, null, null));
        assertEquals(open, DataSet.OPEN.get()); // the query's data set is closed with or without rows
    }
}
