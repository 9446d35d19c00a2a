/*
 * Runnable posted by PlugWaitCallback that calls onWaitingForPlug after casting its listener to
 * ChargeListener, so the listener must implement that type.
 */
package app.ble;

import app.charging.ChargeListener;

public final class WaitingForPlugNotifier implements Runnable {
	private final BluetoothScanner.ChargeScanListener listener;

	public WaitingForPlugNotifier(BluetoothScanner.ChargeScanListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		((ChargeListener) this.listener).onWaitingForPlug();
	}
}
