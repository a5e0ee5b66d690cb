package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.RegisterActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens, and reads and writes of the database, shared by the tests. */
public final class Drive {
    /** What ProfileActivity needs filled to publish a profile (a phone aside): key, value, key, value... */
    public static final String[] FILLED = {"location", "Accra ", "regionNode", "gh-greater-accra", "nationNode", "gh",
            "level", "University", "career", "Carpenter ", "skills", "Roofing ", "spoken", "Twi "};

    private Drive() { }

    // ---- the main thread and the screens started ----

    /** Runs what the main thread has to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main thread has to do, frames included, until it is quiet. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Creates and shows the screen, and lets it load. */
    public static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.setupActivity(type);
        settle();
        return activity;
    }

    /** Creates and shows the screen before any of its database reads is answered. */
    public static <T extends Activity> T loading(Class<T> type) {
        return Robolectric.buildActivity(type).create().start().postCreate(null).resume().get();
    }

    /** Asserts that once the screen is destroyed, its list no longer follows the database that change changes. */
    public static void assertUnwatchedOnDestroy(Class<? extends Activity> type, Runnable change) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        settle();
        RecyclerView.Adapter<?> adapter = list(screen.get()).getAdapter();
        int shown = adapter.getItemCount();
        screen.pause().stop().destroy();
        change.run();
        idle();
        assertEquals(shown, adapter.getItemCount());
    }

    /** Forgets the screens started so far (the record is shared by all activities). */
    public static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Asserts that the screen started last is to, and returns its intent. */
    public static Intent assertStarted(Activity from, Class<? extends Activity> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen the activity started last, asserted to be a T, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        T activity = Robolectric.buildActivity(type, assertStarted(from, type)).setup().get();
        settle();
        return activity;
    }

    /** Asserts that the screen's Up arrow leads to parent. */
    public static void assertParent(AppCompatActivity screen, Class<? extends Activity> parent) {
        assertEquals(parent.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /** Asserts that the screen started last is a share chooser, and returns the text it shares. */
    public static String shared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- views ----

    /** Puts the text into the view id of the screen. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view id of the screen. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The text of the view id of the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view id within view (a row, a card). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the view id within the dialog. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The first view of the type in the tree, depth first; null if none. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Measures and lays out the view on a 480 x 4000 screen. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    // ---- the list of a screen (R.id.recycler_view) ----

    /** The screen's list. */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** How many rows the screen's list holds. */
    public static int count(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /** Lays the screen's list out and returns its rows in adapter order. */
    public static List<View> rows(Activity activity) {
        RecyclerView list = list(activity);
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The texts of the view id in the rows of the screen's list, in adapter order. */
    public static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            texts.add(text(row, id));
        }
        return texts;
    }

    /** The texts sorted (in place). */
    public static List<String> sorted(List<String> texts) {
        Collections.sort(texts);
        return texts;
    }

    /** The row of the screen's list whose view id shows text, scrolled to; null if none does. */
    public static View find(Activity activity, int id, String text) {
        RecyclerView list = list(activity);
        settle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                settle();
                holder = list.findViewHolderForAdapterPosition(i);
            }
            if (holder != null && text.equals(text(holder.itemView, id))) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The row of the screen's list whose view id shows text, asserted to be there. */
    public static View row(Activity activity, int id, String text) {
        View row = find(activity, id, text);
        assertNotNull("no row shows " + text, row);
        return row;
    }

    /** Taps the view id of the row that shows text in it. */
    public static void tap(Activity activity, int id, String text) {
        row(activity, id, text).findViewById(id).performClick();
        settle();
    }

    /** A new row of the screen's list bound to position from, then to position to before its reads are back (as a scroll recycles it). */
    @SuppressWarnings("unchecked")
    public static View rebound(Activity activity, int from, int to) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        adapter.bindViewHolder(holder, to);
        settle();
        return holder.itemView;
    }

    /** The drawable resource that the row's status icon shows. */
    public static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.job_status)).getDrawable()).getCreatedFromResId();
    }

    // ---- the action bar ----

    /** The item of the activity's action bar menu, as the bar shows it. */
    public static MenuItem menuItem(Activity activity, int id) {
        settle();
        MenuItem item = first(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(id);
        assertNotNull("the action bar has no such item", item);
        return item;
    }

    /** Taps the item of the activity's action bar menu. */
    public static void tapMenu(Activity activity, int id) {
        menuItem(activity, id);
        assertTrue(first(activity.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** Types the query into the action bar's search box and waits for the screen's list to be filtered. */
    public static void search(Activity activity, String query) {
        SearchView box = (SearchView) menuItem(activity, R.id.menuSearch).getActionView();
        final boolean[] shown = {false};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        };
        list(activity).getAdapter().registerAdapterDataObserver(observer);
        box.setQuery(query, false);
        // The filter works on a thread of its own
        for (int i = 0; i < 500 && !shown[0]; i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        list(activity).getAdapter().unregisterAdapterDataObserver(observer);
        assertTrue("the list was not filtered", shown[0]);
    }

    // ---- dialogs ----

    /** The dialog shown last, as an AppCompat alert. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Types into the dialog's field (unless typed is null) and taps its button (e.g. DialogInterface.BUTTON_POSITIVE). */
    public static void answer(AlertDialog dialog, String typed, int button) {
        if (typed != null) {
            first(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        }
        dialog.getButton(button).performClick();
        settle();
    }

    /** Taps the positive button of the dialog shown last. */
    public static void yes() {
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
    }

    // ---- accounts ----

    /** A new email, so that accounts of one test never meet another's. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /** Fills the sign-up screen, signed out and with the screens started forgotten, and taps sign up. */
    public static RegisterActivity register(String name, String email, String password) {
        FirebaseAuth.getInstance().signOut();
        RegisterActivity register = open(RegisterActivity.class);
        clearStarted();
        type(register, R.id.user_name, name);
        type(register, R.id.user_email, email);
        type(register, R.id.user_password, password);
        click(register, R.id.sign_up_button);
        return register;
    }

    /** Signs up a new account through the sign-up screen and returns its uid; it stays signed in. */
    public static String signUp(String name, String email, String password) {
        register(name, email, password);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Signs up Ama Owusu with a new email, as signUp(name, email, password) does. */
    public static String signUp() {
        return signUp("ama owusu", newEmail(), "secret123");
    }

    // ---- the database ----

    /** The database reference at the path, e.g. ref("people", uid, "phone"). */
    public static DatabaseReference ref(String... path) {
        DatabaseReference ref = DBConn.getConn().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        return ref;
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

    /** Sets fields of the person uid: key, value, key, value... */
    public static void profile(String uid, String... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ref("people", uid, fields[i]).setValue(fields[i + 1]);
        }
    }

    /** A profile whose fields and phone are filled and that ProfileActivity has since published ("live"). */
    public static void liveProfile(String uid) {
        profile(uid, FILLED);
        profile(uid, "phone", "+233244123456", "status", "live");
    }

    /**
     * Writes a job of uid as CreateActivity does (jobs/code and the move that names it): 3 days at GHS50 an hour in
     * Ashanti, no likes, shares or bids; fields (key, value...) then replace what they name. Returns the code.
     */
    public static String job(String uid, String title, String status, String... fields) {
        String code = "job" + System.nanoTime();
        ref("jobs", code).setValue(new Job(code, uid, title, "Mix and lay blocks", "Tema", "gh-ashanti", "gh", "none",
                status, "3", "Days", "50", "GHS", "0", "0", "0", "0", "2024-01-01", "2030-12-31"));
        for (int i = 0; i < fields.length; i += 2) {
            ref("jobs", code, fields[i]).setValue(fields[i + 1]);
        }
        ref("moves", uid, "job").setValue(code);
        return code;
    }

    /** The job stored at jobs/code, or null. */
    public static Job jobOf(String code) {
        return value(ref("jobs", code), Job.class);
    }

    /** A bid of uid on the job, as JobActivity writes it, with the status the job's owner gave it; returns its node. */
    public static String bid(String uid, String code, String status) {
        String node = code + uid;
        ref("jobs-bids", node).setValue(new Bid(node, uid, code, "25", "2026-12-17", "10:00:00", status));
        return node;
    }

    /** The infos of uid. */
    public static List<Info> infos(String uid) {
        return read(ref("infos").orderByChild("uid").equalTo(uid), Info.class);
    }

    /** Whether the infos of uid hold one by owner whose body starts with start. */
    public static boolean hasInfo(String uid, String owner, String start) {
        for (Info info : infos(uid)) {
            if (info.getOwner().equals(owner) && info.getBody().startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
