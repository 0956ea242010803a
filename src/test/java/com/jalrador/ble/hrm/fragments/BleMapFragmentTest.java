/*
 * Checks the map page of MainActivity, pager item 2. Each test stores a profile, inserts a workout
 * and its location rows through BleContentProvider, builds the activity and pages to the map. It
 * then reads the GoogleMap of the page's SupportMapFragment child to check the drawn polylines,
 * the five heart-rate scale labels, the camera on each fix, and clearing on a new workout.
 * openMapPage sets the main and page fields that scaleLabels and sendFix use, so it must run
 * before them.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Job 8: the map page (page 2 of MainActivity) draws the active workout's route. */
@RunWith(RobolectricTestRunner.class)
public class BleMapFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View page;

    @Before
    public void resetState() {
        FreshApp.reset(app);
    }

    @Test
    public void recordedRouteBecomesPolylinesColouredByHeartRate() throws Exception {
        profile("Male", 30, false); // maximum heart rate 190
        recordRoute();
        GoogleMap map = openMapPage();

        // Traced from recordRoute with rows A(200), B(60), B(200), C(200): the first line, A to B,
        // takes B's 60 and the second, B to C, takes C's 200, so the 200 stored on A and on the
        // repeated B colour no line.
        List<PolylineOptions> lines = awaitPolylines(map, 2);
        assertEquals(2, lines.size()); // no segment from or to 0,0 nor between equal points
        assertEquals(Arrays.asList(new LatLng(45.0, -73.0), new LatLng(45.001, -73.0)),
                lines.get(0).getPoints());
        assertEquals(Color.BLUE, lines.get(0).getColor()); // end point at 60, under the scale
        assertEquals(Arrays.asList(new LatLng(45.001, -73.0), new LatLng(45.002, -73.001)),
                lines.get(1).getPoints());
        assertEquals(Color.RED, lines.get(1).getColor()); // end point at 200, over the scale
        assertEquals(20f, lines.get(1).getWidth(), 0);
        // The lowest label is half the maximum of 190 and the highest is the maximum itself.
        assertEquals("95 118 142 167 190", scaleLabels());

        // The page's view is built again while the fragment lives on: its new map gets the route.
        BleMapFragment fragment = (BleMapFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        // Detaching destroys the fragment's view and attaching builds a new one with a new map
        // holder; executePendingTransactions makes each step happen before the next line.
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // map(fragment) looks the holder up again, so this reads the rebuilt map, not the one
        // openMapPage returned.
        assertEquals(2, awaitPolylines(map(fragment), 2).size());
    }

    @Test
    public void firstFixCentresMapAndNewWorkoutClearsRoute() throws Exception {
        profile("Female", 40, true); // maximum heart rate 186
        // Fine location is granted so the map's my-location layer can be on, as asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        recordRoute();
        GoogleMap map = openMapPage();
        assertEquals("93 116 139 163 186", scaleLabels());
        assertEquals(2, awaitPolylines(map, 2).size());
        assertTrue(map.isMyLocationEnabled());
        // This group stays visible until the first fix arrives.
        View searching = page.findViewById(R.id.mapSearchingForLocationGroup);
        assertEquals(View.VISIBLE, searching.getVisibility());

        sendFix(45.5, -73.6); // as HeartBeatFeedbackService broadcasts a fix
        assertEquals(45.5, map.getMyLocation().getLatitude(), 0);
        assertEquals(new LatLng(45.5, -73.6), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(View.GONE, searching.getVisibility());
        sendFix(46.0, -74.0); // later fixes leave the camera where it is
        assertEquals(new LatLng(45.5, -73.6), map.getCameraPosition().target);

        // Starting a new workout must leave the same map with no polylines.
        main.findViewById(R.id.startWorkoutButton1).performClick();
        assertEquals(0, map.getPolylines().size());
    }

    private void profile(String sex, int age, boolean tracking) {
        // commit writes synchronously, so the activity built afterwards sees these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", age)
                .putString("SEX", sex).putBoolean("LOCATION_TRACKING_ENABLED", tracking).commit();
    }

    /** Rows: no fix, A, B, B again, C, no fix; the rates are taken at each segment's end. */
    private void recordRoute() {
        ContentValues values = new ContentValues();
        values.put("is_active", HeartRateUtil.E_WORKOUT_STATUS.PAUSED.ordinal());
        // The last segment of the returned URI is the new workout's id, which ties every location
        // row to it.
        String id = app.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values)
                .getLastPathSegment();
        double[][] rows = {{0, 0, 0}, {45.0, -73.0, 200}, {45.001, -73.0, 60},
                {45.001, -73.0, 200}, {45.002, -73.001, 200}, {0, 0, 60}};
        for (double[] row : rows) {
            // Cleared each round so the reused values carry no column from the workout insert or
            // from the previous row.
            values.clear();
            values.put("workout_id", id);
            values.put("lat", row[0]);
            values.put("lng", row[1]);
            // Stored as an int; 200 lies over and 60 under the scale of 95 to 190.
            values.put("heart_rate", (int) row[2]);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
    }

    private GoogleMap openMapPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        // Runs the pending work of the page change, so the map fragment exists and has a view.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the item
        // id, here 2.
        BleMapFragment fragment = (BleMapFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        page = fragment.getView();
        return map(fragment);
    }

    /** The map of the page's map holder. */
    private static GoogleMap map(BleMapFragment fragment) {
        SupportMapFragment holder = (SupportMapFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.mapHolder);
        GoogleMap[] map = new GoogleMap[1];
        // The callback writes into a one-slot array because a lambda can only capture effectively
        // final locals; idling delivers it, and map[0] stays null if it never arrives.
        holder.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The route is read by a loader and drawn from a worker thread: wait for it. */
    private static List<PolylineOptions> awaitPolylines(GoogleMap map, int count)
            throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), stopping once count lines are on
        // the map; if they never come, whatever is there is returned and the caller's assertion
        // fails.
        for (int i = 0; i < 500 && map.getPolylines().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A short extra wait lets any line beyond count land too, so an exact size check can catch
        // extras.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return map.getPolylines();
    }

    private String scaleLabels() {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.colorScaleMin, R.id.colorScaleMinMid, R.id.colorScaleMid,
                R.id.colorScaleMaxMid, R.id.colorScaleMax}) {
            // A space goes before every text but the first, giving for example "95 118 142 167
            // 190".
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) page.findViewById(id)).getText());
        }
        return sb.toString();
    }

    private void sendFix(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // updateLocation takes only a context, so the fix goes into this shared static first;
        // idling then runs what the call posts to the main looper.
        HeartRateUtil.mMyLastLocation = fix;
        HeartBeatFeedbackService.updateLocation(main);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
