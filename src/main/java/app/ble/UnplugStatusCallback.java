/*
 * Last stage of the unplug flow, created by UnplugWaitCallback once the point reports
 * WAITING_FOR_UNPLUG. Each callback gets the listener through unplugWaitCallback.unplugScanTask
 * and posts a single message to the main thread: an UnplugScanError for a failure, or
 * ChargerResetRunnable on any status change.
 */
package app.ble;

import android.content.Context;

import app.ble.BluetoothScanner.UnplugScanListener;
import app.charging.ChargerActions;
import app.handler.MainThread;

public class UnplugStatusCallback extends SideStateAction {
	public final UnplugWaitCallback unplugWaitCallback;

	public UnplugStatusCallback(UnplugWaitCallback unplugWaitCallback, ChargingPoint point, long timeoutMs, PointInfo.PointStatus... allowedStatuses) {
		super(point, timeoutMs, allowedStatuses);
		this.unplugWaitCallback = unplugWaitCallback;
	}

	@Override
	public void onBluetoothOff(Context context) {
		// Bluetooth turning off during the wait is reported as BLUETOOTH_NOT_ENABLED, not as
		// OTHER.
		final UnplugScanListener listener = unplugWaitCallback.unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
	}

	@Override
	public void onTimeout(Context context) {
		final UnplugScanListener listener = unplugWaitCallback.unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.TIMEOUT, new Exception("timeout")));
	}

	@Override
	public void onError(final Context context, int error) {
		final UnplugScanListener listener = unplugWaitCallback.unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.OTHER, new Exception("scan error, code: " + error)));
	}

	@Override
	public void onStatusChanged(final Context context, PointInfo.PointStatus status) {
		// The status value is never checked, so every reported status, FAULT included, posts the
		// same ChargerResetRunnable.
		final UnplugScanListener listener = unplugWaitCallback.unplugScanTask.listener;
		MainThread.mainHandler.post(new ChargerResetRunnable(listener));
	}
}
