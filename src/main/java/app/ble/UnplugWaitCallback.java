/*
 * Second stage of the unplug flow, started by UnplugScanTask after its write. When the point
 * reports WAITING_FOR_UNPLUG, it posts ChargerCheckRunnable and hands over to an
 * UnplugStatusCallback. Any other status, Bluetooth turning off, a timeout or a scan error becomes
 * a single UnplugScanError posted to the main thread. Every callback here reads the listener from
 * unplugScanTask.
 */
package app.ble;

import android.content.Context;

import app.ble.BluetoothScanner.UnplugScanListener;
import app.charging.ChargerActions;
import app.handler.MainThread;

import static app.ble.PointInfo.PointStatus.BOOKING;
import static app.ble.PointInfo.PointStatus.BUSY;
import static app.ble.PointInfo.PointStatus.FAULT;
import static app.ble.PointInfo.PointStatus.IDLE;
import static app.ble.PointInfo.PointStatus.WAITING_FOR_UNPLUG;

public class UnplugWaitCallback extends SideStateAction {
	public final UnplugScanTask unplugScanTask;

	public UnplugWaitCallback(UnplugScanTask unplugScanTask, ChargingPoint point, long timeoutMs, PointInfo.PointStatus... allowedStatuses) {
		super(point, timeoutMs, allowedStatuses);
		this.unplugScanTask = unplugScanTask;
	}

	@Override
	public void onBluetoothOff(Context context) {
		final UnplugScanListener listener = unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
	}

	@Override
	public void onTimeout(Context context) {
		final UnplugScanListener listener = unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.TIMEOUT, new Exception("timeout")));
	}

	@Override
	public void onError(final Context context, int error) {
		final UnplugScanListener listener = unplugScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.OTHER, new Exception("scan error, code: " + error)));
	}

	@Override
	public void onStatusChanged(final Context context, PointInfo.PointStatus status) {
		// Success path: the listener is told before the final watcher is registered.
		if (status == WAITING_FOR_UNPLUG) {
			final UnplugScanListener listener = unplugScanTask.listener;
			MainThread.mainHandler.post(new ChargerCheckRunnable(listener));

			// 180000 ms gives 3 minutes; BUSY, IDLE, BOOKING and FAULT go to the superclass, and
			// UnplugStatusCallback answers any status with a reset.
			TimedAction watcher = new UnplugStatusCallback(this, unplugScanTask.waitPoint, 180000, BUSY, IDLE, BOOKING, FAULT);
			// register for point updates and schedule the timeout
			watcher.context = context;
			// As in PlugWaitCallback, the watcher is set up directly rather than through
			// startTimer.
			PointRegistry.addListener(context, watcher.observer);
			MainThread.postOnMainDelayed(watcher.timeoutTask, watcher.timeoutMillis);
		}
		else {
			// Any status other than WAITING_FOR_UNPLUG, for example FAULT, becomes OTHER with a
			// fixed fault message.
			final UnplugScanListener listener = unplugScanTask.listener;
			MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.OTHER, new Exception("charging point fault")));
		}
	}
}
