/*
 * Second stage of the charge flow, started by ChargeScanTask after its write. It waits for the
 * point to reach WAITING_FOR_PLUG. When that happens, it tells the listener and hands over to a
 * ChargeWaitCallback. Any other status, Bluetooth turning off, a timeout or a scan error is
 * reported as a ChargeScanError. Every callback here reads the listener from chargeScanTask, so
 * both stages report to the same caller.
 */
package app.ble;

import android.content.Context;

import app.ble.BluetoothScanner.ChargeScanListener;
import app.charging.ChargeListener;
import app.handler.MainThread;

import static app.ble.PointInfo.PointStatus.BOOKING;
import static app.ble.PointInfo.PointStatus.BUSY;
import static app.ble.PointInfo.PointStatus.CHARGE;
import static app.ble.PointInfo.PointStatus.FAULT;
import static app.ble.PointInfo.PointStatus.IDLE;
import static app.ble.PointInfo.PointStatus.NOT_AVAILABLE;
import static app.ble.PointInfo.PointStatus.WAITING_FOR_PLUG;
import static app.ble.PointInfo.PointStatus.WAITING_FOR_UNPLUG;

public class PlugWaitCallback extends SideStateAction {
	/**
	 * Supplies the listener and the waitPoint for the next stage.
	 */
	public final ChargeScanTask chargeScanTask;

	public PlugWaitCallback(ChargeScanTask chargeScanTask, ChargingPoint point, long timeoutMs, PointInfo.PointStatus... allowedStatuses) {
		super(point, timeoutMs, allowedStatuses);
		this.chargeScanTask = chargeScanTask;
	}

	@Override
	public void onBluetoothOff(Context context) {
		final ChargeScanListener listener = chargeScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
	}

	@Override
	public void onTimeout(Context context) {
		final ChargeScanListener listener = chargeScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.TIMEOUT, new Exception("timeout")));
	}

	@Override
	public void onError(final Context context, int error) {
		final ChargeScanListener listener = chargeScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.OTHER, new Exception("scan error, code: " + error)));
	}

	@Override
	public void onStatusChanged(final Context context, PointInfo.PointStatus status) {
		// Success path: the listener hears onWaitingForPlug before the next watcher is set up.
		if (status == WAITING_FOR_PLUG) {
			final ChargeScanListener listener = chargeScanTask.listener;
			MainThread.mainHandler.post(new WaitingForPlugNotifier(listener));

			// 180000 ms gives 3 minutes; CHARGE and six other statuses go to the superclass, and
			// ChargeWaitCallback treats everything except CHARGE as failure.
			TimedAction watcher = new ChargeWaitCallback(this, chargeScanTask.waitPoint, 180000, CHARGE, NOT_AVAILABLE, IDLE, BOOKING, FAULT, WAITING_FOR_UNPLUG, BUSY);
			// register for point updates and schedule the timeout
			watcher.context = context;
			// The context, the registration and the timeout are set on the watcher directly here,
			// not through startTimer as in ChargeScanTask.
			PointRegistry.addListener(context, watcher.observer);
			MainThread.postOnMainDelayed(watcher.timeoutTask, watcher.timeoutMillis);
		}
		else {
			// Any status other than WAITING_FOR_PLUG, for example FAULT, is reported as OTHER with
			// a fixed fault message.
			final ChargeScanListener listener = chargeScanTask.listener;
			MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.OTHER, new Exception("charging point fault")));
		}
	}
}
