/*
 * Asks the backend for charging stations near a coordinate and turns the JSON reply into an array
 * of ChargingPoint. The query goes out as a GET with lat, lng and maxDistance parameters.
 * onResponse checks the HTTP status, then a body-level errorCode, then the response array, and
 * reports the first problem through the callback and stops. Each array entry is a station whose
 * name, address, location and distance are copied onto one ChargingPoint per element of its
 * chargingPoints list. Bad entries are logged and skipped rather than failing the whole call.
 */
package app.charging.api;

import android.util.Log;

import app.charging.core.StringUtils;
import app.charging.net.HttpMethod;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargingPointsCall extends ApiCall<ChargingPoint[]> {

    /**
     * Search centre and radius, fixed at construction and sent as query parameters.
     */
    public final double latitude, longitude;
    public final int maxDistance;

    /**
     * Used both to format query coordinates and to parse coordinate strings in the response. The
     * US symbols force '.' as the decimal separator whatever the device locale. The pattern has no
     * grouping, drops trailing zeros and keeps up to twelve fraction digits, so 45.0 formats as
     * "45" and 9.19 as "9.19".
     */
    public static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat("0.############", new DecimalFormatSymbols(Locale.US));

    public ChargingPointsCall(String baseUrl, String appId, double latitude, double longitude, int maxDistance) {
        // This search passes null where the charge start and stop calls pass a token.
        super(baseUrl, appId, null);

        this.latitude = latitude;
        this.longitude = longitude;
        this.maxDistance = maxDistance;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String,String> getParams() {
        // A fresh map is built on each call. maxDistance goes out as a plain integer string, e.g.
        // 500 becomes "500".
        Map<String,String> params = new HashMap<>();
        params.put("lat", COORDINATE_FORMAT.format(latitude));
        params.put("lng", COORDINATE_FORMAT.format(longitude));
        params.put("maxDistance", String.valueOf(maxDistance));

        return params;
    }

    @Override
    public String getPath() {
        return "/v2/charging-stations";
    }

    @Override
    public void onResponse(int status, Map<String,String> headers, JSONObject response) {
        Log.d("QChargeCo.NET.APICall","[ChargingPointsCall] Call completed with status " + status + " and response: " + response);

        // Any status other than 200, including other 2xx codes, fails with a code built from the
        // number, e.g. 204 gives STATUS_CODE_204. With no callback set, the error is dropped.
        if (status != 200) {
            ApiError error = new ApiError("STATUS_CODE_" + status, "Unexpected status code " + status, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        // A 200 reply can still carry an errorCode field. Its value becomes the error code and no
        // parsing is attempted.
        if (response.has("errorCode")) {
            String errorCode = response.optString("errorCode");
            ApiError error = new ApiError(errorCode, "Error code: " + errorCode, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        JSONArray responseArr;
        try {
            // A missing or non-array response field ends the whole call as INVALID_RESPONSE. From
            // here on, problems only skip single entries.
            responseArr = response.getJSONArray("response");
        }
        catch (JSONException e) {
            Log.e("QChargeCo.NET.APICall", "[ChargingPointsCall] Invalid response", e);
            ApiError error = new ApiError("INVALID_RESPONSE", e, false);
            if (callback != null) callback.onFailure(error);
            return;
        }

        List<ChargingPoint> pointsList = new ArrayList<>();

        // Entries are processed in order and independently: a failure in entry i is logged and the
        // loop moves on to i+1.
        for (int i = 0; i < responseArr.length(); ++i) {
            JSONObject obj;
            try {
                obj = responseArr.getJSONObject(i);
            }
            catch (JSONException e) {
                Log.w("QChargeCo.NET.APICall", "[ChargingPointsCall] Invalid entry [" + i + "] in response, not a JSON object, skipping it");
                continue;
            }
            try {
                if (obj == null || JSONObject.NULL.equals(obj)) {
                    continue;
                }

                String name = obj.optString("name");
                if (name == null) name = "";

                // When the entry has no address object, the Address is left as constructed.
                ChargingPoint.Address address = new ChargingPoint.Address();

                JSONObject addrObj = obj.optJSONObject("address");
                if (addrObj != null) {
                    String str = addrObj.optString("city");
                    address.city = (str == null ? "" : str);

                    str = addrObj.optString("country");
                    address.country = (str == null ? "" : str);

                    str = addrObj.optString("floor");
                    address.floor = (str == null ? "" : str);

                    str = addrObj.optString("houseNumber");
                    address.houseNumber = (str == null ? "" : str);

                    str = addrObj.optString("postalCode");
                    address.postalCode = (str == null ? "" : str);

                    str = addrObj.optString("region");
                    address.region = (str == null ? "" : str);

                    str = addrObj.optString("street");
                    address.street = (str == null ? "" : str);
                }

                ChargingPoint.Location location = new ChargingPoint.Location();

                // Coordinates arrive as strings and are read by the same US-format parser, which
                // takes the longest numeric prefix: "45.46" and "45.46N" both give 45.46. A
                // missing or non-numeric value throws and drops the whole entry. Catching
                // Throwable means any failure here, not only ParseException, skips it.
                try {
                    location.latitude = COORDINATE_FORMAT.parse(obj.optString("latitude")).doubleValue();
                }
                catch (Throwable e) {
                    Log.w("QChargeCo.NET.APICall", "[ChargingPointsCall] Invalid latitude value in entry [" + i + "], skipping it. Entry was: " + obj, e);
                    continue;
                }

                try {
                    location.longitude = COORDINATE_FORMAT.parse(obj.optString("longitude")).doubleValue();
                }
                catch (Throwable e) {
                    Log.w("QChargeCo.NET.APICall", "[ChargingPointsCall] Invalid longitude value in entry [" + i + "], skipping it. Entry was: " + obj, e);
                    continue;
                }

                // A missing or non-numeric distance is stored as -1 instead of skipping the entry.
                int distanceInMeters = obj.optInt("distanceInMeters", -1);

                // Unlike the fields above, chargingPoints, evseId, chargingPointDescription, side
                // and status are required. A JSONException from any of them jumps to the catch
                // below and skips the rest of the entry, while points of this entry already added
                // stay in the list.
                JSONArray chargingPoints = obj.getJSONArray("chargingPoints");
                for (int j = 0; j < chargingPoints.length(); ++j) {
                    JSONObject opObj = chargingPoints.getJSONObject(j);
                    if (opObj != null && !JSONObject.NULL.equals(opObj)) {
                        String evseId = opObj.getString("evseId");
                        // An empty evseId is treated like a missing one, ending processing of this
                        // entry.
                        if (StringUtils.isEmpty(evseId)) {
                            throw new JSONException("evseId is missing, empty or null");
                        }

                        JSONObject cpDescr = opObj.getJSONObject("chargingPointDescription");

                        // side is read from the nested description object, not from the charging
                        // point object itself.
                        ChargingPoint.Side side = parseSide(cpDescr, "side");

                        // any status other than the known ones is reported as a fault
                        String statusName = opObj.getString("status");
                        // The server's RESERVED is reported as BOOKED; the other known names keep
                        // their meaning.
                        ChargingPoint.ChargingPointStatus cpStatus = StringUtils.equals(statusName, "AVAILABLE") ?
                                ChargingPoint.ChargingPointStatus.AVAILABLE :
                                StringUtils.equals(statusName, "RESERVED") ?
                                        ChargingPoint.ChargingPointStatus.BOOKED :
                                        StringUtils.equals(statusName, "OCCUPIED") ?
                                                ChargingPoint.ChargingPointStatus.OCCUPIED :
                                                ChargingPoint.ChargingPointStatus.FAULT;

                        // All points of one entry share the same Address and Location objects, so
                        // changing one point's address changes it for its siblings too.
                        ChargingPoint point = new ChargingPoint();
                        point.name = name;
                        point.address = address;
                        point.location = location;
                        point.distanceInMeters = distanceInMeters;
                        point.evseId = evseId;
                        point.side = side;
                        point.status = cpStatus;

                        pointsList.add(point);
                    }
                }
            }
            catch (JSONException e) {
                Log.w("QChargeCo.NET.APICall", "[ChargingPointsCall] Invalid entry [" + i + "] in response, skipping it. Entry was: " + obj, e);
                continue;
            }
        }

        // An empty or fully skipped response still succeeds, with a zero-length array.
        notifySuccess(pointsList.toArray(new ChargingPoint[] {}));
    }

    @Override
    public void onFailure(Exception e) {
        // Transport-level failures use CALL_ERROR and are the only path in this class that passes
        // true as the third ApiError argument.
        ApiError error = new ApiError("CALL_ERROR", e, true);
        if (callback != null) callback.onFailure(error);
    }

    /**
     * Maps the string under key to a Side. Only LEFT and RIGHT are accepted; any other value, or a
     * missing key, throws JSONException so the caller skips the entry.
     */
    public final ChargingPoint.Side parseSide(JSONObject object, String key) throws JSONException {
        String side = object.getString(key);
        if (StringUtils.equals(side, "LEFT")) {
            return ChargingPoint.Side.LEFT;
        }
        if (StringUtils.equals(side, "RIGHT")) {
            return ChargingPoint.Side.RIGHT;
        }

        throw new JSONException("Invalid SIDE value: " + side);
    }
}
