/*
 * Android screen that finds charging points nearby and starts, stops or queries charges through
 * the static ChargeManager API. A start either scans for points or takes an EVSE id typed by the
 * user. A scan passes this activity as its callback, and the search events fill the chargingPoints
 * list that backs the RecyclerView; each row's button then starts a charge for that point. Every
 * charge action first checks permissions, then chains text prompts (auth token, then uid or charge
 * id) that are validated and stored as settings, and finally shows a busy indicator and calls
 * ChargeManager with a result handler. The settings menu edits the base URL and app id held in
 * ChargeManager's static fields.
 */
package io.quisque.enelxsdk.sample;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.charging.api.ChargeInfo;
import app.charging.api.ChargeManager;
import app.charging.api.ChargingPoint;
import app.charging.api.ChargingPointFinder;

import app.charging.core.StringUtils;
import app.charging.core.ui.BaseActivity;
import app.charging.sdk.callbacks.ChargeCardResultHandler;
import app.charging.sdk.callbacks.ChargingStateListener;
import app.charging.sdk.callbacks.StartChargeResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the search callback so that search events for scans started here come straight back
 * to this activity.
 */
public class NETActivity extends BaseActivity implements ChargeManager.ChargingPointSearchCallback {

    /**
     * Menu item id given to the settings entry in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int ID_MNU_SETTINGS = 42;
    /**
     * Setting keys under which the last accepted prompt values are stored; each prompt offers its
     * stored value as the default next time.
     */
    private static final String PREF_MAX_DISTANCE = "net.settings.max_distance";
    private static final String PREF_AUTH_TOKEN = "net.auth_token";
    private static final String PREF_EVSE_ID = "net.evse_id";
    private static final String PREF_UID = "net.uid";
    private static final String PREF_CHARGE_ID = "net.charge_id";

    /**
     * Keys for user overrides of the server base URL and app id; an empty stored value makes
     * ChargeManager fall back to the config resource.
     */
    private static final String PREF_QAPI_BASE_URL = "net.settings.qapi_base_url";
    private static final String PREF_QAPI_APP_ID = "net.settings.qapi_app_id";

    private TextView topLabel;
    private Button startChargeButton;
    private Button stopChargeButton;
    private Button infoChargeButton;
    private Button stopScanButton;
    private ProgressBar loadingBar;

    /**
     * Set when the scan option is chosen and cleared in onSearchStopped and onError; onStop only
     * cancels a search while it is true.
     */
    private boolean scanning;

    /**
     * Backing list for the adapter; it changes only in the search callbacks, each paired with a
     * notify call so adapter positions stay in step with list indices.
     */
    private final List<ChargingPoint> chargingPoints = new ArrayList<>();

    private final ChargingPointAdapter adapter = new ChargingPointAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the static endpoint and app id before any ChargeManager request is made, passing
        // the config resource to getStringSetting as the default.
        ChargeManager.baseUrl = getStringSetting(PREF_QAPI_BASE_URL, R.string.config_net_settings_qapi_base_url);
        ChargeManager.appId = getStringSetting(PREF_QAPI_APP_ID, R.string.config_net_settings_qapi_app_id);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_net);

        topLabel = findViewById(R.id.tv_top_label);
        startChargeButton = findViewById(R.id.btn_start_charge);
        stopChargeButton = findViewById(R.id.btn_stop_charge);
        infoChargeButton = findViewById(R.id.btn_info_charge);
        stopScanButton = findViewById(R.id.btn_stop_scan);
        loadingBar = findViewById(R.id.pb_loader);

        // Option 0 scans for points; the other option asks for an EVSE id and starts a charge with
        // it directly.
        startChargeButton.setOnClickListener(v -> showOptionsDialog(R.string.dialog_net_start_charge,
                new int[] { R.string.dialog_net_start_charge_option_scan, R.string.dialog_net_start_charge_option_evse_id }, 0, index -> {
                    if (index == 0) {
                        // The search is limited to AVAILABLE and BOOKED points, the same two
                        // statuses for which onBindViewHolder shows a row's start button.
                        final ChargingPoint.ChargingPointStatus[] stati = new ChargingPoint.ChargingPointStatus[] {
                                ChargingPoint.ChargingPointStatus.AVAILABLE, ChargingPoint.ChargingPointStatus.BOOKED
                        };
                        scanning = true;
                        if (!hasMissingPermissions()) {
                            requestMaxDistance(maxDistance -> {
                                // The action buttons stay disabled while the search runs;
                                // onSearchStopped enables them again.
                                startChargeButton.setEnabled(false);
                                stopChargeButton.setEnabled(false);
                                infoChargeButton.setEnabled(false);
                                // This activity is both the context and the callback, so
                                // onSearchStarted, onChargingPointChanged, onSearchStopped and
                                // onError drive the UI.
                                ChargeManager.searchChargingPoints(NETActivity.this, stati, maxDistance, NETActivity.this);
                            });
                        }
                    } else {
                        // The manual path skips the scan and passes the validated, stored EVSE id
                        // to startCharge.
                        requestEvseId(NETActivity.this::startCharge);
                    }
                }));

        stopChargeButton.setOnClickListener(v -> {
            if (!hasMissingPermissions()) {
                // The prompts run in order: the charge id prompt opens only after a valid token is
                // accepted, and the request is sent only after both values are accepted.
                requestAuthToken(authToken -> requestChargeId(chargeId -> {
                    // The indicator is shown before the call and handed to the listener together
                    // with this activity.
                    BusyIndicator busyIndicator = new BusyIndicator(R.string.calling_in_progress);
                    busyIndicator.show();
                    ChargeManager.stopCharge(NETActivity.this, authToken, chargeId, new ChargingStateListener(NETActivity.this, busyIndicator));
                }));
            }
        });

        infoChargeButton.setOnClickListener(v -> {
            if (!hasMissingPermissions()) {
                // Uses the same token and charge id prompts as the stop button, but sends the
                // values to ChargeManager.startCharge with a StartChargeResultHandler.
                requestAuthToken(authToken -> requestChargeId(chargeId -> {
                    BusyIndicator busyIndicator = new BusyIndicator(R.string.calling_in_progress);
                    busyIndicator.show();
                    ChargeManager.startCharge(NETActivity.this, authToken, chargeId, new StartChargeResultHandler(NETActivity.this, busyIndicator));
                }));
            }
        });

        stopScanButton.setOnClickListener(v -> {
            // The pending finder callback is registered under this activity. remove returns null
            // when no search is registered, so a second tap sends no further stopSearch.
            ChargingPointFinder.ChargingPointFinderCallback pendingCallback = ChargeManager.pendingCallbacks.remove(NETActivity.this);
            if (pendingCallback != null) {
                ChargingPointFinder.stopSearch(NETActivity.this, pendingCallback);
            }
        });

        RecyclerView rvResults = findViewById(R.id.rv_results);
        rvResults.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = rvResults.getItemAnimator();
        // Turning off change animations makes an UPDATED notification rebind the row in place
        // instead of cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends a running search, in the same way as the stop-scan button.
        if (scanning) {
            ChargingPointFinder.ChargingPointFinderCallback pendingCallback = ChargeManager.pendingCallbacks.remove(NETActivity.this);
            if (pendingCallback != null) {
                ChargingPointFinder.stopSearch(NETActivity.this, pendingCallback);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The settings item is added in code rather than inflated, so its id is the constant that
        // onOptionsItemSelected matches.
        MenuItem mnuPref = menu.add(Menu.NONE, ID_MNU_SETTINGS, Menu.NONE, R.string.settings);
        mnuPref.setIcon(R.drawable.ic_settings);
        mnuPref.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_MNU_SETTINGS: {
                // Inflated without a parent because the AlertDialog below supplies the container.
                View contentView = getLayoutInflater().inflate(R.layout.dialog_net_settings, null);

                EditText etBaseUrl = contentView.findViewById(R.id.et_qapi_base_url);
                EditText etAppId = contentView.findViewById(R.id.et_qapi_app_id);

                // An empty default means the fields show only stored overrides; a blank field
                // means the config default is in use.
                etBaseUrl.setText(getStringSetting(PREF_QAPI_BASE_URL, ""));
                etAppId.setText(getStringSetting(PREF_QAPI_APP_ID, ""));

                Builder builder = new Builder(this);
                builder.setTitle(R.string.settings);
                builder.setView(contentView);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();

                    // Removes at most one trailing slash after trimming, so "base/" becomes "base"
                    // and "base//" becomes "base/".
                    String qApiBaseUrl = etBaseUrl.getText().toString().trim();
                    if (qApiBaseUrl.endsWith("/")) {
                        qApiBaseUrl = qApiBaseUrl.substring(0, qApiBaseUrl.length() - 1);
                    }
                    // The value is stored even when it is empty, and the live ChargeManager value
                    // then falls back to the config resource, as it does in onCreate.
                    setStringSetting(PREF_QAPI_BASE_URL, qApiBaseUrl);
                    ChargeManager.baseUrl = StringUtils.isNotEmpty(qApiBaseUrl) ? qApiBaseUrl : getString(R.string.config_net_settings_qapi_base_url);

                    String qApiAppId = etAppId.getText().toString().trim();
                    setStringSetting(PREF_QAPI_APP_ID, qApiAppId);
                    // The app id follows the same rule: store the trimmed input, and use the
                    // config resource when it is empty.
                    ChargeManager.appId = StringUtils.isNotEmpty(qApiAppId) ? qApiAppId : getString(R.string.config_net_settings_qapi_app_id);
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
                return true;
            }
            // The Up arrow enabled in onCreate closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the outer chargingPoints list directly, so items are counted and bound from the same
     * list that the search callbacks change.
     */
    private class ChargingPointAdapter extends RecyclerView.Adapter<ChargingPointViewHolder> {

        @Override
        public int getItemCount() {
            return chargingPoints.size();
        }

        @Override
        public void onBindViewHolder(ChargingPointViewHolder holder, int position) {
            ChargingPoint chargingPoint = chargingPoints.get(position);
            // The holder keeps the bound point so that a tap on its button acts on the row's
            // current point after the view is recycled.
            holder.chargingPoint = chargingPoint;

            holder.idView.setText(getString(R.string.cp_id, chargingPoint.name, chargingPoint.side.toString()));
            holder.evseIdView.setText(getString(R.string.cp_evse_id, chargingPoint.getEvseId()));

            ChargingPoint.Address address = chargingPoint.address;
            holder.cityView.setText(getString(R.string.cp_address_city, address.city));
            holder.countryView.setText(getString(R.string.cp_address_country, address.country));
            holder.floorView.setText(getString(R.string.cp_address_floor, address.floor));
            holder.houseNumberView.setText(getString(R.string.cp_address_house_number, address.houseNumber));
            holder.postalCodeView.setText(getString(R.string.cp_address_postal_code, address.postalCode));
            holder.regionView.setText(getString(R.string.cp_address_region, address.region));
            holder.streetView.setText(getString(R.string.cp_address_street, address.street));

            ChargingPoint.Location location = chargingPoint.location;
            // Latitude and longitude are passed to the format string as they are, without
            // formatting in code.
            holder.locationView.setText(getString(R.string.cp_location, location.latitude, location.longitude));

            holder.statusView.setText(getString(R.string.cp_status, chargingPoint.status.toString()));
            holder.distanceView.setText(getString(R.string.cp_distance, chargingPoint.distanceInMeters));

            // Only AVAILABLE and BOOKED rows show the per-row start button.
            switch (chargingPoint.status) {
                case AVAILABLE:
                case BOOKED:
                    holder.startChargeButton.setVisibility(View.VISIBLE);
                    break;
                // Every other status hides the button, so a recycled view never keeps a button
                // that was visible for an earlier row.
                default:
                    holder.startChargeButton.setVisibility(View.GONE);
            }
        }

        @Override
        public ChargingPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChargingPointViewHolder(getLayoutInflater().inflate(R.layout.chargingpoint_net_item, parent, false));
        }
    }

    /**
     * Looks up all row views once per inflated view; onBindViewHolder then only sets their text
     * and the button's visibility.
     */
    private class ChargingPointViewHolder extends RecyclerView.ViewHolder {

        private final TextView idView;
        private final TextView evseIdView;
        private final TextView cityView;
        private final TextView countryView;
        private final TextView floorView;
        private final TextView houseNumberView;
        private final TextView postalCodeView;
        private final TextView regionView;
        private final TextView streetView;
        private final TextView locationView;
        private final TextView statusView;
        private final TextView distanceView;
        private final Button startChargeButton;

        private ChargingPoint chargingPoint;

        ChargingPointViewHolder(View view) {
            super(view);

            idView = view.findViewById(R.id.tv_cp_id);
            evseIdView = view.findViewById(R.id.tv_cp_evse_id);
            cityView = view.findViewById(R.id.tv_cp_address_city);
            countryView = view.findViewById(R.id.tv_cp_address_country);
            floorView = view.findViewById(R.id.tv_cp_address_floor);
            houseNumberView = view.findViewById(R.id.tv_cp_address_house_number);
            postalCodeView = view.findViewById(R.id.tv_cp_address_postal_code);
            regionView = view.findViewById(R.id.tv_cp_address_region);
            streetView = view.findViewById(R.id.tv_cp_address_street);
            locationView = view.findViewById(R.id.tv_cp_location);
            statusView = view.findViewById(R.id.tv_cp_status);
            distanceView = view.findViewById(R.id.tv_cp_distance);
            startChargeButton = view.findViewById(R.id.btn_cp_start_charge);

            // The lambda reads the chargingPoint field when the button is tapped, not when the
            // holder is built, so it follows each rebinding.
            startChargeButton.setOnClickListener(v -> NETActivity.this.selectChargingPoint(chargingPoint));
        }
    }

    /**
     * Stores the point's EVSE id as the default for the manual prompt, then runs the same charge
     * flow as manual entry.
     */
    private void selectChargingPoint(ChargingPoint chargingPoint) {
        String evseId = chargingPoint.evseId;
        setStringSetting(PREF_EVSE_ID, evseId);
        NETActivity.this.startCharge(evseId);
    }

    @Override
    public void onSearchStarted() {
        // Each new search starts from an empty list, dropping the results of the previous scan.
        chargingPoints.clear();
        adapter.notifyDataSetChanged();
        topLabel.setText(R.string.top_label_scanning_for_start_charge);
        startChargeButton.setVisibility(View.GONE);
        stopChargeButton.setVisibility(View.GONE);
        infoChargeButton.setVisibility(View.GONE);
        stopScanButton.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        // Keeps the display on during a scan; onSearchStopped clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onChargingPointChanged(ChargingPoint chargingPoint, ChargingPointChange change) {
        // New points are appended at the end. With 3 points listed, pos is 3, the point lands at
        // index 3, and one item is inserted there.
        if (ChargingPointChange.APPEARED.equals(change)) {
            int pos = chargingPoints.size();
            chargingPoints.add(chargingPoint);
            adapter.notifyItemRangeInserted(pos, 1);
        } else if (ChargingPointChange.UPDATED.equals(change)) {
            // indexOf finds the entry using ChargingPoint's equals. The entry is not replaced, so
            // the row rebinds from the object already in the list; events for points not in the
            // list (pos of -1) are ignored.
            int pos = chargingPoints.indexOf(chargingPoint);
            if (pos >= 0) {
                adapter.notifyItemRangeChanged(pos, 1);
            }
        } else if (ChargingPointChange.DISAPPEARED.equals(change)) {
            int pos = chargingPoints.indexOf(chargingPoint);
            if (pos >= 0) {
                chargingPoints.remove(pos);
                adapter.notifyItemRangeRemoved(pos, 1);
            }
        }
        // The loader shows whenever the list is empty, for example after the last point
        // disappears, and hides once there is at least one result.
        loadingBar.setVisibility(chargingPoints.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearchStopped() {
        // Returns the screen to its initial state: buttons re-enabled and visible, scan controls
        // hidden, keep-screen-on cleared.
        scanning = false;
        topLabel.setText(R.string.top_label_initial);
        startChargeButton.setEnabled(true);
        stopChargeButton.setEnabled(true);
        infoChargeButton.setEnabled(true);
        startChargeButton.setVisibility(View.VISIBLE);
        stopChargeButton.setVisibility(View.VISIBLE);
        infoChargeButton.setVisibility(View.VISIBLE);
        stopScanButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onError(ChargingPointSearchError error, Exception e) {
        // Clears the flag so onStop does not try to cancel a failed search, then reports the error
        // type to the user.
        scanning = false;
        showMessage(getString(R.string.alert_error, error.toString()));
        Log.e("NETActivity", "Error while scanning for charging points");
    }

    /**
     * Card charge flow: permission check, auth token prompt, uid prompt, then startChargeWithCard
     * with the EVSE id. A missing permission ends the flow, so the user has to start again after
     * granting it.
     */
    private void startCharge(String evseId) {

        if (hasMissingPermissions()) return;

        requestAuthToken(authToken -> requestUid(uid -> {
            BusyIndicator busyIndicator = new BusyIndicator(R.string.calling_in_progress);
            busyIndicator.show();
            ChargeManager.startChargeWithCard(this, evseId, authToken, uid, new ChargeCardResultHandler(NETActivity.this, busyIndicator));
        }));
    }

    private void requestAuthToken(UidCallback callback) {
        // Pre-fills the prompt with the last accepted token. Input shorter than 3 characters shows
        // an alert whose action opens the prompt again, and this repeats until valid input
        // arrives: "ab" is rejected and "abc" is accepted, stored and passed on.
        showTextPrompt(R.string.enter_auth_token, getStringSetting(PREF_AUTH_TOKEN, null), authToken -> {
            if (authToken.length() < 3) {
                showAlert(R.string.invalid_auth_token, () -> NETActivity.this.requestAuthToken(callback));
            } else {
                setStringSetting(PREF_AUTH_TOKEN, authToken);
                callback.accept(authToken);
            }
        });
    }

    private void requestEvseId(UidCallback callback) {
        // Same rule as the token prompt: at least 3 characters, otherwise alert and prompt again;
        // a valid id is stored as the next default.
        showTextPrompt(R.string.enter_evse_id, getStringSetting(PREF_EVSE_ID, null), evseId -> {
            if (evseId.length() < 3) {
                showAlert(R.string.invalid_evse_id, () -> NETActivity.this.requestEvseId(callback));
            } else {
                setStringSetting(PREF_EVSE_ID, evseId);
                callback.accept(evseId);
            }
        });
    }

    private void requestUid(UidCallback callback) {
        showTextPrompt(R.string.enter_uid, getStringSetting(PREF_UID, null), uid -> {
            // A uid needs at least 14 characters, so a 13-character entry is rejected and the
            // prompt opens again after the alert.
            if (uid.length() < 14) {
                showAlert(R.string.invalid_uid, () -> NETActivity.this.requestUid(callback));
            } else {
                setStringSetting(PREF_UID, uid);
                callback.accept(uid);
            }
        });
    }

    private void requestChargeId(UidCallback callback) {
        // Same rule as the token prompt: at least 3 characters; a valid id is stored and passed
        // on.
        showTextPrompt(R.string.enter_charge_id, getStringSetting(PREF_CHARGE_ID, null), chargeId -> {
            if (chargeId.length() < 3) {
                showAlert(R.string.invalid_charge_id, () -> NETActivity.this.requestChargeId(callback));
            } else {
                setStringSetting(PREF_CHARGE_ID, chargeId);
                callback.accept(chargeId);
            }
        });
    }

    private void requestMaxDistance(MaxDistanceCallback callback) {
        // Defaults to 1 when no distance is stored. Only negative values are rejected, so 0 is
        // accepted, stored and passed to the search.
        showIntPrompt(R.string.enter_max_distance, getIntSetting(PREF_MAX_DISTANCE, 1), maxDistance -> {
            if (maxDistance < 0) {
                showAlert(R.string.invalid_max_distance, () -> NETActivity.this.requestMaxDistance(callback));
            } else {
                setIntSetting(PREF_MAX_DISTANCE, maxDistance);
                callback.accept(maxDistance);
            }
        });
    }

    private boolean hasMissingPermissions() {

        // Asks ChargeManager which permissions it still lacks for this activity; an empty array
        // means the action can go ahead.
        final String[] missingPermissions = ChargeManager.getMissingPermissions(NETActivity.this);

        if (missingPermissions.length > 0) {
            // The permission request runs only from the alert's action, and only on API 23 or
            // later, where runtime permissions exist; request code 0 is not read anywhere in this
            // class.
            showAlert(R.string.alert_missing_permissions, () -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(missingPermissions, 0);
                }
            });
            // Returning true makes every caller stop, so no prompt or request starts while a
            // permission is missing.
            return true;
        } else {
            return false;
        }
    }

    private void setLabel(View contentView, @IdRes int viewId, @StringRes int resourceId, String value) {
        TextView view = contentView.findViewById(viewId);
        // A null value hides the label; otherwise the value fills the format string.
        if (value == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(getString(resourceId, value));
        }
    }

    /**
     * Static entry point that fills and shows the charge info dialog on the given activity.
     * Nothing is built when the activity is finishing, so no dialog is attached to a closing
     * screen.
     */
    public static void showChargeInfo(NETActivity activity, ChargeInfo chargeInfo) {
        if (!activity.isFinishing()) {
            View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_net_charge_info, null);

            activity.setLabel(contentView, R.id.tv_id, R.string.dialog_net_charge_info_id, chargeInfo.id);
            activity.setLabel(contentView, R.id.tv_status, R.string.dialog_net_charge_info_status, StringUtils.toStringOrNull(chargeInfo.status));
            // Amount and currency are set only when they are non-empty; otherwise the labels keep
            // the text the layout gives them.
            if (StringUtils.isNotEmpty(chargeInfo.getAmount())) {
                activity.setLabel(contentView, R.id.tv_amount, R.string.dialog_net_charge_info_amount, chargeInfo.getAmount());
            }
            if (StringUtils.isNotEmpty(chargeInfo.getCurrency())) {
                activity.setLabel(contentView, R.id.tv_currency, R.string.dialog_net_charge_info_currency, chargeInfo.getCurrency());
            }

            ChargeInfo.EnergyData energyData = chargeInfo.energyData;
            // Without energy data, the section header and all three energy rows are hidden instead
            // of being shown empty.
            if (energyData != null) {
                activity.setLabel(contentView, R.id.tv_energy_data_elasped_time, R.string.dialog_net_charge_info_energy_data_elasped_time, String.valueOf(energyData.elapsedTime));
                activity.setLabel(contentView, R.id.tv_energy_data_session_status, R.string.dialog_net_charge_info_energy_data_session_status, StringUtils.toStringOrNull(energyData.sessionStatus));
                activity.setLabel(contentView, R.id.tv_energy_data_consumed_energy, R.string.dialog_net_charge_info_energy_data_consumed_energy, energyData.getConsumedEnergy());
            } else {
                contentView.findViewById(R.id.tv_energy_data).setVisibility(View.GONE);
                contentView.findViewById(R.id.tv_energy_data_elasped_time).setVisibility(View.GONE);
                contentView.findViewById(R.id.tv_energy_data_session_status).setVisibility(View.GONE);
                contentView.findViewById(R.id.tv_energy_data_consumed_energy).setVisibility(View.GONE);
            }

            Builder builder = new Builder(activity);
            builder.setView(contentView);
            builder.setPositiveButton(R.string.ok, ((dialog, which) -> dialog.dismiss()));
            builder.show();
        }
    }

}
