package io.quisque.enelxsdk.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.charging.api.ApiCall;
import app.charging.api.ChargeManager;
import app.charging.sdk.net.ApiCallback;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ChargingApiStandIn;

/**
 * The NET screen with its permissions granted, pointed at the charging API stand-in, on a device
 * in the centre of Milan.
 */
abstract class NetFixture {

    static final String TOKEN = "demo-token";
    static final String CARD = "04A1B2C3D4E5F6";

    ChargingApiStandIn server;
    ActivityController<NETActivity> controller;
    NETActivity activity;

    @Before
    public void openScreen() throws Exception {
        server = new ChargingApiStandIn(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ChargeManager.requiredPermissions);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("net.settings.qapi_base_url", server.baseUrl()).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.4642);
        location.setLongitude(9.1900);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        controller = Robolectric.buildActivity(NETActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        server.close();
    }

    /** Start charge, by a typed EVSE id, with the token and card typed in their prompts. */
    void requestCharge(String evseId, String token, String card) {
        Ui.click(activity.findViewById(R.id.btn_start_charge));
        Ui.choose(1);
        Ui.type(evseId);
        Ui.type(token);
        Ui.type(card);
    }

    /** Start charge, by a typed EVSE id, through to the started charge; gives its id. */
    String startChargeByEvseId(String evseId) {
        requestCharge(evseId, TOKEN, CARD);
        Ui.expectMessage("Charge accepted, waiting for it to start…");
        Ui.waitUntil(() -> Ui.message() != null && Ui.message().startsWith("Charge started: "));
        String chargeId = Ui.message().substring("Charge started: ".length());
        Ui.ok();
        return chargeId;
    }

    /** Start charge, option scan, within the given distance. */
    void search(int maxDistance) {
        Ui.click(activity.findViewById(R.id.btn_start_charge));
        Ui.choose(0);
        Ui.type(String.valueOf(maxDistance));
    }

    RecyclerView results() {
        return activity.findViewById(R.id.rv_results);
    }

    /** A row as the screen's adapter binds it, whether it is on screen or not. */
    View row(int position) {
        RecyclerView.Adapter adapter = results().getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(results(), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    String rowText(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    /** The call's answer to a 200 with this body: {result, null} or {null, error}. */
    static Object[] answer(ApiCall<?> call, String json) throws Exception {
        Object[] outcome = new Object[2];
        call.callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                outcome[0] = response;
            }

            @Override
            public void onFailure(Object error) {
                outcome[1] = error;
            }
        };
        call.onResponse(200, new HashMap<>(), new JSONObject(json));
        return outcome;
    }
}
