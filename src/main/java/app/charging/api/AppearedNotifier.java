/*
 * Pairs a search callback with a charging point. Running it calls onChargingPointChanged with that
 * point and APPEARED, on whatever thread executes the Runnable.
 */
package app.charging.api;

public final class AppearedNotifier implements Runnable {
    private final ChargeManager.ChargingPointSearchCallback listener;
    private final ChargingPoint point;

    public AppearedNotifier(ChargeManager.ChargingPointSearchCallback listener, ChargingPoint point) {
        this.listener = listener;
        this.point = point;
    }

    @Override
    public final void run() {
        listener.onChargingPointChanged(point, ChargeManager.ChargingPointSearchCallback.ChargingPointChange.APPEARED);
    }
}
