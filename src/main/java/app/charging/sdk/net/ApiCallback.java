package app.charging.sdk.net;

/**
 * Receives the outcome of an ApiCall: its result, or an ApiError.
 */
public abstract class ApiCallback {

    public abstract void onSuccess(Object response);

    public abstract void onFailure(Object error);
}
