package kd.hr.hbss.common.constants;

import kd.bos.db.DBRoute;

/** Constants of data initialisation. */
public class InitConstants {

    /** Route of the module's own init tables (t_hbss_inittaskitem, t_hbss_initplanitem). */
    public static final DBRoute DB_ROUTE_HBSS = new DBRoute("hbss");

    /**
     * The class holds constants only; it is never instantiated.
     */
    private InitConstants() {
    }
}
