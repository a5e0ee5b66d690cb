// Stand-in for Firebase Authentication's FirebaseUser: one in-memory account.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private String email;
    final String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.accounts.remove(this);
        if (auth.currentUser == this) {
            auth.signOut();
        }
        return FirebaseAuth.done(null);
    }

    /**
     * Firebase can also refuse this with a recent-login error; this stub checks only format and
     * ownership.
     */
    public Task<Void> updateEmail(String newEmail) {
        if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            return FirebaseAuth.failed("The email address is badly formatted.");
        }
        FirebaseUser owner = FirebaseAuth.getInstance().find(newEmail);
        if (owner != null && owner != this) {
            return FirebaseAuth.failed("The email " + newEmail + " is already in use by another account");
        }
        email = newEmail;
        return FirebaseAuth.done(null);
    }
}
