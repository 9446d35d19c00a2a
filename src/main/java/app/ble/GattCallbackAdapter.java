/*
 * Drives one GATT write as a chain of callbacks: a successful connection starts service discovery,
 * discovery looks up the operation's characteristic in the charger service and writes the
 * operation's value, and the write result ends the chain. Each step that fails disconnects and
 * posts the operation's onFailure to the main handler. The write callback disconnects on both
 * success and failure.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.handler.MainThread;

public class GattCallbackAdapter extends BluetoothGattCallback {
    public final GattOperation callback;
    /**
     * Once a connection succeeds, further connection-state changes, such as the one after
     * gatt.disconnect(), are ignored.
     */
    public boolean connected = false;

    public GattCallbackAdapter(GattOperation callback) {
        this.callback = callback;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only a write to the operation's own characteristic ends the operation, and the
        // connection is dropped before the result is reported.
        if (callback.uuid.equals(characteristic.getUuid())) {
            gatt.disconnect();
            final Runnable task;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success is reported through the writer that owns this operation
                task = () -> {
                    // Requires the operation to be a CharacteristicWriter.WriteOperation;
                    // onWritten then runs in a second main-handler post after this one.
                    final CharacteristicWriter writer = ((CharacteristicWriter.WriteOperation) callback).outer;
                    MainThread.mainHandler.post(() -> writer.onWritten());
                };
            } else {
                task = () -> callback.onFailure(new Exception("GATT write characteristic failed"));
            }
            MainThread.mainHandler.post(task);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (!connected) {
            final Runnable task;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                    task = () -> callback.onFailure(new Exception("GATT service discovery failed"));
                } else {
                    // Discovery has started; the chain continues in onServicesDiscovered.
                    return;
                }
            } else {
                gatt.disconnect();
                task = () -> callback.onFailure(new Exception("GATT connection failed"));
            }
            MainThread.mainHandler.post(task);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        final Runnable task;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattCharacteristic c = null;
            // Only the first service with chargerServiceUuid is searched for the characteristic.
            for (BluetoothGattService service : gatt.getServices()) {
                if (GattUuids.chargerServiceUuid.equals(service.getUuid())) {
                    c = service.getCharacteristic(callback.uuid);
                    break;
                }
            }
            if (c != null) {
                c.setValue(callback.value);
                if (!gatt.writeCharacteristic(c)) {
                    gatt.disconnect();
                    task = () -> callback.onFailure(new Exception("GATT write characteristic failed"));
                } else {
                    // The write is queued; its result arrives in onCharacteristicWrite.
                    return;
                }
            } else {
                gatt.disconnect();
                task = () -> callback.onFailure(new Exception("GATT characteristic not found"));
            }
        } else {
            gatt.disconnect();
            task = () -> callback.onFailure(new Exception("GATT service discovery failed"));
        }
        MainThread.mainHandler.post(task);
    }
}
