package kd.hr.hbss.common.constants;

/**
 * Constants of the management strategies: the business objects the strategy types belong to
 * (hbss_strategy.bussinessfield.bussinessobject) and the "all fields" business field of each.
 */
public class ManageStrategyConstants {

    /** Business object of the employee management strategy (its business fields are 1010..1100). */
    public static final Long LONG_BUSSINESSOBJECTID_ID_EMP = 1010L;

    /** Business object of the org management strategy (its business fields are 1110..1160). */
    public static final Long LONG_BUSSINESSOBJECTID_ID_ORG = 1020L;

    /** The employee strategy's all-field business field, the one put on the root org's head. */
    public static final Long LONG_ALLFIELD_BUSSTYPE_ID_EMP = 1100L;

    /** The org strategy's all-field business field, the one before the org entry fields 1120..1160. */
    public static final Long LONG_ALLFIELD_BUSSTYPE_ID_ORG = 1110L;

    /**
     * The ids are boxed Longs. Compare them with equals or after unboxing, because == on two Long
     * objects compares references outside the small cached range.
     */
    private ManageStrategyConstants() {
    }
}
