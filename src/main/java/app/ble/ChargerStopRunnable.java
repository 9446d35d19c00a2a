/*
 * Runs onStopRequested on the stored listener, which must be a ChargerActions or the cast throws.
 */
package app.ble;

import app.charging.ChargerActions;

public final class ChargerStopRunnable implements Runnable {
   private final BluetoothScanner.UnplugScanListener action;

   public ChargerStopRunnable(BluetoothScanner.UnplugScanListener action) {
      this.action = action;
   }

   @Override
   public final void run() {
      ((ChargerActions)this.action).onStopRequested();
   }
}
