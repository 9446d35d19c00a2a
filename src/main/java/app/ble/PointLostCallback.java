/*
 * Wraps a lost point as an ItemAction that calls onPointLost with the stored context on each
 * listener. Each listener must be a PointRegistry.PointListener.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

public final class PointLostCallback implements MainThread.ItemAction {
   private final Context context;
   private final ChargingPoint point;

   public PointLostCallback(Context context, ChargingPoint point) {
      this.context = context;
      this.point = point;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onPointLost(context, point);
   }
}
