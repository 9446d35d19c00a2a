package app.ble;

/**
 * Same as UpdatedNotifier but delivers DISAPPEARED. Posting it defers the call to the handler's
 * thread.
 */
public final class DisappearedNotifier2 implements Runnable {
	private final BluetoothScanner.DeviceListener listener;
	private final ChargingPoint device;

	public DisappearedNotifier2(BluetoothScanner.DeviceListener listener, ChargingPoint device) {
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		this.listener.onDeviceEvent(this.device, BluetoothScanner.DeviceListener.DeviceEvent.DISAPPEARED);
	}
}
