package com.dorlatra.mobile.byday;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.ContactActivity;
import com.dorlatra.mobile.byday.activities.DeleteActivity;
import com.dorlatra.mobile.byday.activities.EditActivity;
import com.dorlatra.mobile.byday.activities.LoginActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.activities.PhoneActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.activities.ResetActivity;
import com.dorlatra.mobile.byday.activities.SettingsActivity;
import com.dorlatra.mobile.byday.models.Card;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.text;
import static com.dorlatra.mobile.byday.JobTest.answer;
import static com.dorlatra.mobile.byday.JobTest.db;
import static com.dorlatra.mobile.byday.JobTest.dialog;
import static com.dorlatra.mobile.byday.JobTest.hasInfo;
import static com.dorlatra.mobile.byday.JobTest.next;
import static com.dorlatra.mobile.byday.JobTest.row;
import static com.dorlatra.mobile.byday.JobTest.settle;
import static com.dorlatra.mobile.byday.JobTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile's share menu and the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aLiveProfileSharesItsCardAndListsTheCards() {
        // Names of their own, since the cards of every test's people are listed
        String tag = "" + System.nanoTime();
        String other = Drive.signUp("kwame " + tag, Drive.newEmail(), "secret123");
        Robolectric.setupActivity(ContactActivity.class);
        settle();
        String uid = Drive.signUp("ama " + tag, Drive.newEmail(), "secret123");
        JobTest.fillProfile(uid);

        // The profile publishes itself once its fields are filled, and shows it when opened again
        Robolectric.setupActivity(ProfileActivity.class);
        settle();
        assertEquals("live", Drive.value(db().child("people").child(uid).child("status"), String.class));
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        settle();
        assertEquals("live", text(profile, R.id.prof_status));

        tapMenu(profile, R.id.menuShare);
        ContactActivity contact = next(profile, ContactActivity.class);
        assertEquals(uid, Drive.value(db().child("people-cards").child(uid), Card.class).getUid());
        RecyclerView cards = contact.findViewById(R.id.recycler_view);
        row(cards, R.id.person_name, "Ama " + tag + " ");
        row(cards, R.id.person_name, "Kwame " + tag + " ").findViewById(R.id.person_name).performClick();
        settle();
        assertEquals(PersonActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        assertEquals(other, Drive.value(db().child("moves").child(uid).child("person"), String.class));
    }

    @Test
    public void aDraftProfileIsAskedToUpdateBeforeSharing() {
        String uid = Drive.signUp();
        db().child("people").child(uid).child("phone").setValue("+233244123456");

        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        settle();
        assertEquals("draft", text(profile, R.id.prof_status));
        tapMenu(profile, R.id.menuShare);
        AlertDialog dialog = dialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("To share your card to potential customers, employees or sponsors, you must update your profile."));
        answer(dialog, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(Drive.value(db().child("people-cards").child(uid), Card.class));
    }

    @Test
    public void settingsRowsChangeTheEmailAndOpenPhonePasswordAndDelete() {
        String uid = Drive.signUp();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settle();

        click(settings, R.id.email_title);
        String email = Drive.newEmail();
        answer(dialog(), email, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Email address updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(email, Drive.value(db().child("people").child(uid).child("email"), String.class));

        click(settings, R.id.phone_caption);
        assertEquals(PhoneActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.id.pass_img);
        assertEquals(ResetActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.id.delete_title);
        assertEquals(DeleteActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenWritesAnInfoSignsOutAndOpensSignIn() {
        String uid = Drive.signUp();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settle();

        click(settings, R.id.logout_title);
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(hasInfo(uid, "byday-market", "Your account was logout of a device"));
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
