/*
 * Runs one shared BLE scan for advertisements matching serviceUuid and the service-data filter,
 * and fans the results out to registered ScanListener objects. The first addListener starts the
 * scan; removing the last listener, a scan failure or the adapter turning off stops it. Each
 * result's service data is parsed into a PointInfo kept in devices by device address, and
 * listeners hear found, updated and lost events, with unchanged data reported at most once per
 * second. A periodic main-thread task drops devices silent for more than five seconds, and every
 * piece of shared static state is guarded by lock.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import app.ble.PointInfo.PointStatus;
import app.handler.MainThread;
import app.handler.PeriodicRunnable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public final class BleScanner {
    /**
     * Milliseconds without an advertisement after which a device counts as lost; also the delay
     * before the first stale check.
     */
    private static final int STALE_DEVICE_DELAY = 5000;
    /**
     * Compared byte by byte with the advertised service data: a 0xff mask byte requires the byte
     * to equal serviceDataPrefix at the same index, a 0 mask byte (index 1 and 12 to 17) accepts
     * any value. Mask and prefix must keep the same length, 18, which is also the minimum
     * handleScanResult accepts.
     */
    public static final byte[] serviceDataMask = {(byte) 0xff, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0};
    public static final byte[] serviceDataPrefix = {0x00, 0x00, 0x43, 0x55, 0x45, 0x4e, 0x45, 0x4c, 0x58, 0x42, 0x4c, 0x45, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final ParcelUuid serviceUuid = new ParcelUuid(GattUuids.eddystoneServiceUuid);
    /**
     * Registered by startScan and unregistered by stopScan; on STATE_OFF it warns the listeners
     * first, because stopScan then clears them.
     */
    public static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                notifyBluetoothOff(context);
                stopScan(context);
            }
        }
    };
    /**
     * Guards the static mutable fields below; the scan callbacks, the state receiver and the stale
     * task all take it before touching listeners or devices.
     */
    public static final Object lock = new Object();
    public static final List<ScanListener> listeners = new ArrayList<>();
    /**
     * An entry lives from a device's first valid advertisement until it goes stale or advertises
     * service data that is missing or too short.
     */
    public static final Map<String, TrackedDevice> devices = new HashMap<>();
    public static boolean scanning = false;
    public static BluetoothLeScanner scanner = null;
    public static ScanCallback scanCallback = null;
    public static Runnable staleTask;

    /**
     * Expects that no scan is running; addListener only calls it while scanning is false.
     */
    public static void startScan(Context context) {
        synchronized (lock) {
            scanning = true;
            List<ScanFilter> filters = new ArrayList<>();
            {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(serviceUuid)
                        .setServiceData(serviceUuid, serviceDataPrefix, serviceDataMask)
                        .build();
                filters.add(filter);
            }
            // A report delay of 0 delivers results one by one through onScanResult instead of in
            // batches.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
            // The callbacks capture context, so every later notification and stopScan reuse the
            // context of the listener that started the scan.
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    if (results != null && results.size() > 0) {
                        for (ScanResult result : results) {
                            handleScanResult(context, result);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Listeners hear the error before stopScan empties the listener list.
                    notifyScanError(context, errorCode);
                    stopScan(context);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handleScanResult(context, result);
                }
            };
            // getDefaultAdapter() returns null without Bluetooth hardware and
            // getBluetoothLeScanner() returns null while the adapter is off, so the adapter must
            // be on before the first listener is added.
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            scanner.startScan(filters, settings, scanCallback);
            {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(stateReceiver, filter);
            }
            // The first stale check runs after 5000 ms, then every 5000 / 10 = 500 ms. staleTask is
            // the repeating wrapper itself, so stopScan's removeCallbacks ends the loop.
            staleTask = new PeriodicRunnable(() -> removeStaleDevices(context), STALE_DEVICE_DELAY / 10);
            MainThread.mainHandler.postDelayed(staleTask, STALE_DEVICE_DELAY);
        }
    }

    /**
     * Undoes startScan and sends onScanStopped to each listener; the list is then emptied, so a
     * listener must call addListener again to receive further events.
     */
    public static void stopScan(Context context) {
        synchronized (lock) {
            scanning = false;
            MainThread.mainHandler.removeCallbacks(staleTask);
            context.unregisterReceiver(stateReceiver);
            // An adapter that is off has dropped the scan already, and its scanner throws on stop.
            if (BluetoothScanner.isBluetoothEnabled()) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
            scanCallback = null;
            staleTask = null;
            MainThread.forEachOnMain(listeners, listener -> listener.onScanStopped(context));
            listeners.clear();
        }
    }

    /**
     * Adding an already registered listener does nothing. A new listener gets onScanStarted, then
     * either onDeviceFound for each device already tracked, or, if no scan runs, a fresh scan.
     */
    public static void addListener(Context context, ScanListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                MainThread.mainHandler.post(() -> listener.onScanStarted(context));
                if (scanning) {
                    MainThread.forEachOnMain(devices.values(), device -> listener.onDeviceFound(context, device.info));
                } else {
                    startScan(context);
                }
            }
        }
    }

    /**
     * Only a registered listener gets onScanStopped here; when it was the last one, stopScan finds
     * an empty list, so nobody is told twice.
     */
    public static void removeListener(Context context, ScanListener listener) {
        synchronized (lock) {
            if (listeners.remove(listener)) {
                MainThread.mainHandler.post(() -> listener.onScanStopped(context));
                if (scanning && listeners.size() == 0) {
                    stopScan(context);
                }
            }
        }
    }

    /**
     * Turns one advertisement into a found, updated or lost event. Service data that is missing or
     * shorter than 18 bytes counts as the device leaving: it is dropped and reported lost if it
     * was tracked.
     */
    public static void handleScanResult(Context context, ScanResult result) {
        // ScanResult and ScanRecord exist only from API 21 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) return;
        synchronized (lock) {
            final String address = result.getDevice().getAddress();
            final byte[] data = scanRecord.getServiceData(serviceUuid);
            if (data == null || data.length < 18) {
                final TrackedDevice previous = devices.get(address);
                if (previous != null) {
                    devices.remove(address);
                    MainThread.forEachOnMain(listeners, listener -> listener.onDeviceLost(context, previous.info));
                }
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            boolean appeared = false;
            boolean notify = true;
            // The six bytes the mask leaves free: payload[0..5] is data[12..17], so the serial
            // suffix comes from data[13..15] and the left and right status bytes from data[16] and
            // data[17].
            byte[] payload = Arrays.copyOfRange(data, 12, 18);
            final String serialSuffix = new String(payload, 1, 3, StandardCharsets.UTF_8);
            final PointStatus leftStatus = toState(payload[4]);
            final PointStatus rightStatus = toState(payload[5]);
            final TrackedDevice tracking;
            final PointInfo point;
            if (devices.containsKey(address)) {
                tracking = devices.get(address);
                point = tracking.info;
                // An advertisement with the same suffix and both statuses is suppressed when the
                // last notification was under 1000 ms ago; any change, or an older notification,
                // is reported at once. tracking.lastSeen marks the last notification, while
                // point.lastSeen marks the last advertisement.
                if (Objects.equals(point.serialSuffix, serialSuffix) && Objects.equals(point.leftStatus, leftStatus) && Objects.equals(point.rightStatus, rightStatus)) {
                    if (now - tracking.lastSeen < 1000) {
                        notify = false;
                    }
                }
            } else {
                tracking = new TrackedDevice();
                point = tracking.info = new PointInfo();
                // A new device starts with one sample; the averaging below folds the same reading
                // in again, leaving the value unchanged, and the device is always reported.
                tracking.sampleCount = 1;
                tracking.rssi = result.getRssi();
                devices.put(address, tracking);
                appeared = true;
            }
            point.device = result.getDevice();
            point.serialSuffix = serialSuffix;
            point.leftStatus = leftStatus;
            point.rightStatus = rightStatus;
            // Refreshed on every advertisement, notified or not, so removeStaleDevices only drops
            // devices that stopped advertising.
            point.lastSeen = now;
            // Running average of the RSSI samples since the last notification
            tracking.rssi = (tracking.rssi * tracking.sampleCount++ + result.getRssi()) / tracking.sampleCount;
            // Publishing the rounded average restarts it: with rssi 0 and count 0, the next
            // reading r becomes (0 * 0 + r) / 1 = r.
            if (notify) {
                point.rssi = Math.round(tracking.rssi);
                tracking.rssi = 0;
                tracking.sampleCount = 0;
                tracking.lastSeen = now;
                if (appeared) {
                    MainThread.forEachOnMain(listeners, listener -> listener.onDeviceFound(context, point));
                } else {
                    MainThread.forEachOnMain(listeners, listener -> listener.onDeviceUpdated(context, point));
                }
            }
        }
    }

    /**
     * Runs on the main handler through staleTask. Addresses are collected first and removed
     * afterwards, because removing from devices while iterating its entry set would throw
     * ConcurrentModificationException.
     */
    public static void removeStaleDevices(Context context) {
        synchronized (lock) {
            final long now = SystemClock.elapsedRealtime();
            List<String> outdated = new ArrayList<>();
            {
                Set<Entry<String, TrackedDevice>> entries = devices.entrySet();
                for (Entry<String, TrackedDevice> entry : entries) {
                    final long lastSeen = entry.getValue().info.lastSeen;
                    // Strictly greater: a device last seen exactly 5000 ms ago is kept until the
                    // next check.
                    if (now - lastSeen > STALE_DEVICE_DELAY) {
                        outdated.add(entry.getKey());
                    }
                }
            }
            for (String address : outdated) {
                final TrackedDevice device = devices.remove(address);
                if (device != null) {
                    MainThread.forEachOnMain(listeners, listener -> listener.onDeviceLost(context, device.info));
                }
            }
        }
    }

    /**
     * Only the characters '1' to '7' map to a real status; any other byte becomes NOT_AVAILABLE.
     * Example: 0x32 is '2' and gives CHARGE.
     */
    public static PointStatus toState(byte value) {
        // Status bytes are ASCII digits
        switch ((char) value) {
            case '1':
                return PointStatus.IDLE;
            case '2':
                return PointStatus.CHARGE;
            case '3':
                return PointStatus.BOOKING;
            case '4':
                return PointStatus.FAULT;
            case '5':
                return PointStatus.WAITING_FOR_PLUG;
            case '6':
                return PointStatus.WAITING_FOR_UNPLUG;
            case '7':
                return PointStatus.BUSY;
            default:
                return PointStatus.NOT_AVAILABLE;
        }
    }

    public static void notifyBluetoothOff(Context context) {
        synchronized (lock) {
            MainThread.forEachOnMain(listeners, listener -> listener.onBluetoothOff(context));
        }
    }

    public static void notifyScanError(Context context, int errorCode) {
        synchronized (lock) {
            MainThread.forEachOnMain(listeners, listener -> listener.onScanError(context, errorCode));
        }
    }

    /**
     * Per-address state: lastSeen is the time of the last notification, rssi and sampleCount the
     * running average since then. info is the same object handed to listeners and is updated in
     * place.
     */
    public static class TrackedDevice {
        public long lastSeen;
        public PointInfo info;
        public float rssi;
        public int sampleCount;
    }

    /**
     * onScanError receives the ScanCallback error code unchanged.
     */
    public abstract static class ScanListener {
        public abstract void onBluetoothOff(Context context);

        public abstract void onDeviceFound(Context context, PointInfo info);

        public abstract void onDeviceLost(Context context, PointInfo info);

        public abstract void onDeviceUpdated(Context context, PointInfo info);

        public abstract void onScanError(Context context, int errorCode);

        public abstract void onScanStarted(Context context);

        public abstract void onScanStopped(Context context);
    }
}
