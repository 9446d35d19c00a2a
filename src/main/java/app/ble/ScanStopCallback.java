/*
 * Forwards scan stop as an ItemAction calling onScanStopped with the stored context on each
 * PointListener.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

public final class ScanStopCallback implements MainThread.ItemAction {
   private final Context context;

   public ScanStopCallback(Context context) {
      this.context = context;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onScanStopped(context);
   }
}
