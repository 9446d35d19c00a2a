/*
 * Drives the NET screen through whole charge journeys (start, stop and info) against the local
 * charging API server that NetFixture opens fresh for each test, and checks every dialog message
 * on the way. Ui.expectMessage waits for a message and then confirms it, so messages must be
 * expected in the order the screen shows them, or the wait fails with "timed out". The id of a
 * started charge is kept in the activity setting net.charge_id, and the stop and info prompts are
 * confirmed with what they already hold. Some tests skip the network and feed a body to a call's
 * onResponse through answer, to check how a 200 answer is read.
 */
package io.quisque.enelxsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.charging.api.ApiError;
import app.charging.api.ChargeInfo;
import app.charging.api.ChargeInfoCall;
import app.charging.api.ChargeManager;
import app.charging.api.StartChargeCall;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ChargingApiStandIn;

/**
 * Jobs N4 to N7 of the NET screen against the charging API stand-in, and the error paths they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetChargeTest extends NetFixture {

    @Test
    public void startsAChargeFromAListedPointWhichThenLeavesTheList() {
        // A scan within 1 of the fixture's fixed location, which lists three rows here.
        search(1);
        // Polled because the HTTP answer arrives on another thread while the main looper only
        // moves when Ui idles it.
        Ui.waitUntil(() -> results().getAdapter().getItemCount() == 3);
        assertEquals("EVSE: IT*SMP*E1001*1", rowText(0, R.id.tv_cp_evse_id));

        // row(0) binds a new holder for position 0, so this button carries that row's point; only
        // the token and card prompts follow, with no EVSE id prompt.
        Ui.click(row(0).findViewById(R.id.btn_cp_start_charge));
        Ui.type(TOKEN);
        Ui.type(CARD);
        Ui.expectMessage("Charge accepted, waiting for it to start…");
        Ui.expectMessage("Charge started: CHG0001");

        // A started charge leaves its id in the setting that the stop and info prompts later read.
        assertEquals("CHG0001", activity.getStringSetting("net.charge_id", null));
        // The next search sees the point OCCUPIED, which the screen does not list.
        Ui.waitUntil(() -> results().getAdapter().getItemCount() == 2);
        // The former second row, E1001*2, moves up once E1001*1 drops out.
        assertEquals("EVSE: IT*SMP*E1001*2", rowText(0, R.id.tv_cp_evse_id));
    }

    @Test
    public void startsAChargeByEvseId() {
        // Gives the text after "Charge started: ", so "Charge started: CHG0001" yields "CHG0001".
        String chargeId = startChargeByEvseId("IT*SMP*E1002*2");

        assertEquals("CHG0001", chargeId);
        assertEquals(chargeId, activity.getStringSetting("net.charge_id", null));
    }

    @Test
    public void stopsAChargeAndShowsItsFinalInfo() {
        startChargeByEvseId("IT*SMP*E1001*1");

        // Each of the two prompts is confirmed with the value stored by the start.
        Ui.click(activity.findViewById(R.id.btn_stop_charge));
        Ui.ok(); // the stored token
        Ui.ok(); // the stored charge id
        // Three messages in this order: the stop accepted, the point's own stop, then the charge's
        // end.
        Ui.expectMessage("Stop accepted, waiting for the charge to end…");
        Ui.expectMessage("The charging point stopped the charge…");
        Ui.expectMessage("Charge stopped");

        // The info dialog replaces the message dialog; its views exist only once the poll's answer
        // has been shown.
        Ui.waitUntil(() -> Ui.dialog().findViewById(R.id.tv_id) != null);
        assertEquals("Charge: CHG0001", text(R.id.tv_id));
        assertEquals("Status: COMPLETED", text(R.id.tv_status));
        assertEquals("Session: FINISHED", text(R.id.tv_energy_data_session_status));
    }

    @Test
    public void showsTheInfoOfACharge() {
        startChargeByEvseId("IT*SMP*E1001*1");

        Ui.click(activity.findViewById(R.id.btn_info_charge));
        Ui.ok();
        Ui.ok();

        Ui.waitUntil(() -> Ui.dialog().findViewById(R.id.tv_id) != null);
        assertEquals("Charge: CHG0001", text(R.id.tv_id));
        assertEquals("Status: ACTIVE", text(R.id.tv_status));
        assertEquals("Currency: EUR", text(R.id.tv_currency));
        // The amount depends on the charge's running time, so only its label is checked.
        assertTrue(text(R.id.tv_amount).startsWith("Amount: "));
        assertEquals(View.VISIBLE, Ui.dialog().findViewById(R.id.tv_energy_data).getVisibility());
    }

    @Test
    public void chargeInfoOfAnUnknownChargeTellsChargeNotFound() {
        // No charge was started, so the token and an id the server never gave are typed in.
        Ui.click(activity.findViewById(R.id.btn_info_charge));
        Ui.type(TOKEN);
        Ui.type("CHG9999");

        Ui.expectMessage("Error: CHARGE_NOT_FOUND");
    }

    @Test
    public void startErrorsMapToTheCardErrors() {
        // The card has the full 14 characters but the server does not know it.
        requestCharge("IT*SMP*E1001*1", TOKEN, "04FFFFFFFFFFFF");
        // an errorCode in a 200 answer
        Ui.expectMessage("Error: CHARGE_CARD_NOT_FOUND");

        // Option 1 is the typed EVSE id; the EVSE id and card prompts are confirmed as they stand,
        // and only the token changes.
        Ui.click(activity.findViewById(R.id.btn_start_charge));
        Ui.choose(1);
        Ui.ok();
        Ui.type("unknown-token");
        Ui.ok();
        // a 401 answer
        Ui.expectMessage("Error: OTHER");
    }

    @Test
    public void aServerOutOfReachIsACallError() {
        // With nothing listening, the request fails before any answer, and that failure is shown
        // as OTHER.
        server.close();

        Ui.click(activity.findViewById(R.id.btn_info_charge));
        Ui.type(TOKEN);
        Ui.type("CHG0001");

        Ui.expectMessage("Error: OTHER");
    }

    @Test
    public void anAnswerWithoutChargeIdIsAnInvalidResponse() throws Exception {
        StartChargeCall call = new StartChargeCall(server.baseUrl(), "sample-app", TOKEN, "IT*SMP*E1001*1", CARD);

        // Index 1 of answer's result holds the error; an empty chargeId counts as no id at all.
        assertEquals("INVALID_RESPONSE", ((ApiError) answer(call, "{\"chargeId\":\"\"}")[1]).code);
    }

    @Test
    public void chargeStatusesReadInAnyLocaleAndAnUnknownOneIsAnInvalidResponse() throws Exception {
        ChargeInfoCall call = new ChargeInfoCall(server.baseUrl(), "sample-app", TOKEN, "CHG0001");
        Locale locale = Locale.getDefault();
        // In a Turkish locale, upper-casing "active" gives a dotted capital I, so reading a
        // lower-case status with the default locale would not match ACTIVE.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ChargeInfo info = (ChargeInfo) answer(call, "{\"id\":\"CHG0001\",\"status\":\"active\",\"energyData\":"
                    + "{\"elapsedTime\":60,\"consumedEnergy\":\"0.183 kWh\",\"sessionStatus\":\"active\"}}")[0];
            assertEquals(ChargeInfo.ChargeStatus.ACTIVE, info.status);
            assertEquals(ChargeInfo.EnergyData.SessionStatus.ACTIVE, info.energyData.sessionStatus);
        } finally {
            // Restored in finally so a failed assertion does not leave the locale changed for
            // later tests.
            Locale.setDefault(locale);
        }

        // PAUSED is not a status ChargeInfo reads, so the answer is refused rather than given a
        // status.
        assertEquals("INVALID_RESPONSE", ((ApiError) answer(call, "{\"id\":\"CHG0001\",\"status\":\"PAUSED\"}")[1]).code);
    }

    @Test
    public void aLookAtTheChargeThatCannotReachTheServerIsTriedAgain() throws Exception {
        requestCharge("IT*SMP*E1001*1", TOKEN, CARD);
        Ui.expectMessage("Charge accepted, waiting for it to start…");
        // One poll during the wait for the start hits a closed address; the message must still
        // come once the URL is restored.
        missOneLook();
        Ui.expectMessage("Charge started: CHG0001");

        Ui.click(activity.findViewById(R.id.btn_stop_charge));
        Ui.ok();
        Ui.ok();
        Ui.expectMessage("Stop accepted, waiting for the charge to end…");
        // The same miss during the wait for the stop.
        missOneLook();
        Ui.expectMessage("The charging point stopped the charge…");
        Ui.expectMessage("Charge stopped");
    }

    @Test
    public void aChargeThatFailsTellsTheError() {
        requestCharge("IT*SMP*E1001*1", TOKEN, CARD);
        Ui.expectMessage("Charge accepted, waiting for it to start…");
        server.failProcess("CHG0001");

        Ui.expectMessage("Error: OTHER");
        // A failed charge leaves no id behind for the stop or info prompts.
        assertNull(activity.getStringSetting("net.charge_id", null));
    }

    @Test
    public void aChargeStillPendingAfterFiveMinutesTimesOut() throws Exception {
        requestCharge("IT*SMP*E1001*1", TOKEN, CARD);
        Ui.expectMessage("Charge accepted, waiting for it to start…");
        // Three seconds of main-thread time let the poller send its first look.
        Ui.idleFor(3000);
        Thread.sleep(500); // the first look's answer, PENDING, arrives

        // The clock jumps past the five-minute limit while the charge is still PENDING.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));

        Ui.expectMessage("Error: TIMEOUT");
    }

    @Test
    public void aChargeNotCompletedFiveMinutesAfterTheStopTimesOut() throws Exception {
        startChargeByEvseId("IT*SMP*E1001*1");
        Ui.click(activity.findViewById(R.id.btn_stop_charge));
        Ui.ok();
        Ui.ok();
        Ui.expectMessage("Stop accepted, waiting for the charge to end…");
        // The charge is not yet COMPLETED when the clock jumps, so the poller gives up instead of
        // reporting "Charge stopped".
        Ui.expectMessage("The charging point stopped the charge…");

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));

        Ui.expectMessage("Error: TIMEOUT");
    }

    @Test
    public void aShortUidIsAskedAgain() {
        // Six characters against the 14 required; CARD has exactly 14.
        requestCharge("IT*SMP*E1001*1", TOKEN, "04A1B2");

        Ui.expectMessage("The UID needs at least 14 characters");
        // The prompt is shown again, and its title is read from the AppCompat alert title view.
        assertEquals("Charge card UID", ((TextView) Ui.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** The poller's next look at the charge finds the server out of reach; the one after reaches it. */
    private static void missOneLook() throws Exception {
        String reachable = ChargeManager.baseUrl;
        // Port 0 takes a free port; closing the server leaves a URL with nothing listening.
        ChargingApiStandIn gone = new ChargingApiStandIn(0);
        gone.close();
        ChargeManager.baseUrl = gone.baseUrl();
        // Long enough for exactly the next look to use the closed address.
        Ui.idleFor(3000);
        // From here the poller reaches the real server again.
        ChargeManager.baseUrl = reachable;
    }

    /**
     * Reads a view of the latest dialog, which must be a TextView.
     */
    private String text(int viewId) {
        return ((TextView) Ui.dialog().findViewById(viewId)).getText().toString();
    }
}
