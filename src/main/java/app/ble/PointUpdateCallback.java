package app.ble;

import android.content.Context;
import app.handler.MainThread;

/**
 * Wraps an updated point as an ItemAction that calls onPointChanged with the stored context on
 * each listener. Each listener must be a PointRegistry.PointListener.
 */
public final class PointUpdateCallback implements MainThread.ItemAction {
   private final Context context;
   private final ChargingPoint point;

   public PointUpdateCallback(Context context, ChargingPoint point) {
      this.context = context;
      this.point = point;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onPointChanged(context, point);
   }
}
