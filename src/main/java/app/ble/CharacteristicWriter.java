/*
 * Builds a GATT write of a byte array to the characteristic for one field on one side of a
 * charging point, and starts the connection that carries it. The constructor picks the UUID and
 * wraps the point's device in a WriteOperation whose failures reach onError through the main
 * handler. connect then hands that operation to a GattCallbackAdapter.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import app.handler.MainThread;

import java.util.UUID;

public abstract class CharacteristicWriter {
   public GattOperation operation;

   /**
    * Connects with autoConnect false. If connect() reports it could not start, connectFailed is
    * posted to the main handler rather than called inline.
    */
   public void connect(Context context) {
      BluetoothGatt gatt = operation.device.connectGatt(context, false, new GattCallbackAdapter(operation));
      if (!gatt.connect()) {
         MainThread.mainHandler.post(() -> operation.connectFailed());
      }
   }

   /**
    * Only four pairings resolve: NOTIFY or CHARGE with LEFT or RIGHT. For example, CHARGE on RIGHT
    * yields rightChargeCharacteristicUuid. Any other side breaks to unresolved, leaves uuid null
    * and ends in IllegalArgumentException, so no writer is built without a UUID.
    */
   public CharacteristicWriter(ChargingPoint point, CharacteristicType type, byte[] value) {
      UUID uuid;
      // The characteristic depends on both the field type and the side of the charging point.
      resolved: {
         unresolved: {
            switch(type) {
            case NOTIFY:
               switch(point.side) {
               case LEFT:
                  uuid = GattUuids.leftNotifyCharacteristicUuid;
                  break resolved;
               case RIGHT:
                  uuid = GattUuids.rightNotifyCharacteristicUuid;
                  break resolved;
               default:
                  break unresolved;
               }
            case CHARGE:
               switch(point.side) {
               case LEFT:
                  uuid = GattUuids.leftChargeCharacteristicUuid;
                  break resolved;
               case RIGHT:
                  uuid = GattUuids.rightChargeCharacteristicUuid;
                  break resolved;
               default:
                  break unresolved;
               }
            }
         }

         // Reached only through break unresolved, or when the type matches neither case. Every
         // successful lookup jumps past this line.
         uuid = null;
         break resolved;
      }

      if (uuid == null) {
         throw new IllegalArgumentException("unable to associate characteristic UUID to field " + type + " on side " + point.side);
      } else {
         // Failures are posted, so onError always runs through MainThread.mainHandler, outside the
         // code that reported the failure.
         this.operation = new WriteOperation(point.info.device, uuid, value) {
            @Override
            public void onFailure(Exception error) {
               MainThread.mainHandler.post(() -> CharacteristicWriter.this.onError(error));
            }
         };
      }
   }

   public abstract void onWritten();

   public abstract void onError(Exception error);

   /**
    * The operation a writer builds; outer is that writer, which reports the write's outcome.
    */
   public abstract class WriteOperation extends GattOperation {
      public final CharacteristicWriter outer = CharacteristicWriter.this;

      public WriteOperation(BluetoothDevice device, UUID uuid, byte[] value) {
         super(device, uuid, value);
      }
   }

   /**
    * Picks which pair of characteristics, notify or charge, the constructor chooses from.
    */
   public static enum CharacteristicType {
      NOTIFY,
      CHARGE;
   }
}
