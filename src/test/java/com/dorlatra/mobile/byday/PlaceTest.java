package com.dorlatra.mobile.byday;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.NationActivity;
import com.dorlatra.mobile.byday.activities.PhoneActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.activities.RegionActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.click;
import static com.dorlatra.mobile.byday.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The places of a person: region, phone (checked against the nation's code) and nation. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    private static final List<String> GHANA = Arrays.asList("Ashanti", "Greater Accra", "Northern", "Western");

    @Test
    public void myRegionListsMyNationsRegionsAndSavesTheTapped() {
        String uid = Drive.signUp();
        person(uid).child("nationNode").setValue("gh");
        RegionActivity regions = Robolectric.setupActivity(RegionActivity.class);
        Drive.idle();
        assertEquals(GHANA, sorted(rows(regions)));

        search(regions, "acc");
        assertEquals(Arrays.asList("Greater Accra"), rows(regions));
        drain();
        tap(regions, 0);
        assertEquals("gh-greater-accra", Drive.value(person(uid).child("regionNode"), String.class));
        assertStarted(regions, ProfileActivity.class);
    }

    @Test
    public void myPhoneAsksForANationThenStoresE164() {
        String uid = Drive.signUp();
        drain();
        PhoneActivity phone = Robolectric.setupActivity(PhoneActivity.class);
        Drive.idle();
        assertStarted(phone, NationActivity.class);
        assertTrue(phone.isFinishing());

        person(uid).child("nationNode").setValue("gh");
        phone = Robolectric.setupActivity(PhoneActivity.class);
        Drive.idle();
        assertEquals("Ghana", Drive.text(phone, R.id.phone_nation));
        type(phone, R.id.phone_numba, "024 412 3456");
        click(phone, R.id.btn_phone_save);
        assertEquals("+233244123456", Drive.value(person(uid).child("phone"), String.class));
        assertStarted(phone, HomeActivity.class);
    }

    @Test
    public void myNationListsAllAndSavesTheTapped() {
        String uid = Drive.signUp();
        NationActivity nations = Robolectric.setupActivity(NationActivity.class);
        Drive.idle();
        assertTrue(rows(nations).containsAll(Arrays.asList("Ghana", "Nigeria", "Kenya")));

        search(nations, "nig");
        assertEquals(Arrays.asList("Nigeria"), rows(nations));
        drain();
        tap(nations, 0);
        assertEquals("ng", Drive.value(person(uid).child("nationNode"), String.class));
        assertStarted(nations, HomeActivity.class);
        assertTrue(nations.isFinishing());
    }

    /** An empty number, one that is no phone number, and one of another nation are refused. */
    @Test
    public void phoneRefusals() {
        String uid = Drive.signUp();
        person(uid).child("nationNode").setValue("gh");
        PhoneActivity phone = Robolectric.setupActivity(PhoneActivity.class);
        Drive.idle();
        drain();
        String[][] cases = {
                {"", "Phone Number is required"},
                {"call me", "Phone Number is not valid. Please check and try again"},
                {"0712 345 678", "Phone Number is not valid. Please check and try again"},
        };
        for (String[] c : cases) {
            type(phone, R.id.phone_numba, c[0]);
            click(phone, R.id.btn_phone_save);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("none", Drive.value(person(uid).child("phone"), String.class));
        assertEquals(null, shadowOf(phone).getNextStartedActivity());
    }

    /** The searches match part of a title in any case; no match empties the list; an empty query brings all back. */
    @Test
    public void regionAndNationFilters() {
        String uid = Drive.signUp();
        person(uid).child("nationNode").setValue("gh");
        RegionActivity regions = Robolectric.setupActivity(RegionActivity.class);
        NationActivity nations = Robolectric.setupActivity(NationActivity.class);
        Drive.idle();
        List<String> allNations = rows(nations);

        search(regions, "ANT");
        assertEquals(Arrays.asList("Ashanti"), rows(regions));
        search(regions, "lagos");
        assertEquals(Collections.emptyList(), rows(regions));
        search(regions, "");
        assertEquals(GHANA, sorted(rows(regions)));

        search(nations, "KEN");
        assertEquals(Arrays.asList("Kenya"), rows(nations));
        search(nations, "atlantis");
        assertEquals(Collections.emptyList(), rows(nations));
        search(nations, "");
        assertEquals(allNations, rows(nations));
    }

    private static DatabaseReference person(String uid) {
        return DBConn.getConn().getReference().child(new DBConn().tblPeople()).child(uid);
    }

    private static void drain() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The titles of the rows on screen. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_title)).getText().toString());
        }
        return titles;
    }

    private static void tap(Activity activity, int row) {
        list(activity).getChildAt(row).findViewById(R.id.list_title).performClick();
        Drive.idle();
    }

    private static List<String> sorted(List<String> titles) {
        Collections.sort(titles);
        return titles;
    }

    /** Types the query into the action bar's search box and waits for the list's filter. */
    private static void search(Activity activity, String query) {
        type(activity, R.id.search_src_text, query);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        Drive.idle();
    }
}
