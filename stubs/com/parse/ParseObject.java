/** Stand-in for the Parse client's row (the real SDK is not served as a jar): save() keeps a copy in an
 *  in-process, thread-safe store of rows per class name, which ParseQuery reads. */
package com.parse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {

    /** Rows per class name, in save order. Guarded by itself. */
    static final Map<String, List<ParseObject>> STORE = new HashMap<>();

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String className;
    final Map<String, Object> data = new HashMap<>();
    private String objectId;
    private Date createdAt;

    public ParseObject(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("class name is empty");
        }
        this.className = className;
    }

    /** put("createdAt", aDate) sets the creation date the row keeps when saved. */
    public void put(String key, Object value) {
        if ("createdAt".equals(key) && value instanceof Date) {
            createdAt = new Date(((Date) value).getTime());
        } else if ("objectId".equals(key) || "createdAt".equals(key)) {
            throw new IllegalArgumentException("cannot set " + key + " to " + value);
        } else {
            data.put(key, value);
        }
    }

    public boolean has(String key) {
        return get(key) != null;
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt == null ? null : new Date(createdAt.getTime());
    }

    /** Gives the row an id and a creation date (now) if it has none, and stores a copy of it. */
    public void save() throws ParseException {
        if (objectId == null) {
            objectId = newId();
        }
        if (createdAt == null) {
            createdAt = new Date();
        }
        ParseObject row = copy(null);
        synchronized (STORE) {
            List<ParseObject> rows = STORE.get(className);
            if (rows == null) {
                rows = new ArrayList<>();
                STORE.put(className, rows);
            }
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).objectId.equals(objectId)) {
                    rows.set(i, row);
                    return;
                }
            }
            rows.add(row);
        }
    }

    /** The value of a key, with "objectId" and "createdAt" answered from the row's own fields. */
    Object get(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        }
        if ("createdAt".equals(key)) {
            return createdAt;
        }
        return data.get(key);
    }

    /** A copy of this row carrying only the given keys (all when keys is null), objectId and createdAt. */
    ParseObject copy(Collection<String> keys) {
        ParseObject row = new ParseObject(className);
        row.objectId = objectId;
        row.createdAt = createdAt;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (keys == null || keys.contains(entry.getKey())) {
                row.data.put(entry.getKey(), entry.getValue());
            }
        }
        return row;
    }

    private static String newId() {
        StringBuilder id = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }
}
