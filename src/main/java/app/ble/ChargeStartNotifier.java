/*
 * Main-thread runnable that calls onChargeRequested after casting its listener to ChargeListener,
 * so the listener must implement that type.
 */
package app.ble;

import app.charging.ChargeListener;

public final class ChargeStartNotifier implements Runnable {
	private final BluetoothScanner.ChargeScanListener listener;

	public ChargeStartNotifier(BluetoothScanner.ChargeScanListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		((ChargeListener) this.listener).onChargeRequested();
	}
}
