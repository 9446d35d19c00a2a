package app.charging.api;

/**
 * A failed call: code is the server's errorCode, STATUS_CODE_nnn, INVALID_RESPONSE or CALL_ERROR.
 */
public class ApiError extends Exception {

    public final String code;
    private final boolean retryable;

    public ApiError(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }

    public ApiError(String code, Exception cause, boolean retryable) {
        super(cause);
        this.code = code;
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
