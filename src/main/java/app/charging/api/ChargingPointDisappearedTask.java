/*
 * Runnable that tells a search listener a given point has DISAPPEARED, for posting onto a handler
 * so the listener is called on that handler's thread.
 */
package app.charging.api;

import app.charging.api.ChargeManager.ChargingPointSearchCallback;

public final class ChargingPointDisappearedTask implements Runnable {

    private final ChargingPointSearchCallback listener;
    private final ChargingPoint point;

    public ChargingPointDisappearedTask(ChargingPointSearchCallback listener, ChargingPoint point) {
        this.listener = listener;
        this.point = point;
    }

    @Override
    public final void run() {
        listener.onChargingPointChanged(point, ChargingPointSearchCallback.ChargingPointChange.DISAPPEARED);
    }
}
