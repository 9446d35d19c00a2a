/*
 * Runnable that, when run, reports its ChargingPoint to its DeviceListener as an APPEARED event,
 * the same event AppearedNotifier sends; ScanAdapter.onPointFound posts it.
 */
package app.ble;

import app.ble.BluetoothScanner.DeviceListener;
import app.ble.BluetoothScanner.DeviceListener.DeviceEvent;

public final class FoundNotifier implements Runnable {
	private final ChargingPoint device;
	private final DeviceListener listener;

	public FoundNotifier(DeviceListener listener, ChargingPoint device) {
		super();
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		listener.onDeviceEvent(device, DeviceEvent.APPEARED);
	}
}
