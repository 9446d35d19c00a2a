/*
 * Checks the nearby search started from the start-charge button, using the fixture's location in
 * central Milan and its local server. It covers the rows the search lists, the start and stop-scan
 * buttons swapping while it runs, and ChargeManager.pendingCallbacks being empty once it ends.
 * Location providers are removed, or present but disabled, to reach the two location errors. A
 * ChargingPointsCall is also given a body directly, to see how stations and their points are read
 * without the network.
 */
package io.quisque.enelxsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import app.charging.api.ChargeManager;
import app.charging.api.ChargingPoint;
import app.charging.api.ChargingPointsCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Job N3 of the NET screen: the search of charging points nearby, and what it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetSearchTest extends NetFixture {

    @Test
    public void listsNearbyAvailableAndBookedPointsUntilStopped() {
        // The scan radius is 1 around the fixture's location.
        search(1);
        Ui.waitUntil(() -> results().getAdapter().getItemCount() == 3);

        // While the scan runs, the start button gives way to the stop-scan button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_start_charge).getVisibility());
        assertEquals("Piazza del Duomo LEFT", rowText(0, R.id.tv_cp_id));
        assertEquals("Status: AVAILABLE", rowText(0, R.id.tv_cp_status));
        assertEquals("Status: BOOKED", rowText(1, R.id.tv_cp_status));
        assertEquals("Via Torino RIGHT", rowText(2, R.id.tv_cp_id));
        // The distance is computed from the device's position, so only a range of 400 to 699 m is
        // checked.
        assertTrue(rowText(2, R.id.tv_cp_distance).matches("Distance: [4-6]\\d\\d m"));

        Ui.click(activity.findViewById(R.id.btn_stop_scan));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start_charge).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_start_charge).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_scan).getVisibility());
        // Stopping the scan drops its callback, so no late answer reaches the screen.
        assertTrue(ChargeManager.pendingCallbacks.isEmpty());
    }

    @Test
    public void withoutLocationServicesTheSearchEndsInAnError() {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Every provider except the passive one is removed, so there is no location service to
        // ask.
        for (String provider : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getAllProviders()) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                locations.removeProvider(provider);
            }
        }
        search(1);
        Ui.expectMessage("Error: LOCATION_SERVICES_NOT_AVAILABLE");
        assertTrue(activity.findViewById(R.id.btn_start_charge).isEnabled());

        // Turning GPS on and then off leaves it present but disabled, which gives the second
        // error.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        search(1);
        Ui.expectMessage("Error: LOCATION_SERVICES_DISABLED");
        // After the error the screen's buttons are back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_info_charge).getVisibility());
        assertTrue(ChargeManager.pendingCallbacks.isEmpty());
    }

    @Test
    public void aBadStationIsSkippedAndTheGoodOnesKept() throws Exception {
        // Coordinates and radius only build the call; the body below is fed in directly.
        ChargingPointsCall call = new ChargingPointsCall(server.baseUrl(), "sample-app", 45.4642, 9.19, 1);
        ChargingPoint[] found = (ChargingPoint[]) answer(call, "{\"response\":["
                + "{\"name\":\"A\",\"latitude\":\"45.1\",\"longitude\":\"9.1\",\"chargingPoints\":["
                + "{\"evseId\":\"A1\",\"chargingPointDescription\":{\"side\":\"MIDDLE\"},\"status\":\"AVAILABLE\"}]},"
                + "{\"name\":\"B\",\"latitude\":\"45.2\",\"longitude\":\"9.2\",\"chargingPoints\":["
                + "{\"evseId\":\"B1\",\"chargingPointDescription\":{\"side\":\"LEFT\"},\"status\":\"RESERVED\"}]}]}")[0];

        // Station A's point has side MIDDLE and is dropped, while B's point is kept, and its
        // RESERVED status is read as BOOKED.
        assertEquals(1, found.length);
        assertEquals("B1", found[0].evseId);
        assertEquals(ChargingPoint.ChargingPointStatus.BOOKED, found[0].status);
    }
}
