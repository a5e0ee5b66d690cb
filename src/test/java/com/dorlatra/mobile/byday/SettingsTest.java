/*
 * Robolectric tests of the share item on the profile menu, the contact list it leads to, and the
 * settings rows for email, phone, password, deletion and logout. Tests sign up through the Drive
 * helpers, seed the in-memory database, open screens, answer dialogs and read toasts, then check
 * both the screen and the stored nodes. Sharing depends on the status ProfileActivity writes when
 * opened: a live profile publishes a card under people-cards, and a draft is first asked to
 * update. The email row goes through the auth stub's updateEmail, so which addresses are accepted
 * follows its format and ownership checks.
 */
package com.dorlatra.mobile.byday;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dorlatra.mobile.byday.activities.ContactActivity;
import com.dorlatra.mobile.byday.activities.DeleteActivity;
import com.dorlatra.mobile.byday.activities.EditActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile's share menu and the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aLiveProfileSharesItsCardAndListsTheCards() {
        // Names of their own, since the cards of every test's people are listed
        String tag = "" + System.nanoTime();
        String other = signUp("kwame " + tag, newEmail(), "secret123");
        open(ContactActivity.class);
        String uid = signUp("ama " + tag, newEmail(), "secret123");
        profile(uid, FILLED);
        profile(uid, "phone", "+233244123456");

        // The profile publishes itself once its fields are filled, and shows what it wrote
        ProfileActivity profile = open(ProfileActivity.class);
        assertEquals("live", value(ref("people", uid, "status"), String.class));
        assertEquals("live", text(profile, R.id.prof_status));

        tapMenu(profile, R.id.menuShare);
        // The stub tree keeps keys sorted, and zz followed by digits sorts after every lowercase
        // hex uid from the auth stub, so this card is the one looked for in the last row below.
        ref("people-cards", "zz" + tag).setValue(new Card("zz" + tag)); // a card with no profile
        ContactActivity contact = next(profile, ContactActivity.class);
        // Sharing writes the sharer's card at people-cards/<uid>, and the card carries that same
        // uid.
        assertEquals(uid, value(ref("people-cards", uid), Card.class).getUid());
        row(contact, R.id.person_name, "Ama " + tag + " ");
        // A card whose uid has no people entry still gets a row, with an empty name.
        assertEquals("", text(rebound(contact, 0, count(contact) - 1), R.id.person_name));
        tap(contact, R.id.person_name, "Kwame " + tag + " ");
        assertStarted(contact, PersonActivity.class);
        // Tapping a row records the tapped person's uid under moves/<uid>/person, the node
        // PersonActivity reads.
        assertEquals(other, value(ref("moves", uid, "person"), String.class));
    }

    @Test
    public void aDraftProfileIsAskedToUpdateBeforeSharing() {
        String uid = signUp();
        profile(uid, "phone", "+233244123456");

        ProfileActivity profile = open(ProfileActivity.class);
        // With only a phone stored, the profile fields are unfilled, so opening the profile shows
        // draft.
        assertEquals("draft", text(profile, R.id.prof_status));
        tapMenu(profile, R.id.menuShare);
        AlertDialog dialog = dialog();
        assertTrue(text(dialog, android.R.id.message)
                .startsWith("To share your card to potential customers, employees or sponsors, you must update your profile."));
        answer(dialog, null, DialogInterface.BUTTON_POSITIVE);
        assertStarted(profile, EditActivity.class);
        // Agreeing to update leads to the edit form and writes no card.
        assertNull(value(ref("people-cards", uid), Card.class));
    }

    @Test
    public void settingsRowsChangeTheEmailAndOpenPhonePasswordAndDelete() {
        String uid = signUp();
        SettingsActivity settings = open(SettingsActivity.class);
        assertParent(settings, HomeActivity.class);

        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // An empty string and text with no at sign both fail the email pattern that updateEmail
        // checks, so the toast reports failure and the account keeps its address.
        for (String bad : new String[]{"", "not an email"}) {
            click(settings, R.id.email_title);
            answer(dialog(), bad, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Failed to update email address!", ShadowToast.getTextOfLatestToast());
            assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        }
        click(settings, R.id.email_title);
        email = newEmail();
        answer(dialog(), email, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Email address updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // A successful change is also written to the profile's email node.
        assertEquals(email, value(ref("people", uid, "email"), String.class));

        click(settings, R.id.phone_caption);
        assertStarted(settings, PhoneActivity.class);
        click(settings, R.id.pass_img);
        assertStarted(settings, ResetActivity.class);
        click(settings, R.id.delete_title);
        assertStarted(settings, DeleteActivity.class);
    }

    @Test
    public void logoutAsksThenWritesAnInfoSignsOutAndOpensSignIn() {
        String uid = signUp();
        SettingsActivity settings = open(SettingsActivity.class);

        click(settings, R.id.logout_title);
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logging out also leaves a message for the account, which hasInfo finds by the
        // byday-market name and its text.
        assertTrue(hasInfo(uid, "byday-market", "Your account was logout of a device"));
        assertStarted(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
    }
}
