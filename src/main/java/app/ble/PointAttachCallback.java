package app.ble;

import android.content.Context;
import app.handler.MainThread;

/**
 * Applied to each listener in turn; every listener must be a PointRegistry.PointListener, or
 * accept throws ClassCastException.
 */
public final class PointAttachCallback implements MainThread.ItemAction {
   private final Context context;
   private final ChargingPoint point;

   public PointAttachCallback(Context context, ChargingPoint point) {
      this.context = context;
      this.point = point;
   }

   @Override
   public final void accept(Object listener) {
      Context context = this.context;
      ChargingPoint point = this.point;
      ((PointRegistry.PointListener)listener).onPointFound(context, point);
   }
}
