/*
 * Watches one ChargingPoint until a condition holds or a deadline passes. startTimer stores the
 * context, registers the TimedActionObserver with PointRegistry, and schedules a TimeoutTask after
 * timeoutMillis. A timeout, Bluetooth going off, a scan error, or a found or changed point
 * reaching an allowed status each cancel the pending timeout and unregister the observer. Each
 * then posts its callback (onTimeout, onBluetoothOff, onError or onPointMatched) to the main
 * handler.
 */
package app.ble;

import android.content.Context;
import app.handler.MainThread;

public abstract class TimedAction {
   public Context context;
   public final ChargingPoint point;
   public final TimedActionObserver observer;
   public final Runnable timeoutTask;
   public final long timeoutMillis;

   /**
    * Each half does nothing if already done: removeCallbacks skips a task that is not queued, and
    * removeListener skips an absent listener.
    */
   public static void stopTimer(TimedAction action, Context context) {
      MainThread.mainHandler.removeCallbacks(action.timeoutTask);
      PointRegistry.removeListener(context, action.observer);
   }

   /**
    * The context is set before posting because TimeoutTask reads this field when it fires. A
    * repeat call skips registration but still queues another timeout.
    */
   public void startTimer(Context context) {
      this.context = context;
      PointRegistry.addListener(context, this.observer);
      MainThread.mainHandler.postDelayed(this.timeoutTask, this.timeoutMillis);
   }

   public TimedAction(ChargingPoint point, long timeoutMillis) {
      this.observer = new TimedActionObserver();
      this.timeoutTask = new TimeoutTask();
      this.point = point;
      this.timeoutMillis = timeoutMillis;
   }

   public abstract void onError(Context context, int code);

   public abstract void onTimeout(Context context);

   public abstract void onPointMatched(Context context, ChargingPoint point);

   public abstract void onBluetoothOff(Context context);

   public class TimeoutTask implements Runnable {
      @Override
      public void run() {
         // onTimeout is posted, not called, so it runs after the observer has been unregistered
         // below.
         MainThread.mainHandler.post(() -> onTimeout(context));
         // Drops any other queued copy of this task, so onTimeout is not posted twice for one
         // action.
         MainThread.mainHandler.removeCallbacks(timeoutTask);
         // After this the observer gets no further point events. If it was the last listener,
         // PointRegistry also stops listening to BleScanner.
         PointRegistry.removeListener(context, observer);
      }
   }

   public class TimedActionObserver extends PointRegistry.PointListener {
      @Override
      public void onBluetoothOff(Context context) {
         // The timer stops before the callback is posted, so a later timeout cannot report on an
         // action Bluetooth loss already ended.
         TimedAction.stopTimer(TimedAction.this, context);
         MainThread.mainHandler.post(() -> TimedAction.this.onBluetoothOff(context));
      }

      @Override
      public void onPointChanged(Context context, ChargingPoint point) {
         this.onMatchingPoint(context, point);
      }

      @Override
      public void onPointFound(Context context, ChargingPoint point) {
         this.onMatchingPoint(context, point);
      }

      @Override
      public void onErrorCode(Context context, int code) {
         // The timer stops before onError is posted, so a scan error and a timeout are not both
         // reported for this action.
         TimedAction.stopTimer(TimedAction.this, context);
         MainThread.mainHandler.post(() -> TimedAction.this.onError(context, code));
      }

      // Fires once the watched point (same serial and side) reaches one of the allowed statuses.
      public final void onMatchingPoint(Context context, ChargingPoint point) {
         // Requires this action to be a SideStateAction, or the cast below throws. Example: with
         // allowed {CHARGE, BUSY} and status BUSY, index 0 misses and index 1 matches, so the
         // timer stops and onPointMatched is posted. An unlisted status runs index up to count and
         // returns with the timer still running.
         if (TimedAction.this.point.info.serialSuffix.equals(point.info.serialSuffix) && TimedAction.this.point.side == point.side) {
            SideStateAction action = (SideStateAction)TimedAction.this;
            PointInfo.PointStatus status = action.getStatusForSide(point);
            PointInfo.PointStatus[] allowed = action.allowedStatuses;
            int count = allowed.length;
            int index = 0;

            while(true) {
               boolean matched = false;
               if (index < count) {
                  if (allowed[index] == status) {
                     matched = true;
                  }

                  if (!matched) {
                     ++index;
                     continue;
                  }

                  matched = true;
               }

               if (matched) {
                  TimedAction.stopTimer(TimedAction.this, context);
                  // The matched point goes to onPointMatched, which SideStateAction turns into
                  // onStatusChanged.
                  MainThread.mainHandler.post(() -> TimedAction.this.onPointMatched(context, point));
               }

               return;
            }
         }

      }

      /**
       * Scan start, scan stop and point loss do not end the action.
       */
      @Override
      public void onScanStarted(Context context) {
      }

      @Override
      public void onPointLost(Context context, ChargingPoint point) {
      }

      @Override
      public void onScanStopped(Context context) {
      }
   }
}
