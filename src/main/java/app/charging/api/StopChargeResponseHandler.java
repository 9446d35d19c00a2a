/*
 * Handles the stop request's result. On success it posts ChargeUpdateRunnable and starts a
 * StopChargePoller; on failure it maps the error code and reports it on the main thread. Its
 * fields give the poller what it needs to query the same charging process.
 */
package app.charging.api;

import android.content.Context;

import app.charging.api.ChargeManager.StopChargeCallback;
import app.charging.sdk.callbacks.ChargingStateListener;
import app.handler.MainThread;
import app.charging.sdk.net.ApiCallback;

public final class StopChargeResponseHandler extends ApiCallback {

    public final StopChargeCallback callback;
    public final String authToken;
    public final String chargingProcessId;
    public final Context context;

    public StopChargeResponseHandler(StopChargeCallback callback, String authToken, String chargingProcessId, Context context) {
        this.callback = callback;
        this.authToken = authToken;
        this.chargingProcessId = chargingProcessId;
        this.context = context;
    }

    @Override
    public void onSuccess(Object response) {
        // The stop response body is not used, and completion is learned only from polling.
        MainThread.mainHandler.post(new ChargeUpdateRunnable(callback));
        StopChargePoller poller = new StopChargePoller(this);
        poller.start(3000L);
    }

    @Override
    public void onFailure(Object error) {
        final ApiError apiError = (ApiError) error;
        final ChargeManager.StopChargeCallback.StopChargeError chargeError = parseError(apiError.code);
        MainThread.mainHandler.post(() -> ((ChargingStateListener) callback).onError(chargeError, apiError));
    }

    /**
     * Exact, case-sensitive match: "CHARGE_NOT_FOUND" maps directly, while "STATUS_CODE_404" or a
     * null code fall back to OTHER.
     */
    public final ChargeManager.StopChargeCallback.StopChargeError parseError(String errorCode) {
        try {
            return ChargeManager.StopChargeCallback.StopChargeError.valueOf(errorCode);
        } catch (Throwable e) {
            return ChargeManager.StopChargeCallback.StopChargeError.OTHER;
        }
    }
}
