package app.charging;

import android.util.Log;

import app.ble.BluetoothScanner;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.BLEActivity;
import io.quisque.enelxsdk.sample.R;

/**
 * Tells the BLE screen how identifying a point goes: the UID written, or an error.
 */
public class ChargerConnection implements BluetoothScanner.ScanErrorListener {

    public final BLEActivity activity;

    /**
     * The busy indicator is the one showing; activity.hideProgress takes it down.
     */
    public ChargerConnection(BLEActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.activity = activity;
    }

    /**
     * The identify request was written to the point.
     */
    public void onIdentifySent() {
        activity.hideProgress();
        activity.showMessage(activity.getString(R.string.ble_identify_sent));
    }

    public void onError(ScanError error, Exception e) {
        Log.e("BLEActivity", "Identify failed: " + error, e);
        activity.showError(error);
    }
}
