package app.charging.sdk.callbacks;

import android.util.Log;

import app.charging.api.ChargeManager;
import app.charging.core.ui.BaseActivity;

import io.quisque.enelxsdk.sample.NETActivity;
import io.quisque.enelxsdk.sample.R;

/**
 * Tells the NET screen how a charge started with a card goes: accepted, then started (told by
 * StartChargePoller) or an error.
 */
public class ChargeCardResultHandler implements ChargeManager.ChargeCardCallback {

    public final NETActivity netActivity;
    public final BaseActivity baseActivity;

    /**
     * The busy indicator is the one showing; baseActivity.hideProgress takes it down.
     */
    public ChargeCardResultHandler(NETActivity activity, BaseActivity.BusyIndicator busyIndicator) {
        this.netActivity = activity;
        this.baseActivity = activity;
    }

    public void onChargeAccepted() {
        netActivity.showMessage(netActivity.getString(R.string.calling_charge_accepted));
    }

    public void onError(ChargeCardError error, Exception e) {
        Log.e("NETActivity", "Start charge failed: " + error, e);
        baseActivity.showError(error);
    }
}
