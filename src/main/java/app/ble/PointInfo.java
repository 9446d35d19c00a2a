/*
 * Holds one scanned device's snapshot: its Bluetooth device, last-seen time, signal strength,
 * serial suffix, and a separate status for each of its two sides.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public class PointInfo {
   public BluetoothDevice device;
   public long lastSeen;
   public PointStatus leftStatus;
   public PointStatus rightStatus;
   public int rssi;
   public String serialSuffix;

   public static enum PointStatus {
      NOT_AVAILABLE,
      IDLE,
      CHARGE,
      BOOKING,
      FAULT,
      WAITING_FOR_PLUG,
      WAITING_FOR_UNPLUG,
      BUSY;
   }
}
