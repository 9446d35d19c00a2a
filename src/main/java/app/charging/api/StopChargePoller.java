/*
 * Polls a charging process after a stop request, 3000 ms apart, until it reports COMPLETED, fails,
 * or 300000 ms pass since the first poll. Requests reuse the token, context and process id held by
 * the StopChargeResponseHandler and the static configuration in ChargeManager. ACTIVE and STOPPED
 * keep polling, and the first STOPPED also tells the listener once through ChargeStopRunnable.
 * Outcomes reach the ChargingStateListener on the main thread.
 */
package app.charging.api;

import android.os.SystemClock;
import android.util.Log;

import app.charging.api.ChargeManager.StopChargeCallback;
import app.charging.sdk.callbacks.ChargingStateListener;
import app.handler.MainThread;
import app.charging.sdk.net.ApiCallback;

import io.quisque.enelxsdk.sample.R;

public class StopChargePoller extends ChargePoller {

    public long startedAtMillis;
    public final StopChargeResponseHandler callback;
    /**
     * Counts consecutive failures and is reset to 0 on any successful poll.
     */
    public int failureCount = 0;
    /**
     * Guards the one-time STOPPED notice, so repeated STOPPED polls do not repeat it.
     */
    public boolean stopNotified = false;

    public StopChargePoller(StopChargeResponseHandler callback) {
        this.callback = callback;
    }

    @Override
    public void poll() {
        // Elapsed time for the timeout is measured from the first poll, when polling starts.
        if (startedAtMillis == 0) {
            startedAtMillis = SystemClock.elapsedRealtime();
        }
        // Each poll builds a fresh ChargeInfoCall for the same process id with ChargeManager's
        // current baseUrl and appId.
        ChargeInfoCall request = new ChargeInfoCall(ChargeManager.baseUrl, ChargeManager.appId, callback.authToken, callback.chargingProcessId);
        request.execute(callback.context, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                final ChargeInfo chargeInfo = (ChargeInfo) response;
                failureCount = 0;
                Log.d("ChargeSdk.NET", "Polling charge info result for stop charge: " + chargeInfo);
                if (ChargeInfo.ChargeStatus.COMPLETED.equals(chargeInfo.status)) {
                    // charge stop completed, notify user
                    StopChargeCallback cb = callback.callback;
                    // On COMPLETED the progress indicator is hidden first, and onChargeCompleted
                    // runs only after the stopped message is shown, receiving the final
                    // ChargeInfo.
                    MainThread.runOnMainThread(() -> {
                        ((ChargingStateListener)cb).baseActivity.hideProgress();
                        ((ChargingStateListener)cb).netActivity.showMessageAndThen(R.string.calling_charge_stopped, () -> {
                                ((ChargingStateListener)cb).onChargeCompleted(chargeInfo);
                        });
                    });
                } else if ((SystemClock.elapsedRealtime() - startedAtMillis) >= 300000L) {
                    // timeout, let user know it
                    StopChargeCallback cb = callback.callback;
                    // Timeout comes before the ACTIVE and STOPPED checks, so a charge that never
                    // completes ends with TIMEOUT even while it is still active.
                    MainThread.mainHandler.post(() -> {
                        ((ChargingStateListener)cb).onError(
                                StopChargeCallback.StopChargeError.TIMEOUT,
                                new Exception("timeout after 300000 ms"));
                    });
                } else if (ChargeInfo.ChargeStatus.ACTIVE.equals(chargeInfo.status)
                        || ChargeInfo.ChargeStatus.STOPPED.equals(chargeInfo.status)) {
                    // Example: polls returning ACTIVE, STOPPED, STOPPED, COMPLETED send the
                    // intermediate stop notice once, on the second poll, and finish on the fourth.
                    if (ChargeInfo.ChargeStatus.STOPPED.equals(chargeInfo.status) && !stopNotified) {
                        // notify the intermediate state only once
                        stopNotified = true;
                        StopChargeCallback cb = callback.callback;
                        MainThread.runOnMainThread(new ChargeStopRunnable(cb));
                    }
                    // charge not yet completed, schedule a new check
                    scheduleNext(3000L);
                } else {
                    // charge completely failed, the charge status will tell when the process failed
                    StopChargeCallback cb = callback.callback;
                    // Any other status, such as FAILED or EXPIRED, ends polling as OTHER with the
                    // status in the message.
                    MainThread.mainHandler.post(() -> {
                        ((ChargingStateListener)cb).onError(
                                StopChargeCallback.StopChargeError.OTHER,
                                new Exception("Charge Status: " + chargeInfo.status));
                    });
                }
            }

            @Override
            public void onFailure(Object error) {
                final ApiError apiError = (ApiError) error;
                Log.e("ChargeSdk.NET", "Failure while polling charge info for a start charge operation", apiError);
                failureCount++;

                // An error that is not retryable, or the fifth consecutive failure, is reported as
                // OTHER with the raw ApiError. The server code is mapped only on the timeout path
                // below.
                if (!apiError.isRetryable() || failureCount == 5) {
                    StopChargeCallback cb = callback.callback;
                    MainThread.mainHandler.post(() -> {
                        ((ChargingStateListener)cb).onError(
                                StopChargeCallback.StopChargeError.OTHER,
                                apiError);
                    });
                } else {
                    // Only retryable failures reach here. Once the time limit is passed, the last
                    // error's code is mapped through parseError, so a code such as TIMEOUT keeps
                    // its meaning and others become OTHER.
                    if ((SystemClock.elapsedRealtime() - startedAtMillis) >= 300000L) {
                        // timeout, report the last error
                        StopChargeCallback cb = callback.callback;
                        MainThread.mainHandler.post(() -> {
                            StopChargeCallback.StopChargeError chargeError = callback.parseError(apiError.code);
                            ((ChargingStateListener)cb).onError(chargeError, apiError);
                        });
                    } else {
                        // schedule a call check
                        scheduleNext(3000L);
                    }
                }
            }
        });

    }
}
