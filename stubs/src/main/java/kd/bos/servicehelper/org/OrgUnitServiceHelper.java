package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stand-in for the host platform: the org service. It writes org units (bos_org), view schemas
 * (bos_org_viewschema) and the orgs' places in views (bos_org_structure: view, org, parent, long
 * number, level, enable). An org param's duty is the number of its view. addDuty places an org in a
 * view (an org already there, or whose parent is not there, fails), deleteDuty and enableDuty
 * disable and enable its place, update renames it and moves it to another parent, and a param with
 * no operation creates the org (id 0) or updates it. A view is enabled or disabled only from the
 * other state. Each failed param or view adds a message to the result.
 */
public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";
    private static final String VIEW = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";

    public static OrgApiResult add(List<OrgParam> params) {
        OrgApiResult result = new OrgApiResult(true);
        params.forEach(param -> addOrg(param, result));
        return result;
    }

    public static OrgApiResult update(List<OrgParam> params) {
        OrgApiResult result = new OrgApiResult(true);
        params.forEach(param -> updateOrg(param, result));
        return result;
    }

    public static OrgApiResult addDuty(List<OrgParam> params) {
        OrgApiResult result = new OrgApiResult(true);
        addDuties(params, result);
        return result;
    }

    /** New orgs first, then places in views (parents before children), then the other changes in order. */
    public static OrgApiResult batchSyncHROrg(List<OrgParam> params) {
        OrgApiResult result = new OrgApiResult(true);
        List<OrgParam> duties = new ArrayList<>();
        for (OrgParam param : params) {
            if (param.getOperationType() == null && param.getId() == 0L) {
                addOrg(param, result);
            } else if (OperationType.addDuty.equals(param.getOperationType())) {
                duties.add(param);
            }
        }
        addDuties(duties, result);
        for (OrgParam param : params) {
            OperationType type = param.getOperationType();
            if (OperationType.deleteDuty.equals(type) || OperationType.enableDuty.equals(type)) {
                DynamicObject structure = structure(param.getId(), param.getDuty(), result);
                if (structure != null) {
                    structure.set("enable", OperationType.enableDuty.equals(type) ? "1" : "0");
                    ORM.save(structure);
                }
            } else if (OperationType.update.equals(type) || (type == null && param.getId() != 0L)) {
                updateOrg(param, result);
            }
        }
        return result;
    }

    public static OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewParam, List<OrgParam> params) {
        OrgApiResult result = saveOrgViewSchema(viewParam);
        if (!result.isSuccess()) {
            return result;
        }
        return batchSyncHROrg(params);
    }

    /** Creates the view (with the custom id when it is free) or renames the one with this id or number. */
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        OrgApiResult result = new OrgApiResult(true);
        DynamicObject view = param.getId() != 0L ? one(VIEW, new QFilter("id", "=", param.getId())) : view(param.getNumber());
        if (view == null && param.getId() != 0L) {
            result.addError("View schema " + param.getId() + " does not exist.");
            return result;
        }
        if (view == null) {
            view = new HRBaseServiceHelper(VIEW).generateEmptyDynamicObject();
            boolean free = param.getCustomId() != 0L && one(VIEW, new QFilter("id", "=", param.getCustomId())) == null;
            view.set("id", free ? param.getCustomId() : DBServiceHelper.genGlobalLongId());
            view.set("enable", "1");
        }
        view.set("number", param.getNumber());
        view.set("name", param.getName());
        ORM.save(view);
        return result;
    }

    public static OrgApiResult enableOrgViewSchema(List<Long> viewIds, boolean enable) {
        OrgApiResult result = new OrgApiResult(true);
        for (Long viewId : viewIds) {
            DynamicObject view = one(VIEW, new QFilter("id", "=", viewId));
            if (view == null) {
                result.addError("View schema " + viewId + " does not exist.");
                continue;
            }
            if ((enable ? "1" : "0").equals(view.getString("enable"))) {
                result.addError("View schema " + viewId + " is already " + (enable ? "enabled." : "disabled."));
                continue;
            }
            view.set("enable", enable ? "1" : "0");
            ORM.save(view);
        }
        return result;
    }

    // ---- orgs

    private static void addOrg(OrgParam param, OrgApiResult result) {
        long id = param.getId() != 0L ? param.getId() : param.getCustomOrgId();
        if (id != 0L && one(ORG, new QFilter("id", "=", id)) != null) {
            result.addError("Org " + id + " already exists.");
            return;
        }
        DynamicObject view = view(param.getDuty());
        if (param.getDuty() != null && (view == null || (param.getParentId() != 0L
                && one(STRUCTURE, structureFilter(param.getParentId(), view.getLong("id"))) == null))) {
            result.addError("Org " + param.getNumber() + " cannot be placed under org " + param.getParentId() + " in view " + param.getDuty() + ".");
            return;
        }
        DynamicObject org = new HRBaseServiceHelper(ORG).generateEmptyDynamicObject();
        org.set("id", id != 0L ? id : DBServiceHelper.genGlobalLongId());
        org.set("enable", "1");
        setOrgFields(org, param);
        ORM.save(org);
        param.setId(org.getLong("id"));
        if (param.getDuty() != null) {
            place(param.getId(), param.getDuty(), param.getParentId(), result);
        }
    }

    private static void updateOrg(OrgParam param, OrgApiResult result) {
        DynamicObject org = one(ORG, new QFilter("id", "=", param.getId()));
        if (org == null) {
            result.addError("Org " + param.getId() + " does not exist.");
            return;
        }
        setOrgFields(org, param);
        ORM.save(org);
        Map<String, Long> parents = new LinkedHashMap<>();
        if (param.getMultiViewMap() != null) {
            for (Map.Entry<String, OrgDutyView> view : param.getMultiViewMap().entrySet()) {
                parents.put(view.getKey(), view.getValue().getParentId());
            }
        } else if (param.getDuty() != null) {
            parents.put(param.getDuty(), param.getParentId());
        }
        for (Map.Entry<String, Long> view : parents.entrySet()) {
            DynamicObject structure = structure(param.getId(), view.getKey(), result);
            if (structure != null) {
                move(structure, view.getValue(), org.getString("number"), result);
            }
        }
    }

    private static void setOrgFields(DynamicObject org, OrgParam param) {
        if (param.getName() != null) {
            org.set("name", param.getName());
        }
        if (param.getNumber() != null) {
            org.set("number", param.getNumber());
        }
        if (param.getPropertyMap() != null) {
            param.getPropertyMap().forEach((name, value) -> {
                if (org.containsProperty(name)) {
                    org.set(name, value);
                }
            });
        }
    }

    // ---- places in views

    /** Places the orgs whose parent is in the view (or who have none) until no more can be placed. */
    private static void addDuties(List<OrgParam> params, OrgApiResult result) {
        List<OrgParam> waiting = new ArrayList<>(params);
        boolean placed = true;
        while (!waiting.isEmpty() && placed) {
            placed = false;
            for (OrgParam param : new ArrayList<>(waiting)) {
                DynamicObject view = view(param.getDuty());
                if (param.getParentId() == 0L || view == null
                        || one(STRUCTURE, structureFilter(param.getParentId(), view.getLong("id"))) != null) {
                    waiting.remove(param);
                    placed = true;
                    place(param.getId(), param.getDuty(), param.getParentId(), result);
                }
            }
        }
        for (OrgParam param : waiting) {
            result.addError("Parent org " + param.getParentId() + " of org " + param.getId() + " is not in view " + param.getDuty() + ".");
        }
    }

    private static void place(long orgId, String viewNumber, long parentId, OrgApiResult result) {
        DynamicObject view = view(viewNumber);
        DynamicObject org = one(ORG, new QFilter("id", "=", orgId));
        if (view == null || org == null) {
            result.addError(view == null ? "View schema " + viewNumber + " does not exist." : "Org " + orgId + " does not exist.");
            return;
        }
        if (one(STRUCTURE, structureFilter(orgId, view.getLong("id"))) != null) {
            result.addError("Org " + orgId + " is already in view " + viewNumber + ".");
            return;
        }
        DynamicObject structure = new HRBaseServiceHelper(STRUCTURE).generateEmptyDynamicObject();
        structure.set("view", view.getLong("id"));
        structure.set("org", orgId);
        structure.set("enable", "1");
        structure.set("status", "C");
        move(structure, parentId, org.getString("number"), result);
    }

    /** Puts a place under a parent of its view (0: at the top), with its long number and level and those below it. */
    private static void move(DynamicObject structure, long parentId, String number, OrgApiResult result) {
        long viewId = structure.getLong("view.id");
        String oldLongNumber = structure.getString("longnumber");
        String longNumber = number;
        int level = 1;
        if (parentId != 0L) {
            DynamicObject parent = one(STRUCTURE, structureFilter(parentId, viewId));
            String parentLongNumber = parent == null ? null : parent.getString("longnumber");
            if (parent == null || parentId == structure.getLong("org.id")
                    || (oldLongNumber != null && (parentLongNumber + "!").startsWith(oldLongNumber + "!"))) {
                result.addError("Org " + parentId + " cannot be the parent of org " + structure.getLong("org.id") + " in view " + viewId + ".");
                return;
            }
            longNumber = parentLongNumber + "!" + number;
            level = parent.getInt("level") + 1;
        }
        structure.set("parent", parentId == 0L ? null : parentId);
        structure.set("longnumber", longNumber);
        structure.set("level", level);
        ORM.save(structure);
        if (oldLongNumber == null) {
            return;
        }
        int shift = level - 1 - (oldLongNumber.split("!").length - 1);
        for (DynamicObject below : new HRBaseServiceHelper(STRUCTURE).query(new QFilter[]{new QFilter("view.id", "=", viewId).and("longnumber", "like", oldLongNumber + "!%")})) {
            below.set("longnumber", longNumber + below.getString("longnumber").substring(oldLongNumber.length()));
            below.set("level", below.getInt("level") + shift);
            ORM.save(below);
        }
    }

    private static DynamicObject structure(long orgId, String viewNumber, OrgApiResult result) {
        DynamicObject view = view(viewNumber);
        DynamicObject structure = view == null ? null : one(STRUCTURE, structureFilter(orgId, view.getLong("id")));
        if (structure == null) {
            result.addError("Org " + orgId + " is not in view " + viewNumber + ".");
        }
        return structure;
    }

    private static QFilter structureFilter(long orgId, long viewId) {
        return new QFilter("org.id", "=", orgId).and("view.id", "=", viewId);
    }

    private static DynamicObject view(String number) {
        return number == null ? null : one(VIEW, new QFilter("number", "=", number));
    }

    private static DynamicObject one(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).queryOne(new QFilter[]{filter});
    }
}
