package app.charging.sdk.callbacks;

import android.util.Log;

import app.charging.api.ChargeManager;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.NETActivity;

/**
 * Tells the NET screen the outcome of a charge info call: ChargeManager shows the info itself,
 * this shows the errors.
 */
public class StartChargeResultHandler implements ChargeManager.StartChargeCallback {

    public final NETActivity netActivity;
    public final BaseActivity baseActivity;

    /**
     * The busy indicator is the one showing; baseActivity.hideProgress takes it down.
     */
    public StartChargeResultHandler(NETActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.netActivity = activity;
        this.baseActivity = activity;
    }

    public void onError(StartChargeError error, Exception e) {
        Log.e("NETActivity", "Charge info failed: " + error, e);
        baseActivity.showError(error);
    }
}
