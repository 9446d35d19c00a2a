/*
 * Shares scan results with any number of PointListeners through static state. addListener
 * registers the single PointObserver with BleScanner when the first listener joins, and
 * removeListener unregisters it when the last one leaves. The observer turns each device event
 * into left and right ChargingPoints and keeps pointsByKey current. It fans every event out to the
 * listener list through MainThread.forEachOnMain, using one ItemAction class per callback.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PointRegistry {
   /**
    * Kept in registration order. Duplicates are kept out by the contains checks, which compare
    * with equals.
    */
   public static final List<PointListener> listeners = new ArrayList<>();
   public static final PointObserver pointObserver = new PointObserver();
   /**
    * Holds at most two entries per device address, one for each side.
    */
   public static final Map<String, ChargingPoint> pointsByKey = new HashMap<>();

   /**
    * Removing a listener that is not registered does nothing. onScanStopped is posted, so it runs
    * after this call returns. Removing the last listener also unregisters the observer from
    * BleScanner.
    */
   public static void removeListener(Context context, PointListener listener) {
      if (listeners.contains(listener)) {
         listeners.remove(listener);
         MainThread.mainHandler.post(() -> listener.onScanStopped(context));
         // Checked only after a real removal. Removing one of two listeners leaves the observer
         // registered.
         if (listeners.size() == 0) {
            BleScanner.removeListener(context, pointObserver);
         }

      }
   }

   /**
    * Adding a listener that is already present does nothing. Only the step from zero to one
    * listener registers the observer. Example: add A registers it, add B does not, remove A keeps
    * it, and remove B unregisters it.
    */
   public static void addListener(Context context, PointListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
         if (listeners.size() == 1) {
            BleScanner.addListener(context, pointObserver);
         }

      }
   }

   public abstract static class PointListener {
      public abstract void onErrorCode(Context context, int code);

      public abstract void onPointChanged(Context context, ChargingPoint point);

      public abstract void onPointFound(Context context, ChargingPoint point);

      public abstract void onPointLost(Context context, ChargingPoint point);

      public abstract void onScanStopped(Context context);

      public abstract void onBluetoothOff(Context context);

      public abstract void onScanStarted(Context context);
   }

   // Each device carries two charging points, stored under "<address>::L" and "<address>::R".
   public static class PointObserver extends BleScanner.ScanListener {
      /**
       * put overwrites earlier entries, so a device found again gets two fresh ChargingPoint
       * objects. Listeners receive onPointFound twice per device, left first.
       */
      @Override
      public void onDeviceFound(Context context, PointInfo info) {
         String address = info.device.getAddress();
         ChargingPoint leftPoint = new ChargingPoint(info, ChargingPoint.Side.LEFT);
         pointsByKey.put(address + "::" + "L", leftPoint);
         MainThread.forEachOnMain(PointRegistry.listeners, new PointFoundCallback(context, leftPoint));
         ChargingPoint rightPoint = new ChargingPoint(info, ChargingPoint.Side.RIGHT);
         pointsByKey.put(address + "::" + "R", rightPoint);
         MainThread.forEachOnMain(PointRegistry.listeners, new PointFoundCallback(context, rightPoint));
      }

      /**
       * remove returns null for an address that was never stored, so losing an unknown device
       * notifies nobody.
       */
      @Override
      public void onDeviceLost(Context context, PointInfo info) {
         String address = info.device.getAddress();
         ChargingPoint leftPoint = pointsByKey.remove(address + "::" + "L");
         if (leftPoint != null) {
            MainThread.forEachOnMain(PointRegistry.listeners, new PointLostCallback(context, leftPoint));
         }

         ChargingPoint rightPoint = pointsByKey.remove(address + "::" + "R");
         if (rightPoint != null) {
            MainThread.forEachOnMain(PointRegistry.listeners, new PointLostCallback(context, rightPoint));
         }

      }

      @Override
      public void onBluetoothOff(Context context) {
         MainThread.forEachOnMain(PointRegistry.listeners, new BluetoothOffCallback(context));
      }

      /**
       * Replaces info inside the stored points, so any code holding those objects sees the new
       * statuses. Devices not already in the map are ignored, not added.
       */
      @Override
      public void onDeviceUpdated(Context context, PointInfo info) {
         String address = info.device.getAddress();
         ChargingPoint leftPoint = pointsByKey.get(address + "::" + "L");
         if (leftPoint != null) {
            leftPoint.info = info;
            MainThread.forEachOnMain(PointRegistry.listeners, new PointUpdateCallback(context, leftPoint));
         }

         ChargingPoint rightPoint = pointsByKey.get(address + "::" + "R");
         if (rightPoint != null) {
            rightPoint.info = info;
            MainThread.forEachOnMain(PointRegistry.listeners, new PointUpdateCallback(context, rightPoint));
         }

      }

      @Override
      public void onScanError(Context context, int code) {
         MainThread.forEachOnMain(PointRegistry.listeners, new ErrorCallback(context, code));
      }

      @Override
      public void onScanStarted(Context context) {
         MainThread.forEachOnMain(PointRegistry.listeners, new ScanStartCallback(context));
      }

      @Override
      public void onScanStopped(Context context) {
         MainThread.forEachOnMain(PointRegistry.listeners, new ScanStopCallback(context));
         // Clearing bypasses removeListener, so no per-listener onScanStopped is posted and
         // BleScanner.removeListener is not called here. A later addListener registers the
         // observer again.
         PointRegistry.listeners.clear();
      }
   }
}
