package app.ble;

import app.charger.ChargeListener;

/**
 * The task must also implement ChargeListener, or run throws ClassCastException.
 */
public final class ChargerTaskRunnable implements Runnable {
   private final BluetoothScanner.CheckTask task;

   public ChargerTaskRunnable(BluetoothScanner.CheckTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      ((ChargeListener)this.task).onCharge();
   }
}
