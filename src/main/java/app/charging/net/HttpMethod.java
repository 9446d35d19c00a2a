package app.charging.net;

/**
 * The HTTP methods the charging API calls use.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT
}
