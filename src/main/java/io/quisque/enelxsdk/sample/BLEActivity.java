/*
 * Lets the user scan over Bluetooth LE for charging points in chosen states, lists them, and from
 * each row identify a point or start or stop charging after entering a UID. The start and stop
 * buttons set chargeMode and call scanFor, which checks prerequisites and then registers a
 * ScanAdapter both in BluetoothScanner.pendingCallbacks, keyed by this activity, and with
 * PointRegistry. The DeviceListener callbacks then drive the UI: onScanStarted clears the list,
 * onDeviceEvent edits devices and notifies the adapter at the matching index, and onScanStopped
 * restores the initial controls. The stop-scan button and onStop both undo the registration by
 * removing that same map entry.
 */
package io.quisque.enelxsdk.sample;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.BluetoothScanner;
import app.ble.ChargingPoint;
import app.ble.PointRegistry;
import app.ble.ScanAdapter;
import app.handler.MainThread;
import app.charging.ChargerActions;
import app.charging.ChargerConnection;
import app.charging.core.ui.BaseActivity;
import app.charging.ChargeListener;

import java.util.ArrayList;
import java.util.List;

public class BLEActivity extends BaseActivity implements BluetoothScanner.DeviceListener {

    /**
     * Chosen by whichever top button was pressed and read by onScanStarted to pick the status
     * label; null means no scan has been requested, and onError and onScanStopped reset it to
     * null.
     */
    public enum ChargeMode {
        START_CHARGE,
        STOP_CHARGE
    }

    /**
     * Backing list of the adapter, kept in arrival order; every change to it in onDeviceEvent is
     * paired with a notify call at the same index, so the two must stay in step.
     */
    public final List<ChargingPoint> devices = new ArrayList<>();

    public final PointAdapter adapter = new PointAdapter();
    public Button startButton, stopButton, stopScanButton;
    public TextView statusText;
    public ProgressBar progressBar;
    public ChargeMode chargeMode;

    public class PointAdapter extends RecyclerView.Adapter<PointViewHolder> {

        public PointAdapter() {
        }

        @NonNull
        @Override
        public PointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PointViewHolder(
                    getLayoutInflater().inflate(R.layout.chargingpoint_ble_item, parent, false));
        }

        /**
         * Both buttons get an explicit visibility on every bind because holders are recycled and
         * may still show the state of an earlier point.
         */
        @Override
        public void onBindViewHolder(@NonNull PointViewHolder holder, int position) {
            ChargingPoint point = devices.get(position);
            holder.point = point;
            holder.idText.setText(getString(R.string.cp_id, point.info.serialSuffix, point.side.toString()));
            holder.statusText.setText(
                    getString(R.string.cp_status, point.getSideState().toString())
            );
            holder.rssiText.setText(getString(R.string.cp_rssi, point.getRssi()));

            // AVAILABLE and BOOKED show start and fall through to hiding stop below; OCCUPIED
            // shows stop, hides start and returns early to skip that hiding line; any other state
            // hides both.
            switch (point.getSideState()) {
                case AVAILABLE:
                case BOOKED:
                    holder.startChargeButton.setVisibility(View.VISIBLE);
                    break;
                case OCCUPIED:
                    holder.startChargeButton.setVisibility(View.GONE);
                    holder.stopChargeButton.setVisibility(View.VISIBLE);
                    return;
                default:
                    holder.startChargeButton.setVisibility(View.GONE);
            }

            holder.stopChargeButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

    }

    public class PointViewHolder extends RecyclerView.ViewHolder {

        public final TextView idText, statusText, rssiText;
        public final Button startChargeButton, stopChargeButton;

        /**
         * Set on each bind; the click lambdas read this field when clicked, so they act on the
         * point currently bound, not the one present when the holder was built.
         */
        public ChargingPoint point;

        PointViewHolder(View itemView) {
            super(itemView);
            idText = itemView.findViewById(R.id.tv_cp_id);
            statusText = itemView.findViewById(R.id.tv_cp_status);
            rssiText = itemView.findViewById(R.id.tv_cp_rssi);
            Button identifyButton = itemView.findViewById(R.id.btn_cp_identify);
            startChargeButton = itemView.findViewById(R.id.btn_cp_start_charge);
            stopChargeButton = itemView.findViewById(R.id.btn_cp_stop_charge);
            // The static helpers receive the outer activity, which supplies prompts, settings and
            // the prerequisite check.
            identifyButton.setOnClickListener(view -> identifyPoint(BLEActivity.this, point));
            startChargeButton.setOnClickListener(view -> startCharge(BLEActivity.this, point));
            stopChargeButton.setOnClickListener(view -> stopCharge(BLEActivity.this, point));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_ble);

        statusText = findViewById(R.id.tv_top_label);
        startButton = findViewById(R.id.btn_start_charge);
        stopButton = findViewById(R.id.btn_stop_charge);
        stopScanButton = findViewById(R.id.btn_stop_scan);
        progressBar = findViewById(R.id.pb_loader);

        // AVAILABLE and BOOKED match the states whose rows show a start button.
        startButton.setOnClickListener(view -> {
            final ChargingPoint.PointState[] pointStates = {
                    ChargingPoint.PointState.AVAILABLE, ChargingPoint.PointState.BOOKED };
            chargeMode = ChargeMode.START_CHARGE;
            scanFor(pointStates);
        });
        stopButton.setOnClickListener(view -> {
            // OCCUPIED matches the state whose rows show a stop button.
            final ChargingPoint.PointState[] pointStates = { ChargingPoint.PointState.OCCUPIED };
            chargeMode = ChargeMode.STOP_CHARGE;
            scanFor(pointStates);
        });

        stopScanButton.setOnClickListener(view -> {
            // remove returns null when nothing is pending, so a second press does nothing.
            PointRegistry.PointListener callback = BluetoothScanner.pendingCallbacks.remove(BLEActivity.this);
            if (callback != null) {
                PointRegistry.removeListener(BLEActivity.this, callback);
            }
        });
        RecyclerView resultsList = findViewById(R.id.rv_results);
        resultsList.setAdapter(adapter);

        // no cross-fade animation for modified items
        RecyclerView.ItemAnimator itemAnimator = resultsList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // chargeMode is set before scanFor runs its checks, so it can be non-null with no entry in
        // pendingCallbacks; remove then returns null and nothing is unregistered.
        if (chargeMode != null) {
            // Remove the pending scan callback, if any
            PointRegistry.PointListener callback = BluetoothScanner.pendingCallbacks.remove(BLEActivity.this);
            if (callback != null) {
                PointRegistry.removeListener(BLEActivity.this, callback);
            }
        }
    }

    @Override
    public void onScanStarted() {
        // Results from an earlier scan are dropped before the new one fills the list.
        devices.clear();
        adapter.notifyDataSetChanged();
        switch (chargeMode) {
            case START_CHARGE:
                statusText.setText(R.string.top_label_scanning_for_start_charge);
                break;
            case STOP_CHARGE:
                statusText.setText(R.string.top_label_scanning_for_stop_charge);
                break;
            default:
                statusText.setText("");
        }
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        stopScanButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Keeps the display awake for the length of the scan; onScanStopped clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDeviceEvent(ChargingPoint point, DeviceEvent event) {
        if (DeviceEvent.APPEARED.equals(event)) {
            // A new point is appended, so it is inserted at the old size: with three rows, it
            // lands at index 3.
            int index = devices.size();
            devices.add(point);
            adapter.notifyItemRangeInserted(index, 1);
        } else if (DeviceEvent.UPDATED.equals(event)) {
            // indexOf uses ChargingPoint.equals; an event for a point not in the list is ignored.
            int index = devices.indexOf(point);
            if (index >= 0) {
                adapter.notifyItemRangeChanged(index, 1);
            }
        } else if (DeviceEvent.DISAPPEARED.equals(event)) {
            int index = devices.indexOf(point);
            if (index >= 0) {
                devices.remove(index);
                adapter.notifyItemRangeRemoved(index, 1);
            }
        }
        // The loader stays visible while the list is empty and hides as soon as one point is
        // listed.
        progressBar.setVisibility(devices.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(DeviceError error, Exception exception) {
        // Clearing chargeMode means a later onStop will not try to unregister anything.
        chargeMode = null;
        showMessage(getString(R.string.alert_error, error.toString()));
        Log.e("BLEActivity", "Error while scanning for charging points", exception);
    }

    @Override
    public void onScanStopped() {
        chargeMode = null;
        // Restores the initial screen and re-enables the two buttons that scanFor disabled.
        statusText.setText(R.string.top_label_initial);
        startButton.setEnabled(true);
        stopButton.setEnabled(true);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        stopScanButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void scanFor(final ChargingPoint.PointState[] pointStates) {
        // checkPrerequisites returns true when something is missing, after already showing an
        // alert.
        if (checkPrerequisites()) return;

        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        // If this activity already has a pending callback, a scan is in progress and nothing more
        // is registered, so repeated taps do not add a second listener.
        if (!BluetoothScanner.pendingCallbacks.containsKey(BLEActivity.this)) {
            Runnable handleError = null;
            if (!BluetoothScanner.isBleSupported(this)) {
                handleError = () -> BluetoothScanner.notifyDeviceNotSupported(this);
            } else {
                final String[] permissions = BluetoothScanner.getMissingPermissions(this);
                if (permissions.length > 0) {
                    handleError = () -> BluetoothScanner.notifyMissingPermissions(
                            BLEActivity.this, permissions);
                } else if (!BluetoothScanner.isBluetoothEnabled()) {
                    handleError = () -> BluetoothScanner.notifyBluetoothNotEnabled(this);
                }
            }
            if (handleError != null) {
                // The same three conditions are checked again here; the first failure is reported
                // through the scanner's notify helper on the main thread and no listener is added.
                MainThread.runOnMainThread(handleError);
                return;
            }
            ScanAdapter callback = new ScanAdapter(BLEActivity.this, pointStates);
            // Stored in the map before being added to PointRegistry so that the stop-scan button
            // and onStop can look it up and remove it.
            BluetoothScanner.pendingCallbacks.put(BLEActivity.this, callback);
            PointRegistry.addListener(this, callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow enabled in onCreate closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when a requirement is missing, checking BLE support, then missing permissions,
     * then whether Bluetooth is on; only the first failure is alerted.
     */
    public final boolean checkPrerequisites() {
        if (!BluetoothScanner.isBleSupported(this)) {
            showAlert(R.string.alert_ble_not_supported);
            return true;
        }
        final String[] permissions = BluetoothScanner.getMissingPermissions(this);
        if (permissions.length > 0) {
            showAlert(R.string.alert_missing_permissions, () -> {
                // Runtime permission requests exist from API 23 (M) on; on older versions the
                // alert is shown with no request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, 0);
                }
            });
            return true;
        }
        if (!BluetoothScanner.isBluetoothEnabled()) {
            showAlert(R.string.alert_bluetooth_disabled);
            return true;
        }
        return false;
    }

    /**
     * identifyPoint, startCharge and stopCharge follow one pattern and differ only in the listener
     * handed to startScan: ChargerConnection, ChargeListener and ChargerActions respectively.
     */
    public static void identifyPoint(BLEActivity activity, ChargingPoint point) {
        if (activity.checkPrerequisites()) return;
        activity.promptForUid(uid -> {
            // The UID arrives after an asynchronous prompt, by which time the activity may be
            // closing, so no scan is started then.
            if (activity.isFinishing()) return;
            BusyIndicator busyIndicator = activity.new BusyIndicator(R.string.writing_in_progress);
            busyIndicator.show();
            // The busy indicator is shown first and passed to the listener along with the point
            // and the UID.
            BluetoothScanner.startScan(activity, point, uid, new ChargerConnection(activity, busyIndicator));
        });
    }

    public static void startCharge(BLEActivity activity, ChargingPoint point) {
        if (activity.checkPrerequisites()) return;
        activity.promptForUid(uid -> {
            if (activity.isFinishing()) return;
            BusyIndicator busyIndicator = activity.new BusyIndicator(R.string.writing_in_progress);
            busyIndicator.show();
            BluetoothScanner.startScan(activity, point, uid, new ChargeListener(activity, busyIndicator));
        });
    }

    public static void stopCharge(BLEActivity activity, ChargingPoint point) {
        if (activity.checkPrerequisites()) return;
        activity.promptForUid(uid -> {
            if (activity.isFinishing()) return;
            BusyIndicator busyIndicator = activity.new BusyIndicator(R.string.writing_in_progress);
            busyIndicator.show();
            BluetoothScanner.startScan(activity, point, uid, new ChargerActions(activity, busyIndicator));
        });
    }

    /**
     * Prefills the prompt with the UID saved under "ble.uid" and saves any accepted value there
     * for the next prompt.
     */
    public final void promptForUid(UidCallback callback) {
        showTextPrompt(R.string.enter_uid, getStringSetting("ble.uid", null), uid -> {
            // A UID shorter than 14 characters is rejected: entering 13 characters shows an alert
            // and then calls promptForUid again with the same callback, looping until a long
            // enough value is given.
            if (uid.length() < 14) {
                showAlert(R.string.invalid_uid, () -> promptForUid(callback));
            } else {
                setStringSetting("ble.uid", uid);
                callback.accept(uid);
            }
        });
    }

}
