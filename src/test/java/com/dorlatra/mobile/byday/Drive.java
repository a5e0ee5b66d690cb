package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.RegisterActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens, and reads of the database, shared by the tests. */
public final class Drive {
    private Drive() { }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A new email, so that accounts of one test never meet another's. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /** Signs up a new account through the sign-up screen and returns its uid; it stays signed in. */
    public static String signUp(String name, String email, String password) {
        FirebaseAuth.getInstance().signOut();
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.user_name, name);
        type(register, R.id.user_email, email);
        type(register, R.id.user_password, password);
        click(register, R.id.sign_up_button);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static String signUp() {
        return signUp("ama owusu", newEmail(), "secret123");
    }

    /** Reads once what the query holds now, each child as a T. */
    public static <T> List<T> read(Query query, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    found.add(child.getValue(type));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.toException());
            }
        });
        idle();
        return found;
    }

    /** Reads once the value at the reference, as a T, or null. */
    public static <T> T value(Query query, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                found.add(snapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.toException());
            }
        });
        idle();
        return found.get(0);
    }
}
