package kd.hr.hbss.common.constants;

/** Constants of the HR business-unit (HRBU) org view. */
public class HRBUConstants {

    /** Id of the HR BU org view (bos_org_viewschema); the view the selected BU orgs are read from. */
    public static final Long BU_VIEW_ID = 15L;

    /** Id of the root org of the org tree. */
    public static final long TREE_ROOT_ID = 100000L;

    /** Org pattern of a group (the root org); HR BU orgs themselves are made with pattern 4. */
    public static final long ORG_PATTERN_GROUP = 1L;

    /**
     * The class only holds constants; the private constructor keeps it from being instantiated.
     */
    private HRBUConstants() {
    }
}
