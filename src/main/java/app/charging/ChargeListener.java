package app.charging;

import android.util.Log;

import app.ble.BluetoothScanner;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.BLEActivity;
import io.quisque.enelxsdk.sample.R;

/**
 * Tells the BLE screen each step of a charge: requested, waiting for the plug, charging, or an
 * error.
 */
public class ChargeListener implements BluetoothScanner.ChargeScanListener {

    public final BLEActivity activity;

    /**
     * The busy indicator is the one showing; activity.hideProgress takes it down.
     */
    public ChargeListener(BLEActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.activity = activity;
    }

    public void onChargeRequested() {
        activity.hideProgress();
        activity.showMessage(activity.getString(R.string.ble_charge_requested));
    }

    public void onWaitingForPlug() {
        activity.showMessage(activity.getString(R.string.ble_plug_cable));
    }

    public void onCharge() {
        activity.showMessage(activity.getString(R.string.ble_charging));
    }

    public void onError(ChargeScanError error, Exception e) {
        Log.e("BLEActivity", "Charge failed: " + error, e);
        activity.showError(error);
    }
}
