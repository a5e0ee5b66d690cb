// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the data at a path, read back as
// a String or as a new model object whose fields are set by name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        if (!(value instanceof Map)) {
            throw new IllegalStateException("Cannot convert the value at " + key + " to " + valueType.getName());
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Map<String, Object> map = FirebaseDatabase.asMap(value);
            for (Field field : valueType.getDeclaredFields()) {
                Object data = map.get(field.getName());
                // A field is set only when the stored value already has its type, so primitive
                // fields keep their defaults; Firebase converts numbers and also uses setters.
                if (!Modifier.isStatic(field.getModifiers()) && field.getType().isInstance(data)) {
                    field.setAccessible(true);
                    field.set(object, data);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + valueType.getName(), e);
        }
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : FirebaseDatabase.asMap(value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
