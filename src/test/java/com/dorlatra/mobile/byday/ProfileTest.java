/*
 * Robolectric tests of the profile screens, run against the in-memory Firebase stubs through the
 * static Drive helpers. Each test signs up fresh accounts, writes profile values straight into the
 * database, opens an activity, and then compares its views and the stored nodes. Two nodes link
 * accounts to screens: people/<uid> holds a profile, and moves/<uid>/person names the profile that
 * PersonActivity shows. ProfileActivity needs a stored phone before it shows anything, and it
 * writes the draft or live status itself when opened, so tests store a phone first and read the
 * status only after opening it. The stub database keeps its tree for the whole process, so tests
 * rely on new uids and unique keys rather than an emptied store.
 */
package com.dorlatra.mobile.byday;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.EditActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.activities.PhoneActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Person;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A person's profile: someone else's, my own, its photo and its editing. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The second signUp leaves that account as the current user, because the auth stub sets
     * currentUser on every sign-up. Its moves/<uid>/person node is then pointed at the first
     * account's uid for PersonActivity to load.
     */
    @Test
    public void viewAPersonShowsProfileRegionAndNation() {
        String pid = signUp("kofi mensah", newEmail(), "secret123");
        profile(pid, FILLED);
        String uid = signUp();
        ref("moves", uid, "person").setValue(pid);

        PersonActivity person = open(PersonActivity.class);
        assertParent(person, HomeActivity.class);
        // Name and career pass through DBConn.toProper, which ends every word with a space, so the
        // expected text keeps the trailing blank. Region and nation are expected without one.
        assertEquals("Kofi Mensah ", text(person, R.id.prof_name));
        assertEquals("Carpenter ", text(person, R.id.prof_career));
        assertEquals("Greater Accra", text(person, R.id.prof_region));
        assertEquals("Ghana", text(person, R.id.prof_nation));

        // No person picked yet, or the one picked since deleted: the screen stays empty
        ref("moves", uid).removeValue();
        assertEquals("", text(open(PersonActivity.class), R.id.prof_name));
        // A nanoTime suffix gives a uid that no account has, as for a person deleted after being
        // picked; the name must stay empty, just as when the node is missing.
        ref("moves", uid, "person").setValue("gone" + System.nanoTime());
        assertEquals("", text(open(PersonActivity.class), R.id.prof_name));
    }

    @Test
    public void myProfileShowsItAndSendsToPhoneWithoutOne() {
        String email = newEmail();
        String uid = signUp("kofi mensah", email, "secret123");
        clearStarted();
        // The new account has no phone stored yet, so opening the profile sends the user to
        // PhoneActivity and finishes the profile screen instead of showing it.
        ProfileActivity profile = open(ProfileActivity.class);
        assertStarted(profile, PhoneActivity.class);
        assertTrue(profile.isFinishing());

        profile(uid, FILLED);
        profile(uid, "phone", "+233244123456");
        profile = open(ProfileActivity.class);
        assertParent(profile, HomeActivity.class);
        assertEquals("Kofi Mensah ", text(profile, R.id.prof_name));
        assertEquals(email, text(profile, R.id.prof_email));
        assertEquals("+233244123456", text(profile, R.id.prof_phone));
        assertEquals("Greater Accra", text(profile, R.id.prof_region));
        assertEquals("Ghana", text(profile, R.id.prof_nation));
        // The test never writes status itself: opening the profile works it out from the stored
        // fields and writes live back to people/<uid>/status.
        assertEquals("live", value(ref("people", uid, "status"), String.class));
        // No next activity means the screen stayed open this time rather than redirecting as it
        // did before the phone was stored.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /** "live" needs region, nation, location, level, career, skills and spoken; any one "none" makes it "draft". */
    @Test
    public void profileStatusRule() {
        String uid = signUp();
        // Without a stored phone, ProfileActivity hands over to PhoneActivity instead of computing
        // the status.
        profile(uid, "phone", "+233244123456");
        // FILLED alternates field names and values, so its even indexes are names. Each pass
        // blanks one field with none, and the last pass, where i equals FILLED.length, blanks
        // nothing. With two pairs, i would run 0, 2 and 4, giving draft, draft, live.
        for (int i = 0; i <= FILLED.length; i += 2) {
            // Rewriting all of FILLED each pass restores the field blanked on the previous pass,
            // so only this pass's field reads none.
            profile(uid, FILLED);
            if (i < FILLED.length) {
                profile(uid, FILLED[i], "none");
            }
            open(ProfileActivity.class);
            assertEquals(FILLED.length > i ? "draft" : "live", value(ref("people", uid, "status"), String.class));
        }
    }

    /**
     * Tapping the photo starts an image chooser, and the picked content Uri makes the screen ask
     * for storage permission. Granting it starts CropImageActivity, and the crop result is
     * uploaded and its location stored under people/<uid>/photo. Native graphics lets
     * BitmapFactory and the cropper work on real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotoIsPickedCroppedAndUploaded() throws Exception {
        String uid = signUp();
        profile(uid, "phone", "+233244123456");
        ProfileActivity profile = open(ProfileActivity.class);
        ShadowActivity screen = shadowOf(profile);
        click(profile, R.id.prof_photo);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);

        // Another app's image, as a gallery gives it: reading it needs the storage permission.
        File png = File.createTempFile("picked", ".png");
        // A real PNG is written because the cropper decodes the bytes registered for the Uri
        // below.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://gallery.example/images/" + uid);
        shadowOf(profile.getContentResolver()).registerInputStream(image, new FileInputStream(png));
        // Passing the chooser's own intent lets Robolectric match this reply to the request code
        // recorded for it.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                screen.getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric records the permission request but does not answer it, so the test grants
        // the permission and then calls the callback with the code the activity asked with.
        profile.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is built as its own activity from the intent the profile sent, and whatever
        // result it holds after setup goes back to the profile unchanged.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        // The upload is a file named by the uid under storage-bucket/photos in the temp directory,
        // and the stored photo value is that file's Uri.
        File stored = new File(System.getProperty("java.io.tmpdir"), "storage-bucket/photos/" + uid);
        assertEquals(Uri.fromFile(stored).toString(), value(ref("people", uid, "photo"), String.class));
        Bitmap uploaded = BitmapFactory.decodeFile(stored.getPath());
        // The source image was 40 by 30 and the stored one is 680 by 680, so the flow resizes the
        // photo to a fixed square rather than keeping the picked size.
        assertEquals(680, uploaded.getWidth());
        assertEquals(680, uploaded.getHeight());

        // An upload that cannot be stored is told of
        stored.delete();
        // A directory now sits where the upload file must go, so writing it fails; the same crop
        // result is then delivered again to reach the failure toast.
        stored.mkdir();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertEquals("Failed to upload profile photo!", ShadowToast.getTextOfLatestToast());
        stored.delete();
    }

    @Test
    public void editProfileWritesNineFields() {
        String uid = signUp("kofi mensah", newEmail(), "secret123");
        EditActivity edit = open(EditActivity.class);
        clearStarted();
        assertEquals("Kofi Mensah ", text(edit, R.id.prof_name));
        type(edit, R.id.prof_name, "kofi mensah boateng");
        type(edit, R.id.prof_location, "kumasi");
        type(edit, R.id.prof_career, "carpenter");
        type(edit, R.id.prof_skills, "roofing and doors");
        type(edit, R.id.prof_spoken, "twi english");
        type(edit, R.id.prof_notes, "I build things.");
        ((Spinner) edit.findViewById(R.id.prof_gender)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.prof_educate)).setSelection(6);
        ((Spinner) edit.findViewById(R.id.prof_display)).setSelection(1);
        click(edit, R.id.btn_prof_update);

        // Name, location, career, skills and spoken come back proper-cased with a trailing space,
        // while notes keeps its typed text. Spinner positions 1, 6 and 1 gave Female, University
        // and private, counted in the lists as the screen ordered them for this account's stored
        // values.
        Person p = value(ref("people", uid), Person.class);
        assertArrayEquals(new String[]{"Kofi Mensah Boateng ", "Female", "Kumasi ", "University", "Carpenter ",
                "Roofing And Doors ", "Twi English ", "I build things.", "private"}, new String[]{p.getName(), p.getGender(),
                p.getLocation(), p.getLevel(), p.getCareer(), p.getSkills(), p.getSpoken(), p.getNotes(), p.getDisplay()});
        // A successful update moves on to ProfileActivity.
        assertStarted(edit, ProfileActivity.class);
    }

    /** Each check stops the update and marks its field; "none" counts as empty. */
    @Test
    public void editChecks() {
        String uid = signUp();
        EditActivity edit = open(EditActivity.class);
        clearStarted();
        // the field, its bad value (the loaded "none" or empty), the error; it is then fixed for the next check
        Object[][] cases = {
                {R.id.prof_name, "", "Enter your legal full name!"},
                {R.id.prof_location, "none", "Enter your town, city or location!"},
                {R.id.prof_career, "", "Enter your current career or job title!"},
                {R.id.prof_skills, "none", "Enter your skills and expertise!"},
                {R.id.prof_spoken, "", "Enter the languages you can speak or write!"},
                {R.id.prof_notes, "none", "Briefly describe yourself!"},
        };
        // Each pass sets only its own field to the bad value and, after the checks, to ok value,
        // so the fields of earlier cases hold good text on later passes.
        for (Object[] c : cases) {
            int field = (Integer) c[0];
            type(edit, field, (String) c[1]);
            click(edit, R.id.btn_prof_update);
            // String.valueOf turns a missing error into the text null, so a field without an error
            // fails the comparison instead of throwing.
            assertEquals(c[2], String.valueOf(((TextView) edit.findViewById(field)).getError()));
            assertEquals("You have some errors in your input! Please correct them try again later.",
                    ShadowToast.getTextOfLatestToast());
            type(edit, field, "ok value");
        }
        assertNull(shadowOf(edit).getNextStartedActivity());
        // Location still reads none, so no refused click wrote to the profile.
        assertEquals("none", value(ref("people", uid, "location"), String.class));
    }

    /** The spinners put the stored value first; "none" gives Male, the first level and private. */
    @Test
    public void editSpinnersOrderedByStoredValue() {
        String uid = signUp();
        profile(uid, "display", "none");
        assertSpinners("Male", "Informal", "private");
        profile(uid, "gender", "Female", "level", "Polytechnic", "display", "public");
        assertSpinners("Female", "Polytechnic", "public");
        // This call does not write level, so it keeps Polytechnic from the call before; profile
        // changes only the fields it is given.
        profile(uid, "gender", "Male", "display", "private");
        assertSpinners("Male", "Polytechnic", "private");
    }

    @Test
    public void toProperCapitalisesEachWord() {
        DBConn db = new DBConn();
        assertEquals("Ama Owusu ", db.toProper("ama owusu"));
        assertEquals("Kofi ", db.toProper("kofi"));
        // Only the first letter of each word is raised and the rest is kept, so mcDonald becomes
        // McDonald.
        assertEquals("McDonald Road ", db.toProper("mcDonald road"));
        // A double space yields no empty word: the output has one space between words and one at
        // the end, as with a single space.
        assertEquals("Ama Owusu ", db.toProper("ama  owusu"));
    }

    /**
     * Each call opens a new edit screen, so the spinners are rebuilt from what was last stored.
     */
    private static void assertSpinners(String gender, String level, String display) {
        EditActivity edit = open(EditActivity.class);
        assertEquals(gender, ((Spinner) edit.findViewById(R.id.prof_gender)).getSelectedItem());
        assertEquals(level, ((Spinner) edit.findViewById(R.id.prof_educate)).getSelectedItem());
        assertEquals(display, ((Spinner) edit.findViewById(R.id.prof_display)).getSelectedItem());
    }
}
