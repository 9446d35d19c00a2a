/*
 * Runnable that, when run, reports its ChargingPoint to its DeviceListener as an APPEARED event;
 * ScanAdapter posts it when a changed point newly passes its filter.
 */
package app.ble;

import app.ble.BluetoothScanner.DeviceListener;
import app.ble.BluetoothScanner.DeviceListener.DeviceEvent;

public final class AppearedNotifier implements Runnable {
	private final ChargingPoint device;
	private final DeviceListener listener;

	public AppearedNotifier(DeviceListener listener, ChargingPoint device) {
		super();
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		listener.onDeviceEvent(device, DeviceEvent.APPEARED);
	}
}
