package app.ble;

import android.content.Context;
import app.handler.MainThread;

/**
 * Forwards onScanReset with the stored context; every listener must be a
 * PointRegistry.PointListener.
 */
public final class ScanResetCallback implements MainThread.ItemAction {
   private final Context context;

   public ScanResetCallback(Context context) {
      this.context = context;
   }

   @Override
   public final void accept(Object listener) {
      Context context = this.context;
      ((PointRegistry.PointListener)listener).onScanReset(context);
   }
}
