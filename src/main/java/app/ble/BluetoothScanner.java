/*
 * Runs Bluetooth LE operations on a charging point. It first checks BLE support, then runtime
 * permissions, then that Bluetooth is on, and only then writes a UTF-8 message through a
 * CharacteristicWriter. There are three startScan overloads, picked by the listener's static type:
 * a plain notify write, the charge flow through ChargeScanTask, or the unplug flow through
 * UnplugScanTask. A failed check is reported once to the listener on the main thread and ends the
 * call. The nested listener interfaces carry the error enums that these flows and their follow-up
 * watchers report.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.charging.ChargeListener;
import app.charging.ChargerActions;
import app.charging.ChargerConnection;
import app.handler.MainThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BluetoothScanner {
	/**
	 * getMissingPermissions checks these in this order, and any one that is missing blocks every
	 * startScan overload.
	 */
	public static final String[] requiredPermissions = {
		"android.permission.BLUETOOTH",
		"android.permission.BLUETOOTH_ADMIN",
		"android.permission.ACCESS_FINE_LOCATION"
	};

	/**
	 * Shared static map from a DeviceListener to one PointRegistry.PointListener; as a HashMap it
	 * holds at most one entry per listener, and a later put replaces the earlier one.
	 */
	public static final Map<DeviceListener, PointRegistry.PointListener> pendingCallbacks = new HashMap<>();

	/**
	 * Receives scan start and stop, APPEARED, UPDATED and DISAPPEARED events for each point, and
	 * errors; the notify helpers below call its onError directly.
	 */
	public interface DeviceListener {
		enum DeviceError {
			DEVICE_NOT_SUPPORTED,
			MISSING_PERMISSIONS,
			BLUETOOTH_NOT_ENABLED,
			OTHER
		}

		enum DeviceEvent {
			APPEARED,
			UPDATED,
			DISAPPEARED
		}

		void onScanStarted();
		void onScanStopped();
		void onDeviceEvent(ChargingPoint point, DeviceEvent event);
		void onError(DeviceError error, Exception exception);
	}

	/**
	 * Declares no methods, only its error enum, so the first startScan overload reports errors by
	 * casting the listener to ChargerConnection; any other implementation fails with
	 * ClassCastException when that error runs.
	 */
	public interface ScanErrorListener {
		enum ScanError {
			DEVICE_NOT_SUPPORTED,
			MISSING_PERMISSIONS,
			BLUETOOTH_NOT_ENABLED,
			OTHER
		}
	}

	/**
	 * Adds TIMEOUT for when a follow-up watcher waits too long; errors reach this listener through
	 * a cast to ChargeListener.
	 */
	public interface ChargeScanListener {
		enum ChargeScanError {
			DEVICE_NOT_SUPPORTED,
			MISSING_PERMISSIONS,
			BLUETOOTH_NOT_ENABLED,
			TIMEOUT,
			OTHER
		}
	}

	/**
	 * Unplug counterpart with the same error set, delivered through a cast to ChargerActions.
	 */
	public interface UnplugScanListener {
		enum UnplugScanError {
			DEVICE_NOT_SUPPORTED,
			MISSING_PERMISSIONS,
			BLUETOOTH_NOT_ENABLED,
			TIMEOUT,
			OTHER
		}
	}

	/**
	 * Calls onError at once on the caller's thread, unlike startScan, which hands its errors to
	 * the main thread.
	 */
	public static void notifyBluetoothNotEnabled(DeviceListener callback) {
		callback.onError(DeviceListener.DeviceError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled"));
	}

	public static String[] getMissingPermissions(Context context) {
		String[] missingPermissions = new String[0];

		// Runtime permissions exist only from API 23 (M); below that the empty array is returned,
		// meaning nothing is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> list = new ArrayList<>();

			for (String permission : requiredPermissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					list.add(permission);
				}
			}
			// Keeps the order of requiredPermissions; for example, if only location is denied, the
			// result is the single entry android.permission.ACCESS_FINE_LOCATION.
			missingPermissions = list.toArray(new String[0]);
		}
		return missingPermissions;
	}

	public static void notifyDeviceNotSupported(DeviceListener callback) {
		callback.onError(DeviceListener.DeviceError.DEVICE_NOT_SUPPORTED, new Exception("device not supported"));
	}

	public static void notifyMissingPermissions(DeviceListener callback, String[] missingPermissions) {
		callback.onError(DeviceListener.DeviceError.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions)));
	}

	/**
	 * Returns false both when the adapter is off and on hardware without Bluetooth, where
	 * getDefaultAdapter returns null.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
	}

	/**
	 * Needs API 21 (Lollipop) or later, a default adapter and the BLE system feature; the && chain
	 * stops at the first false, so the package manager is asked only after the first two checks
	 * pass.
	 */
	public static boolean isBleSupported(Context context) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			&& BluetoothAdapter.getDefaultAdapter() != null
			&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
	}

	/**
	 * Checks run in this order: null context, BLE support, permissions, Bluetooth enabled. Only a
	 * null context throws, and it throws at once; every other failure is posted as a single
	 * onError, and the method returns without connecting.
	 */
	public static void startScan(Context context, ChargingPoint point, String scanMsg, ScanErrorListener listener) {
		if (context == null) throw new IllegalArgumentException("context is null");

		if (!isBleSupported(context)) {
			MainThread.runOnMainThread(() -> ((ChargerConnection) listener).onError(ScanErrorListener.ScanError.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
			return;
		}

		String[] missingPermissions = getMissingPermissions(context);

		if (missingPermissions.length > 0) {
			MainThread.runOnMainThread(() -> ((ChargerConnection) listener).onError(ScanErrorListener.ScanError.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
			return;
		}

		if (!isBluetoothEnabled()) {
			MainThread.runOnMainThread(() -> ((ChargerConnection) listener).onError(ScanErrorListener.ScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
			return;
		}

		// scanMsg is encoded as UTF-8 and written with the NOTIFY characteristic type; a null
		// scanMsg throws NullPointerException here, after all checks have passed.
		CharacteristicWriter notifyTask = new CharacteristicWriter(point, CharacteristicWriter.CharacteristicType.NOTIFY, scanMsg.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void onError(Exception exception) {
				// A failed write maps to ScanError.OTHER and carries the writer's own exception.
				MainThread.mainHandler.post(() -> ((ChargerConnection) listener).onError(ScanErrorListener.ScanError.OTHER, exception));
			}

			@Override
			public void onWritten() {
				// A finished write hands the listener to ChargerStartRunnable on the main thread;
				// this overload sets up no status watcher after it.
				MainThread.mainHandler.post(new ChargerStartRunnable(listener));
			}
		};
		notifyTask.connect(context);
	}

	/**
	 * Same check order and error handling as the overload above, but errors use ChargeScanError
	 * values and reach the listener as a ChargeListener.
	 */
	public static void startScan(Context context, ChargingPoint point, String chargeMsg, ChargeScanListener listener) {
		if (context == null) throw new IllegalArgumentException("context is null");

		if (!isBleSupported(context)) {
			MainThread.runOnMainThread(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
			return;
		}

		String[] missingPermissions = getMissingPermissions(context);

		if (missingPermissions.length > 0) {
			MainThread.runOnMainThread(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
			return;
		}

		if (!isBluetoothEnabled()) {
			MainThread.runOnMainThread(() -> ((ChargeListener) listener).onError(ChargeScanListener.ChargeScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
			return;
		}

		// The same point is passed as both the point to connect to and the point to watch
		// afterwards; ChargeScanTask handles every later callback.
		CharacteristicWriter chargeTask = new ChargeScanTask(point, CharacteristicWriter.CharacteristicType.CHARGE, chargeMsg.getBytes(StandardCharsets.UTF_8), listener, point, context);
		chargeTask.connect(context);
	}

	/**
	 * Unplug version of the same checks, reporting UnplugScanError values through a cast to
	 * ChargerActions.
	 */
	public static void startScan(Context context, ChargingPoint point, String unplugMsg, UnplugScanListener listener) {
		if (context == null) throw new IllegalArgumentException("context is null");

		if (!isBleSupported(context)) {
			MainThread.runOnMainThread(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
			return;
		}

		String[] missingPermissions = getMissingPermissions(context);

		if (missingPermissions.length > 0) {
			MainThread.runOnMainThread(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
			return;
		}

		if (!isBluetoothEnabled()) {
			MainThread.runOnMainThread(() -> ((ChargerActions) listener).onError(UnplugScanListener.UnplugScanError.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
			return;
		}

		// Writes unplugMsg with the CHARGE characteristic type, as the charge overload does;
		// UnplugScanTask then drives the unplug status waits.
		CharacteristicWriter unplugTask = new UnplugScanTask(point, CharacteristicWriter.CharacteristicType.CHARGE, unplugMsg.getBytes(StandardCharsets.UTF_8), listener, point, context);
		unplugTask.connect(context);
	}
}
