/*
 * Defers an APPEARED notice: the listener and point are captured at construction, and run passes
 * that same point to onChargingPointChanged with the APPEARED change.
 */
package app.charging.api;

public final class AppearedEventNotifier implements Runnable {
    private final ChargeManager.ChargingPointSearchCallback listener;
    private final ChargingPoint point;

    public AppearedEventNotifier(ChargeManager.ChargingPointSearchCallback listener, ChargingPoint point) {
        this.listener = listener;
        this.point = point;
    }

    @Override
    public final void run() {
        listener.onChargingPointChanged(point, ChargeManager.ChargingPointSearchCallback.ChargingPointChange.APPEARED);
    }
}
