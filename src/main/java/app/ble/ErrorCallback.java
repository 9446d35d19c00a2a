/*
 * Wraps a scan error code as an ItemAction that calls onErrorCode with the stored context and code
 * on each PointListener.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

public final class ErrorCallback implements MainThread.ItemAction {
   private final Context context;
   private final int code;

   public ErrorCallback(Context context, int code) {
      this.context = context;
      this.code = code;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onErrorCode(context, code);
   }
}
