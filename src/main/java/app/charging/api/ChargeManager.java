/*
 * Static entry point for the charging operations: starting a charge with a card, fetching a
 * charge's info, stopping a charge and searching for nearby charging points. Each operation first
 * rejects null arguments, then calls checkConfigured, which needs the static baseUrl and appId set
 * beforehand, then checks runtime permissions and reports any missing ones on the main thread
 * instead of sending a request. Network work goes through RequestDispatcher with a response
 * handler, or through ChargingPointFinder for searches, and results are handed back on the main
 * thread. The callbacks passed in are cast to concrete handler classes such as
 * ChargeCardResultHandler, so they must be instances of those classes.
 */
package app.charging.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.charging.sdk.callbacks.ChargeCardResultHandler;
import app.charging.sdk.callbacks.ChargingStateListener;
import app.charging.sdk.callbacks.StartChargeResultHandler;
import app.handler.MainThread;
import app.charging.sdk.net.ApiCallback;
import app.charging.sdk.net.RequestDispatcher;

import io.quisque.enelxsdk.sample.NETActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargeManager {
    /**
     * Acts only as a namespace for its error enum; results reach the caller through
     * ChargeCardResultHandler, to which the callback is cast.
     */
    public interface ChargeCardCallback {
        /**
         * Server error codes that equal one of these names exactly map to that value through
         * StartChargeResponseHandler.parseError, and anything else becomes OTHER.
         */
        enum ChargeCardError {
            MISSING_PERMISSIONS,
            TIMEOUT,
            CAR_NOT_FOUND,
            CHARGE_USER_HAS_NOT_ELECTRIC_CAR,
            DEBIT_PENDING,
            CHARGE_CARD_NOT_FOUND,
            CHARGE_CARD_NOT_ASSOCIATED_TO_THE_USER,
            CHARGE_CARD_INVALID_STATUS,
            CHARGE_SERVICE_NOT_ACTIVE,
            R2C_NOT_IN_PARKING_MODE,
            OTHER
        }
    }

    public interface StartChargeCallback {
        /**
         * startCharge maps a failed ApiError code onto these names by exact match, so
         * CHARGE_NOT_FOUND must be sent verbatim; other codes become OTHER.
         */
        enum StartChargeError {
            MISSING_PERMISSIONS,
            CHARGE_NOT_FOUND,
            OTHER
        }
    }

    public interface StopChargeCallback {
        /**
         * TIMEOUT is used by StopChargePoller when a stop does not complete in time; server codes
         * reach this enum through StopChargeResponseHandler.parseError.
         */
        enum StopChargeError {
            MISSING_PERMISSIONS,
            TIMEOUT,
            CHARGE_NOT_FOUND,
            OTHER
        }
    }

    public interface ChargingPointSearchCallback {
        enum ChargingPointSearchError {
            MISSING_PERMISSIONS,
            LOCATION_SERVICES_NOT_AVAILABLE,
            LOCATION_SERVICES_DISABLED
        }

        /**
         * Within one search, a point has APPEARED before any UPDATED or DISAPPEARED for the same
         * EVSE id, and it can appear again after disappearing.
         */
        enum ChargingPointChange {
            APPEARED,
            UPDATED,
            DISAPPEARED
        }

        /**
         * Called when the searching operations starts
         */
        void onSearchStarted();

        /**
         * Called when searching operations stops
         */
        void onSearchStopped();

        /**
         * Notifies when a state change from a charging point during a search process is detected.
         */
        void onChargingPointChanged(ChargingPoint point, ChargingPointChange change);

        /**
         * Notifies when an error, which impacts the search process, occurs.
         */
        void onError(ChargingPointSearchError error, Exception e);
    }

    /**
     * Checked by getMissingPermissions on Android M and later; any entry not granted blocks every
     * operation of this manager.
     */
    public static final String[] requiredPermissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK
    };

    /**
     * One entry per running search, keyed by the caller's callback; searchChargingPoints ignores a
     * second request with the same callback until the finder reports the search stopped and the
     * entry is removed.
     */
    public static final Map<ChargingPointSearchCallback, ChargingPointFinder.ChargingPointFinderCallback>
            pendingCallbacks = new HashMap<>();
    /**
     * Must be set, together with appId, before any operation, because checkConfigured throws
     * IllegalStateException otherwise.
     */
    public static String baseUrl;
    public static String appId;

    /**
     * Starts a charge at the given charging point with the given charge card.
     *
     * @param context       Android context
     * @param evseId        charge point EVSE identifier
     * @param authToken     user authorization token
     * @param chargeCardUid charge card identifier
     * @param callback      callback for notifying on status change
     */
    public static void startChargeWithCard(Context context, String evseId,
                                           String authToken,
                                           String chargeCardUid,
                                           ChargeCardCallback callback) {
        // Argument checks throw synchronously on the caller's thread, while missing permissions
        // are reported asynchronously through the callback, so callers must handle both.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (evseId == null) {
            throw new IllegalArgumentException("evseId is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (chargeCardUid == null) {
            throw new IllegalArgumentException("chargeCardUid is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // Configuration is checked before permissions, so an unconfigured manager throws even when
        // permissions are also missing.
        checkConfigured();
        final String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            MainThread.runOnMainThread(() -> ((ChargeCardResultHandler) callback).onError(
                    ChargeManager.ChargeCardCallback.ChargeCardError.MISSING_PERMISSIONS,
                    new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        // StartChargeResponseHandler keeps the token and context so that, once the start request
        // succeeds, it can launch a StartChargePoller with them.
        ApiCall request = new StartChargeCall(baseUrl, appId, authToken, evseId, chargeCardUid);
        request.callback = new StartChargeResponseHandler(callback, authToken, context);

        // schedule the request
        RequestDispatcher.dispatch(context, request);
    }

    /**
     * Retrieves the info of the given charge.
     *
     * @param context       Android context
     * @param authToken     user authorization token
     * @param chargeId      charge identifier
     * @param callback      callback for notifying the result
     */
    public static void startCharge(Context context, String authToken,
                                   String chargeId,
                                   StartChargeCallback callback) {
        // Sends only a ChargeInfoCall for chargeId and shows the result; no start request is made
        // here.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (chargeId == null) {
            throw new IllegalArgumentException("chargingPoint is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConfigured();
        final String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            MainThread.runOnMainThread(() -> ((StartChargeResultHandler) callback).onError(
                    StartChargeCallback.StartChargeError.MISSING_PERMISSIONS,
                    new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        ApiCall request = new ChargeInfoCall(baseUrl, appId, authToken, chargeId);
        request.callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                final ChargeInfo chargeInfo = (ChargeInfo) response;
                // The progress indicator is hidden and the info shown together in one main-thread
                // task, using the activities held by the StartChargeResultHandler.
                MainThread.mainHandler.post(() -> {
                    StartChargeResultHandler resultHandler = (StartChargeResultHandler) callback;
                    resultHandler.baseActivity.hideProgress();
                    NETActivity.showChargeInfo(resultHandler.netActivity, chargeInfo);
                });
            }

            @Override
            public void onFailure(Object error) {
                final ApiError apiError = (ApiError) error;
                MainThread.mainHandler.post(() -> {
                    StartChargeCallback.StartChargeError chargeError;
                    try {
                        // valueOf needs an exact, case-sensitive name: CHARGE_NOT_FOUND maps
                        // directly, while codes such as STATUS_CODE_404 or CALL_ERROR, or a null
                        // code, fall back to OTHER.
                        chargeError = StartChargeCallback.StartChargeError.valueOf(apiError.code);
                    } catch (Throwable e) {
                        chargeError = StartChargeCallback.StartChargeError.OTHER;
                    }
                    ((StartChargeResultHandler) callback).onError(chargeError, apiError);
                });
            }
        };

        // schedule the request
        RequestDispatcher.dispatch(context, request);
    }

    /**
     * Stops a running charge process
     */
    public static void stopCharge(Context context, String authToken,
                                  String chargingProcessId, StopChargeCallback callback) {
        // Same validation, configuration and permission sequence as the start operations;
        // StopChargeResponseHandler keeps the process id so its poller can query the same charge.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (chargingProcessId == null) {
            throw new IllegalArgumentException("chargingPoint is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConfigured();
        final String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            MainThread.runOnMainThread(() -> ((ChargingStateListener) callback).onError(
                    StopChargeCallback.StopChargeError.MISSING_PERMISSIONS,
                    new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        ApiCall request = new StopChargeCall(baseUrl, appId, authToken, chargingProcessId);
        request.callback = new StopChargeResponseHandler(callback, authToken, chargingProcessId, context);
        // schedule the request
        RequestDispatcher.dispatch(context, request);
    }

    /**
     * Searches for charging points nearby
     *
     * @param context                 Android context
     * @param states                  list of possible states of interest
     * @param maxDistanceInKilometers maximum distance from current location (in kilometers)
     * @param callback                callback for notifying state updates
     */
    public static void searchChargingPoints(Context context,
                                            ChargingPoint.ChargingPointStatus[] states, int maxDistanceInKilometers,
                                            ChargingPointSearchCallback callback) {
        // states may be null or empty to accept every status, and a distance of 0 is allowed; only
        // negative values are rejected.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (maxDistanceInKilometers < 0) {
            throw new IllegalArgumentException("maxDistanceInKilometers is less than 0");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConfigured();

        // a search is already running for this callback
        if (pendingCallbacks.containsKey(callback)) {
            return;
        }

        // The duplicate check runs before the permission check, so a repeat call with an active
        // search returns silently without any callback.
        final String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            MainThread.runOnMainThread(() -> callback.onError(ChargingPointSearchCallback.ChargingPointSearchError.MISSING_PERMISSIONS,
                    new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        // The finder callback holds this search's state: the list of points last reported to the
        // caller, used to turn each batch of results into change events.
        final ChargingPointFinder.ChargingPointFinderCallback finderCallback
                = new ChargingPointFinder.ChargingPointFinderCallback() {

            // Holds exactly the points the caller has been told about and not yet told have
            // disappeared, at most one per EVSE id.
            public final List<ChargingPoint> chargingPoints = new ArrayList<>();

            // Example: with statuses {AVAILABLE, BOOKED}, an OCCUPIED point or a point with null
            // status fails and an AVAILABLE one passes; with null or empty statuses every point
            // passes, including those with null status.
            public final boolean matchesStatuses(ChargingPoint p, ChargingPoint.ChargingPointStatus[] statuses) {
                if (statuses == null || statuses.length == 0) {
                    return true;
                }

                final ChargingPoint.ChargingPointStatus status = p.status;
                if (status == null) {
                    return false;
                }

                for (ChargingPoint.ChargingPointStatus s : statuses) {
                    if (s == status) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onSearchStarted() {
                MainThread.runOnMainThread(callback::onSearchStarted);
            }

            @Override
            public void onSearchStopped() {
                // A search that ends, stopped or on a location error, is no longer pending.
                pendingCallbacks.remove(callback);
                MainThread.runOnMainThread(callback::onSearchStopped);
            }

            @Override
            public void onLocationServicesNotAvailable() {
                // Reported as an error through the static helpers below; the pending entry is only
                // removed in onSearchStopped.
                MainThread.runOnMainThread(() -> notifyLocationServicesNotAvailable(callback));
            }

            @Override
            public void onLocationServicesDisabled() {
                MainThread.runOnMainThread(() -> notifyLocationServicesDisabled(callback));
            }

            /**
             * Points are matched by EVSE id. A listed point that changes keeps its object, so
             * UPDATED and DISAPPEARED carry the object that APPEARED carried.
             */
            @Override
            public void onChargingPointsFound(ChargingPoint[] points) {
                // Each batch is treated as the full current result, so points missing from it are
                // dropped. Example: with A and B listed, a batch of B with a new status plus C
                // gives A DISAPPEARED, then B UPDATED, then C APPEARED.
                List<ChargingPoint> matching = new ArrayList<>();
                for (ChargingPoint point : points) {
                    if (matchesStatuses(point, states)) {
                        matching.add(point);
                    }
                }
                // Iterates backwards so that remove(i) does not shift the entries still to be
                // checked.
                for (int i = chargingPoints.size() - 1; i >= 0; i--) {
                    if (findByEvseId(matching, chargingPoints.get(i).evseId) == null) {
                        // remove(i) returns the dropped point, which the notifier then reports.
                        MainThread.mainHandler.post(new DisappearedNotifier(callback, chargingPoints.remove(i)));
                    }
                }
                for (ChargingPoint point : matching) {
                    ChargingPoint listed = findByEvseId(chargingPoints, point.evseId);
                    if (listed == null) {
                        chargingPoints.add(point);
                        MainThread.mainHandler.post(new AppearedNotifier(callback, point));
                    } else if (!listed.toString().equals(point.toString())) {
                        // Changes are detected by comparing toString output, which prints every
                        // field, so a difference in any printed field counts; evseId is not copied
                        // because it is the match key.
                        listed.name = point.name;
                        listed.address = point.address;
                        listed.location = point.location;
                        listed.distanceInMeters = point.distanceInMeters;
                        listed.side = point.side;
                        listed.status = point.status;
                        MainThread.mainHandler.post(new UpdatedNotifier(callback, listed));
                    }
                }
            }

            // Linear search over the list; every point in it needs a non-null evseId, since equals
            // is called on the listed point's id.
            private ChargingPoint findByEvseId(List<ChargingPoint> list, String evseId) {
                for (ChargingPoint point : list) {
                    if (point.evseId.equals(evseId)) {
                        return point;
                    }
                }
                return null;
            }

            public static void notifyLocationServicesDisabled(ChargingPointSearchCallback searchCallback) {
                searchCallback.onError(ChargingPointSearchCallback.ChargingPointSearchError.LOCATION_SERVICES_DISABLED,
                        new Exception("all location providers are currently disabled"));
            }

            public static void notifyLocationServicesNotAvailable(ChargingPointSearchCallback searchCallback) {
                searchCallback.onError(ChargingPointSearchCallback.ChargingPointSearchError.LOCATION_SERVICES_NOT_AVAILABLE,
                        new Exception("no location service available on current devices"));
            }
        };

        // Registered before the finder starts, so a search that stops right away can still remove
        // its own entry.
        pendingCallbacks.put(callback, finderCallback);
        ChargingPointFinder.find(context, baseUrl, appId, maxDistanceInKilometers, finderCallback);
    }

    /**
     * Runtime permissions do not exist before Android M, so older versions report none missing. On
     * newer ones, for example, a missing fine-location grant alone yields a one-element array
     * holding that permission.
     */
    public static String[] getMissingPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }

        List<String> result = new ArrayList<>();
        for (String perm : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                result.add(perm);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Only checks for null, so an empty baseUrl or appId passes.
     */
    public static void checkConfigured() {
        if (baseUrl == null || appId == null) {
            throw new IllegalStateException("please set QAPI Base url and App ID with setQAPIBaseUrl() and setQAPIAppId() before calling any other method of this manager");
        }
    }
}
