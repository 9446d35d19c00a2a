/*
 * Bridges PointListener callbacks to a DeviceListener, passing on only charging points whose side
 * state is in filter. found holds the points already reported, so a later change becomes an
 * appeared, updated or disappeared event depending on whether the point was reported before and
 * matches now. Each event is posted to the main handler instead of being delivered directly.
 * Stopping the scan also removes the DeviceListener from BluetoothScanner.pendingCallbacks.
 */
package app.ble;

import android.content.Context;

import app.ble.BluetoothScanner.DeviceListener;
import app.ble.BluetoothScanner.DeviceListener.DeviceError;
import app.ble.ChargingPoint.PointState;
import app.ble.PointRegistry.PointListener;
import app.handler.MainThread;

import java.util.ArrayList;
import java.util.List;

public final class ScanAdapter extends PointListener {
    public final List<ChargingPoint> found = new ArrayList<>();
    public final DeviceListener listener;
    public final PointState[] filter;

    public ScanAdapter(DeviceListener listener, PointState[] filter) {
        this.listener = listener;
        this.filter = filter;
    }

    /**
     * A null or empty filter accepts every point; otherwise a point with no side state never
     * matches.
     */
    public final boolean matchesFilter(ChargingPoint device, PointState[] filter) {
        if (filter == null || filter.length == 0) return true;
        final PointState state = device.getSideState();
        if (state == null) return false;
        for (PointState i : filter) {
            if (i == state) return true;
        }
        return false;
    }

    @Override
    public void onPointFound(Context context, ChargingPoint device) {
        if (matchesFilter(device, filter)) {
            found.add(device);
            MainThread.mainHandler.post(new FoundNotifier(listener, device));
        }
    }

    @Override
    public void onPointLost(Context context, ChargingPoint device) {
        if (found.contains(device)) {
            found.remove(device);
            MainThread.mainHandler.post(new DisappearedNotifier(listener, device));
        }
    }

    @Override
    public void onBluetoothOff(Context context) {
        MainThread.mainHandler.post(() -> listener.onError(DeviceError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
    }

    @Override
    public void onScanStarted(Context context) {
        MainThread.mainHandler.post(listener::onScanStarted);
    }

    @Override
    public void onScanStopped(Context context) {
        BluetoothScanner.pendingCallbacks.remove(listener);
        MainThread.mainHandler.post(listener::onScanStopped);
    }

    @Override
    public void onErrorCode(Context context, int errorCode) {
        MainThread.mainHandler.post(() -> listener.onError(DeviceError.OTHER, new Exception("scan error, code: " + errorCode)));
    }

    @Override
    public void onPointChanged(Context context, ChargingPoint device) {
        final Runnable task;
        final boolean matches = matchesFilter(device, filter);
        if (found.contains(device)) {
            if (matches) {
                task = new UpdatedNotifier(listener, device);
            } else {
                found.remove(device);
                task = new DisappearedNotifier(listener, device);
            }
        } else if (matches) {
            found.add(device);
            task = new AppearedNotifier(listener, device);
        } else {
            return;
        }
        MainThread.mainHandler.post(task);
    }
}
