/*
 * Receives the result of the start request. On success it posts ChargeStartRunnable and starts a
 * StartChargePoller for the returned charge id; on failure it reports a mapped error on the main
 * thread. It also lends its token, context, callback and parseError to the poller.
 */
package app.charging.api;

import android.content.Context;

import app.charging.api.ChargeManager.ChargeCardCallback;
import app.charging.sdk.callbacks.ChargeCardResultHandler;
import app.handler.MainThread;
import app.charging.sdk.net.ApiCallback;

public final class StartChargeResponseHandler extends ApiCallback {

    public final ChargeCardCallback callback;
    public final String authToken;
    public final Context context;

    public StartChargeResponseHandler(ChargeCardCallback callback, String authToken, Context context) {
        this.callback = callback;
        this.authToken = authToken;
        this.context = context;
    }

    @Override
    public void onSuccess(Object response) {
        // A successful start response is expected to be the new charge's id as a String.
        final String chargeId = (String) response;
        MainThread.mainHandler.post(new ChargeStartRunnable(callback));
        StartChargePoller poller = new StartChargePoller(this, chargeId);
        poller.start(3000L);
    }

    @Override
    public void onFailure(Object error) {
        final ApiError apiError = (ApiError) error;
        final ChargeCardCallback.ChargeCardError chargeError = parseError(apiError.code);
        MainThread.mainHandler.post(() -> ((ChargeCardResultHandler) callback).onError(chargeError, apiError));
    }

    /**
     * Example: "DEBIT_PENDING" maps to DEBIT_PENDING, while "debit_pending", "STATUS_CODE_500" or
     * null become OTHER.
     */
    public final ChargeCardCallback.ChargeCardError parseError(String errorCode) {
        try {
            return ChargeCardCallback.ChargeCardError.valueOf(errorCode);
        } catch (Throwable e) {
            return ChargeCardCallback.ChargeCardError.OTHER;
        }
    }
}
