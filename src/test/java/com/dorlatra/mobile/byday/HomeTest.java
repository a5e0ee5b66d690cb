/*
 * Robolectric tests of the home screen's menus: people, my posts, my infos and the jobs list. Each
 * menu fills the shared recycler list, which the action bar's search box filters. Accounts, jobs,
 * people and infos are written straight to the database with the Drive helpers. tag() gives each
 * test a unique lower-case marker, so that searches meet only that test's rows. assertSearches
 * runs a series of searches built from that marker, each expected to keep exactly one row. It then
 * checks that an unmatched query empties the list and an empty query restores it.
 */
package com.dorlatra.mobile.byday;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;

/** The home screen's lists: people, my posts, my infos, and the searches of jobs and people. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void peopleListsPublicOnesAndOpensTheTappedCard() {
        // The shared tag in all three names lets one search pick out this test's people from
        // everyone in the database.
        String tag = tag();
        String other = signUp("kwame " + tag, newEmail(), "secret123");
        String hidden = signUp("yaw " + tag, newEmail(), "secret123");
        // Marking yaw's display private should keep him off the list, so only Efua and Kwame
        // remain.
        profile(hidden, "display", "private");
        String me = signUp("efua " + tag, newEmail(), "secret123");

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuPeople);
        search(home, tag);
        // Names are shown with each word capitalised and a trailing space, e.g. "kwame qx" shows
        // as "Kwame Qx ".
        assertEquals(Arrays.asList("Efua " + proper(tag) + " ", "Kwame " + proper(tag) + " "),
                sorted(texts(home, R.id.person_name)));

        // Tapping another person's name opens PersonActivity and records that person in
        // moves/me/person. Tapping the career on one's own card opens ProfileActivity instead.
        tap(home, R.id.person_name, "Kwame " + proper(tag) + " ");
        assertStarted(home, PersonActivity.class);
        assertEquals(other, value(ref("moves", me, "person"), String.class));

        row(home, R.id.person_name, "Efua " + proper(tag) + " ").findViewById(R.id.person_career).performClick();
        assertStarted(home, ProfileActivity.class);
    }

    @Test
    public void myPostsShowStatusIconsAndOpenThePost() {
        String me = signUp();
        String tag = tag();
        String live = job(me, "Live job", "live");
        String dead = job(me, "Dead job", "dead");
        job(me, "Draft job", "draft");
        // Owned by another uid, so it must not be among my three posts.
        job(tag, "Not mine", "live");

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuPosts);
        assertEquals(Arrays.asList("Dead job", "Draft job", "Live job"), sorted(texts(home, R.id.job_title)));
        // Each status has its own icon: live shows the blue check, dead the cancel mark, and draft
        // the dot.
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row(home, R.id.job_title, "Live job")));
        assertEquals(R.drawable.ic_cancel_black_24dp, icon(row(home, R.id.job_title, "Dead job")));
        assertEquals(R.drawable.ic_dot, icon(row(home, R.id.job_title, "Draft job")));
        // A row drawn again for another status drops its old icon
        ref("jobs", live, "status").setValue("draft");
        // Lets the list's listener redraw the changed row before its icon is read.
        settle();
        assertEquals(R.drawable.ic_dot, icon(row(home, R.id.job_title, "Live job")));

        tap(home, R.id.job_title, "Dead job");
        assertStarted(home, PostActivity.class);
        assertEquals(dead, value(ref("moves", me, "job"), String.class));
    }

    @Test
    public void myInfosShowOwnAsOutAndOthersAsInAndAreSearched() {
        String me = signUp();
        String node = tag();
        // Both uid and owner are me. A row whose owner is the user is drawn in info_out, and any
        // other row in info_in.
        ref("infos", node).setValue(new Info(node, me, me, "You posted a job", "2024-05-01 10:00:00"));

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuInfos);
        List<View> rows = rows(home);
        // The second row is the welcome info, which the search for "WELCOME" below finds and draws
        // as in.
        assertEquals(2, rows.size());
        View mine = rows.get(texts(home, R.id.info_body).indexOf("You posted a job"));
        // With exactly two rows at indices 0 and 1, 1 minus one row's index gives the other row.
        View welcome = rows.get(1 - rows.indexOf(mine));
        assertEquals(home.getColor(R.color.info_out), colour(mine));
        assertEquals(home.getColor(R.color.info_in), colour(welcome));

        search(home, "WELCOME");
        rows = rows(home);
        assertEquals(1, rows.size());
        assertEquals(home.getColor(R.color.info_in), colour(rows.get(0)));
    }

    @Test
    public void othersInfoAtRow100IsShownAsIn() {
        String me = signUp();
        String t = tag();
        // Keys before the welcome info's; the one at row 100 is the app's
        for (int i = 0; i <= 100; i++) {
            // 1000 + i keeps every key four digits long, so text order follows i: "...1099" sorts
            // before "...1100".
            String node = "0" + t + (1000 + i);
            // Only note 100 has owner "byday". It is far enough down that find scrolls to reach
            // it, and it must still be drawn as in.
            ref("infos", node).setValue(new Info(node, me, i == 100 ? "byday" : me, "Note " + i, "2024-05-01 10:00:00"));
        }
        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuInfos);
        assertEquals(home.getColor(R.color.info_in), colour(row(home, R.id.info_body, "Note 100")));
    }

    @Test
    public void jobsSearchMatchesTitleDetailsPlaceDurationOrWage() {
        signUp();
        String t = tag();
        // Each job holds the marker plus its own letter in a different field: title (upper-cased,
        // so case must be ignored), details, locate, duration and wage.
        job(t, "Painter " + t.toUpperCase() + "A", "live");
        job(t, "Job b", "live", "details", "Paint " + t + "b");
        job(t, "Job c", "live", "locate", "Tema " + t + "c");
        job(t, "Job d", "live", "duration", t + "d");
        job(t, "Job e", "live", "wage", t + "e");

        assertSearches(open(HomeActivity.class), t, R.id.job_title,
                "Painter " + t.toUpperCase() + "A", "Job b", "Job c", "Job d", "Job e");
    }

    @Test
    public void peopleSearchMatchesNameSkillsPlaceOrCareer() {
        signUp();
        String t = tag();
        // Likewise, each person holds the marker in one field: name, skills, location or career.
        person(t + "a", proper(t) + "a Mensah", "none", "none", "none");
        person(t + "b", "Abena Boateng", "Welding, " + t + "b", "none", "none");
        person(t + "c", "Kojo Addo", "none", "Kumasi " + t + "c", "none");
        person(t + "d", "Esi Quaye", "none", "none", "Mason " + t + "d");

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuPeople);
        assertSearches(home, t, R.id.person_name, proper(t) + "a Mensah", "Abena Boateng", "Kojo Addo", "Esi Quaye");
    }

    /** Searching t + "a", t + "b"... keeps only the row whose view id shows shown[0], shown[1]...; t + "z" none; "" all. */
    private static void assertSearches(HomeActivity home, String t, int id, String... shown) {
        // The count before any search is the full list that the empty query must restore.
        int all = count(home);
        for (int i = 0; i < shown.length; i++) {
            // Pass i searches t plus 'a' + i, e.g. i = 1 gives t + "b", which only shown[1]'s row
            // holds.
            search(home, t + (char) ('a' + i));
            assertEquals(Collections.singletonList(shown[i]), texts(home, id));
        }
        search(home, t + "z");
        assertEquals(0, count(home));
        search(home, "");
        assertEquals(all, count(home));
    }

    private static String tag() {
        // Writes nanoTime in base 36 after a "q", e.g. a time of 36 gives "q10". This yields a
        // short lower-case marker that differs between calls.
        return "q" + Long.toString(System.nanoTime(), 36);
    }

    private static String proper(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    private static void person(String uid, String name, String skills, String location, String career) {
        // Writes a public person straight to people/uid, without signing up, with the given name,
        // skills, location and career and every other field fixed.
        ref("people", uid).setValue(new Person(uid, "BDP", name, "none", "none", uid + "@example.com",
                location, "none", "none", "none", career, skills, "none", "none", "none", "0", "0", "0",
                "2024-05-01", "10:00:00", "draft", "public"));
    }

    private static int colour(View row) {
        // The row's colour is the background of its first child, which must be a ColorDrawable.
        return ((ColorDrawable) ((ViewGroup) row).getChildAt(0).getBackground()).getColor();
    }
}
