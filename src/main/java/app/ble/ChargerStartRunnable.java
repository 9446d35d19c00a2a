/*
 * Runs onIdentifySent on the stored listener, which must be a ChargerConnection or the cast
 * throws.
 */
package app.ble;

import app.charging.ChargerConnection;

public final class ChargerStartRunnable implements Runnable {
   private final BluetoothScanner.ScanErrorListener task;

   public ChargerStartRunnable(BluetoothScanner.ScanErrorListener task) {
      this.task = task;
   }

   @Override
   public final void run() {
      ((ChargerConnection)this.task).onIdentifySent();
   }
}
