/*
 * Exercises the court picker reached from the login screen. The first test types keywords and
 * checks that only the reply for the current text fills the list and that a location fix arriving
 * after typing adds nothing. It then picks a court, returns it to login and expects sign-in to be
 * refused there. The second test grants location with a known fix before the picker opens, expects
 * the nearby courts, and checks the code and name that a pick returns. Location is faked through
 * the location manager shadow, and permission results use request code 101.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Court search. */
public class CourtSearchTest extends AppTestBase {

    @Test
    public void keywordRowsAndPickOfCourtNotYetOpen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.ll_host);
        SearchCourtActivity search = next(login, SearchCourtActivity.class);
        shadowOf(search).getNextStartedActivity(); // its location permission request
        ListView list = search.findViewById(R.id.search_court_listview);

        // A keyword with no match shows the empty block with a tip naming the keyword.
        type(search, R.id.search_court_text, "临水乡");
        waitFor(() -> "没有搜到临水乡".equals(text(search, R.id.search_empty_tip)));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_empty).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_result_have).getVisibility());

        // a nearby lookup answered after a keyword was typed adds no rows (here from a network fix,
        // whose location updates stop with the screen)
        LocationManager lm = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.10);
        here.setLongitude(104.06);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The grant is set in the shadow before the result callback runs, so a permission check
        // made from inside the callback passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No event marks that nothing has arrived, so the test allows 1.5 s for rows to appear and
        // then asserts that none did.
        long nearby = System.currentTimeMillis() + 1500;
        waitFor(() -> list.getAdapter().getCount() > 0 || System.currentTimeMillis() > nearby);
        assertEquals(0, list.getAdapter().getCount());

        // typed quickly: only the reply for the box text fills the list, and a row tapped while
        // the next search is under way is the row shown
        type(search, R.id.search_court_text, "江");
        type(search, R.id.search_court_text, "江安");
        waitFor(() -> search.findViewById(R.id.search_result_have).getVisibility() == View.VISIBLE);
        // The extra half second leaves time for a late reply to the shorter text to overwrite the
        // list, which the assertion below rules out.
        long late = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > late);
        assertEquals("搜索结果", text(search, R.id.search_result_tip));
        assertEquals("江安市清河区人民法院|江安市中级人民法院|江安市临水县人民法院", rows(list));

        // Changing the text starts a new search; the tap right after it must still return the
        // third row as shown, the court with code LS1.
        type(search, R.id.search_court_text, "江安市");
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(search.isFinishing());
        // onDestroy is called directly to run the screen's teardown; afterwards no location
        // listener may remain registered.
        search.onDestroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("LS1", picked.getStringExtra("courtCode"));
        // Passing the result back to the login screen fills its court field with the picked name.
        shadowOf(login).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), picked);
        assertEquals("江安市临水县人民法院", text(login, R.id.ed_host));

        type(login, R.id.account, "13800000101");
        type(login, R.id.password, "zm2024");
        click(login, R.id.btnSignIn);
        // Login to a court not yet in service shows a toast; the test then waits for the button to
        // be enabled again and expects no screen to start.
        waitForToast("该法院尚未开通");
        waitFor(() -> login.findViewById(R.id.btnSignIn).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void nearbyCourtsAfterLocationGrantAndPick() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.10);
        here.setLongitude(104.06);
        // The GPS provider is enabled and has a fix before the picker opens, so the lookup can
        // start as soon as permission is granted.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.ll_host);
        SearchCourtActivity search = next(login, SearchCourtActivity.class);
        // The picker asks for location on start with code 101, the code passed back below.
        assertEquals(101, shadowOf(search).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ListView list = search.findViewById(R.id.search_court_listview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("附近的法院", text(search, R.id.search_result_tip));
        assertEquals("江安市清河区人民法院|江安市中级人民法院|江安市临水县人民法院", rows(list));
        // Picking the second row returns that court's code and name in the result intent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("JA2", picked.getStringExtra("courtCode"));
        assertEquals("江安市中级人民法院", picked.getStringExtra("courtName"));
    }

    /**
     * Joins every row's court name with "|" so a whole list compares in one assert; each row is
     * built fresh from the adapter.
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.tv_court_name)).getText());
        }
        return s.toString();
    }
}
