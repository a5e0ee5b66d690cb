/*
 * Robolectric tests of UpdateActivity, the form for changing a posted job. The form must load the
 * stored job into its fields and spinners, write the edited values back, and refuse to save while
 * a field is empty or before the job has loaded. The job helper from Drive creates each job and
 * returns its code, and jobOf reads the stored job back by that code.
 */
package com.dorlatra.mobile.byday;

import android.widget.EditText;
import android.widget.Spinner;

import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.activities.UpdateActivity;
import com.dorlatra.mobile.byday.models.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updating my posted job, and the checks of the update form. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void updateLoadsTheJobAndWritesItsFields() {
        // Only title, status and currency are given here; the details, location, duration, wage
        // and expiry checked below come from the job helper.
        String code = job(signUp(), "Block laying", "draft", "currency", "EUR");
        UpdateActivity update = openUpdate();
        assertParent(update, PostActivity.class);
        assertEquals("Block laying", text(update, R.id.job_title));
        assertEquals("Mix and lay blocks", text(update, R.id.job_details));
        assertEquals("Tema", text(update, R.id.job_location));
        assertEquals("3", text(update, R.id.job_duration));
        assertEquals("50", text(update, R.id.job_wage));
        assertEquals("2030-12-31", text(update, R.id.job_died));
        assertEquals("Days", ((Spinner) update.findViewById(R.id.job_period)).getSelectedItem());
        assertEquals("EUR", ((Spinner) update.findViewById(R.id.job_currency)).getSelectedItem());

        type(update, R.id.job_title, "Wall plastering");
        type(update, R.id.job_wage, "80");
        type(update, R.id.job_location, "east legon");
        ((Spinner) update.findViewById(R.id.job_period)).setSelection(2);
        ((Spinner) update.findViewById(R.id.job_currency)).setSelection(1);
        click(update, R.id.btn_create_job);

        Job job = jobOf(code);
        assertEquals("Wall plastering", job.getTitle());
        assertEquals("Mix and lay blocks", job.getDetails());
        assertEquals("80", job.getWage());
        // Location is proper-cased and gains a trailing space, while title keeps its typed case.
        // Fields left alone, such as details and the draft status, keep their stored values.
        assertEquals("East Legon ", job.getLocate());
        assertEquals("Weeks", job.getPeriod());
        assertEquals("USD", job.getCurrency());
        assertEquals("draft", job.getStatus());
        assertStarted(update, PostActivity.class);
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateRefusesEachEmptyField() {
        String code = job(signUp(), "Block laying", "draft");
        UpdateActivity update = openUpdate();
        // With 99 in the wage field, a save that got through any pass would store 99, and the
        // final check for 50 would catch it.
        type(update, R.id.job_wage, "99");
        int[] fields = {R.id.job_title, R.id.job_details, R.id.job_duration, R.id.job_wage, R.id.job_location,
                R.id.job_died};
        String[] errors = {"Enter job title!", "Enter job description!", "Enter hours of work!",
                "Enter hourly pay amount!", "Enter name of town, city or location!", "Enter date on which job expires!"};
        for (int i = 0; i < fields.length; i++) {
            EditText field = update.findViewById(fields[i]);
            String kept = field.getText().toString();
            field.setText("");
            click(update, R.id.btn_create_job);
            assertEquals(errors[i], field.getError().toString());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have some errors in your input!"));
            assertNull(shadowOf(update).getNextStartedActivity());
            field.setText(kept);
            // Each field gets its text back and loses its error, so the next pass sees only its
            // own fault.
            field.setError(null);
        }
        // Saving before the job has loaded writes nothing
        UpdateActivity early = loading(UpdateActivity.class);
        for (int field : fields) {
            type(early, field, "7");
        }
        click(early, R.id.btn_create_job);
        assertNull(shadowOf(early).getNextStartedActivity());
        // Typing 7 into every field still starts nothing and leaves the stored wage at 50.
        assertEquals("50", jobOf(code).getWage());
    }

    /**
     * Opens the form and then calls clearStarted, as the edit tests do for EditActivity.
     */
    private static UpdateActivity openUpdate() {
        UpdateActivity update = open(UpdateActivity.class);
        clearStarted();
        return update;
    }
}
