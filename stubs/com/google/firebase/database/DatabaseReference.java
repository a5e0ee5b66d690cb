// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree that
// can be written to.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("A child path must not be null");
        }
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void setValue(Object value) {
        FirebaseDatabase.write(path, value);
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }
}
