// Stand-in for Firebase Authentication's FirebaseAuth: email and password accounts kept in memory
// for the process; each call answers with a completed Task whose listeners run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    final List<FirebaseUser> accounts = new ArrayList<>();
    FirebaseUser currentUser;

    private FirebaseAuth() { }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = find(email);
        if (user == null) {
            return failed("There is no account with the email " + email);
        }
        if (!user.password.equals(password)) {
            return failed("The password is wrong");
        }
        currentUser = user;
        return done(new AuthResult() { });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("The email and password must not be empty");
        }
        if (find(email) != null) {
            return failed("The email " + email + " is already in use by another account");
        }
        if (password.length() < 6) {
            return failed("The password must be at least 6 characters");
        }
        // Firebase assigns the uid on its servers; this stub makes it locally as the first 28 hex
        // characters of two random UUIDs.
        String uid = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(uid, email, password);
        accounts.add(user);
        currentUser = user;
        return done(new AuthResult() { });
    }

    public void signOut() {
        currentUser = null;
    }

    /** No mail leaves this stand-in: the reset succeeds for a known account. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (find(email) == null) {
            return failed("There is no account with the email " + email);
        }
        return done(null);
    }

    FirebaseUser find(String email) {
        for (FirebaseUser user : accounts) {
            if (user.getEmail().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
