/*
 * Writes the unplug message; once it is written, the task posts ChargerStopRunnable and starts an
 * UnplugWaitCallback. Its listener, waitPoint and context fields are read later by that callback
 * and by UnplugStatusCallback.
 */
package app.ble;

import android.content.Context;

import app.charging.ChargerActions;
import app.handler.MainThread;

import static app.ble.PointInfo.PointStatus.FAULT;
import static app.ble.PointInfo.PointStatus.WAITING_FOR_UNPLUG;

public final class UnplugScanTask extends CharacteristicWriter {
	public final BluetoothScanner.UnplugScanListener listener;
	public final ChargingPoint waitPoint;
	public final Context context;

	public UnplugScanTask(ChargingPoint connectPoint, CharacteristicType type, byte[] msg, BluetoothScanner.UnplugScanListener listener, ChargingPoint waitPoint, Context context) {
		super(connectPoint, type, msg);
		this.listener = listener;
		this.waitPoint = waitPoint;
		this.context = context;
	}

	@Override
	public void onError(Exception exception) {
		MainThread.mainHandler.post(() -> ((ChargerActions) listener).onError(BluetoothScanner.UnplugScanListener.UnplugScanError.OTHER, exception));
	}

	@Override
	public void onWritten() {
		MainThread.mainHandler.post(new ChargerStopRunnable(listener));
		// 60000 ms gives the point 60 seconds to report WAITING_FOR_UNPLUG or FAULT; passing this
		// gives the callback the listener and waitPoint.
		new UnplugWaitCallback(this, waitPoint, 60000, WAITING_FOR_UNPLUG, FAULT).startTimer(context);
	}
}
