/*
 * Stops a running charging process by PUTting a status of STOPPED to that process's resource,
 * addressed by its id in the path. The reply carries no data: success means a 200 status with no
 * errorCode in the body, and the callback then gets null.
 */
package app.charging.api;

import android.util.Log;

import app.charging.net.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StopChargeCall extends ApiCall<Void> {

    public final String chargingProcessId;

    public StopChargeCall(String baseUrl, String appId, String token, String chargingProcessId) {
        super(baseUrl, appId, token);
        this.chargingProcessId = chargingProcessId;
    }


    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    /**
     * The body is fixed; only the path identifies which process stops.
     */
    @Override
    public JSONObject getBody() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("status", "STOPPED");
        return obj;
    }

    @Override
    public String getPath() {
        String chargingProcessIdEnc;
        try {
            // Encoding keeps the id as one path segment, e.g. ab/c 1 becomes ab%2Fc+1. URLEncoder
            // uses form encoding, so a space turns into +.
            chargingProcessIdEnc = URLEncoder.encode(chargingProcessId, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported UTF-8", e); //non dovrebbe accadere
        }
        return "/v2/services/charge/charging-processes/" + chargingProcessIdEnc;
    }

    @Override
    public void onResponse(int status, Map<String,String> headers, JSONObject response) {
        Log.d("QChargeCo.NET.APICall", "[StopChargeCall] Call completed with status " + status + " and response: " + response);

        if (status != 200) {
            ApiError error = new ApiError("STATUS_CODE_" + status, "Unexpected status code " + status, false);
            if (callback != null) callback.onFailure(error);
            return;
        }


        // Unlike the other calls, the body may be absent or JSON null here, and a 200 then counts
        // as success.
        if (response != null && !JSONObject.NULL.equals(response) && response.has("errorCode")) {
            String errorCode = response.optString("errorCode");
            ApiError error = new ApiError(errorCode, "Error code: " + errorCode, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        // The Void result has no value, so success is signalled with null.
        notifySuccess(null);
    }

    @Override
    public void onFailure(Exception e) {
        ApiError error = new ApiError("CALL_ERROR", e, true);
        if (callback != null) callback.onFailure(error);
    }
}
