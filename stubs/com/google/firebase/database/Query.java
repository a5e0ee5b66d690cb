// Stand-in for Firebase Realtime Database's Query: a path, optionally narrowed to the children whose
// child orderKey equals a value; listeners get its data later on the main thread.
package com.google.firebase.database;

import java.util.Iterator;
import java.util.Map;

public class Query {
    final String path;
    private final String orderKey;
    private final String equalValue;

    Query(String path, String orderKey, String equalValue) {
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    /**
     * Calling this again just replaces the key in this stub, while Firebase throws when a query is
     * given a second orderBy.
     */
    public Query orderByChild(String key) {
        return new Query(path, key, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(path, orderKey, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.deliver(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.watch(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unwatch(listener);
    }

    DataSnapshot snapshot() {
        String[] keys = FirebaseDatabase.split(path);
        Object value = FirebaseDatabase.read(path);
        if (orderKey != null && equalValue != null && value instanceof Map) {
            Map<String, Object> children = FirebaseDatabase.asMap(value);
            for (Iterator<Object> it = children.values().iterator(); it.hasNext(); ) {
                Object child = it.next();
                if (!(child instanceof Map) || !equalValue.equals(FirebaseDatabase.asMap(child).get(orderKey))) {
                    it.remove();
                }
            }
            if (children.isEmpty()) {
                value = null;
            }
        }
        return new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], value);
    }
}
