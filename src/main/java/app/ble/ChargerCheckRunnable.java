package app.ble;

import app.charger.ChargerActions;

/**
 * The action must also implement ChargerActions, or run throws ClassCastException.
 */
public final class ChargerCheckRunnable implements Runnable {
   private final BluetoothScanner.ActionTask action;

   public ChargerCheckRunnable(BluetoothScanner.ActionTask action) {
      this.action = action;
   }

   @Override
   public final void run() {
      ((ChargerActions)this.action).check();
   }
}
