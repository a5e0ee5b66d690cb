package com.dorlatra.mobile.byday;

import android.content.Intent;

import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.LoginActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.type;
import static org.junit.Assert.assertEquals;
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
}
