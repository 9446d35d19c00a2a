/*
 * Deferred notice that a stop request was accepted: run casts the StopChargeCallback to
 * ChargingStateListener and calls onStopAccepted, so both types are required.
 */
package app.charging.api;

import app.charging.sdk.callbacks.ChargingStateListener;

public final class ChargeUpdateRunnable implements Runnable {
    private final ChargeManager.StopChargeCallback target;

    public ChargeUpdateRunnable(ChargeManager.StopChargeCallback target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ((ChargingStateListener)target).onStopAccepted();
    }
}
