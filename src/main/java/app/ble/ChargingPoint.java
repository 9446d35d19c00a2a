/*
 * Views one side of a scanned device as a charging point. It shares the device's PointInfo and
 * reads that side's status, reducing the detailed PointStatus to four coarse states.
 */
package app.ble;

public class ChargingPoint {
   /**
    * Not final, because a device update swaps in new info while this object keeps its identity.
    */
   public PointInfo info;
   public final Side side;

   public int getRssi() {
      return this.info.rssi;
   }

   /**
    * Reads leftStatus or rightStatus, chosen by side, and reduces it through toPointState.
    */
   public PointState getSideState() {
      switch(this.side) {
      case LEFT:
         return toPointState(this.info.leftStatus);
      case RIGHT:
         return toPointState(this.info.rightStatus);
      default:
         throw new RuntimeException("Unsupported side: " + this.side);
      }
   }

   public ChargingPoint(PointInfo info, Side side) {
      this.info = info;
      this.side = side;
   }

   /**
    * IDLE is the only status that gives AVAILABLE; for example, WAITING_FOR_PLUG gives OCCUPIED.
    * FAULT and any unlisted value give FAULT. A null status makes the switch throw
    * NullPointerException.
    */
   public static PointState toPointState(PointInfo.PointStatus status) {
      switch(status) {
      case IDLE:
         return PointState.AVAILABLE;
      case NOT_AVAILABLE:
      case CHARGE:
      case WAITING_FOR_PLUG:
      case WAITING_FOR_UNPLUG:
      case BUSY:
         return PointState.OCCUPIED;
      case BOOKING:
         return PointState.BOOKED;
      default:
         return PointState.FAULT;
      }
   }

   @Override
   public String toString() {
      return "BLEChargingPoint{serialNumberLastThreeDigits='" + this.info.serialSuffix + '\'' + ", side=" + this.side + ", status=" + this.getSideState() + ", rssi=" + this.info.rssi + '}';
   }

   public static enum PointState {
      AVAILABLE,
      BOOKED,
      OCCUPIED,
      FAULT;
   }

   public static enum Side {
      LEFT,
      RIGHT;
   }
}
