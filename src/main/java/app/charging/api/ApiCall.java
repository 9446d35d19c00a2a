package app.charging.api;

import android.content.Context;

import app.charging.net.HttpMethod;
import app.charging.sdk.net.ApiCallback;
import app.charging.sdk.net.RequestDispatcher;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of the charging API. RequestDispatcher sends it and hands the answer to onResponse, or
 * a transport failure to onFailure; the call then tells its callback.
 *
 * @param <T> the type of the result handed to the callback
 */
public abstract class ApiCall<T> {

    public final String baseUrl;
    public final String appId;
    /**
     * Sent as a bearer token when not null.
     */
    public final String token;
    public ApiCallback callback;

    public ApiCall(String baseUrl, String appId, String token) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.token = token;
    }

    public abstract HttpMethod getMethod();

    public abstract String getPath();

    /**
     * Query parameters, or null for none.
     */
    public Map<String, String> getParams() {
        return null;
    }

    /**
     * The JSON body, or null for none.
     */
    public JSONObject getBody() throws JSONException {
        return null;
    }

    public abstract void onResponse(int status, Map<String, String> headers, JSONObject response);

    public abstract void onFailure(Exception e);

    public void notifySuccess(T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public void execute(Context context, ApiCallback callback) {
        this.callback = callback;
        RequestDispatcher.dispatch(context, this);
    }
}
