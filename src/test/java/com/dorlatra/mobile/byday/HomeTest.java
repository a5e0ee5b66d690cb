package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Person;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's lists: people, my posts, my infos, and the searches of jobs and people. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final DBConn DB = new DBConn();

    @Test
    public void peopleListsPublicOnesAndOpensTheTappedCard() throws Exception {
        String tag = tag();
        String other = Drive.signUp("kwame " + tag, Drive.newEmail(), "secret123");
        String hidden = Drive.signUp("yaw " + tag, Drive.newEmail(), "secret123");
        ref(DB.tblPeople(), hidden, "display").setValue("private");
        String me = Drive.signUp("efua " + tag, Drive.newEmail(), "secret123");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = show(home, R.id.menuPeople);
        search(home, list, tag);
        List<View> rows = rows(list);
        assertEquals(Arrays.asList("Efua " + proper(tag), "Kwame " + proper(tag)), texts(rows, R.id.person_name));

        row(rows, R.id.person_name, "Kwame " + proper(tag)).findViewById(R.id.person_name).performClick();
        idle();
        assertEquals(PersonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(other, Drive.value(ref(DB.tblMoves(), me, "person"), String.class));

        row(rows, R.id.person_name, "Efua " + proper(tag)).findViewById(R.id.person_career).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myPostsShowStatusIconsAndOpenThePost() throws Exception {
        String me = Drive.signUp();
        String tag = tag();
        job(tag + "1", me, "Live job", "live");
        job(tag + "2", me, "Dead job", "dead");
        job(tag + "3", me, "Draft job", "draft");
        job(tag + "4", tag, "Not mine", "live");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        List<View> rows = rows(show(home, R.id.menuPosts));
        assertEquals(Arrays.asList("Dead job", "Draft job", "Live job"), texts(rows, R.id.job_title));
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(row(rows, R.id.job_title, "Live job")));
        assertEquals(R.drawable.ic_cancel_black_24dp, icon(row(rows, R.id.job_title, "Dead job")));
        assertEquals(R.drawable.ic_dot, icon(row(rows, R.id.job_title, "Draft job")));

        row(rows, R.id.job_title, "Dead job").findViewById(R.id.job_title).performClick();
        idle();
        assertEquals(PostActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(tag + "2", Drive.value(ref(DB.tblMoves(), me, "job"), String.class));
    }

    @Test
    public void myInfosShowOwnAsOutAndOthersAsInAndAreSearched() throws Exception {
        String me = Drive.signUp();
        String node = tag();
        ref(DB.tblInfos(), node).setValue(new Info(node, me, me, "You posted a job", "2024-05-01 10:00:00"));

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = show(home, R.id.menuInfos);
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        View mine = row(rows, R.id.info_body, "You posted a job");
        View welcome = rows.get(1 - rows.indexOf(mine));
        assertEquals(home.getColor(R.color.info_out), colour(mine));
        assertEquals(home.getColor(R.color.info_in), colour(welcome));

        search(home, list, "welcome");
        rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals(home.getColor(R.color.info_in), colour(rows.get(0)));
    }

    @Test
    public void jobsSearchMatchesTitleDetailsPlaceDurationOrWage() throws Exception {
        Drive.signUp();
        String t = tag();
        job(t + "a", t, "Painter " + t.toUpperCase() + "A", "live");
        job(t + "b", t, "Job b", "live", "Paint " + t + "b", "Accra", "2", "40");
        job(t + "c", t, "Job c", "live", "x", "Tema " + t + "c", "2", "40");
        job(t + "d", t, "Job d", "live", "x", "Accra", t + "d", "40");
        job(t + "e", t, "Job e", "live", "x", "Accra", "2", t + "e");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        idle();
        int all = list.getAdapter().getItemCount();
        String[] titles = {"Painter " + t.toUpperCase() + "A", "Job b", "Job c", "Job d", "Job e"};
        for (int i = 0; i < titles.length; i++) {
            search(home, list, t + (char) ('a' + i));
            assertEquals(Collections.singletonList(titles[i]), texts(rows(list), R.id.job_title));
        }
        search(home, list, t + "z");
        assertEquals(0, list.getAdapter().getItemCount());
        search(home, list, "");
        assertEquals(all, list.getAdapter().getItemCount());
    }

    @Test
    public void peopleSearchMatchesNameSkillsPlaceOrCareer() throws Exception {
        Drive.signUp();
        String t = tag();
        person(t + "a", proper(t) + "a Mensah", "none", "none", "none");
        person(t + "b", "Abena Boateng", "Welding, " + t + "b", "none", "none");
        person(t + "c", "Kojo Addo", "none", "Kumasi " + t + "c", "none");
        person(t + "d", "Esi Quaye", "none", "none", "Mason " + t + "d");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = show(home, R.id.menuPeople);
        int all = list.getAdapter().getItemCount();
        String[] names = {proper(t) + "a Mensah", "Abena Boateng", "Kojo Addo", "Esi Quaye"};
        for (int i = 0; i < names.length; i++) {
            search(home, list, t + (char) ('a' + i));
            assertEquals(Collections.singletonList(names[i]), texts(rows(list), R.id.person_name));
        }
        search(home, list, t + "z");
        assertEquals(0, list.getAdapter().getItemCount());
        search(home, list, "");
        assertEquals(all, list.getAdapter().getItemCount());
    }

    private static String tag() {
        return "q" + Long.toString(System.nanoTime(), 36);
    }

    private static String proper(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    private static DatabaseReference ref(String... path) {
        DatabaseReference ref = DBConn.getConn().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        return ref;
    }

    private static void job(String code, String uid, String title, String status) {
        job(code, uid, title, status, "Paint a house", "Accra", "2", "40");
    }

    private static void job(String code, String uid, String title, String status, String details, String locate,
                            String duration, String wage) {
        ref(DB.tblJobs(), code).setValue(new Job(code, uid, title, details, locate, "none", "gh", "none",
                status, duration, "Days", wage, "GHS", "0", "0", "0", "0", "2024-05-01", "2030-01-01"));
    }

    private static void person(String uid, String name, String skills, String location, String career) {
        ref(DB.tblPeople(), uid).setValue(new Person(uid, "BDP", name, "none", "none", uid + "@example.com",
                location, "none", "none", "none", career, skills, "none", "none", "none", "0", "0", "0",
                "2024-05-01", "10:00:00", "draft", "public"));
    }

    /** Picks a list from the home menu and lets it load. */
    private static RecyclerView show(HomeActivity home, int item) {
        shadowOf(home).clickMenuItem(item);
        idle();
        return home.findViewById(R.id.recycler_view);
    }

    /** Types into the bar's search box and waits for the list to show the filtered rows. */
    private static void search(Activity activity, RecyclerView list, String query) throws InterruptedException {
        final boolean[] shown = {false};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        };
        list.getAdapter().registerAdapterDataObserver(observer);
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        for (int i = 0; i < 500 && !shown[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        list.getAdapter().unregisterAdapterDataObserver(observer);
        assertEquals(true, shown[0]);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays the list out and returns its rows in adapter order. */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(id)).getText().toString().trim());
        }
        Collections.sort(texts);
        return texts;
    }

    private static View row(List<View> rows, int id, String text) {
        for (View row : rows) {
            if (((TextView) row.findViewById(id)).getText().toString().trim().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static int icon(View row) {
        ImageView status = row.findViewById(R.id.job_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    private static int colour(View row) {
        return ((ColorDrawable) ((ViewGroup) row).getChildAt(0).getBackground()).getColor();
    }
}
