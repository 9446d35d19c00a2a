/*
 * Writes the charge message; once it is written, the task tells the listener a charge was
 * requested and starts a PlugWaitCallback to watch the point. Its listener, waitPoint and context
 * fields are read later by that callback and by ChargeWaitCallback.
 */
package app.ble;

import android.content.Context;

import app.charging.ChargeListener;
import app.handler.MainThread;

import static app.ble.PointInfo.PointStatus.FAULT;
import static app.ble.PointInfo.PointStatus.WAITING_FOR_PLUG;

public final class ChargeScanTask extends CharacteristicWriter {
	public final BluetoothScanner.ChargeScanListener listener;
	public final ChargingPoint waitPoint;
	public final Context context;

	public ChargeScanTask(ChargingPoint connectPoint, CharacteristicType type, byte[] msg, BluetoothScanner.ChargeScanListener listener, ChargingPoint waitPoint, Context context) {
		super(connectPoint, type, msg);
		this.listener = listener;
		this.waitPoint = waitPoint;
		this.context = context;
	}

	@Override
	public void onError(Exception exception) {
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(BluetoothScanner.ChargeScanListener.ChargeScanError.OTHER, exception));
	}

	@Override
	public void onWritten() {
		MainThread.mainHandler.post(new ChargeStartNotifier(listener));
		// 60000 ms gives the point 60 seconds to report WAITING_FOR_PLUG or FAULT; passing this
		// lets the callback reach the listener and waitPoint.
		new PlugWaitCallback(this, waitPoint, 60000, WAITING_FOR_PLUG, FAULT).startTimer(context);
	}
}
