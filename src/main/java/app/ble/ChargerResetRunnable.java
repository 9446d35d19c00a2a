/*
 * Runs onChargeEnded on the stored listener, which must be a ChargerActions or the cast throws.
 */
package app.ble;

import app.charging.ChargerActions;

public final class ChargerResetRunnable implements Runnable {
   private final BluetoothScanner.UnplugScanListener action;

   public ChargerResetRunnable(BluetoothScanner.UnplugScanListener action) {
      this.action = action;
   }

   @Override
   public final void run() {
      ((ChargerActions)this.action).onChargeEnded();
   }
}
