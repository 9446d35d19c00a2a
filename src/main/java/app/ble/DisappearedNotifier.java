/*
 * Runnable that, when run, reports its ChargingPoint to its DeviceListener as a DISAPPEARED event;
 * ScanAdapter posts it when a reported point is lost or leaves the filter.
 */
package app.ble;

import app.ble.BluetoothScanner.DeviceListener;
import app.ble.BluetoothScanner.DeviceListener.DeviceEvent;

public final class DisappearedNotifier implements Runnable {
	private final ChargingPoint device;
	private final DeviceListener listener;

	public DisappearedNotifier(DeviceListener listener, ChargingPoint device) {
		super();
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		listener.onDeviceEvent(device, DeviceEvent.DISAPPEARED);
	}
}
