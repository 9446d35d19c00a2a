/*
 * Keeps at most one Search per finder callback in a static map. find first checks that some
 * non-passive location provider exists, then that one is enabled; on either failure it reports the
 * case and stops. Otherwise it registers a Search and starts it. The Search takes the freshest
 * last-known fix, subscribes to updates on the main looper and posts a repeater that calls
 * request. Each request fires a ChargingPointsCall, and a result is reported only while that
 * Search is still the map entry for its callback. stopSearch drops the entry, cancels the repeater
 * and the updates, and calls onSearchStopped even when no search was running.
 */
package app.charging.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import app.charging.sdk.net.ApiCallback;
import app.handler.MainThread;
import app.handler.PeriodicRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches charging points around the device: it asks ChargingPointsCall for the device's location
 * at once, again every SEARCH_INTERVAL_MILLIS and on each new location, until stopSearch. Every
 * report reaches the finder callback on the main thread.
 */
public final class ChargingPointFinder {

    /**
     * Ten seconds, used both as the repeat period and as the minimum time between updates asked of
     * each provider.
     */
    public static final long SEARCH_INTERVAL_MILLIS = 10000L;

    /**
     * onSearchStarted comes first on every find, before the provider checks, so the two early
     * exits still pair it with onSearchStopped.
     */
    public abstract static class ChargingPointFinderCallback {
        public abstract void onSearchStarted();

        public abstract void onSearchStopped();

        /**
         * Every point the last call listed, whatever its status.
         */
        public abstract void onChargingPointsFound(ChargingPoint[] points);

        public abstract void onLocationServicesNotAvailable();

        public abstract void onLocationServicesDisabled();
    }

    /**
     * find puts a new entry for the callback and stopSearch removes it; request's result check
     * compares against this map, so a removed or replaced Search reports nothing.
     */
    private static final Map<ChargingPointFinderCallback, Search> searches = new HashMap<>();

    private ChargingPointFinder() {
    }

    public static void find(Context context, String baseUrl, String appId, int maxDistanceInKilometers,
                            ChargingPointFinderCallback finderCallback) {
        finderCallback.onSearchStarted();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) lists providers whether or not they are enabled: none left after
        // dropping the passive one means the device cannot locate at all, which is a different
        // case from the disabled check below.
        if (locationManager == null || locationProviders(locationManager, false).isEmpty()) {
            finderCallback.onLocationServicesNotAvailable();
            // No entry exists yet here, so this only fires onSearchStopped to close the
            // onSearchStarted above.
            stopSearch(context, finderCallback);
            return;
        }
        List<String> providers = locationProviders(locationManager, true);
        if (providers.isEmpty()) {
            finderCallback.onLocationServicesDisabled();
            stopSearch(context, finderCallback);
            return;
        }

        Search search = new Search(context, baseUrl, appId, maxDistanceInKilometers, finderCallback, locationManager);
        // Registered before start so that results from this Search pass the map check in request.
        searches.put(finderCallback, search);
        search.start(providers);
    }

    public static void stopSearch(Context context, ChargingPointFinderCallback finderCallback) {
        Search search = searches.remove(finderCallback);
        if (search != null) {
            search.stop();
        }
        finderCallback.onSearchStopped();
    }

    /**
     * The providers that locate the device (the passive one only listens to the others).
     */
    private static List<String> locationProviders(LocationManager locationManager, boolean enabledOnly) {
        // Copied so that removing the passive provider works on a list this method owns.
        List<String> providers = new ArrayList<>(locationManager.getProviders(enabledOnly));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private static final class Search implements LocationListener {
        private final Context context;
        private final String baseUrl;
        private final String appId;
        private final int maxDistanceInKilometers;
        private final ChargingPointFinderCallback finderCallback;
        private final LocationManager locationManager;
        /**
         * Calls request; start posts it and stop removes it from the main handler.
         */
        private final PeriodicRunnable repeater = new PeriodicRunnable(this::request, SEARCH_INTERVAL_MILLIS);
        /**
         * Latest fix, null until a last-known location or the first update arrives; request skips
         * its round while it is null.
         */
        private Location location;

        Search(Context context, String baseUrl, String appId, int maxDistanceInKilometers,
               ChargingPointFinderCallback finderCallback, LocationManager locationManager) {
            this.context = context;
            this.baseUrl = baseUrl;
            this.appId = appId;
            this.maxDistanceInKilometers = maxDistanceInKilometers;
            this.finderCallback = finderCallback;
            this.locationManager = locationManager;
        }

        @SuppressLint("MissingPermission")
        void start(List<String> providers) {
            // Keeps the newest fix across providers; for example, GPS at time 1000 and network at
            // 2000 leaves the network fix.
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // A minimum distance of 0 means movement is not required for an update, and the
                // main looper delivers onLocationChanged on the same thread as the repeater and
                // the result check.
                locationManager.requestLocationUpdates(provider, SEARCH_INTERVAL_MILLIS, 0f, this, Looper.getMainLooper());
            }
            // The first run of the repeater gives the immediate request before the periodic ones.
            MainThread.mainHandler.post(repeater);
        }

        void stop() {
            // A call already in flight can still finish after this, which is why onSuccess checks
            // the map.
            MainThread.mainHandler.removeCallbacks(repeater);
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
            // Each new location asks at once, on top of the periodic rounds, so requests can come
            // closer together than the interval.
            request();
        }

        private void request() {
            if (location == null) {
                return;
            }
            // Coordinates are read when the call is built, so each round uses the latest fix.
            ChargingPointsCall call = new ChargingPointsCall(baseUrl, appId, location.getLatitude(), location.getLongitude(), maxDistanceInKilometers);
            call.execute(context, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    // The result can arrive on the RequestDispatcher worker thread, so the map
                    // check and the report move to the main thread.
                    MainThread.runOnMainThread(() -> {
                        // A stopped search reports nothing more.
                        if (searches.get(finderCallback) == Search.this) {
                            finderCallback.onChargingPointsFound((ChargingPoint[]) response);
                        }
                    });
                }

                @Override
                public void onFailure(Object error) {
                    // The next round asks again.
                    Log.w("ChargeSdk.NET", "Charging points search failed", (ApiError) error);
                }
            });
        }
    }
}
