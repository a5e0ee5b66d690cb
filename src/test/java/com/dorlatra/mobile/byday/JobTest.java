package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.BidsActivity;
import com.dorlatra.mobile.byday.activities.EditActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.JobActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static com.dorlatra.mobile.byday.Drive.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The job jobs: the live jobs on Home, a job's screen and bidding on it, my bids. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {

    @Test
    public void homeShowsLiveJobsOpensThemSearchesThemAndItsToolsAct() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String tag = "" + System.nanoTime();
        String code = postJob(owner, "Plumber wanted " + tag, "live");
        postJob(owner, "House painter " + tag, "live");
        postJob(owner, "Draft gardener " + tag, "draft");
        String uid = Drive.signUp();

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        View card = row(list, R.id.job_title, "Plumber wanted " + tag);
        assertEquals("$20/Hour", ((TextView) card.findViewById(R.id.job_wage)).getText().toString());
        assertEquals("3 Days", ((TextView) card.findViewById(R.id.job_duration)).getText().toString());
        assertNull(find(list, R.id.job_title, "Draft gardener " + tag));

        // A tap on the card opens the job
        row(list, R.id.job_title, "Plumber wanted " + tag).findViewById(R.id.job_title).performClick();
        assertEquals(JobActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(code, Drive.value(db().child("moves").child(uid).child("job"), String.class));

        // The search box keeps the jobs that match
        SearchView search = (SearchView) menuItem(home, R.id.menuSearch).getActionView();
        search.setQuery("PLUMBER wanted " + tag, false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        card = row(list, R.id.job_title, "Plumber wanted " + tag);

        // The tool icon opens the popup, whose items act on the job
        popupItem(card, "Like");
        assertEquals("5", Drive.value(db().child("jobs").child(code).child("likes"), String.class));
        assertEquals("Thank you for liking this job!", ShadowToast.getTextOfLatestToast());
        popupItem(row(list, R.id.job_title, "Plumber wanted " + tag), "Share");
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Job Title: Plumber wanted " + tag));
        assertEquals("8", Drive.value(db().child("jobs").child(code).child("shares"), String.class));
        popupItem(row(list, R.id.job_title, "Plumber wanted " + tag), "Bid");
        assertEquals("Bid function coming soon", ShadowToast.getTextOfLatestToast());
        popupItem(row(list, R.id.job_title, "Plumber wanted " + tag), "View");
        assertEquals(JobActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // An empty search shows them all again
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertNotNull(find(list, R.id.job_title, "House painter " + tag));
    }

    @Test
    public void jobScreenShowsTheJobLikesSharesAndTakesABid() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String code = postJob(owner, "Plumber wanted", "live");
        String uid = Drive.signUp("ama owusu", Drive.newEmail(), "secret123");
        completeProfile(uid);

        JobActivity job = openJob(uid, code);
        assertEquals("Plumber wanted", text(job, R.id.job_title));
        assertEquals("Fix the kitchen sink and the bathroom taps.", text(job, R.id.job_details));
        assertEquals("Kwame Boateng ", text(job, R.id.job_user));
        assertEquals("Greater Accra, Ghana", text(job, R.id.job_division));
        assertEquals("$20/Hour", text(job, R.id.job_wage));
        assertEquals("3 Days", text(job, R.id.job_duration));

        Drive.click(job, R.id.job_like_btn);
        assertEquals("5", Drive.value(db().child("jobs").child(code).child("likes"), String.class));
        Drive.click(job, R.id.job_share_btn);
        Intent chooser = shadowOf(job).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("8", Drive.value(db().child("jobs").child(code).child("shares"), String.class));

        // Bid through the fab's dialog
        Drive.click(job, R.id.fab);
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        List<Bid> bids = Drive.read(db().child("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class);
        assertEquals(1, bids.size());
        assertEquals(uid, bids.get(0).getUid());
        assertEquals("pending", bids.get(0).getStatus());
        assertEquals("25", bids.get(0).getWage());
        assertEquals("1", Drive.value(db().child("jobs").child(code).child("bids"), String.class));
        assertTrue(hasInfo(uid, uid, "Congratulations! You have successfully submitted your bid for the job with title [Plumber wanted]"));

        // The bids list shows the bidder; a tap opens the bidder
        View bidder = row((RecyclerView) job.findViewById(R.id.recycler_view), R.id.person_name, "Ama Owusu ");
        bidder.findViewById(R.id.person_name).performClick();
        settle();
        assertEquals(PersonActivity.class.getName(), shadowOf(job).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, Drive.value(db().child("moves").child(uid).child("person"), String.class));
    }

    @Test
    public void homeToolsActOnTheCardTapped() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String tag = "" + System.nanoTime();
        String plumber = postJob(owner, "Plumber wanted " + tag, "live", "4");
        String painter = postJob(owner, "House painter " + tag, "live", "9");
        Drive.signUp();

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        ((SearchView) menuItem(home, R.id.menuSearch).getActionView()).setQuery(tag, false);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        popupItem(row(list, R.id.job_title, "Plumber wanted " + tag), "Like");
        popupItem(row(list, R.id.job_title, "House painter " + tag), "Like");
        assertEquals("5", Drive.value(db().child("jobs").child(plumber).child("likes"), String.class));
        assertEquals("10", Drive.value(db().child("jobs").child(painter).child("likes"), String.class));
        popupItem(row(list, R.id.job_title, "Plumber wanted " + tag), "Share");
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Job Title: Plumber wanted " + tag));
        popupItem(row(list, R.id.job_title, "House painter " + tag), "Share");
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Job Title: House painter " + tag));
    }

    @Test
    public void myBidsListTheirJobsWithTheirStatusAndOpenThem() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String code = postJob(owner, "Plumber wanted", "live");
        String uid = Drive.signUp();
        placeBid(uid, code, "hired");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        tapMenu(home, R.id.menuBids);
        BidsActivity bids = next(home, BidsActivity.class);
        RecyclerView list = bids.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, R.id.job_title, "Plumber wanted");
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row));

        row.findViewById(R.id.job_title).performClick();
        assertEquals(JobActivity.class.getName(), shadowOf(bids).getNextStartedActivity().getComponent().getClassName());
        assertEquals(code, Drive.value(db().child("moves").child(uid).child("job"), String.class));
    }

    // ---- the rules under them ----

    @Test
    public void noBidOnYourOwnJob() {
        String uid = Drive.signUp();
        completeProfile(uid);
        String code = postJob(uid, "Plumber wanted", "live");

        JobActivity job = openJob(uid, code);
        Drive.click(job, R.id.fab);
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sorry you cannot bid for your own job!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Drive.read(db().child("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class).size());
        assertEquals("0", Drive.value(db().child("jobs").child(code).child("bids"), String.class));
    }

    @Test
    public void noSecondBidOnAJob() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String code = postJob(owner, "Plumber wanted", "live");
        String uid = Drive.signUp();
        completeProfile(uid);

        JobActivity job = openJob(uid, code);
        Drive.click(job, R.id.job_bid_btn);
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        Drive.click(job, R.id.job_bid_btn);
        answer(dialog(), "30", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry you cannot bid more than once on the same job!"));
        List<Bid> bids = Drive.read(db().child("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class);
        assertEquals(1, bids.size());
        assertEquals("25", bids.get(0).getWage());
        assertEquals("1", Drive.value(db().child("jobs").child(code).child("bids"), String.class));
    }

    @Test
    public void aDraftProfileIsSentToEditItBeforeBidding() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String code = postJob(owner, "Plumber wanted", "live");
        String uid = Drive.signUp();
        completeProfile(uid);
        db().child("people").child(uid).child("status").setValue("draft");

        JobActivity job = openJob(uid, code);
        Drive.click(job, R.id.fab);
        AlertDialog dialog = dialog();
        assertEquals("To bid for this job, you must update and publish your profile.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        answer(dialog, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditActivity.class.getName(), shadowOf(job).getNextStartedActivity().getComponent().getClassName());
        assertTrue(job.isFinishing());
        assertEquals(0, Drive.read(db().child("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class).size());
    }

    @Test
    public void aProfileWithoutRegionIsSentBackHomeIfItWillNotEdit() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String code = postJob(owner, "Plumber wanted", "live");
        String uid = Drive.signUp();
        completeProfile(uid);
        db().child("people").child(uid).child("regionNode").setValue("none");

        JobActivity job = openJob(uid, code);
        Drive.click(job, R.id.fab);
        answer(dialog(), null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(job).getNextStartedActivity().getComponent().getClassName());
        assertTrue(job.isFinishing());
        assertEquals(0, Drive.read(db().child("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class).size());
    }

    @Test
    public void myBidsShowHiredDeniedAndOtherIcons() {
        String owner = Drive.signUp("kwame boateng", Drive.newEmail(), "secret123");
        String uid = Drive.signUp();
        placeBid(uid, postJob(owner, "Hired job", "live"), "hired");
        placeBid(uid, postJob(owner, "Denied job", "live"), "denied");
        placeBid(uid, postJob(owner, "Pending job", "live"), "pending");

        BidsActivity bids = Robolectric.setupActivity(BidsActivity.class);
        RecyclerView list = bids.findViewById(R.id.recycler_view);
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row(list, R.id.job_title, "Hired job")));
        assertEquals(R.drawable.ic_cancel_error_24dp, icon(row(list, R.id.job_title, "Denied job")));
        assertEquals(R.drawable.ic_dot, icon(row(list, R.id.job_title, "Pending job")));
    }

    // ---- what a user does, shared with SettingsTest ----

    static DatabaseReference db() {
        return DBConn.getConn().getReference();
    }

    /** A profile whose fields are all filled and that ProfileActivity has since published ("live"). */
    static void completeProfile(String uid) {
        fillProfile(uid);
        db().child("people").child(uid).child("status").setValue("live");
    }

    /** Fills what ProfileActivity asks of a live profile: place, region, nation, level, career, skills, languages; and a phone. */
    static void fillProfile(String uid) {
        DatabaseReference person = db().child("people").child(uid);
        person.child("phone").setValue("+233244123456");
        person.child("location").setValue("Osu");
        person.child("regionNode").setValue("gh-greater-accra");
        person.child("nationNode").setValue("gh");
        person.child("level").setValue("Senior High");
        person.child("career").setValue("Plumber");
        person.child("skills").setValue("Pipes, Taps");
        person.child("spoken").setValue("English, Twi");
    }

    /** A bid of uid on the job, as JobActivity writes it, with the status the job's owner gave it. */
    static void placeBid(String uid, String code, String status) {
        String node = code + uid;
        db().child("jobs-bids").child(node).setValue(new Bid(node, uid, code, "25", "2026-12-17", "10:00:00", status));
    }

    /** The drawable resource that the row's status icon shows. */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.job_status)).getDrawable()).getCreatedFromResId();
    }

    /** Opens JobActivity on the job, as a tap on its card does (moves/<uid>/job, then the screen). */
    static JobActivity openJob(String uid, String code) {
        db().child("moves").child(uid).child("job").setValue(code);
        JobActivity job = Robolectric.setupActivity(JobActivity.class);
        settle();
        return job;
    }

    /** Whether the infos of uid hold one by owner whose body starts with start. */
    static boolean hasInfo(String uid, String owner, String start) {
        for (Info info : Drive.read(db().child("infos").orderByChild("uid").equalTo(uid), Info.class)) {
            if (info.getOwner().equals(owner) && info.getBody().startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** Runs what the main thread has to do, frames included, until it is quiet. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A job of owner, as CreateActivity and PostActivity leave it, with 4 likes, 7 shares, 0 bids. */
    static String postJob(String owner, String title, String status) {
        return postJob(owner, title, status, "4");
    }

    static String postJob(String owner, String title, String status, String likes) {
        String code = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())
                + (1000000 + new Random().nextInt(9000000));
        Job job = new Job(code, owner, title, "Fix the kitchen sink and the bathroom taps.", "Osu",
                "gh-greater-accra", "gh", "none", status, "3", "Days", "20", "$", "0", likes, "7", "0",
                "2026-12-17", "2026-12-31");
        db().child("jobs").child(code).setValue(job);
        return code;
    }

    /** The row of the list whose view textId shows text, scrolled to; null if none does. */
    static View find(RecyclerView list, int textId, String text) {
        settle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                settle();
                holder = list.findViewHolderForAdapterPosition(i);
            }
            if (holder != null && text.equals(((TextView) holder.itemView.findViewById(textId)).getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    static View row(RecyclerView list, int textId, String text) {
        View row = find(list, textId, text);
        assertNotNull("no row shows " + text, row);
        return row;
    }

    /** Settles until the condition holds, for work that other threads do, as a Filter does. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the job card's tool icon, then the popup's item with this title. */
    static void popupItem(View card, String title) {
        card.findViewById(R.id.job_tool).performClick();
        settle();
        // The support PopupMenu is not one that ShadowPopupMenu tracks; the window it shows is.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the tool icon opened no popup", popup != null && popup.isShowing());
        ListView items = first(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        fail("the popup has no item " + title);
    }

    /** The item of the activity's action bar menu, as the bar shows it. */
    static MenuItem menuItem(Activity activity, int id) {
        settle();
        Toolbar bar = first(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = bar.getMenu().findItem(id);
        assertNotNull("the action bar has no such item", item);
        return item;
    }

    /** Taps the item of the activity's action bar menu. */
    static void tapMenu(Activity activity, int id) {
        Toolbar bar = first(activity.getWindow().getDecorView(), Toolbar.class);
        menuItem(activity, id);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** The dialog shown last, as an AppCompat alert. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Types into the dialog's field and taps its button (e.g. DialogInterface.BUTTON_POSITIVE). */
    static void answer(AlertDialog dialog, String typed, int button) {
        if (typed != null) {
            first(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        }
        dialog.getButton(button).performClick();
        settle();
    }

    /** The screen the activity started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
