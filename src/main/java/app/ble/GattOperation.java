/*
 * Holds the target device, characteristic UUID and value for one GATT write; subclasses decide how
 * a failure is reported, and connectFailed routes a connection failure there.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public abstract class GattOperation {
    public final BluetoothDevice device;
    public final UUID uuid;
    public final byte[] value;

    public GattOperation(BluetoothDevice device, UUID uuid, byte[] value) {
        this.device = device;
        this.uuid = uuid;
        this.value = value;
    }

    public void connectFailed() {
        onFailure(new Exception("GATT connection failed"));
    }

    public abstract void onFailure(Exception error);
}
