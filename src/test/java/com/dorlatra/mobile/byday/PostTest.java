package com.dorlatra.mobile.byday;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.BidderActivity;
import com.dorlatra.mobile.byday.activities.DivisionActivity;
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.activities.UpdateActivity;
import com.dorlatra.mobile.byday.adapters.BiddersAdapter;
import com.dorlatra.mobile.byday.adapters.PostsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Move;
import com.google.firebase.database.DatabaseReference;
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
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.idle;
import static com.dorlatra.mobile.byday.Drive.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing my posted job: the post screen, its photo, its bidders and hiring one. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    private static final DBConn DB = new DBConn();

    @Test
    public void managePostPublishesClosesSharesEditsAndDeletes() {
        String bidder = Drive.signUp();
        String uid = Drive.signUp();
        liveProfile(uid);
        String code = job(uid, "Block laying", "gh-ashanti", "draft");
        bid(bidder, code);

        PostActivity post = openPost();
        assertEquals("Block laying", text(post, R.id.job_title));
        assertEquals("Ashanti, Ghana", text(post, R.id.job_division));
        assertEquals("3 Days", text(post, R.id.job_duration));
        assertEquals("GHS50/Hour", text(post, R.id.job_wage));
        assertEquals(1, ((RecyclerView) post.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        menu(post, R.id.menuPublish);
        yes();
        assertEquals("live", jobOf(code).getStatus());
        assertTrue(infoSays(uid, "successfully published your job with the title: BLOCK LAYING"));
        assertEquals(HomeActivity.class.getName(), next(post));

        menu(post, R.id.menuClose);
        yes();
        assertEquals("draft", jobOf(code).getStatus());
        assertTrue(infoSays(uid, "BLOCK LAYING, has been closed"));
        assertEquals(HomeActivity.class.getName(), next(post));

        menu(post, R.id.menuShare);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Job Title: Block laying"));
        assertEquals("1", jobOf(code).getShares());

        click(post, R.id.btn_edit_job);
        assertEquals(UpdateActivity.class.getName(), next(post));

        menu(post, R.id.menuDelete);
        yes();
        assertNull(jobOf(code));
        assertTrue(infoSays(uid, "BLOCK LAYING has been removed"));
        assertEquals(HomeActivity.class.getName(), next(post));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image files, as the photo view decodes the crop
    public void jobPhotoIsPickedCroppedAndStored() throws Exception {
        String uid = Drive.signUp();
        String code = job(uid, "House painting", "gh-ashanti", "draft");
        PostActivity post = openPost();

        click(post, R.id.btn_upload_image);
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);
        // The gallery hands back a content Uri of its own for a small PNG.
        File png = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://com.example.gallery/images/1");
        shadowOf(post.getContentResolver()).registerInputStream(picked, new FileInputStream(png));
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        String[] asked = shadowOf(post).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(post.getApplication()).grantPermissions(asked);
        post.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult crop = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        assertEquals(picked, crop.intent.getData());

        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(post).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
        idle();

        File stored = new File(Uri.parse(jobOf(code).getImage()).getPath());
        assertTrue(stored.getPath().endsWith("images/" + uid));
        assertArrayEquals(Files.readAllBytes(new File(cropped.getData().getPath()).toPath()),
                Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void bidderIsViewedAndHired() {
        String bidder = Drive.signUp("yaw boateng", Drive.newEmail(), "secret123");
        root().child(DB.tblPeople()).child(bidder).child("regionNode").setValue("gh-ashanti");
        root().child(DB.tblPeople()).child(bidder).child("nationNode").setValue("gh");
        String uid = Drive.signUp();
        String code = job(uid, "Roof repair", "gh-ashanti", "live");
        String bidNode = bid(bidder, code);

        PostActivity post = openPost();
        BiddersAdapter.bidderHolder row = (BiddersAdapter.bidderHolder)
                ((RecyclerView) post.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0);
        assertEquals("Yaw Boateng ", row.txtName.getText().toString());
        row.txtName.performClick();
        idle();
        Move move = Drive.value(root().child(DB.tblMoves()).child(uid), Move.class);
        assertEquals(bidder, move.getPerson());
        assertEquals(bidNode, move.getBid());
        assertEquals(BidderActivity.class.getName(), next(post));

        BidderActivity profile = Robolectric.buildActivity(BidderActivity.class).setup().get();
        idle();
        assertEquals("Yaw Boateng ", text(profile, R.id.prof_name));
        assertEquals("Ashanti", text(profile, R.id.prof_region));
        assertEquals("Ghana", text(profile, R.id.prof_nation));
        click(profile, R.id.fab);
        yes();
        assertEquals("hired", Drive.value(root().child(DB.tblBids()).child(bidNode), Bid.class).getStatus());
        assertEquals(PostActivity.class.getName(), next(profile));
    }

    @Test
    public void publishIsRefusedForADraftProfileOrAJobWithoutRegion() {
        String uid = Drive.signUp();
        String code = job(uid, "Tiling", "gh-ashanti", "draft");
        PostActivity post = openPost();
        menu(post, R.id.menuPublish);
        assertEquals("Update Profile", title(ShadowDialog.getLatestDialog()));
        yes();
        assertEquals(ProfileActivity.class.getName(), next(post));
        assertTrue(post.isFinishing());

        liveProfile(uid);
        String regionless = job(uid, "Weeding", "none", "draft");
        post = openPost();
        menu(post, R.id.menuPublish);
        yes();
        assertEquals(DivisionActivity.class.getName(), next(post));
        assertEquals("draft", jobOf(code).getStatus());
        assertEquals("draft", jobOf(regionless).getStatus());
    }

    @Test
    public void menuShowsPublishForADraftJobAndCloseOtherwise() {
        String uid = Drive.signUp();
        job(uid, "Tiling", "gh-ashanti", "draft");
        PostActivity post = openPost();
        assertEquals(View.VISIBLE, post.findViewById(R.id.menuPublish).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.menuClose).getVisibility());

        job(uid, "Tiling", "gh-ashanti", "live");
        post = openPost();
        assertEquals(View.GONE, post.findViewById(R.id.menuPublish).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.menuClose).getVisibility());
    }

    @Test
    public void myPostsShowAnIconForLiveAndDeadJobsOnly() {
        String uid = Drive.signUp();
        job(uid, "live", "gh-ashanti", "live");
        job(uid, "dead", "gh-ashanti", "dead");
        job(uid, "draft", "gh-ashanti", "draft");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        menu(home, R.id.menuPosts);
        RecyclerView posts = home.findViewById(R.id.recycler_view);
        layout(posts);
        Map<String, Integer> icons = new HashMap<>();
        for (int i = 0; i < posts.getAdapter().getItemCount(); i++) {
            PostsAdapter.postHolder row = (PostsAdapter.postHolder) posts.findViewHolderForAdapterPosition(i);
            icons.put(row.txtTitle.getText().toString(), shadowOf(row.imgStatus.getDrawable()).getCreatedFromResId());
        }
        assertEquals(3, icons.size());
        assertEquals(R.drawable.ic_check_circle_blue_24dp, (int) icons.get("live"));
        assertEquals(R.drawable.ic_cancel_black_24dp, (int) icons.get("dead"));
        assertEquals(R.drawable.ic_dot, (int) icons.get("draft"));
    }

    static DatabaseReference root() {
        return DBConn.getConn().getReference();
    }

    private static void liveProfile(String uid) {
        DatabaseReference me = root().child(DB.tblPeople()).child(uid);
        me.child("status").setValue("live");
        me.child("regionNode").setValue("gh-greater-accra");
        me.child("nationNode").setValue("gh");
        me.child("career").setValue("Mason");
    }

    /** A job of mine, as CreateActivity writes it, and the move that names it. */
    static String job(String uid, String title, String region, String status) {
        String code = "job" + System.nanoTime();
        root().child(DB.tblJobs()).child(code).setValue(new Job(code, uid, title, "Mix and lay blocks", "Tema",
                region, "gh", "none", status, "3", "Days", "50", "GHS", "0", "0", "0", "0", "2024-01-01", "2030-12-31"));
        root().child(DB.tblMoves()).child(uid).child("job").setValue(code);
        return code;
    }

    /** A bid of another user on the job, as JobActivity writes it. */
    private static String bid(String bidder, String code) {
        String node = "bid" + System.nanoTime();
        root().child(DB.tblBids()).child(node).setValue(new Bid(node, bidder, code, "60", "2024-01-02", "10:00:00", "pending"));
        return node;
    }

    static Job jobOf(String code) {
        return Drive.value(root().child(DB.tblJobs()).child(code), Job.class);
    }

    private static boolean infoSays(String uid, String words) {
        for (Info info : Drive.read(root().child(DB.tblInfos()).orderByChild("uid").equalTo(uid), Info.class)) {
            if (info.getBody().contains(words) && info.getOwner().equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private static PostActivity openPost() {
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        idle();
        shadowOf(post).clearNextStartedActivities();
        layout(post.getWindow().getDecorView());
        layout(post.getWindow().getDecorView());
        return post;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
