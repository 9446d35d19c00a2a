/*
 * Narrows TimedAction to waiting on one side's status. allowedStatuses lists the statuses that end
 * the wait, and a matched point is reported to onStatusChanged with that side's status.
 */
package app.ble;

import android.content.Context;

public abstract class SideStateAction extends TimedAction {
   public final PointInfo.PointStatus[] allowedStatuses;

   /**
    * Returns null only for a side other than LEFT or RIGHT.
    */
   public final PointInfo.PointStatus getStatusForSide(ChargingPoint point) {
      switch(point.side) {
      case LEFT:
         return point.info.leftStatus;
      case RIGHT:
         return point.info.rightStatus;
      default:
         return null;
      }
   }

   public SideStateAction(ChargingPoint point, long timeoutMillis, PointInfo.PointStatus... allowedStatuses) {
      super(point, timeoutMillis);
      this.allowedStatuses = allowedStatuses;
   }

   public abstract void onStatusChanged(Context context, PointInfo.PointStatus status);

   @Override
   public void onPointMatched(Context context, ChargingPoint point) {
      this.onStatusChanged(context, this.getStatusForSide(point));
   }
}
