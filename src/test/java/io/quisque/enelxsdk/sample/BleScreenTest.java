/*
 * Each test opens BLEActivity with BLE, the permissions and the adapter on, and ChargerStandIn
 * advertising FIRST (id 101, RSSI -60, left IDLE, right BOOKING) and SECOND (id 102, RSSI -70,
 * left CHARGE, right FAULT). Tests drive the screen through Ui clicks, typed prompt text, expected
 * messages and waits, and they read rows by binding the activity's adapter directly. closeScreen
 * stops the chargers, destroys the activity and empties the static scanner, registry and
 * pending-callback state, so no test sees another's.
 */
package io.quisque.enelxsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleScanner;
import app.ble.BluetoothScanner;
import app.ble.ChargingPoint.Side;
import app.ble.PointInfo.PointStatus;
import app.ble.PointRegistry;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ChargerStandIn;

/**
 * The BLE screen's jobs B1 to B6 against two stand-in chargers, and the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScreenTest {

    private static final String FIRST = "C0:FF:EE:00:00:01";
    private static final String SECOND = "C0:FF:EE:00:00:02";
    /**
     * Fourteen characters, the minimum the short-UID test expects; "04A1" falls below it.
     */
    private static final String UID = "04A1B2C3D4E5F6";

    /**
     * JUnit builds a new test object for each test, so each one gets its own chargers.
     */
    private final ChargerStandIn chargers = new ChargerStandIn();
    private ActivityController<BLEActivity> controller;
    private BLEActivity activity;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BluetoothScanner.requiredPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        chargers.add(FIRST, "101", -60, PointStatus.IDLE, PointStatus.BOOKING)
                .add(SECOND, "102", -70, PointStatus.CHARGE, PointStatus.FAULT)
                .start();
        // setup takes the activity through create, start and resume, so the screen is live before
        // any test step.
        controller = Robolectric.buildActivity(BLEActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeScreen() {
        chargers.stop();
        // Torn down after the chargers stop, so nothing new is advertised while the activity
        // closes.
        controller.pause().stop().destroy();
        // The scanner and the registry are process-wide; each test starts from none.
        BleScanner.listeners.clear();
        BleScanner.devices.clear();
        BleScanner.scanning = false;
        PointRegistry.listeners.clear();
        PointRegistry.pointsByKey.clear();
        BluetoothScanner.pendingCallbacks.clear();
    }

    @Test
    public void opensAndAsksForBluetoothWhenItIsOff() {
        assertEquals("Start or stop a charge", text(activity.findViewById(R.id.tv_top_label)));
        assertTrue(activity.findViewById(R.id.btn_start_charge).isShown());
        assertTrue(activity.getSupportActionBar().isShowing());

        // The Bluetooth check runs on the click, so switching the adapter off after the screen
        // opened is enough.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Ui.click(activity.findViewById(R.id.btn_start_charge));

        Ui.expectMessage("Bluetooth is switched off");
        // The button stays enabled after the message, so the user can try again.
        assertTrue(activity.findViewById(R.id.btn_start_charge).isEnabled());
    }

    @Test
    public void scansForPointsToStartACharge() {
        // A start scan lists IDLE and BOOKING sides, which gives FIRST's two rows; SECOND's CHARGE
        // and FAULT sides are left out.
        scan(R.id.btn_start_charge, 2);

        assertEquals("Searching charging points to start a charge…", text(activity.findViewById(R.id.tv_top_label)));
        assertEquals("101 LEFT", rowText(0, R.id.tv_cp_id));
        // IDLE shows as AVAILABLE, BOOKING as BOOKED and, in the stop scan, CHARGE as OCCUPIED.
        assertEquals("Status: AVAILABLE", rowText(0, R.id.tv_cp_status));
        assertEquals("RSSI: -60", rowText(0, R.id.tv_cp_rssi));
        assertEquals("101 RIGHT", rowText(1, R.id.tv_cp_id));
        assertEquals("Status: BOOKED", rowText(1, R.id.tv_cp_status));
        // A booked side still offers start charge.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btn_cp_start_charge).getVisibility());

        Ui.click(activity.findViewById(R.id.btn_stop_scan));
        // Stopping the chargers too means no advertisement arrives while the looper idles.
        chargers.stop();
        Ui.idleFor(1000);

        assertEquals("Start or stop a charge", text(activity.findViewById(R.id.tv_top_label)));
        assertTrue(activity.findViewById(R.id.btn_start_charge).isShown());
        assertTrue(BleScanner.listeners.isEmpty());
        // The stale check ended with the scan: nothing is left to run.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void scansForPointsToStopACharge() {
        scan(R.id.btn_stop_charge, 1);

        // Only SECOND's left side, in CHARGE, qualifies for stopping; its FAULT side does not.
        assertEquals("102 LEFT", rowText(0, R.id.tv_cp_id));
        assertEquals("Status: OCCUPIED", rowText(0, R.id.tv_cp_status));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_cp_stop_charge).getVisibility());
        // Stop rows show only the stop button.
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_cp_start_charge).getVisibility());
    }

    @Test
    public void identifiesAPoint() {
        scan(R.id.btn_start_charge, 2);

        Ui.click(row(1).findViewById(R.id.btn_cp_identify));
        Ui.type(UID);

        Ui.expectMessage("Identify sent");
        // The charger records address, side and UID; row 1 is 101 RIGHT, so the entry reads FIRST
        // + " RIGHT " + UID.
        assertEquals(Collections.singletonList(FIRST + " RIGHT " + UID), chargers.identified);
    }

    @Test
    public void startsACharge() {
        scan(R.id.btn_start_charge, 2);

        requestCharge();
        Ui.expectMessage("Plug the cable");
        // Row 0 is 101 LEFT, so that is the side plugged here.
        chargers.plug(FIRST, Side.LEFT);

        Ui.expectMessage("Charging");
        // Charging, the point is no longer one to start a charge on.
        Ui.waitUntil(() -> activity.devices.size() == 1);
    }

    @Test
    public void stopsACharge() {
        scan(R.id.btn_stop_charge, 1);

        Ui.click(row(0).findViewById(R.id.btn_cp_stop_charge));
        // Stopping asks for the UID through the same prompt as starting.
        Ui.type(UID);
        Ui.expectMessage("Stop requested");
        Ui.expectMessage("Unplug the cable");
        // Once unplugged, the side no longer qualifies for stopping, so the list empties.
        chargers.unplug(SECOND, Side.LEFT);

        Ui.expectMessage("Charge ended");
        Ui.waitUntil(() -> activity.devices.isEmpty());
    }

    @Test
    public void withoutBleOrPermissionsNothingIsScanned() {
        // The BLE feature and the permissions are checked on each click, so changing them on an
        // open screen is enough.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Ui.click(activity.findViewById(R.id.btn_start_charge));
        Ui.expectMessage("This device does not support Bluetooth LE");

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Denying one location permission is enough for the check to fail.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Ui.click(activity.findViewById(R.id.btn_stop_charge));
        Ui.expectMessage("Some permissions are missing");

        // Neither refused click left a scanner listener behind.
        assertTrue(BleScanner.listeners.isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffEndsTheScanWithAnError() {
        scan(R.id.btn_start_charge, 2);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The broadcast is sent along with the adapter change; the screen reacts to the broadcast.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

        Ui.expectMessage("Error: BLUETOOTH_NOT_ENABLED");
        assertTrue(activity.findViewById(R.id.btn_start_charge).isShown());
        // The error also leaves no charge or stop callbacks pending.
        assertTrue(BluetoothScanner.pendingCallbacks.isEmpty());
    }

    @Test
    public void aShortUidIsAskedAgain() {
        scan(R.id.btn_start_charge, 2);

        Ui.click(row(0).findViewById(R.id.btn_cp_identify));
        Ui.type("04A1");
        // The prompt opens again after the message, so the next typed text answers it.
        Ui.expectMessage("The UID needs at least 14 characters");
        Ui.type(UID);

        Ui.expectMessage("Identify sent");
        // An accepted UID is saved under "ble.uid".
        assertEquals(UID, activity.getStringSetting("ble.uid", null));
    }

    @Test
    public void aFaultWhileWaitingForThePlugEndsTheCharge() {
        scan(R.id.btn_start_charge, 2);

        requestCharge();
        // FIRST's left side is the one waiting for the plug, so the fault ends the wait with
        // OTHER.
        chargers.setStatus(FIRST, Side.LEFT, PointStatus.FAULT);

        Ui.expectMessage("Error: OTHER");
    }

    @Test
    public void aCableNeverPluggedTimesOut() {
        scan(R.id.btn_start_charge, 2);
        requestCharge();
        Ui.expectMessage("Plug the cable");

        // Three minutes of simulated time, used here as a wait long enough to pass the plug wait's
        // timeout.
        Ui.idleFor(180000);

        Ui.expectMessage("Error: TIMEOUT");
    }

    @Test
    public void aFailedWriteTellsTheError() {
        // Set before the scan so that the identify write to FIRST fails.
        chargers.refuseWrites(FIRST);
        scan(R.id.btn_start_charge, 2);

        Ui.click(row(0).findViewById(R.id.btn_cp_identify));
        Ui.type(UID);

        Ui.expectMessage("Error: OTHER");
    }

    @Test
    public void aSilentChargerLeavesTheList() {
        scan(R.id.btn_start_charge, 2);

        // Advertising stops; the stale check drops the point from the list.
        chargers.fallSilent(FIRST);

        Ui.waitUntil(() -> activity.devices.isEmpty());
    }

    /** Starts a scan from the button, and waits for the rows it lists. */
    private void scan(int buttonId, int rows) {
        Ui.click(activity.findViewById(buttonId));
        // Waits on the devices list rather than a fixed delay, since results arrive over several
        // looper turns.
        Ui.waitUntil(() -> activity.devices.size() == rows);
    }

    /** Start charge on the first listed point, through to the written UID. */
    private void requestCharge() {
        Ui.click(row(0).findViewById(R.id.btn_cp_start_charge));
        Ui.type(UID);
        Ui.expectMessage("Charge requested");
    }

    private View row(int position) {
        RecyclerView.Adapter adapter = activity.adapter;
        // Binding a fresh holder of view type 0 reads a row's content without relying on the
        // RecyclerView having laid out its children.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(activity.findViewById(R.id.rv_results), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String rowText(int position, int viewId) {
        return text(row(position).findViewById(viewId));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
