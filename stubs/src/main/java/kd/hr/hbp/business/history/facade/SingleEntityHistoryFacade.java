package kd.hr.hbp.business.history.facade;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/**
 * Stand-in for the HR base platform: the history service of one entity. Each change saves the
 * business object and its event, and adds a version to the history entity: a copy of the object
 * under a new version id (the history entity's key, and its version field when it has one), with
 * new entry row ids, pointing at the object through its reference to the object's entity, open
 * from the effective date to 2199-12-31. The version before it is closed at that date. The
 * per-version table (history table + "_h") records the event as the version's create and effect
 * event and marks the last version.
 */
public class SingleEntityHistoryFacade {

    private static final Date OPEN_END = new Date(java.sql.Timestamp.valueOf("2199-12-31 00:00:00").getTime());

    private final HistoryEntityModel model;
    private final String pkFieldName;

    public SingleEntityHistoryFacade(HistoryEntityModel model, String pkFieldName) {
        this.model = model;
        this.pkFieldName = pkFieldName;
    }

    /** New business objects: each is saved with its first version. */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> changes) {
        changes.forEach(change -> save(change, true));
    }

    /** Changed business objects: each is saved with a new version. */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> changes) {
        changes.forEach(change -> save(change, false));
    }

    private void save(HistoryObjectInfoMdoel change, boolean newBo) {
        DynamicObject bo = change.getDataObject();
        DynamicObject event = change.getEventObject();
        ORM.save(event);
        ORM.save(bo);
        Object boId = bo.get(pkFieldName);
        Date bsed = (Date) bo.get(change.getBsedFieldName() == null ? model.getBsedFieldName() : change.getBsedFieldName());

        MainEntityType hisType = EntityMetadataCache.getDataEntityType(model.getHisEntityNumber());
        String boRef = boReference(hisType, bo.getDynamicObjectType().getName());
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(model.getHisEntityNumber());
        DynamicObject[] open = hisHelper.query(new QFilter[]{new QFilter(boRef, "=", boId), new QFilter("bsled", "=", OPEN_END)});

        DynamicObject version = new DynamicObject(hisType);
        kd.hr.hbp.common.util.HRDynamicObjectUtils.copy(bo, version);
        long vid = DBServiceHelper.genGlobalLongId();
        version.set("id", vid);
        if (hisType.getProperty(model.getHisVerFieldName()) != null) {
            version.set(model.getHisVerFieldName(), vid);
        }
        version.set(boRef, boId);
        version.set(model.getBsedFieldName(), bsed);
        setIfDeclared(version, "bsled", OPEN_END);
        setIfDeclared(version, "datastatus", "1");
        for (DynamicProperty p : hisType.getProperties()) {
            if (p.isEntry()) {
                version.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", DBServiceHelper.genGlobalLongId()));
            }
        }
        ORM.save(version);

        DBRoute route = new DBRoute(hisType.getDBRouteKey());
        String versionTable = hisType.getAlias() + "_h";
        for (DynamicObject previous : open) {
            previous.set("bsled", bsed);
            ORM.save(previous);
            DB.update(route, "UPDATE " + versionTable + " SET FISLASTVERSION = 0 WHERE FVID = ?", new Object[]{previous.getPkValue()});
        }
        Object eventId = event.getPkValue();
        Date eventDate = new Date();
        DB.update(route, "INSERT INTO " + versionTable + " (FVID, FCEID, FCEDT, FEEID, FEEDT, FLMEID, FLMEDT, FISLASTVERSION, FISNEWBO)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?)", new Object[]{vid, eventId, eventDate, eventId, eventDate, eventId, eventDate, newBo ? 1 : 0});
    }

    /** The history entity's field that refers to the business object's entity. */
    private static String boReference(DynamicObjectType hisType, String boEntity) {
        for (DynamicProperty p : hisType.getProperties()) {
            if (p.isRef() && boEntity.equals(p.getTarget())) {
                return p.getName();
            }
        }
        throw new IllegalStateException("History entity " + hisType.getName() + " has no reference to " + boEntity);
    }

    private static void setIfDeclared(DynamicObject object, String field, Object value) {
        if (object.getDynamicObjectType().getProperty(field) != null) {
            object.set(field, value);
        }
    }
}
