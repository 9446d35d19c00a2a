/*
 * Plain data holder for one charging process as read back from the service. ChargeInfoCall fills
 * its public fields from the JSON body, and the start and stop pollers branch on status to decide
 * whether to keep polling.
 */
package app.charging.api;

public class ChargeInfo {

    public static class EnergyData {

        public enum SessionStatus {
            AUTHORIZED,
            ACTIVE,
            INACTIVE,
            STAND_BY,
            FINISHED
        }

        /**
         * Charging duration
         */
        public int elapsedTime;
        /**
         * Parsed case-insensitively from the response's sessionStatus string, and an unknown name
         * rejects the whole response.
         */
        public SessionStatus sessionStatus;
        /**
         * Consumed energy
         */
        public String consumedEnergy;

        public String getConsumedEnergy() {
            return consumedEnergy;
        }

        @Override
        public String toString() {
            return "EnergyData{" +
                    "elapsedTime=" + elapsedTime +
                    ", sessionStatus=" + sessionStatus +
                    ", consumedEnergy='" + consumedEnergy + '\'' +
                    '}';
        }
    }

    public enum ChargeStatus {
        PENDING,
        LOCALLY_BOOKED,
        BOOKED,
        ACTIVE,
        STOPPED,
        COMPLETED,
        DELETED,
        EXPIRED,
        FAILED
    }

    public String id;
    public EnergyData energyData;
    /**
     * Amount and currency stay as text, and ChargeInfoCall passes absent values through
     * StringUtils.emptyToNull.
     */
    public String amount;
    public String currency;
    /**
     * Only ACTIVE, PENDING, COMPLETED and STOPPED steer the pollers; any other value ends polling
     * as an error.
     */
    public ChargeStatus status;

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "NETChargeInfo{" +
                "id='" + id + '\'' +
                ", energyData=" + energyData +
                ", amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", status=" + status +
                '}';
    }
}
