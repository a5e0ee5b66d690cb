package com.dorlatra.mobile.byday;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.CreateActivity;
import com.dorlatra.mobile.byday.activities.DivisionActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Region;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.idle;
import static com.dorlatra.mobile.byday.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a job and putting it in a region, and the post form's checks. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    private static final DBConn DB = new DBConn();

    @Test
    public void postAJobWritesADraftAndOpensRegions() {
        String me = Drive.signUp();
        ref(DB.tblPeople(), me, "regionNode").setValue("gh-ashanti");
        ref(DB.tblPeople(), me, "nationNode").setValue("gh");

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menuCreate);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), open.getComponent().getClassName());
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, open).setup().get();
        idle();
        type(create, R.id.job_title, "Paint a fence");
        type(create, R.id.job_details, "Two coats, white");
        type(create, R.id.job_duration, "3");
        ((Spinner) create.findViewById(R.id.job_period)).setSelection(1);
        type(create, R.id.job_wage, "50");
        ((Spinner) create.findViewById(R.id.job_currency)).setSelection(2);
        type(create, R.id.job_location, "east legon");
        click(create, R.id.job_date_picker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2031, 0, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2031-01-09", Drive.text(create, R.id.job_died));
        click(create, R.id.btn_create_job);

        assertEquals(DivisionActivity.class.getName(),
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        String code = Drive.value(ref(DB.tblMoves(), me, "job"), String.class);
        Job job = Drive.value(ref(DB.tblJobs(), code), Job.class);
        assertEquals(code, job.getNode());
        assertEquals(me, job.getUid());
        assertEquals("Paint a fence|Two coats, white|3|Days|50|GBP|East Legon |2031-01-09",
                String.join("|", job.getTitle(), job.getDetails(), job.getDuration(), job.getPeriod(),
                        job.getWage(), job.getCurrency(), job.getLocate(), job.getDied()));
        assertEquals("draft|none|gh-ashanti|gh|0|0|0|0", String.join("|", job.getStatus(), job.getImage(),
                job.getRegionNode(), job.getNationNode(), job.getWeight(), job.getLikes(), job.getShares(),
                job.getBids()));
    }

    @Test
    public void createChecksEachFieldInTurn() {
        String me = Drive.signUp();
        CreateActivity create = Robolectric.setupActivity(CreateActivity.class);
        idle();
        int[] fields = {R.id.job_title, R.id.job_details, R.id.job_duration, R.id.job_wage, R.id.job_location,
                R.id.job_died};
        String[] errors = {"Enter job title!", "Enter job description!", "Enter hours of work!",
                "Enter hourly pay amount!", "Enter name of town, city or location!",
                "Enter date on which job expires!"};
        String[] values = {"Paint a fence", "Two coats", "3", "50", "Accra", "2031-01-09"};
        for (int i = 0; i < fields.length; i++) {
            click(create, R.id.btn_create_job);
            EditText field = create.findViewById(fields[i]);
            assertEquals(errors[i], String.valueOf(field.getError()));
            assertTrue(field.hasFocus());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have some errors in your input!"));
            assertFalse(create.isFinishing());
            assertNull(Drive.value(ref(DB.tblMoves(), me, "job"), String.class));
            type(create, fields[i], values[i]);
        }
    }

    @Test
    public void regionTapPutsTheJobInItAndOpensThePost() throws Exception {
        String me = Drive.signUp();
        ref(DB.tblPeople(), me, "nationNode").setValue("ke");
        String code = "j" + System.nanoTime();
        ref(DB.tblJobs(), code).setValue(new Job(code, me, "Fix a roof", "Leaks", "Mombasa", "none", "ke", "none",
                "draft", "2", "Days", "40", "USD", "0", "0", "0", "0", "2024-05-01", "2030-01-01"));
        ref(DB.tblMoves(), me, "job").setValue(code);

        DivisionActivity division = Robolectric.setupActivity(DivisionActivity.class);
        idle();
        RecyclerView list = division.findViewById(R.id.recycler_view);
        List<String> kenya = new ArrayList<>();
        for (Region region : Drive.read(ref(DB.tblRegions()).orderByChild("nationNode").equalTo("ke"), Region.class)) {
            kenya.add(region.getTitle());
        }
        Collections.sort(kenya);
        assertTrue(kenya.contains("Mombasa"));
        assertEquals(kenya, titles(list));

        find(division.getWindow().getDecorView(), SearchView.class).setQuery("MOMB", false);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Collections.singletonList("Mombasa"), titles(list));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_title).performClick();
        idle();
        assertEquals("ke-mombasa", Drive.value(ref(DB.tblJobs(), code, "regionNode"), String.class));
        assertEquals(PostActivity.class.getName(),
                shadowOf(division).getNextStartedActivity().getComponent().getClassName());
    }

    private static DatabaseReference ref(String... path) {
        DatabaseReference ref = DBConn.getConn().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        return ref;
    }

    /** Lays the list out and returns the titles of its rows, sorted. */
    private static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.list_title)).getText().toString());
        }
        Collections.sort(titles);
        return titles;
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
}
