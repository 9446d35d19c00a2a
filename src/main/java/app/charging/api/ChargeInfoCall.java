/*
 * Fetches one charging process by id with a GET request and turns the reply into a ChargeInfo for
 * the callback. onResponse and onFailure are the two entry points, and each path ends in at most
 * one callback call; a null callback drops the result. Failures are sorted into transport errors,
 * non-200 statuses, server errorCode bodies and unparseable bodies, each with its own ApiError
 * code.
 */
package app.charging.api;

import android.util.Log;

import app.charging.core.StringUtils;
import app.charging.net.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeInfoCall extends ApiCall<ChargeInfo> {
    public final String chargeId;

    public ChargeInfoCall(String baseUrl, String appId, String authToken, String chargeId) {
        super(baseUrl, appId, authToken);
        this.chargeId = chargeId;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }


    @Override
    public String getPath() {
        // The id is URL-encoded so characters such as '/' stay inside one path segment; UTF-8 is a
        // charset every Java platform must support, so the catch only rethrows unchecked.
        String encoded;
        try {
            encoded = URLEncoder.encode(chargeId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported UTF-8", e);
        }
        return "/v2/services/charge/charging-processes/" + encoded;
    }

    @Override
    public void onFailure(Exception e) {
        // Transport failures carry the exception and pass true as the last flag, unlike the other
        // failures below, which pass false.
        final ApiError error = new ApiError("CALL_ERROR", e, true);
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    @Override
    public void onResponse(int responseCode, Map<String, String> responseHeaders, JSONObject response) {
        Log.d("ChargeSdk.NET.APICall", "[GetChargeCall] Call completed with status " + responseCode + " and response: " + response);
        // Any status other than exactly 200, including other 2xx codes, fails with a code such as
        // STATUS_CODE_404 before the body is read.
        if (responseCode != 200) {
            final ApiError error = new ApiError("STATUS_CODE_" + responseCode,
                    "Unexpected status code " + responseCode, false);
            if (callback != null) {
                callback.onFailure(error);
            }
            return;
        }
        // A 200 reply can still carry an errorCode field; its text becomes the ApiError code,
        // which callers then try to match to their own error enums.
        if (response.has("errorCode")) {
            String errorCode = response.optString("errorCode");
            final ApiError error = new ApiError(errorCode, "Error code: " + errorCode, false);
            if (callback != null) {
                callback.onFailure(error);
            }
            return;
        }

        final ChargeInfo chargeInfo = new ChargeInfo();
        try {
            // id is mandatory: getString throws JSONException when it is missing, which lands in
            // the catch below.
            chargeInfo.id = response.getString("id");
            chargeInfo.amount = StringUtils.emptyToNull(response.optString("amount"));
            chargeInfo.currency = StringUtils.emptyToNull(response.optString("currency"));
            // energyData is optional and the field stays null when it is absent, but when it is
            // present all three inner fields are required.
            JSONObject energyData = response.optJSONObject("energyData");
            if (energyData != null && !JSONObject.NULL.equals(energyData)) {
                chargeInfo.energyData = new ChargeInfo.EnergyData();
                chargeInfo.energyData.elapsedTime = energyData.getInt("elapsedTime");
                chargeInfo.energyData.consumedEnergy = energyData.getString("consumedEnergy");
                // Values are upper-cased before lookup, in any default locale, so "active" becomes
                // ACTIVE.
                chargeInfo.energyData.sessionStatus = ChargeInfo.EnergyData.SessionStatus.valueOf(
                        energyData.getString("sessionStatus").toUpperCase(Locale.ROOT));
            }
            // A JSONException, or an unknown status name that makes valueOf throw
            // IllegalArgumentException, becomes INVALID_RESPONSE.
            chargeInfo.status = ChargeInfo.ChargeStatus.valueOf(response.getString("status").toUpperCase(Locale.ROOT));
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("ChargeSdk.NET.APICall", "[GetChargeCall] Invalid response", e);
            final ApiError error = new ApiError("INVALID_RESPONSE", e, false);
            if (callback != null) {
                callback.onFailure(error);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(chargeInfo);
        }
    }
}
