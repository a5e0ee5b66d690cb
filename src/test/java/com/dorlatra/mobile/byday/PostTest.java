/*
 * Robolectric tests for the owner's side of a job: the post screen, its photo, its bidders and
 * hiring one of them. Each test signs up the owner last, creates a job for them with job() and
 * opens PostActivity through openPost, which shows that job. The menu actions are confirmed
 * through a dialog with yes() and checked by reading the job's status, the owner's notices and the
 * bid records back. Jobs made with no extra fields show Ashanti, Ghana, GHS50 an hour and 3 days.
 */
package com.dorlatra.mobile.byday;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.dorlatra.mobile.byday.activities.BidderActivity;
import com.dorlatra.mobile.byday.activities.DivisionActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.activities.UpdateActivity;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Move;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing my posted job: the post screen, its photo, its bidders and hiring one. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Test
    public void managePostPublishesClosesSharesEditsAndDeletes() {
        // The bidder is signed up first; the owner, signed up last, is the account the screens run
        // as.
        String bidder = signUp();
        String uid = signUp();
        liveProfile(uid);
        // A draft job with the default fields, holding one bid from the other account.
        String code = job(uid, "Block laying", "draft");
        bid(bidder, code, "pending");

        PostActivity post = openPost();
        assertParent(post, HomeActivity.class);
        assertEquals("Block laying", text(post, R.id.job_title));
        assertEquals("Ashanti, Ghana", text(post, R.id.job_division));
        assertEquals("3 Days", text(post, R.id.job_duration));
        assertEquals("GHS50/Hour", text(post, R.id.job_wage));
        // The single row is the one pending bid.
        assertEquals(1, count(post));

        tapMenu(post, R.id.menuPublish);
        yes();
        assertEquals("live", jobOf(code).getStatus());
        // The notice gives the title in capitals.
        assertTrue(infoSays(uid, "successfully published your job with the title: BLOCK LAYING"));
        assertStarted(post, HomeActivity.class);

        tapMenu(post, R.id.menuClose);
        yes();
        // Closing a job puts it back to draft.
        assertEquals("draft", jobOf(code).getStatus());
        assertTrue(infoSays(uid, "BLOCK LAYING, has been closed"));
        assertStarted(post, HomeActivity.class);

        tapMenu(post, R.id.menuShare);
        assertTrue(shared(post).contains("Job Title: Block laying"));
        // One share, read back as "1".
        assertEquals("1", jobOf(code).getShares());

        click(post, R.id.btn_edit_job);
        assertStarted(post, UpdateActivity.class);

        tapMenu(post, R.id.menuDelete);
        yes();
        // Deleting removes the job record entirely.
        assertNull(jobOf(code));
        assertTrue(infoSays(uid, "BLOCK LAYING has been removed"));
        assertStarted(post, HomeActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image files, as the photo view decodes the crop
    public void jobPhotoIsPickedCroppedAndStored() throws Exception {
        String uid = signUp();
        String code = job(uid, "House painting", "draft");
        PostActivity post = openPost();
        // The photo view stays hidden until a crop comes back.
        assertEquals(View.GONE, post.findViewById(R.id.job_photo).getVisibility());

        click(post, R.id.btn_upload_image);
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);
        // The gallery hands back a content Uri of its own for a small PNG.
        File png = File.createTempFile("picked", ".png");
        // An 8 by 4 black PNG on disk stands as the gallery's picture.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://com.example.gallery/images/1");
        // The content Uri is made to open that file, so the crop can read the picture.
        shadowOf(post.getContentResolver()).registerInputStream(picked, new FileInputStream(png));
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        // Before cropping, the screen asks for READ_EXTERNAL_STORAGE.
        String[] asked = shadowOf(post).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(post.getApplication()).grantPermissions(asked);
        // Granting alone does not call back, so the result is delivered by hand; request code 0 is
        // what this call passes.
        post.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult crop = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The crop is started on the picked Uri.
        assertEquals(picked, crop.intent.getData());

        // The real crop activity runs on that intent, and its result is handed back to the post
        // screen.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(post).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
        idle();
        // A crop that came back makes the photo view visible.
        assertEquals(View.VISIBLE, post.findViewById(R.id.job_photo).getVisibility());
        assertEquals("Uploading job photo.",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The job's image field holds the stored file's Uri; its path ends in images/<code>.
        File stored = new File(Uri.parse(jobOf(code).getImage()).getPath());
        assertTrue(stored.getPath().endsWith("images/" + code));
        // The stored bytes must equal the cropped file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(cropped.getData().getPath()).toPath()),
                Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void bidderIsViewedAndHired() {
        String bidder = signUp("yaw boateng", newEmail(), "secret123");
        // Region and nation are set so the bidder's profile can show them.
        profile(bidder, "regionNode", "gh-ashanti", "nationNode", "gh");
        String uid = signUp();
        String code = job(uid, "Roof repair", "live");
        String bidNode = bid(bidder, code, "pending");
        // A bid whose uid has no person record.
        bid("zz" + bidder, code, "pending"); // of an account since deleted: no profile

        PostActivity post = openPost();
        assertEquals("Yaw Boateng ", texts(post, R.id.person_name).get(0));
        // The profile-less bid's row, at index 1, drawn again, shows an empty name.
        assertEquals("", text(rebound(post, 0, 1), R.id.person_name));
        tap(post, R.id.person_name, "Yaw Boateng ");
        Move move = value(ref("moves", uid), Move.class);
        assertEquals(bidder, move.getPerson());
        // The tap stores the bidder and the bid's node under moves/<uid>, which BidderActivity
        // reads.
        assertEquals(bidNode, move.getBid());
        assertStarted(post, BidderActivity.class);

        BidderActivity profile = open(BidderActivity.class);
        assertParent(profile, PostActivity.class);
        assertEquals("Yaw Boateng ", text(profile, R.id.prof_name));
        assertEquals("Ashanti", text(profile, R.id.prof_region));
        assertEquals("Ghana", text(profile, R.id.prof_nation));
        click(profile, R.id.fab);
        yes();
        assertEquals("hired", value(ref("jobs-bids", bidNode), Bid.class).getStatus());
        // Hiring sets the bid's status to hired and returns to the post screen.
        assertStarted(profile, PostActivity.class);

        // With no bid named, hiring does nothing
        ref("moves", uid, "bid").removeValue();
        clearStarted();
        click(open(BidderActivity.class), R.id.fab);
        yes();
        assertNull(shadowOf(profile).getNextStartedActivity());
        // The lambda adds a pending bid on the job; the helper checks the destroyed post screen no
        // longer reacts to it.
        assertUnwatchedOnDestroy(PostActivity.class, () -> bid(uid, code, "pending"));
    }

    @Test
    public void publishIsRefusedForADraftProfileOrAJobWithoutRegion() {
        String uid = signUp();
        // No liveProfile here, so the profile is still a draft.
        String code = job(uid, "Tiling", "draft");
        PostActivity post = openPost();
        tapMenu(post, R.id.menuPublish);
        assertEquals("Update Profile", text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        yes();
        // Confirming the dialog sends the owner to ProfileActivity and finishes the post screen.
        assertStarted(post, ProfileActivity.class);
        assertTrue(post.isFinishing());

        liveProfile(uid);
        // A second job with no region, opened with the profile now live, is sent to
        // DivisionActivity to pick one.
        String regionless = job(uid, "Weeding", "draft", "regionNode", "none");
        post = openPost();
        tapMenu(post, R.id.menuPublish);
        yes();
        assertStarted(post, DivisionActivity.class);
        assertEquals("draft", jobOf(code).getStatus());
        // Neither refusal published its job.
        assertEquals("draft", jobOf(regionless).getStatus());

        // Publish and Share do nothing before the profile and the job have loaded
        clearStarted();
        // loading() opens the screen before its profile and job have loaded.
        post = loading(PostActivity.class);
        shadowOf(post).clickMenuItem(R.id.menuPublish);
        shadowOf(post).clickMenuItem(R.id.menuShare);
        // Neither menu click started any screen.
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    @Test
    public void menuShowsPublishForADraftJobAndCloseOtherwise() {
        String uid = signUp();
        job(uid, "Tiling", "draft");
        PostActivity post = openPost();
        // The menu items are looked up as views, which needs the laid-out window from openPost.
        assertEquals(View.VISIBLE, post.findViewById(R.id.menuPublish).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.menuClose).getVisibility());

        // A second job, live this time; the newly opened post screen shows it, so Close shows and
        // Publish hides.
        job(uid, "Tiling", "live");
        post = openPost();
        assertEquals(View.GONE, post.findViewById(R.id.menuPublish).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.menuClose).getVisibility());
    }

    /**
     * True when one of the user's notices contains the words and is owned by that user.
     */
    private static boolean infoSays(String uid, String words) {
        for (Info info : infos(uid)) {
            if (info.getBody().contains(words) && info.getOwner().equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private static PostActivity openPost() {
        PostActivity post = open(PostActivity.class);
        // Clears what the screen started while opening, so later checks see only what the test's
        // actions start.
        clearStarted();
        // The window is laid out twice, so views such as the menu items can be found with
        // findViewById.
        layout(post.getWindow().getDecorView());
        layout(post.getWindow().getDecorView());
        return post;
    }
}
