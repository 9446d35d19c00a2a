/*
 * A single Robolectric test used as a launcher. It grants the permissions that ChargeManager and
 * BluetoothScanner list, turns on BLE and the adapter, and sets a last-known GPS fix. It then
 * opens NETActivity while a ChargingApiStandIn serves calls, and BLEActivity while a
 * ChargerStandIn advertises two chargers, printing each screen's visible texts. All setup comes
 * before the screens so that their setup finds the permissions, Bluetooth and a location.
 */
package io.quisque.enelxsdk.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.BluetoothScanner;
import app.ble.PointInfo.PointStatus;
import app.charging.api.ChargeManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChargerStandIn;
import stubs.ChargingApiStandIn;

/**
 * The start: opens each screen under Robolectric, with the stand-ins of stubs/ running, and prints
 * the texts it shows. The charging API stand-in listens where the app's base URL setting points.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ChargeManager.requiredPermissions);
        shadowOf(app).grantPermissions(BluetoothScanner.requiredPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A last-known fix on the GPS provider is what ChargingPointFinder reads first when the
        // NET screen searches.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.4642);
        location.setLongitude(9.1900);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // The port comes from the configured base URL so the server listens where NETActivity
        // calls; the try closes it before the BLE part.
        int port = Uri.parse(app.getString(R.string.config_net_settings_qapi_base_url)).getPort();
        try (ChargingApiStandIn server = new ChargingApiStandIn(port)) {
            print("NET screen (charging API stand-in at " + server.baseUrl() + ")", Robolectric.buildActivity(NETActivity.class).setup().get());
        }

        // As in BleScreenTest, the arguments are address, id, RSSI, then the left and right side
        // statuses.
        ChargerStandIn chargers = new ChargerStandIn()
                .add("C0:FF:EE:00:00:01", "101", -60, PointStatus.IDLE, PointStatus.BOOKING)
                .add("C0:FF:EE:00:00:02", "102", -70, PointStatus.CHARGE, PointStatus.IDLE);
        chargers.start();
        print("BLE screen (charger stand-ins 101 and 102 advertising)", Robolectric.buildActivity(BLEActivity.class).setup().get());
        chargers.stop();
    }

    private static void print(String title, Activity activity) {
        // Runs one simulated second of main-thread work, such as scans and call results, before
        // the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only shown, non-empty TextViews print; Button extends TextView, so button labels print
        // too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the output follows the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
