/*
 * Last stage of the charge flow, created by PlugWaitCallback once the point reports
 * WAITING_FOR_PLUG. Each callback gets the listener through plugWaitCallback.chargeScanTask and
 * posts a single message to the main thread. A change to CHARGE posts ChargerTaskRunnable;
 * Bluetooth turning off, a timeout, a scan error or any other status is reported as a
 * ChargeScanError.
 */
package app.ble;

import android.content.Context;

import app.ble.BluetoothScanner.ChargeScanListener;
import app.charging.ChargeListener;
import app.handler.MainThread;

import static app.ble.PointInfo.PointStatus.CHARGE;

public class ChargeWaitCallback extends SideStateAction {
	public final PlugWaitCallback plugWaitCallback;

	public ChargeWaitCallback(PlugWaitCallback plugWaitCallback, ChargingPoint point, long timeoutMs, PointInfo.PointStatus... allowedStatuses) {
		super(point, timeoutMs, allowedStatuses);
		this.plugWaitCallback = plugWaitCallback;
	}

	@Override
	public void onBluetoothOff(Context context) {
		final ChargeScanListener listener = plugWaitCallback.chargeScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
	}

	@Override
	public void onTimeout(Context context) {
		final ChargeScanListener listener = plugWaitCallback.chargeScanTask.listener;
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.TIMEOUT, new Exception("timeout")));
	}

	@Override
	public void onError(final Context context, int error) {
		final ChargeScanListener listener = plugWaitCallback.chargeScanTask.listener;
		// The integer scan error code only goes into the message text; the error type is always
		// OTHER.
		MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.OTHER, new Exception("scan error, code: " + error)));
	}

	@Override
	public void onStatusChanged(final Context context, PointInfo.PointStatus status) {
		// Only CHARGE counts as success; any other status, for example IDLE or FAULT, becomes
		// OTHER with the status named in the message.
		if (status == CHARGE) {
			final ChargeScanListener listener = plugWaitCallback.chargeScanTask.listener;
			MainThread.mainHandler.post(new ChargerTaskRunnable(listener));
		}
		else {
			final ChargeScanListener listener = plugWaitCallback.chargeScanTask.listener;
			MainThread.mainHandler.post(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.OTHER, new Exception("charging point unexpected status: " + status) ));
		}
	}
}
