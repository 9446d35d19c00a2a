package app.ble;

import android.content.Context;
import app.handler.MainThread;

/**
 * Forwards onBluetoothOff with the stored context; every listener must be a
 * PointRegistry.PointListener.
 */
public final class BluetoothOffCallback implements MainThread.ItemAction {
   private final Context context;

   public BluetoothOffCallback(Context context) {
      this.context = context;
   }

   @Override
   public final void accept(Object listener) {
      ((PointRegistry.PointListener)listener).onBluetoothOff(context);
   }
}
