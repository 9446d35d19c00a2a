package app.ble;

import app.charger.ChargerActions;

/**
 * The action must also implement ChargerActions, or run throws ClassCastException.
 */
public final class ChargerResetRunnable implements Runnable {
   private final BluetoothScanner.ActionTask action;

   public ChargerResetRunnable(BluetoothScanner.ActionTask action) {
      this.action = action;
   }

   @Override
   public final void run() {
      ((ChargerActions)this.action).reset();
   }
}
