package kd.bos.db;

/**
 * Stand-in for the host platform's database: SQL functions the given SQL uses that H2 lacks, made
 * known to H2 as aliases by schema/haos.sql.
 */
public class SqlFunctions {

    /** The 1-based position of search in text, 0 when it does not occur (null when either is null). */
    public static Integer charindex(String search, String text) {
        return search == null || text == null ? null : text.indexOf(search) + 1;
    }

    /** A value as an integer (null stays null). */
    public static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value.trim());
    }
}
