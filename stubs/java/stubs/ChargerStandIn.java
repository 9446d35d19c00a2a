package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.BleScanner;
import app.ble.ChargingPoint.Side;
import app.ble.GattUuids;
import app.ble.PointInfo.PointStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for two-sided charging points in Bluetooth LE range (a device can't be had here). Under
 * Robolectric it plays each charger: it advertises every ADVERT_INTERVAL_MILLIS, and on each
 * change, through the scan callbacks the app registered (service data: the prefix the app scans
 * for, the serial suffix at offsets 13 to 15, the left and right status digits at 16 and 17); it
 * serves GATT service 45560100-... with a NOTIFY and a CHARGE characteristic per side; and it moves
 * a side's status as a charger does. A UID written to CHARGE on a free side (IDLE or BOOKING) gives
 * WAITING_FOR_PLUG, then CHARGE once plugged; on a charging side WAITING_FOR_UNPLUG, then IDLE once
 * unplugged. A UID written to NOTIFY (identify) is recorded and changes nothing.
 */
public final class ChargerStandIn {

    public static final long ADVERT_INTERVAL_MILLIS = 1000;
    /** How long a charger takes to act on a written UID. */
    public static final long REACTION_MILLIS = 500;
    /** The advertised status digit of each PointStatus, in declaration order. */
    private static final String STATUS_DIGITS = "01234567";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Charger> chargers = new LinkedHashMap<>();
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            for (Charger charger : chargers.values()) {
                advertise(charger);
            }
            handler.postDelayed(this, ADVERT_INTERVAL_MILLIS);
        }
    };
    /** Each identify request: "address side uid". */
    public final List<String> identified = new ArrayList<>();

    private static final class Charger {
        final BluetoothDevice device;
        final String serialSuffix;
        final int rssi;
        PointStatus left;
        PointStatus right;
        boolean silent;
        boolean refusesWrites;

        Charger(BluetoothDevice device, String serialSuffix, int rssi, PointStatus left, PointStatus right) {
            this.device = device;
            this.serialSuffix = serialSuffix;
            this.rssi = rssi;
            this.left = left;
            this.right = right;
        }
    }

    public ChargerStandIn add(String address, String serialSuffix, int rssi, PointStatus left, PointStatus right) {
        Charger charger = new Charger(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), serialSuffix, rssi, left, right);
        chargers.put(address, charger);
        shadowOf(charger.device).setGattConnectionInterceptor(gatt -> serve(charger, gatt));
        return this;
    }

    public void start() {
        handler.post(advertiser);
    }

    public void stop() {
        handler.removeCallbacks(advertiser);
    }

    /** The car's cable goes in: a side waiting for the plug starts charging. */
    public void plug(String address, Side side) {
        move(chargers.get(address), side, PointStatus.WAITING_FOR_PLUG, PointStatus.CHARGE);
    }

    /** The car's cable comes out: a side waiting for the unplug becomes free. */
    public void unplug(String address, Side side) {
        move(chargers.get(address), side, PointStatus.WAITING_FOR_UNPLUG, PointStatus.IDLE);
    }

    /** The charger reports a status of its own, such as FAULT. */
    public void setStatus(String address, Side side, PointStatus status) {
        Charger charger = chargers.get(address);
        move(charger, side, status(charger, side), status);
    }

    /** The charger stops advertising, as one out of range does. */
    public void fallSilent(String address) {
        chargers.get(address).silent = true;
    }

    /** The charger answers every GATT write with a failure. */
    public void refuseWrites(String address) {
        chargers.get(address).refusesWrites = true;
    }

    private void move(Charger charger, Side side, PointStatus from, PointStatus to) {
        if (status(charger, side) != from) {
            return;
        }
        if (side == Side.LEFT) {
            charger.left = to;
        } else {
            charger.right = to;
        }
        advertise(charger);
    }

    private static PointStatus status(Charger charger, Side side) {
        return side == Side.LEFT ? charger.left : charger.right;
    }

    private void advertise(Charger charger) {
        if (charger.silent) {
            return;
        }
        byte[] serviceData = BleScanner.serviceDataPrefix.clone();
        System.arraycopy(charger.serialSuffix.getBytes(StandardCharsets.US_ASCII), 0, serviceData, 13, 3);
        serviceData[16] = (byte) STATUS_DIGITS.charAt(charger.left.ordinal());
        serviceData[17] = (byte) STATUS_DIGITS.charAt(charger.right.ordinal());
        byte[] header = {
                2, 0x01, 0x06,                          // flags
                3, 0x03, (byte) 0xAA, (byte) 0xFE,      // 16-bit service UUIDs: FEAA
                (byte) (3 + serviceData.length), 0x16, (byte) 0xAA, (byte) 0xFE // service data
        };
        byte[] advert = new byte[header.length + serviceData.length];
        System.arraycopy(header, 0, advert, 0, header.length);
        System.arraycopy(serviceData, 0, advert, header.length, serviceData.length);
        ScanResult result = new ScanResult(charger.device, ScanRecord.parseFromBytes(advert), charger.rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void serve(Charger charger, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(GattUuids.chargerServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {GattUuids.leftNotifyCharacteristicUuid, GattUuids.leftChargeCharacteristicUuid,
                GattUuids.rightNotifyCharacteristicUuid, GattUuids.rightChargeCharacteristicUuid}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (charger.refusesWrites) {
                    status = BluetoothGatt.GATT_FAILURE;
                } else {
                    written(charger, characteristic.getUuid(), new String(characteristic.getValue(), StandardCharsets.UTF_8));
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
    }

    /**
     * Left side: NOTIFY 45560340, CHARGE 45560341; right side: NOTIFY 45560240, CHARGE 45560241.
     */
    private void written(Charger charger, UUID uuid, String uid) {
        Side side = uuid.equals(GattUuids.leftNotifyCharacteristicUuid) || uuid.equals(GattUuids.leftChargeCharacteristicUuid) ? Side.LEFT : Side.RIGHT;
        if (uuid.equals(GattUuids.leftNotifyCharacteristicUuid) || uuid.equals(GattUuids.rightNotifyCharacteristicUuid)) {
            identified.add(charger.device.getAddress() + " " + side + " " + uid);
            return;
        }
        handler.postDelayed(() -> {
            PointStatus status = status(charger, side);
            if (status == PointStatus.IDLE || status == PointStatus.BOOKING) {
                move(charger, side, status, PointStatus.WAITING_FOR_PLUG);
            } else if (status == PointStatus.CHARGE) {
                move(charger, side, status, PointStatus.WAITING_FOR_UNPLUG);
            }
        }, REACTION_MILLIS);
    }
}
