/*
 * Runs onCharge on the stored listener, which must be a ChargeListener or the cast throws.
 */
package app.ble;

import app.charging.ChargeListener;

public final class ChargerTaskRunnable implements Runnable {
   private final BluetoothScanner.ChargeScanListener task;

   public ChargerTaskRunnable(BluetoothScanner.ChargeScanListener task) {
      this.task = task;
   }

   @Override
   public final void run() {
      ((ChargeListener)this.task).onCharge();
   }
}
