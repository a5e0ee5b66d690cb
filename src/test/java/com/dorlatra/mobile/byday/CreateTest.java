/*
 * Robolectric tests that drive the job-posting flow through the Drive helpers, reading and writing
 * the database directly. One test fills the create form, picks a date in the dialog, and checks
 * the job stored under jobs and named by moves/uid/job. Another submits the form again and again,
 * filling one more field each time, to see each field's error in order. The third lists the
 * regions of the user's nation, filters them, and taps one to set the job's regionNode. It then
 * checks that the destroyed screen stops following the database. Each test signs up a fresh
 * account, so its moves and jobs never meet another test's.
 */
package com.dorlatra.mobile.byday;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlatra.mobile.byday.activities.CreateActivity;
import com.dorlatra.mobile.byday.activities.DivisionActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Posting a job and putting it in a region, and the post form's checks. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    @Test
    public void postAJobWritesADraftAndOpensRegions() {
        String me = signUp();
        // The written job is expected to carry this region and nation, as the second assertion on
        // the job checks.
        profile(me, "regionNode", "gh-ashanti", "nationNode", "gh");

        HomeActivity home = open(HomeActivity.class);
        tapMenu(home, R.id.menuCreate);
        CreateActivity create = next(home, CreateActivity.class);
        assertParent(create, HomeActivity.class);
        type(create, R.id.job_title, "Paint a fence");
        type(create, R.id.job_details, "Two coats, white");
        type(create, R.id.job_duration, "3");
        ((Spinner) create.findViewById(R.id.job_period)).setSelection(1);
        type(create, R.id.job_wage, "50");
        ((Spinner) create.findViewById(R.id.job_currency)).setSelection(2);
        type(create, R.id.job_location, "east legon");
        click(create, R.id.job_date_picker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2031, 0, 9) is 9 January 2031, which the form
        // shows as "2031-01-09".
        picker.updateDate(2031, 0, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main thread deliver the picked date to job_died before the field is read.
        idle();
        assertEquals("2031-01-09", text(create, R.id.job_died));
        click(create, R.id.btn_create_job);

        assertStarted(create, DivisionActivity.class);
        // The job's code is found through moves/me/job, which the create screen writes along with
        // the job itself.
        String code = value(ref("moves", me, "job"), String.class);
        Job job = jobOf(code);
        assertEquals(code, job.getNode());
        assertEquals(me, job.getUid());
        // The location is stored with each word capitalised and a trailing space, so "east legon"
        // becomes "East Legon ".
        assertEquals("Paint a fence|Two coats, white|3|Days|50|GBP|East Legon |2031-01-09",
                String.join("|", job.getTitle(), job.getDetails(), job.getDuration(), job.getPeriod(),
                        job.getWage(), job.getCurrency(), job.getLocate(), job.getDied()));
        // A new job is a draft with no image, takes its region and nation from the profile, and
        // starts at zero weight, likes, shares and bids.
        assertEquals("draft|none|gh-ashanti|gh|0|0|0|0", String.join("|", job.getStatus(), job.getImage(),
                job.getRegionNode(), job.getNationNode(), job.getWeight(), job.getLikes(), job.getShares(),
                job.getBids()));
    }

    @Test
    public void createChecksEachFieldInTurn() {
        String me = signUp();
        CreateActivity create = open(CreateActivity.class);
        // fields, errors and values are parallel: entry i is a field, the error it must show while
        // it is the first blank one, and the text that then fills it.
        int[] fields = {R.id.job_title, R.id.job_details, R.id.job_duration, R.id.job_wage, R.id.job_location,
                R.id.job_died};
        String[] errors = {"Enter job title!", "Enter job description!", "Enter hours of work!",
                "Enter hourly pay amount!", "Enter name of town, city or location!",
                "Enter date on which job expires!"};
        String[] values = {"Paint a fence", "Two coats", "3", "50", "Accra", "2031-01-09"};
        // On pass i, fields 0 to i-1 are filled, so field i is the first blank one. The screen
        // must flag it, focus it, toast, and stay open.
        for (int i = 0; i < fields.length; i++) {
            click(create, R.id.btn_create_job);
            EditText field = create.findViewById(fields[i]);
            assertEquals(errors[i], String.valueOf(field.getError()));
            assertTrue(field.hasFocus());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have some errors in your input!"));
            assertFalse(create.isFinishing());
            // A null moves/me/job shows that the failed submit wrote no move naming a job.
            assertNull(value(ref("moves", me, "job"), String.class));
            type(create, fields[i], values[i]);
        }
    }

    @Test
    public void regionTapPutsTheJobInItAndOpensThePost() {
        String me = signUp();
        profile(me, "nationNode", "ke");
        // The job starts with regionNode "none" in Kenya, so only the region tap can set
        // "ke-mombasa".
        String code = job(me, "Fix a roof", "draft", "regionNode", "none", "nationNode", "ke");

        DivisionActivity division = open(DivisionActivity.class);
        assertParent(division, PostActivity.class);
        List<String> kenya = new ArrayList<>();
        // The expected titles are read straight from regions with nationNode "ke", so the check
        // follows the stored data. Mombasa must be among them for the tap below.
        for (Region region : read(ref("regions").orderByChild("nationNode").equalTo("ke"), Region.class)) {
            kenya.add(region.getTitle());
        }
        Collections.sort(kenya);
        assertTrue(kenya.contains("Mombasa"));
        // Both sides are sorted because the order of the rows is not what is tested.
        assertEquals(kenya, sorted(texts(division, R.id.list_title)));

        // The upper-case query leaving only "Mombasa" shows that the filter matches part of a
        // title regardless of case.
        search(division, "MOMB");
        assertEquals(Collections.singletonList("Mombasa"), sorted(texts(division, R.id.list_title)));

        tap(division, R.id.list_title, "Mombasa");
        assertEquals("ke-mombasa", value(ref("jobs", code, "regionNode"), String.class));
        assertStarted(division, PostActivity.class);
        // A nation code unique to this run has no regions yet. The region written after the screen
        // is destroyed is then the only change its list could pick up.
        String nation = "zz" + System.nanoTime();
        profile(me, "nationNode", nation);
        assertUnwatchedOnDestroy(DivisionActivity.class, () -> ref("regions", nation + "-volta", "nationNode").setValue(nation));
    }
}
