/*
 * Fixed UUIDs for the Eddystone service and for the charger's GATT service with its notify and
 * charge characteristics.
 */
package app.ble;

import java.util.UUID;

public class GattUuids {
	/**
	 * The 16-bit value 0xFEAA, which is assigned to Eddystone, expanded with the standard
	 * Bluetooth base UUID.
	 */
	public static final UUID eddystoneServiceUuid = UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

	public static final UUID chargerServiceUuid = UUID.fromString("45560100-0000-1000-8000-00805F00176E");
	public static final UUID rightNotifyCharacteristicUuid = UUID.fromString("45560240-0000-1000-8000-00805F00176E");
	public static final UUID leftNotifyCharacteristicUuid = UUID.fromString("45560340-0000-1000-8000-00805F00176E");
	public static final UUID rightChargeCharacteristicUuid = UUID.fromString("45560241-0000-1000-8000-00805F00176E");
	public static final UUID leftChargeCharacteristicUuid = UUID.fromString("45560341-0000-1000-8000-00805F00176E");
}
