/*
 * Forwards scan start as an ItemAction calling onScanStarted with the stored context on each
 * PointListener.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

public final class ScanStartCallback implements MainThread.ItemAction {
   private final Context context;

   public ScanStartCallback(Context context) {
      this.context = context;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onScanStarted(context);
   }
}
