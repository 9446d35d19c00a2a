/*
 * Data holder for one charging point as reported by a search, with nested location and address
 * values and enums for side and status.
 */
package app.charging.api;

public class ChargingPoint {

    public static class Location {

        public double latitude;
        public double longitude;

        /**
         * Part of ChargingPoint.toString, so the printed coordinates feed change detection in the
         * search.
         */
        @Override
        public String toString() {
            return "Location{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }

    public static class Address {

        public String city;
        public String country;
        public String floor;
        public String houseNumber;
        public String postalCode;
        public String region;
        public String street;

        @Override
        public String toString() {
            return "Address{" +
                    "city='" + city + '\'' +
                    ", country='" + country + '\'' +
                    ", floor='" + floor + '\'' +
                    ", houseNumber='" + houseNumber + '\'' +
                    ", postalCode='" + postalCode + '\'' +
                    ", region='" + region + '\'' +
                    ", street='" + street + '\'' +
                    '}';
        }
    }

    public enum Side {
        LEFT,
        RIGHT
    }

    public enum ChargingPointStatus {
        AVAILABLE,
        BOOKED,
        OCCUPIED,
        FAULT
    }

    /**
     * Key for matching points across search batches; the search code calls equals on it, so it
     * must not be null.
     */
    public String evseId;
    public String name;
    public Address address;
    public Location location;
    /**
     * Distance in meters
     */
    public int distanceInMeters;
    public Side side;
    public ChargingPointStatus status;

    public String getEvseId() {
        return evseId;
    }

    /**
     * The search compares this output between batches to detect updates, so every field printed
     * here counts as a change, and a field left out would never trigger UPDATED.
     */
    @Override
    public String toString() {
        return "NETChargingPoint{" +
                "evseId='" + evseId + '\'' +
                ", name='" + name + '\'' +
                ", address=" + address +
                ", location=" + location +
                ", distanceInMeters=" + distanceInMeters +
                ", side=" + side +
                ", status=" + status +
                '}';
    }
}
