/*
 * Polls the charge's info after a start request, 3000 ms apart, until the charge becomes ACTIVE,
 * fails, or 300000 ms pass since the first poll. Each poll issues a ChargeInfoCall with the shared
 * ChargeManager configuration and the token and context held by the StartChargeResponseHandler.
 * Every outcome either schedules one more poll or ends with a single main-thread report to the
 * ChargeCardResultHandler. Request failures are counted, and a non-retryable error or five
 * consecutive failures stop polling.
 */
package app.charging.api;

import android.os.SystemClock;
import android.util.Log;

import app.charging.api.ChargeManager.ChargeCardCallback;
import app.charging.sdk.callbacks.ChargeCardResultHandler;
import app.handler.MainThread;
import app.charging.sdk.net.ApiCallback;

import io.quisque.enelxsdk.sample.NETActivity;
import io.quisque.enelxsdk.sample.R;

public class StartChargePoller extends ChargePoller  {

    public final String chargeId;
    public final StartChargeResponseHandler callback;
    /**
     * Zero means polling has not started. SystemClock.elapsedRealtime keeps counting through deep
     * sleep and ignores wall-clock changes, so clock adjustments do not skew the timeout.
     */
    public long startedAtMillis;
    /**
     * Counts consecutive failures only, because a successful poll resets it to 0.
     */
    public int failureCount = 0;

    public StartChargePoller(StartChargeResponseHandler callback, String chargeId) {

        this.callback = callback;
        this.chargeId = chargeId;
    }

    @Override
    public void poll() {

        // Elapsed time for the timeout is measured from the first poll, when polling starts.
        if (startedAtMillis == 0) {
            startedAtMillis = SystemClock.elapsedRealtime();
        }

        // Reads ChargeManager's static baseUrl and appId on every poll, so they must stay set
        // while polling runs.
        ChargeInfoCall request = new ChargeInfoCall(ChargeManager.baseUrl, ChargeManager.appId, callback.authToken, chargeId);
        request.execute(callback.context, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                final ChargeInfo chargeInfo = (ChargeInfo) response;
                failureCount = 0;
                Log.d("ChargeSdk.NET", "Polling charge info result for start charge: " + chargeInfo);
                // On ACTIVE the charge id is saved under net.charge_id, the progress indicator is
                // hidden and a message is shown; no further poll is scheduled.
                if (ChargeInfo.ChargeStatus.ACTIVE.equals(chargeInfo.status)) {
                    // charge activation completed, notify user
                    ChargeCardCallback cb = callback.callback;
                    MainThread.runOnMainThread(() -> {
                        NETActivity activity = ((ChargeCardResultHandler)cb).netActivity;
                        activity.setStringSetting("net.charge_id", chargeId);
                        ((ChargeCardResultHandler)cb).baseActivity.hideProgress();
                        activity.showMessage(activity.getString(R.string.calling_charge_started, chargeId));
                    });
                } else if ((SystemClock.elapsedRealtime() - startedAtMillis) >= 300000L) {
                    // timeout, let user know it
                    ChargeCardCallback cb = callback.callback;
                    // The timeout branch is checked before PENDING, so a charge still PENDING when
                    // 300000 ms have elapsed ends here. Example: with the first poll at 1000 ms, a
                    // poll returning at 301000 ms gives exactly 300000 and times out.
                    MainThread.mainHandler.post(() -> {
                        ((ChargeCardResultHandler)cb).onError(ChargeCardCallback.ChargeCardError.TIMEOUT,
                            new Exception("Timeout after 300000 ms"));
                    });
                } else if (ChargeInfo.ChargeStatus.PENDING.equals(chargeInfo.status)) {
                    // charge not yet activated, schedule a new check
                    scheduleNext(3000L);
                } else {
                    // charge completely failed, the charge status will tell when the process failed
                    ChargeCardCallback cb = callback.callback;
                    // Any status besides ACTIVE and PENDING, such as BOOKED, STOPPED or FAILED,
                    // ends polling as OTHER with the status in the message.
                    MainThread.mainHandler.post(() -> {
                        ((ChargeCardResultHandler)cb).onError(ChargeCardCallback.ChargeCardError.OTHER,
                                new Exception("Charge Status: " + chargeInfo.status));
                    });
                }
            }

            @Override
            public void onFailure(Object error) {
                final ApiError apiError = (ApiError) error;
                Log.e("ChargeSdk.NET", "Failure while polling charge info for a start charge operation", apiError);
                // Example: four failures, then a success, then one failure leave the count at 1,
                // so five consecutive failures are needed to end polling this way.
                failureCount++;

                // An error that is not retryable, or the fifth failure in a row, ends polling with
                // the mapped error code. Retryable failures retry until the 300000 ms limit.
                if (!apiError.isRetryable() || failureCount == 5) {
                    ChargeCardCallback cb = callback.callback;
                    MainThread.mainHandler.post(() -> {
                        // parseError on the response handler maps codes such as TIMEOUT or
                        // CAR_NOT_FOUND by exact name, and anything else, like CALL_ERROR, to
                        // OTHER.
                        ChargeCardCallback.ChargeCardError chargeError = callback.parseError(apiError.code);
                        ((ChargeCardResultHandler)cb).onError(chargeError, apiError);
                    });
                }
                else {
                    if ((SystemClock.elapsedRealtime() - startedAtMillis) >= 300000L) {
                        // timeout, let user know it
                        ChargeCardCallback cb = callback.callback;
                        MainThread.mainHandler.post(() -> {
                            ((ChargeCardResultHandler)cb).onError(ChargeCardCallback.ChargeCardError.TIMEOUT,
                                    new Exception("timeout after 300000 ms"));
                        });
                    } else {
                        // check again later
                        scheduleNext(3000L);
                    }
                }
            }
        });
    }
}
