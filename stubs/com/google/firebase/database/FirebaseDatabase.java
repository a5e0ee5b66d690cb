// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree for the process,
// seeded from the resource /database.json, and the value listeners registered on it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /**
     * Keys here sort as plain strings; Firebase puts keys that parse as 32-bit integers first, in
     * numeric order.
     */
    private static final Map<String, Object> root = new TreeMap<>();
    private static final List<Query> watchers = new ArrayList<>();
    private static final List<ValueEventListener> listeners = new ArrayList<>();

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/database.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            root.putAll(fromJson(new JSONObject(bytes.toString("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot seed the database from /database.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The tree lives in memory for the whole process, so there is nothing more to keep. */
    public void setPersistenceEnabled(boolean enabled) { }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    private static Map<String, Object> fromJson(JSONObject json) throws Exception {
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? fromJson((JSONObject) value) : value);
        }
        return map;
    }

    static synchronized Object read(String path) {
        Object node = root;
        for (String key : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    static synchronized void write(String path, Object value) {
        Object before = read(path);
        String[] keys = split(path);
        Object data = toData(value);
        if (keys.length == 0) {
            root.clear();
            if (data instanceof Map) {
                root.putAll(asMap(data));
            }
        } else {
            put(root, keys, 0, data);
        }
        if (before == null ? read(path) != null : !before.equals(read(path))) {
            for (int i = 0; i < watchers.size(); i++) {
                String watched = watchers.get(i).path;
                if (within(path, watched) || within(watched, path)) {
                    deliver(watchers.get(i), listeners.get(i));
                }
            }
        }
    }

    static synchronized void watch(Query query, ValueEventListener listener) {
        watchers.add(query);
        listeners.add(listener);
        deliver(query, listener);
    }

    static synchronized void unwatch(ValueEventListener listener) {
        int i = listeners.indexOf(listener);
        if (i >= 0) {
            watchers.remove(i);
            listeners.remove(i);
        }
    }

    /** Calls the listener later on the main thread with the data there at that time. */
    static void deliver(final Query query, final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(query.snapshot());
            }
        });
    }

    /** Puts data at keys[i..] below map, removing it when null and pruning emptied maps. */
    private static void put(Map<String, Object> map, String[] keys, int i, Object data) {
        if (i == keys.length - 1) {
            if (data == null) {
                map.remove(keys[i]);
            } else {
                map.put(keys[i], data);
            }
            return;
        }
        Object child = map.get(keys[i]);
        if (!(child instanceof Map)) {
            if (data == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            map.put(keys[i], child);
        }
        put(asMap(child), keys, i + 1, data);
        if (asMap(child).isEmpty()) {
            map.remove(keys[i]);
        }
    }

    /** Strings, numbers and booleans are stored as they are; any other object as a map of its fields. */
    private static Object toData(Object value) {
        // Firebase writes a Map or List as child nodes and reads a bean through its public getters
        // and fields, but this stub stores every non-static declared field of the object, private
        // ones too.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Field field : value.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object data = toData(field.get(value));
                if (data != null) {
                    map.put(field.getName(), data);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> entry : asMap(node).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** True when path is at or below parent. */
    private static boolean within(String path, String parent) {
        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + "/");
    }
}
