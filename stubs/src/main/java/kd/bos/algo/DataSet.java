/*
 * Rows come from the list passed to of and are read from first to last. OPEN counts the sets that
 * of made and close has not yet closed, which lets a test check that a caller closes every set it
 * opens.
 */
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the host platform: a read-once row set, here held in memory. */
public interface DataSet extends AutoCloseable, Iterator<Row> {

    /** Data sets not closed yet: on the host each holds its cursor until it is closed. */
    AtomicInteger OPEN = new AtomicInteger();

    boolean isEmpty();

    int count(String field, boolean distinct);

    @Override
    void close();

    /** A data set over rows keyed by column name (any case). */
    static DataSet of(List<Map<String, Object>> rows) {
        OPEN.incrementAndGet();
        return new DataSet() {
            private int next;
            private boolean closed;

            @Override
            public boolean hasNext() {
                return next < rows.size();
            }

            @Override
            public Row next() {
                Map<String, Object> values = caseless(rows.get(next++));
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return values.get(field);
                    }

                    @Override
                    public String getString(String field) {
                        Object v = values.get(field);
                        return v == null ? null : v.toString();
                    }

                    @Override
                    public Long getLong(String field) {
                        Object v = values.get(field);
                        return v == null ? null : Long.valueOf(v.toString());
                    }
                };
            }

            @Override
            public boolean isEmpty() {
                return rows.isEmpty();
            }

            @Override
            public int count(String field, boolean distinct) {
                int count = 0;
                Set<Object> unique = new HashSet<>();
                for (Map<String, Object> row : rows) {
                    Object v = caseless(row).get(field);
                    if (v != null && (!distinct || unique.add(v))) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            public void close() {
                next = rows.size();
                if (!closed) {
                    closed = true;
                    OPEN.decrementAndGet();
                }
            }
        };
    }

    private static Map<String, Object> caseless(Map<String, Object> row) {
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(row);
        return values;
    }
}
