/*
 * Stand-in for the platform: a filter on entity rows, "=" or "in" (over a Collection, an Object[]
 * or a long[]), joined with and/or from left to right. Values are compared as text; a reference
 * compares its id.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // Only "=" and "in" are accepted here, and any other operator throws
        // IllegalArgumentException; the platform's QFilter also takes operators such as ">", "<"
        // or "like".
        if (!QCP.equals.equals(cp) && !QCP.in.equalsIgnoreCase(cp)) {
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(row) : result || joined.get(i).test(row);
        }
        return result;
    }

    /** True when the row passes every filter. */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        String actual = text(row.getRaw(property));
        if (QCP.equals.equals(cp)) {
            return Objects.equals(actual, text(value));
        }
        for (Object candidate : values(value)) {
            if (Objects.equals(actual, text(candidate))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
