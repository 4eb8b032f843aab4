/** Stand-in for the Parse client's query (the real SDK is not served as a jar): filters, orders, limits,
 *  selects keys and counts the rows ParseObject.save() put in the in-process store. */
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ParseQuery<T extends ParseObject> {

    private final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> descendingKeys = new ArrayList<>();
    private int limit = -1;
    private Set<String> selectedKeys;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    /** Orders by key, newest/largest first; later calls break ties of earlier ones. */
    public ParseQuery<T> addDescendingOrder(String key) {
        descendingKeys.add(key);
        return this;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Condition(key, value, false));
        return this;
    }

    /** Works on Dates (e.g. "createdAt"), numbers and other Comparable values; rows without the key don't match. */
    public ParseQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        conditions.add(new Condition(key, value, true));
        return this;
    }

    /** A negative limit means no limit. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Rows found afterwards carry only these keys plus objectId and createdAt. */
    public ParseQuery<T> selectKeys(Collection<String> keys) {
        selectedKeys = keys == null ? null : new HashSet<>(keys);
        return this;
    }

    /** Blocks; returns copies of the matching rows (never null). */
    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<ParseObject> rows = matching(new ArrayList<>(conditions));
        if (!descendingKeys.isEmpty()) {
            // Newest saved first, so that rows with equal sort values also come newest first.
            Collections.reverse(rows);
            final List<String> keys = new ArrayList<>(descendingKeys);
            rows.sort((a, b) -> {
                for (String key : keys) {
                    int c = compareForOrder(b.get(key), a.get(key));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            });
        }
        List<T> result = new ArrayList<>();
        for (ParseObject row : rows) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add((T) row.copy(selectedKeys));
        }
        return result;
    }

    /** Counts the matching rows (ignoring the limit) on a new background thread and calls done(count, null) there. */
    public void countInBackground(final CountCallback callback) {
        final List<Condition> snapshot = new ArrayList<>(conditions);
        Thread thread = new Thread(() -> {
            int count = matching(snapshot).size();
            if (callback != null) {
                callback.done(count, null);
            }
        }, "ParseQuery-count");
        thread.setDaemon(true);
        thread.start();
    }

    private List<ParseObject> matching(List<Condition> conditions) {
        List<ParseObject> result = new ArrayList<>();
        synchronized (ParseObject.STORE) {
            List<ParseObject> rows = ParseObject.STORE.get(className);
            if (rows != null) {
                for (ParseObject row : rows) {
                    if (matches(row, conditions)) {
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    private static boolean matches(ParseObject row, List<Condition> conditions) {
        for (Condition condition : conditions) {
            Object value = row.get(condition.key);
            if (condition.greaterOrEqual) {
                Integer c = compare(value, condition.value);
                if (c == null || c < 0) {
                    return false;
                }
            } else {
                Integer c = compare(value, condition.value);
                if (c != null ? c != 0 : !Objects.equals(value, condition.value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Compares numbers by value, Dates by time, other values of one class by compareTo; null when they can't be compared. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    /** Like compare, with missing values below all others and values of unlike classes ordered by class name. */
    private static int compareForOrder(Object a, Object b) {
        Integer c = compare(a, b);
        if (c != null) {
            return c;
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    private static final class Condition {
        final String key;
        final Object value;
        final boolean greaterOrEqual;

        Condition(String key, Object value, boolean greaterOrEqual) {
            this.key = key;
            this.value = value;
            this.greaterOrEqual = greaterOrEqual;
        }
    }
}
