/*
 * Deferred acceptance notice for a charge start: run casts the stored ChargeCardCallback to
 * ChargeCardResultHandler and calls onChargeAccepted, so the target must implement both types.
 */
package app.charging.api;

import app.charging.sdk.callbacks.ChargeCardResultHandler;

public final class ChargeStartRunnable implements Runnable {
    private final ChargeManager.ChargeCardCallback target;

    public ChargeStartRunnable(ChargeManager.ChargeCardCallback target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ((ChargeCardResultHandler)target).onChargeAccepted();
    }
}
