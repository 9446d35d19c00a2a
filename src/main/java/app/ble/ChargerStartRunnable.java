package app.ble;

import app.charger.ChargerConnection;

/**
 * The task must also implement ChargerConnection, or run throws ClassCastException.
 */
public final class ChargerStartRunnable implements Runnable {
   private final BluetoothScanner.ConnectTask task;

   public ChargerStartRunnable(BluetoothScanner.ConnectTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      ((ChargerConnection)this.task).connect();
   }
}
