/*
 * Robolectric tests for where a person is: the region, nation and phone screens. Each screen saves
 * the chosen value under people/<uid>/... and starts the next screen, which the tests check by
 * reading the record back and by assertStarted. The region list depends on the nation already
 * stored on the profile, and the phone screen needs it too, both to start and to check the number.
 * The searches on both lists filter by part of a title, in any case.
 */
package com.dorlatra.mobile.byday;

import android.app.Activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.activities.NationActivity;
import com.dorlatra.mobile.byday.activities.PhoneActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.activities.RegionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorlatra.mobile.byday.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The places of a person: region, phone (checked against the nation's code) and nation. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    /**
     * Ghana's regions in alphabetical order; the screen's order is not asserted, so titles are
     * sorted before being compared.
     */
    private static final List<String> GHANA = Arrays.asList("Ashanti", "Greater Accra", "Northern", "Western");

    @Test
    public void myRegionListsMyNationsRegionsAndSavesTheTapped() {
        String uid = signUp();
        profile(uid, "nationNode", "gh");
        RegionActivity regions = open(RegionActivity.class);
        assertParent(regions, ProfileActivity.class);
        // Only the regions of the profile's nation gh are listed.
        assertEquals(GHANA, sorted(titles(regions)));

        // "acc" matches "Greater Accra" in another case and inside the title.
        search(regions, "acc");
        assertEquals(Arrays.asList("Greater Accra"), titles(regions));
        // Clears what was started earlier, so the check below sees only what the tap starts.
        clearStarted();
        tap(regions, R.id.list_title, "Greater Accra");
        // The tapped region's node is stored, not its title.
        assertEquals("gh-greater-accra", value(ref("people", uid, "regionNode"), String.class));
        assertStarted(regions, ProfileActivity.class);
        // A fresh nation node, so the lambda's region falls under the nation now stored on the
        // profile; the helper checks the destroyed screen no longer reacts to it.
        String nation = "zz" + System.nanoTime();
        profile(uid, "nationNode", nation);
        assertUnwatchedOnDestroy(RegionActivity.class, () -> ref("regions", nation + "-volta", "nationNode").setValue(nation));

        // Without a person record no regions load, and a search does nothing
        ref("people", uid).removeValue();
        RegionActivity none = open(RegionActivity.class);
        ((SearchView) menuItem(none, R.id.menuSearch).getActionView()).setQuery("acc", false);
        // No adapter was ever set, so the search found nothing to filter.
        assertNull(((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter());
    }

    @Test
    public void myPhoneAsksForANationThenStoresE164() {
        String uid = signUp();
        clearStarted();
        PhoneActivity phone = open(PhoneActivity.class);
        // With no nation on the profile the phone screen sends the user to pick one and finishes
        // itself.
        assertStarted(phone, NationActivity.class);
        assertTrue(phone.isFinishing());

        profile(uid, "nationNode", "gh");
        phone = open(PhoneActivity.class);
        assertEquals("Ghana", text(phone, R.id.phone_nation));
        type(phone, R.id.phone_numba, "024 412 3456");
        click(phone, R.id.btn_phone_save);
        // For Ghana, "024 412 3456" becomes E.164: the leading 0 is dropped and the country code
        // 233 put in front, giving +233244123456.
        assertEquals("+233244123456", value(ref("people", uid, "phone"), String.class));
        assertStarted(phone, HomeActivity.class);
    }

    @Test
    public void myNationListsAllAndSavesTheTapped() {
        String uid = signUp();
        NationActivity nations = open(NationActivity.class);
        assertParent(nations, HomeActivity.class);
        assertTrue(titles(nations).containsAll(Arrays.asList("Ghana", "Nigeria", "Kenya")));

        search(nations, "nig");
        assertEquals(Arrays.asList("Nigeria"), titles(nations));
        clearStarted();
        tap(nations, R.id.list_title, "Nigeria");
        // The tapped nation's node, "ng", is stored rather than its title.
        assertEquals("ng", value(ref("people", uid, "nationNode"), String.class));
        // After saving, the screen starts HomeActivity and finishes.
        assertStarted(nations, HomeActivity.class);
        assertTrue(nations.isFinishing());
    }

    /** An empty number, one that is no phone number, and one of another nation are refused. */
    @Test
    public void phoneRefusals() {
        String uid = signUp();
        profile(uid, "nationNode", "gh");
        PhoneActivity phone = open(PhoneActivity.class);
        clearStarted();
        // Each case pairs the typed number with the toast expected for it; the last is a
        // well-formed number of another nation, refused against Ghana's code.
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
        // None of the three saves changed the stored phone, which is still "none".
        assertEquals("none", value(ref("people", uid, "phone"), String.class));
        // Nor did any of them start another screen.
        assertEquals(null, shadowOf(phone).getNextStartedActivity());
    }

    /** The searches match part of a title in any case; no match empties the list; an empty query brings all back. */
    @Test
    public void regionAndNationFilters() {
        String uid = signUp();
        profile(uid, "nationNode", "gh");
        RegionActivity regions = open(RegionActivity.class);
        // Both screens stay open together; the nations' first list is kept to check an empty query
        // restores it in the same order.
        NationActivity nations = open(NationActivity.class);
        List<String> allNations = titles(nations);

        search(regions, "ANT");
        assertEquals(Arrays.asList("Ashanti"), titles(regions));
        search(regions, "lagos");
        // A query matching no title empties the list.
        assertEquals(Collections.emptyList(), titles(regions));
        search(regions, "");
        assertEquals(GHANA, sorted(titles(regions)));

        search(nations, "KEN");
        assertEquals(Arrays.asList("Kenya"), titles(nations));
        search(nations, "atlantis");
        assertEquals(Collections.emptyList(), titles(nations));
        search(nations, "");
        assertEquals(allNations, titles(nations));
    }

    /** The titles of the list's rows. */
    private static List<String> titles(Activity activity) {
        // Every row's title, as read from its list_title view.
        return texts(activity, R.id.list_title);
    }
}
