// Stand-in for Firebase Storage's FirebaseStorage: a bucket kept as a folder under java.io.tmpdir.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File bucket = new File(System.getProperty("java.io.tmpdir"), "storage-bucket");

    private FirebaseStorage() { }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
