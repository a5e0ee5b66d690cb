/*
 * Robolectric tests for the job screens: the live jobs on Home, a job's own screen with likes,
 * shares and bids, and the list of my bids. Each test seeds owners, jobs, bids and profiles
 * through the Drive helpers, opens an activity, works its views, then reads the stored records
 * back to see what the screen wrote. A screen learns which job or person to show from
 * moves/<uid>/..., so a job is opened by writing moves/<uid>/job first, and a tap on a card is
 * checked by reading that path back. Every seeded job gets the PLUMBING fields, so likes go from 4
 * to 5 and shares from 7 to 8 after one action.
 */
package com.dorlatra.mobile.byday;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorlatra.mobile.byday.activities.BidsActivity;
import com.dorlatra.mobile.byday.activities.EditActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.JobActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.models.Bid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The job jobs: the live jobs on Home, a job's screen and bidding on it, my bids. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {
    /** The jobs here: the plumbing in Greater Accra at $20 an hour, with 4 likes and 7 shares. */
    private static final String[] PLUMBING = {"details", "Fix the kitchen sink and the bathroom taps.",
            "regionNode", "gh-greater-accra", "wage", "20", "currency", "$", "likes", "4", "shares", "7"};

    @Test
    public void homeShowsLiveJobsOpensThemSearchesThemAndItsToolsAct() {
        String owner = owner();
        // The nanoTime tag makes these titles unique, so a row lookup or a search finds only this
        // test's jobs.
        String tag = "" + System.nanoTime();
        String code = job(owner, "Plumber wanted " + tag, "live", PLUMBING);
        job(owner, "House painter " + tag, "live", PLUMBING);
        // A draft job of the same owner, which the live list must leave out (checked below).
        job(owner, "Draft gardener " + tag, "draft", PLUMBING);
        // The account signed up last is the one the screens run as, and its uid keys the moves
        // path read back below.
        String uid = signUp();

        HomeActivity home = open(HomeActivity.class);
        View card = row(home, R.id.job_title, "Plumber wanted " + tag);
        // The wage 20 and currency $ come from PLUMBING and are shown as "$20/Hour"; the duration
        // is not among the PLUMBING fields, so "3 Days" comes from what job() itself stores.
        assertEquals("$20/Hour", text(card, R.id.job_wage));
        assertEquals("3 Days", text(card, R.id.job_duration));
        assertNull(find(home, R.id.job_title, "Draft gardener " + tag));

        // A tap on the card opens the job
        tap(home, R.id.job_title, "Plumber wanted " + tag);
        assertStarted(home, JobActivity.class);
        // The tap stores the job's code under moves/<uid>/job, the path JobActivity reads to know
        // which job to show.
        assertEquals(code, value(ref("moves", uid, "job"), String.class));

        // The search box keeps the jobs that match
        search(home, "PLUMBER wanted " + tag);
        // The query matches in any case ("PLUMBER" finds "Plumber"), and the tag leaves exactly
        // one match.
        assertEquals(1, count(home));
        card = row(home, R.id.job_title, "Plumber wanted " + tag);

        // The tool icon opens the popup, whose items act on the job
        popupItem(card, "Like");
        // The like is written to the job record, 4 + 1 = 5, and thanked with a toast.
        assertEquals("5", jobOf(code).getLikes());
        assertEquals("Thank you for liking this job!", ShadowToast.getTextOfLatestToast());
        popupItem(row(home, R.id.job_title, "Plumber wanted " + tag), "Share");
        assertTrue(shared(home).contains("Job Title: Plumber wanted " + tag));
        assertEquals("8", jobOf(code).getShares());
        popupItem(row(home, R.id.job_title, "Plumber wanted " + tag), "Bid");
        // The Bid item of the popup only shows a toast and writes no bid.
        assertEquals("Bid function coming soon", ShadowToast.getTextOfLatestToast());
        popupItem(row(home, R.id.job_title, "Plumber wanted " + tag), "View");
        assertStarted(home, JobActivity.class);

        // An empty search shows them all again
        search(home, "");
        // More than one row, not an exact count, since the test knows only its own two live jobs.
        assertTrue(count(home) > 1);
        assertNotNull(find(home, R.id.job_title, "House painter " + tag));
    }

    @Test
    public void jobScreenShowsTheJobLikesSharesAndTakesABid() {
        // A job of a new owner, plus a bidder whose profile is live, as bidding requires.
        String code = plumbing();
        String uid = bidder();

        JobActivity job = openJob(uid, code);
        assertParent(job, HomeActivity.class);
        assertEquals("Plumber wanted", text(job, R.id.job_title));
        assertEquals("Fix the kitchen sink and the bathroom taps.", text(job, R.id.job_details));
        // The owner signed up as "kwame boateng" and is shown with each word capitalised and a
        // trailing space.
        assertEquals("Kwame Boateng ", text(job, R.id.job_user));
        // The job's regionNode gh-greater-accra is shown as the region's title, then the nation's
        // title.
        assertEquals("Greater Accra, Ghana", text(job, R.id.job_division));
        assertEquals("$20/Hour", text(job, R.id.job_wage));
        assertEquals("3 Days", text(job, R.id.job_duration));

        click(job, R.id.job_like_btn);
        assertEquals("5", jobOf(code).getLikes());
        // The share button, like the like button, adds one to the stored count: 7 + 1 = 8.
        click(job, R.id.job_share_btn);
        shared(job);
        assertEquals("8", jobOf(code).getShares());

        // Bid through the fab's dialog
        click(job, R.id.fab);
        // The fab's dialog takes the wage typed in; the positive button submits it.
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        List<Bid> bids = bids(code);
        assertEquals(1, bids.size());
        assertEquals(uid, bids.get(0).getUid());
        assertEquals("pending", bids.get(0).getStatus());
        assertEquals("25", bids.get(0).getWage());
        // The job's bid count is stored as a string and rises from "0" to "1".
        assertEquals("1", jobOf(code).getBids());
        // The bidder gets a notice naming the job's title.
        assertTrue(hasInfo(uid, uid, "Congratulations! You have successfully submitted your bid for the job with title [Plumber wanted]"));

        // The bids list shows the bidder; a tap opens the bidder
        tap(job, R.id.person_name, "Ama Owusu ");
        assertStarted(job, PersonActivity.class);
        // The tap stores the bidder's uid under moves/<uid>/person for PersonActivity to read.
        assertEquals(uid, value(ref("moves", uid, "person"), String.class));

        // A bid of an account since deleted (no profile) shows no one's profile
        bid("zz" + uid, code, "pending");
        settle();
        assertEquals("", text(rebound(job, 0, 1), R.id.person_name));
    }

    @Test
    public void homeToolsActOnTheCardTapped() {
        String owner = owner();
        String tag = "" + System.nanoTime();
        String plumber = job(owner, "Plumber wanted " + tag, "live", PLUMBING);
        String painter = job(owner, "House painter " + tag, "live", PLUMBING);
        // The painter starts at 9 likes, so the two counts differ and a like landing on the wrong
        // card would show: 4 → 5 and 9 → 10.
        ref("jobs", painter, "likes").setValue("9");
        signUp();

        HomeActivity home = open(HomeActivity.class);
        search(home, tag);
        // Both jobs carry the tag, so the search leaves just these two rows.
        assertEquals(2, count(home));
        popupItem(row(home, R.id.job_title, "Plumber wanted " + tag), "Like");
        popupItem(row(home, R.id.job_title, "House painter " + tag), "Like");
        assertEquals("5", jobOf(plumber).getLikes());
        assertEquals("10", jobOf(painter).getLikes());
        popupItem(row(home, R.id.job_title, "Plumber wanted " + tag), "Share");
        // Each share must carry the title of the card it was tapped on.
        assertTrue(shared(home).contains("Job Title: Plumber wanted " + tag));
        popupItem(row(home, R.id.job_title, "House painter " + tag), "Share");
        assertTrue(shared(home).contains("Job Title: House painter " + tag));
    }

    @Test
    public void myBidsListTheirJobsWithTheirStatusAndOpenThem() {
        String code = plumbing();
        String uid = signUp();
        // A bid with status "hired" by the signed-in user on a job of another owner.
        bid(uid, code, "hired");

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuBids);
        BidsActivity bids = next(home, BidsActivity.class);
        assertEquals(1, count(bids));
        // A hired bid is drawn with the blue check icon.
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row(bids, R.id.job_title, "Plumber wanted")));

        tap(bids, R.id.job_title, "Plumber wanted");
        assertStarted(bids, JobActivity.class);
        // A tap on a bid row opens its job the same way a Home card does, through moves/<uid>/job.
        assertEquals(code, value(ref("moves", uid, "job"), String.class));
        // The lambda writes a new pending bid of this user, the kind of change the bids screen
        // reacts to; the helper checks the destroyed screen no longer does.
        assertUnwatchedOnDestroy(BidsActivity.class, () -> bid(uid, plumbing(), "pending"));
    }

    // ---- the rules under them ----

    @Test
    public void aJobInARegionWithoutANationLoads() {
        // A fresh region whose nationNode is "none", so no nation can be looked up for it.
        String region = "zz-" + System.nanoTime();
        ref("regions", region, "title").setValue("Volta");
        ref("regions", region, "nationNode").setValue("none");
        String code = job(owner(), "Plumber wanted", "live", "regionNode", region);
        JobActivity job = openJob(bidder(), code);
        // With no nation, only the region's title is shown, with no ", nation" after it.
        assertEquals("Volta", text(job, R.id.job_division));
        // The latest dialog is not left showing, so the load finished despite the missing nation.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noBidOnYourOwnJob() {
        // The bidder is also the job's owner here.
        String uid = bidder();
        String code = job(uid, "Plumber wanted", "live", PLUMBING);

        JobActivity job = openJob(uid, code);
        click(job, R.id.fab);
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sorry you cannot bid for your own job!", ShadowToast.getTextOfLatestToast());
        // The refusal writes no bid and leaves the job's count at "0".
        assertEquals(0, bids(code).size());
        assertEquals("0", jobOf(code).getBids());
    }

    @Test
    public void noSecondBidOnAJob() {
        String code = plumbing();
        String uid = bidder();

        JobActivity job = openJob(uid, code);
        // The bid button opens the same dialog as the fab.
        click(job, R.id.job_bid_btn);
        answer(dialog(), "25", DialogInterface.BUTTON_POSITIVE);
        click(job, R.id.job_bid_btn);
        answer(dialog(), "30", DialogInterface.BUTTON_POSITIVE);
        // Only the start of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry you cannot bid more than once on the same job!"));
        List<Bid> bids = bids(code);
        assertEquals(1, bids.size());
        // The first bid stays as it was: wage 25, not the 30 of the refused second one.
        assertEquals("25", bids.get(0).getWage());
        assertEquals("1", jobOf(code).getBids());
    }

    @Test
    public void aDraftProfileIsSentToEditItBeforeBidding() {
        String code = plumbing();
        String uid = bidder();
        // A draft profile, which must be published before its owner may bid.
        profile(uid, "status", "draft");

        JobActivity job = openJob(uid, code);
        click(job, R.id.fab);
        AlertDialog dialog = dialog();
        assertEquals("To bid for this job, you must update and publish your profile.", text(dialog, android.R.id.message));
        // The positive button sends the user to EditActivity and finishes the job screen, with no
        // bid written.
        answer(dialog, null, DialogInterface.BUTTON_POSITIVE);
        assertStarted(job, EditActivity.class);
        assertTrue(job.isFinishing());
        assertEquals(0, bids(code).size());
    }

    @Test
    public void aProfileWithoutRegionIsSentBackHomeIfItWillNotEdit() {
        String code = plumbing();
        String uid = bidder();
        // A profile with no region, which likewise blocks bidding.
        profile(uid, "regionNode", "none");

        JobActivity job = openJob(uid, code);
        click(job, R.id.fab);
        // Declining to edit sends the user back to HomeActivity and finishes the job screen.
        answer(dialog(), null, DialogInterface.BUTTON_NEGATIVE);
        assertStarted(job, HomeActivity.class);
        assertTrue(job.isFinishing());
        assertEquals(0, bids(code).size());
    }

    @Test
    public void myBidsShowHiredDeniedAndOtherIcons() {
        String owner = owner();
        String uid = signUp();
        String hired = bid(uid, job(owner, "Hired job", "live", PLUMBING), "hired");
        bid(uid, job(owner, "Denied job", "live", PLUMBING), "denied");
        bid(uid, job(owner, "Pending job", "live", PLUMBING), "pending");
        // This job gets a bid, then is removed, leaving a bid that points at no job.
        String gone = job(owner, "Deleted job", "live", PLUMBING);
        bid(uid, gone, "pending");
        ref("jobs", gone).removeValue();

        BidsActivity bids = open(BidsActivity.class);
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row(bids, R.id.job_title, "Hired job")));
        assertEquals(R.drawable.ic_cancel_error_24dp, icon(row(bids, R.id.job_title, "Denied job")));
        // Any status other than hired or denied gets the dot icon.
        assertEquals(R.drawable.ic_dot, icon(row(bids, R.id.job_title, "Pending job")));
        // A row drawn again for another status drops its old icon
        ref("jobs-bids", hired, "status").setValue("pending");
        settle();
        assertEquals(R.drawable.ic_dot, icon(row(bids, R.id.job_title, "Hired job")));
        // The bid on the deleted job shows no other job
        assertEquals("", text(rebound(bids, 0, 3), R.id.job_title));
    }

    /** Signs up the owner of the jobs here, Kwame Boateng, and returns the uid. */
    private static String owner() {
        // The lower-case name is stored as typed; the screens show it capitalised.
        return signUp("kwame boateng", newEmail(), "secret123");
    }

    /** A live job of a new owner: the plumbing. Returns its code. */
    private static String plumbing() {
        return job(owner(), "Plumber wanted", "live", PLUMBING);
    }

    /** Signs up someone whose profile is live, so that they may bid, and returns the uid. */
    private static String bidder() {
        String uid = signUp();
        // A live profile is needed to bid; a draft one or one without a region is turned away (see
        // the tests above).
        liveProfile(uid);
        return uid;
    }

    /** The bids on the job. */
    private static List<Bid> bids(String code) {
        // Every bid whose jobNode equals the job's code, whoever made it.
        return read(ref("jobs-bids").orderByChild("jobNode").equalTo(code), Bid.class);
    }

    /** Opens JobActivity on the job, as a tap on its card does (moves/<uid>/job, then the screen). */
    private static JobActivity openJob(String uid, String code) {
        // The move must be written before the activity opens, as the screen reads it when it
        // loads.
        ref("moves", uid, "job").setValue(code);
        return open(JobActivity.class);
    }

    /** Taps the job card's tool icon, then the popup's item with this title. */
    private static void popupItem(View card, String title) {
        // Each step settles so the click's work, and the popup it opens, run before the next step
        // looks.
        card.findViewById(R.id.job_tool).performClick();
        settle();
        // The support PopupMenu is not one that ShadowPopupMenu tracks; the window it shows is.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the tool icon opened no popup", popup != null && popup.isShowing());
        // The popup's items are the MenuItems of the ListView's adapter, found by title rather
        // than position.
        ListView items = first(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                // The click goes through the ListView with no row view, by position and id, then
                // settles so the item's action has run on return.
                items.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        // Reached only when no item has the title.
        fail("the popup has no item " + title);
    }
}
