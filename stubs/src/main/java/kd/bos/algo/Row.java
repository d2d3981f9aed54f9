package kd.bos.algo;

/** Stand-in for the host platform: one row of a DataSet. */
public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);
}
