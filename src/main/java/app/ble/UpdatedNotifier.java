/*
 * Runnable that passes one captured ChargingPoint to a DeviceListener as an UPDATED event; both
 * the point and the listener are fixed when it is built.
 */
package app.ble;

public final class UpdatedNotifier implements Runnable {
	private final BluetoothScanner.DeviceListener listener;
	private final ChargingPoint device;

	public UpdatedNotifier(BluetoothScanner.DeviceListener listener, ChargingPoint device) {
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		this.listener.onDeviceEvent(this.device, BluetoothScanner.DeviceListener.DeviceEvent.UPDATED);
	}
}
