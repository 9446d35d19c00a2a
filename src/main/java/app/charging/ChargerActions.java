package app.charging;

import android.util.Log;

import app.ble.BluetoothScanner;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.BLEActivity;
import io.quisque.enelxsdk.sample.R;

/**
 * Tells the BLE screen each step of a stop: requested, waiting for the unplug, ended, or an error.
 */
public class ChargerActions implements BluetoothScanner.UnplugScanListener {

    public final BLEActivity activity;

    /**
     * The busy indicator is the one showing; activity.hideProgress takes it down.
     */
    public ChargerActions(BLEActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.activity = activity;
    }

    public void onStopRequested() {
        activity.hideProgress();
        activity.showMessage(activity.getString(R.string.ble_stop_requested));
    }

    public void onWaitingForUnplug() {
        activity.showMessage(activity.getString(R.string.ble_unplug_cable));
    }

    public void onChargeEnded() {
        activity.showMessage(activity.getString(R.string.ble_charge_ended));
    }

    public void onError(UnplugScanError error, Exception e) {
        Log.e("BLEActivity", "Stop charge failed: " + error, e);
        activity.showError(error);
    }
}
