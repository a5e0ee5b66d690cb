package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.DeleteActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.LoginActivity;
import com.dorlatra.mobile.byday.activities.RegisterActivity;
import com.dorlatra.mobile.byday.activities.ResetActivity;
import com.dorlatra.mobile.byday.activities.SettingsActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Person;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.type;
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
        String email = Drive.newEmail();
        String uid = Drive.signUp("kofi mensah", email, "secret123");
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret123");
        click(login, R.id.btn_login);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        DBConn db = new DBConn();
        List<Info> infos = Drive.read(DBConn.getConn().getReference().child(db.tblInfos())
                .orderByChild("uid").equalTo(uid), Info.class);
        boolean welcomeBack = false;
        for (Info info : infos) {
            welcomeBack |= info.getBody().startsWith("Welcome back") && info.getOwner().equals(db.idSys());
        }
        assertTrue(welcomeBack);
    }

    @Test
    public void signUpWritesDraftPersonAndWelcome() {
        FirebaseAuth.getInstance().signOut();
        String email = Drive.newEmail();
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        drain();
        type(register, R.id.user_name, "kofi mensah");
        type(register, R.id.user_email, " " + email.toUpperCase() + " ");
        type(register, R.id.user_password, "secret123");
        click(register, R.id.sign_up_button);

        assertStarted(register, HomeActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DBConn db = new DBConn();
        Person person = Drive.value(DBConn.getConn().getReference().child(db.tblPeople()).child(uid), Person.class);
        assertEquals(uid, person.getUid());
        assertEquals("Kofi Mensah ", person.getName());
        assertEquals(email, person.getEmail());
        assertEquals("draft", person.getStatus());
        assertEquals("public", person.getDisplay());
        for (String field : new String[]{person.getGender(), person.getPhone(), person.getLocation(), person.getRegionNode(),
                person.getNationNode(), person.getLevel(), person.getCareer(), person.getSkills(), person.getSpoken(),
                person.getPhoto(), person.getNotes()}) {
            assertEquals("none", field);
        }
        assertTrue(person.getCode().startsWith("BDP"));
        List<Info> infos = Drive.read(DBConn.getConn().getReference().child(db.tblInfos())
                .orderByChild("uid").equalTo(uid), Info.class);
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getBody().startsWith("Welcome to Byday Market"));
        assertEquals(db.idSys(), infos.get(0).getOwner());
    }

    @Test
    public void resetPasswordFromLogin() {
        String email = Drive.newEmail();
        Drive.signUp("kofi mensah", email, "secret123");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        drain();
        click(login, R.id.btn_reset_password);
        Intent next = assertStarted(login, ResetActivity.class);

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, next).setup().get();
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
        String email = Drive.newEmail();
        String uid = Drive.signUp("kofi mensah", email, "secret123");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        drain();
        click(settings, R.id.delete_title);
        Intent next = assertStarted(settings, DeleteActivity.class);

        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class, next).setup().get();
        click(delete, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();

        assertStarted(delete, LoginActivity.class);
        assertNull(Drive.value(DBConn.getConn().getReference().child(new DBConn().tblPeople()).child(uid), Person.class));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123").isSuccessful());
    }

    /** Each check of the sign-in form stops the sign-in and marks its field; a wrong password is refused. */
    @Test
    public void loginChecks() {
        String email = Drive.newEmail();
        Drive.signUp("kofi mensah", email, "secret123");
        FirebaseAuth.getInstance().signOut();
        String[][] cases = {
                {"", "secret123", "Enter email address!", "email"},
                {"kofi.example.com", "secret123", "Email address is missing the '@' sign!", "email"},
                {"kofi@example", "secret123", "Email address is missing the 'dot (.)' sign!", "email"},
                {email, "", "Enter password!", "password"},
                {email, "abc12", "Password must be more than 6 characters!", "password"},
        };
        for (String[] c : cases) {
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            type(login, R.id.email, c[0]);
            type(login, R.id.password, c[1]);
            click(login, R.id.btn_login);
            TextView field = login.findViewById(c[3].equals("email") ? R.id.email : R.id.password);
            assertEquals(c[2], String.valueOf(field.getError()));
            assertEquals("Login failed! Please correct the errors and try again.", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        drain();
        type(login, R.id.email, email);
        type(login, R.id.password, "wrong123");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.txt_auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Each check of the sign-up form stops the sign-up and marks its field; a taken email is refused. */
    @Test
    public void registerChecks() {
        String email = Drive.newEmail();
        Drive.signUp("kofi mensah", email, "secret123");
        FirebaseAuth.getInstance().signOut();
        String[][] cases = {
                {"", email, "secret123", "Enter your full name!"},
                {"kofi", email, "secret123", "Please enter your valid full name!"},
                {"kofi mensah", "", "secret123", "Enter email address!"},
                {"kofi mensah", "kofi.example.com", "secret123", "Email address is missing the '@' sign!"},
                {"kofi mensah", "kofi@example", "secret123", "Email address is missing the 'dot (.)' sign!"},
                {"kofi mensah", email, "", "Enter password!"},
                {"kofi mensah", email, "abc12", "Password too short, enter minimum 6 characters!"},
        };
        int[] fields = {R.id.user_name, R.id.user_name, R.id.user_email, R.id.user_email, R.id.user_email,
                R.id.user_password, R.id.user_password};
        for (int i = 0; i < cases.length; i++) {
            RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
            type(register, R.id.user_name, cases[i][0]);
            type(register, R.id.user_email, cases[i][1]);
            type(register, R.id.user_password, cases[i][2]);
            click(register, R.id.sign_up_button);
            assertEquals(cases[i][3], String.valueOf(((TextView) register.findViewById(fields[i])).getError()));
            assertEquals("Account registration failed! Please try again later.", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        drain();
        type(register, R.id.user_name, "kofi mensah");
        type(register, R.id.user_email, email);
        type(register, R.id.user_password, "secret123");
        click(register, R.id.sign_up_button);
        assertEquals(register.getString(R.string.txt_auth_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /** Forgets the screens started so far (the record is shared by all activities). */
    private static void drain() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static Intent assertStarted(Activity from, Class<? extends Activity> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }
}
