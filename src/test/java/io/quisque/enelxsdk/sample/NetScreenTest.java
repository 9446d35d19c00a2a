/*
 * Checks that the NET screen, opened without NetFixture, applies ChargeManager's default base URL
 * and app id, and that its settings dialog changes both. The settings dialog is expected to trim
 * the typed URL, drop its trailing slash and store the result under net.settings.qapi_base_url. An
 * emptied app id falls back to the default while the stored URL is kept.
 */
package io.quisque.enelxsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.charging.api.ChargeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs N1 and N2: the NET screen opens on the configured server, and its settings change it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetScreenTest {

    @Test
    public void opensWithItsButtonsAndTheConfiguredServer() {
        // No URL is stored before this test, so the defaults apply.
        NETActivity activity = Robolectric.buildActivity(NETActivity.class).setup().get();

        assertEquals("http://localhost:8089", ChargeManager.baseUrl);
        assertEquals("sample-app", ChargeManager.appId);
        assertEquals("Start or stop a charge", ((TextView) activity.findViewById(R.id.tv_top_label)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_start_charge).isShown());
        assertTrue(activity.findViewById(R.id.btn_stop_charge).isShown());
        assertTrue(activity.findViewById(R.id.btn_info_charge).isShown());
        // The stop-scan button stays hidden until a search runs.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_scan).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void settingsStoreAndApplyTheServerAndAnEmptiedFieldFallsBack() {
        NETActivity activity = Robolectric.buildActivity(NETActivity.class).setup().get();

        // The click opens the dialog holding the base URL and app id fields.
        shadowOf(activity).clickMenuItem(42);
        ((EditText) Ui.dialog().findViewById(R.id.et_qapi_base_url)).setText(" http://localhost:9000/ ");
        ((EditText) Ui.dialog().findViewById(R.id.et_qapi_app_id)).setText("other-app");
        // The spaces and the final slash are both gone from the value that is applied and stored.
        Ui.ok();

        assertEquals("http://localhost:9000", ChargeManager.baseUrl);
        assertEquals("other-app", ChargeManager.appId);
        assertEquals("http://localhost:9000", activity.getStringSetting("net.settings.qapi_base_url", null));

        // Reopened, the dialog shows the app id saved a moment ago.
        shadowOf(activity).clickMenuItem(42);
        assertEquals("other-app", ((EditText) Ui.dialog().findViewById(R.id.et_qapi_app_id)).getText().toString());
        ((EditText) Ui.dialog().findViewById(R.id.et_qapi_app_id)).setText("");
        Ui.ok();

        // Only the emptied field falls back; the URL set earlier remains.
        assertEquals("sample-app", ChargeManager.appId);
        assertEquals("http://localhost:9000", ChargeManager.baseUrl);
    }
}
