/*
 * Robolectric tests for sign in, sign up, password reset and account deletion, driven through the
 * static helpers imported from Drive. Each test makes a new email, acts on the screens, then
 * checks the activity started next, the latest toast, field errors, database nodes and the
 * FirebaseAuth user. loginChecks and registerChecks walk tables of bad input, one row per local
 * check. Each row expects the sign-in or sign-up to stop at that check and leave no user. The
 * private login helper signs out and forgets the screens started before filling the form, so each
 * call starts from the same state.
 */
package com.dorlatra.mobile.byday;

import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.DeleteActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.LoginActivity;
import com.dorlatra.mobile.byday.activities.RegisterActivity;
import com.dorlatra.mobile.byday.activities.ResetActivity;
import com.dorlatra.mobile.byday.activities.SettingsActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Card;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Person;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign in, sign up, reset password, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signInOpensHomeAndWritesWelcomeBack() {
        String email = newEmail();
        String uid = signUp("kofi mensah", email, "secret123");
        LoginActivity login = login(email, "secret123");

        assertStarted(login, HomeActivity.class);
        // The signed-in user must be the same account signUp created, not just any user.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The welcome-back info must be owned by the system id that DBConn provides, not by the
        // user.
        assertTrue(hasInfo(uid, new DBConn().idSys(), "Welcome back"));
    }

    @Test
    public void signUpWritesDraftPersonAndWelcome() {
        String email = newEmail();
        // The email is padded with spaces and upper-cased. The assertions below expect the plain
        // address stored, and the name stored as "Kofi Mensah " with a trailing space.
        RegisterActivity register = register("kofi mensah", " " + email.toUpperCase() + " ", "secret123");
        assertStarted(register, HomeActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Person p = value(ref("people", uid), Person.class);
        assertArrayEquals(new String[]{uid, "Kofi Mensah ", email, "draft", "public"},
                new String[]{p.getUid(), p.getName(), p.getEmail(), p.getStatus(), p.getDisplay()});
        // The eleven optional profile fields must each hold the literal string "none", not null or
        // an empty string.
        for (String none : new String[]{p.getGender(), p.getPhone(), p.getLocation(), p.getRegionNode(), p.getNationNode(),
                p.getLevel(), p.getCareer(), p.getSkills(), p.getSpoken(), p.getPhoto(), p.getNotes()}) {
            assertEquals("none", none);
        }
        List<Info> infos = infos(uid);
        // Exactly one info after sign-up: the welcome message, owned by the system id.
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getBody().startsWith("Welcome to Byday Market"));
        assertEquals(new DBConn().idSys(), infos.get(0).getOwner());
    }

    @Test
    public void resetPasswordFromLogin() {
        String email = newEmail();
        signUp("kofi mensah", email, "secret123");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open(LoginActivity.class);
        // Forgetting earlier starts means next() finds the ResetActivity opened by the tap below.
        clearStarted();
        click(login, R.id.btn_reset_password);
        ResetActivity reset = next(login, ResetActivity.class);
        // "nobody" plus the address is still well formed, so it passes the local checks. The
        // failure then comes from the auth service, and no activity is started.
        type(reset, R.id.reset_email, "nobody" + email);
        click(reset, R.id.btn_reset);
        assertEquals("Failed to send reset email!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());

        type(reset, R.id.reset_email, email);
        click(reset, R.id.btn_reset);
        assertEquals("We have sent you instructions to reset your password!", ShadowToast.getTextOfLatestToast());
        assertStarted(reset, LoginActivity.class);
    }

    @Test
    public void deleteAccountFromSettings() {
        String email = newEmail();
        String uid = signUp("kofi mensah", email, "secret123");
        // The card is written directly so the test can check that deleting the account removes it
        // too.
        ref("people-cards", uid).setValue(new Card(uid));
        SettingsActivity settings = open(SettingsActivity.class);
        clearStarted();
        click(settings, R.id.delete_title);
        DeleteActivity delete = next(settings, DeleteActivity.class);
        click(delete, R.id.btn_delete);
        yes();

        assertStarted(delete, LoginActivity.class);
        assertNull(value(ref("people", uid), Person.class));
        assertNull(value(ref("people-cards", uid), Card.class));
        // After deletion no user is signed in, and the old email and password can no longer sign
        // in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123").isSuccessful());
    }

    /** Each check of the sign-in form stops the sign-in and marks its field; a wrong password is refused. */
    @Test
    public void loginChecks() {
        String email = newEmail();
        signUp("kofi mensah", email, "secret123");
        // Each row holds the email, the password, the field expected to carry the error, and the
        // message. "kofi@example" has '@' but no dot. "abc12" has 5 characters, below the password
        // length check.
        Object[][] cases = {
                {"", "secret123", R.id.email, "Enter email address!"},
                {"kofi.example.com", "secret123", R.id.email, "Email address is missing the '@' sign!"},
                {"kofi@example", "secret123", R.id.email, "Email address is missing the 'dot (.)' sign!"},
                {email, "", R.id.password, "Enter password!"},
                {email, "abc12", R.id.password, "Password must be more than 6 characters!"},
        };
        for (Object[] c : cases) {
            LoginActivity login = login((String) c[0], (String) c[1]);
            // getError returns a CharSequence, and String.valueOf turns it into a String for
            // comparison, giving "null" if no error is set.
            assertEquals(c[3], String.valueOf(((TextView) login.findViewById((Integer) c[2])).getError()));
            assertEquals("Login failed! Please correct the errors and try again.", ShadowToast.getTextOfLatestToast());
            // No row may leave a user signed in, which holds because login() signs out before each
            // try.
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        // A well-formed but wrong password passes every local check and is refused by the auth
        // service, so the toast comes from the txt_auth_failed resource.
        LoginActivity login = login(email, "wrong123");
        assertEquals(login.getString(R.string.txt_auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Each check of the sign-up form stops the sign-up and marks its field; a taken email is refused. */
    @Test
    public void registerChecks() {
        String email = newEmail();
        signUp("kofi mensah", email, "secret123");
        // Each row holds the name, email, password, field id and message. "kofi" is a single word,
        // so it fails the full-name check while the other fields stay valid.
        Object[][] cases = {
                {"", email, "secret123", R.id.user_name, "Enter your full name!"},
                {"kofi", email, "secret123", R.id.user_name, "Please enter your valid full name!"},
                {"kofi mensah", "", "secret123", R.id.user_email, "Enter email address!"},
                {"kofi mensah", "kofi.example.com", "secret123", R.id.user_email, "Email address is missing the '@' sign!"},
                {"kofi mensah", "kofi@example", "secret123", R.id.user_email, "Email address is missing the 'dot (.)' sign!"},
                {"kofi mensah", email, "", R.id.user_password, "Enter password!"},
                {"kofi mensah", email, "abc12", R.id.user_password, "Password too short, enter minimum 6 characters!"},
        };
        for (Object[] c : cases) {
            RegisterActivity register = register((String) c[0], (String) c[1], (String) c[2]);
            assertEquals(c[4], String.valueOf(((TextView) register.findViewById((Integer) c[3])).getError()));
            assertEquals("Account registration failed! Please try again later.", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        // The same email was already signed up at the start of the test, so the service refuses it
        // and no screen is started.
        RegisterActivity register = register("kofi mensah", email, "secret123");
        assertEquals(register.getString(R.string.txt_auth_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        // A password of spaces alone is refused by the account service itself, and the wait ends
        register = register("kofi mensah", newEmail(), "        ");
        assertEquals(register.getString(R.string.txt_auth_error), ShadowToast.getTextOfLatestToast());
        // The latest dialog must be closed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Fills the sign-in screen, signed out and with the screens started forgotten, and taps sign in. */
    private static LoginActivity login(String email, String password) {
        // Signing out first means every call starts with no user, which the null-user checks in
        // loginChecks rely on.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open(LoginActivity.class);
        // Clearing the started list means getNextStartedActivity afterwards only sees what this
        // sign-in attempt opened.
        clearStarted();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        return login;
    }
}
