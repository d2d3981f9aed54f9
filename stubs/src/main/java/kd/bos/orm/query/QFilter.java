package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: a filter "property compare value" on dotted property paths, joined
 * with others by and/or (which change this filter and return it). The ORM stand-in tests it on the
 * stored rows; a path that runs through an entry matches when one of its rows does.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Tests an object. */
    public boolean test(DynamicObject row) {
        return test(path -> values(row, path));
    }

    /** Tests a row whose values a function gives by path (several where a path runs through an entry). */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testOwn(values);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** True when every filter of the array holds; null or empty holds for every row. */
    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> values) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(values)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(Function<String, List<Object>> values) {
        List<Object> found = property.matches("-?\\d+") ? Collections.singletonList(property) : values.apply(property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return v != null && value != null && same(v, value);
            case "!=":
            case "<>":
                return v != null && value != null && !same(v, value);
            case ">":
                return v != null && value != null && compare(v, value) > 0;
            case ">=":
                return v != null && value != null && compare(v, value) >= 0;
            case "<":
                return v != null && value != null && compare(v, value) < 0;
            case "<=":
                return v != null && value != null && compare(v, value) <= 0;
            case "in":
                return v != null && items(value).stream().anyMatch(item -> item != null && same(v, item));
            case "not in":
                return v != null && items(value).stream().noneMatch(item -> item != null && same(v, item));
            case "like":
                return v != null && like(v.toString(), value.toString());
            case "not like":
                return v != null && !like(v.toString(), value.toString());
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("Unknown compare operator: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /** Equality across the forms one value takes: ids as numbers or text, flags as "1" or true. */
    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Compares two values across their forms; values of no common form compare as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v == null ? "" : v;
    }

    /** A flag as true, "1" or "true". */
    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    /** The values of a path on an object: several where it runs through an entry, none where it ends. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        if (row == null) {
            return out;
        }
        if (row.containsProperty(path) || !path.contains(".")) {
            out.add(row.getRaw(path));
            return out;
        }
        int dot = path.indexOf('.');
        String head = path.substring(0, dot);
        Object v = row.get(head);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                out.addAll(values(entryRow, path.substring(dot + 1)));
            }
        } else {
            out.add(row.get(path));
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
