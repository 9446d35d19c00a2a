package app.charging.sdk.callbacks;

import android.util.Log;

import app.charging.api.ChargeInfo;
import app.charging.api.ChargeManager;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.NETActivity;
import io.quisque.enelxsdk.sample.R;

/**
 * Tells the NET screen how a stop goes: accepted, STOPPED, then the finished charge's info, or an
 * error.
 */
public class ChargingStateListener implements ChargeManager.StopChargeCallback {

    public final NETActivity netActivity;
    public final BaseActivity baseActivity;

    /**
     * The busy indicator is the one showing; baseActivity.hideProgress takes it down.
     */
    public ChargingStateListener(NETActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.netActivity = activity;
        this.baseActivity = activity;
    }

    public void onStopAccepted() {
        netActivity.showMessage(netActivity.getString(R.string.calling_stop_accepted));
    }

    /**
     * The charge is STOPPED, not yet COMPLETED.
     */
    public void onChargeStopped() {
        netActivity.showMessage(netActivity.getString(R.string.calling_charge_stopping));
    }

    public void onChargeCompleted(ChargeInfo chargeInfo) {
        NETActivity.showChargeInfo(netActivity, chargeInfo);
    }

    public void onError(StopChargeError error, Exception e) {
        Log.e("NETActivity", "Stop charge failed: " + error, e);
        baseActivity.showError(error);
    }
}
