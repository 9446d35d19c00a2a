/*
 * Starts a charging process on one charge point for an identification tag. It POSTs the tag and
 * evseId with a token, then reads the new process id from chargeId in the reply. Failures are
 * checked in this order: HTTP status, body errorCode, then a missing or empty chargeId.
 */
package app.charging.api;

import android.util.Log;

import app.charging.core.StringUtils;
import app.charging.net.HttpMethod;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api call to start a charging process.
 * The result has a single argument, the charging process identifier.
 */
public class StartChargeCall extends ApiCall<String> {

    public final String evseId;
    public final String tagId;

    /**
     * The token is handed to the parent call, unlike the charging point search, which passes null.
     */
    public StartChargeCall(String baseUrl, String appId, String token, String evseId, String tagId) {
        super(baseUrl, appId, token);
        this.evseId = evseId;
        this.tagId = tagId;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * Builds the nested request body, with the tag type always UID. For evseId E1 and tagId T1 it
     * yields {"idTag":{"tagId":"T1","type":"UID"},"evseId":"E1"}.
     */
    @Override
    public JSONObject getBody() throws JSONException {
        JSONObject idTagObj = new JSONObject();
        idTagObj.put("tagId", tagId);
        idTagObj.put("type", "UID");

        JSONObject obj = new JSONObject();
        obj.put("idTag", idTagObj);
        obj.put("evseId", evseId);
        return obj;
    }

    @Override
    public String getPath() {
        return "/v2/services/charge/charging-processes";
    }

    @Override
    public void onResponse(int status, Map<String,String> headers, JSONObject response) {
        Log.d("QChargeCo.NET.APICall", "[StartChargeCall] Call completed with status " + status + " and response: " + response);

        // Only 200 counts as success; e.g. 201 fails as STATUS_CODE_201 even though it is a 2xx
        // code.
        if (status != 200) {
            ApiError error = new ApiError("STATUS_CODE_" + status, "Unexpected status code: " + status, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        // A body errorCode wins over a present chargeId, so such a reply never reaches
        // notifySuccess.
        if (response.has("errorCode")) {
            String errorCode = response.optString("errorCode");
            ApiError error = new ApiError(errorCode, "Error code: " + errorCode, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        String chargeId;
        try {
            chargeId = response.getString("chargeId");
            // An empty id is turned into the same INVALID_RESPONSE failure as a missing one.
            if (StringUtils.isEmpty(chargeId)) {
                throw new JSONException("chargeId is empty or null");
            }
        }
        catch (JSONException e) {
            Log.e("QChargeCo.NET.APICall", "[StartChargeCall] Invalid response", e);
            ApiError error = new ApiError("INVALID_RESPONSE", e, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        notifySuccess(chargeId);
    }

    @Override
    public void onFailure(Exception e) {
        // Transport failures map to CALL_ERROR with the third ApiError argument true; every
        // response-level failure above passes false.
        ApiError error = new ApiError("CALL_ERROR", e, true);
        if (callback != null) callback.onFailure(error);
    }
}
