/*
 * Packages a search callback and a charging point so the removal can be posted as a Runnable. run
 * reports that point to the callback as DISAPPEARED.
 */
package app.charging.api;

public final class DisappearedNotifier implements Runnable {
    private final ChargeManager.ChargingPointSearchCallback listener;
    private final ChargingPoint point;

    public DisappearedNotifier(ChargeManager.ChargingPointSearchCallback listener, ChargingPoint point) {
        this.listener = listener;
        this.point = point;
    }

    @Override
    public final void run() {
        listener.onChargingPointChanged(point, ChargeManager.ChargingPointSearchCallback.ChargingPointChange.DISAPPEARED);
    }
}
