// Stand-in for Firebase Storage's StorageReference: a path in the bucket folder; putFile copies a
// file there.
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * The copy runs on the calling thread before putFile returns, unlike Firebase Storage, whose
     * upload runs in the background.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File stored = new File(storage.bucket, path);
        File part = new File(stored.getPath() + ".part");
        try {
            stored.getParentFile().mkdirs();
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            // A failed upload leaves the stored copy as it was.
            if (!part.renameTo(stored)) {
                throw new IOException("Cannot store " + stored);
            }
            // The download Uri is a file: Uri of the local copy, where Firebase Storage gives an
            // https URL.
            source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(stored)));
        } catch (Exception e) {
            part.delete();
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file: Uri is read directly; any other through the application's ContentResolver. */
    private static InputStream open(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot read " + uri);
        }
        return in;
    }
}
