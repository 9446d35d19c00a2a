package io.quisque.enelxsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.charging.api.ChargeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetScreenTest {

    @Test
    public void opensWithItsButtonsAndTheConfiguredServer() {
        NETActivity activity = Robolectric.buildActivity(NETActivity.class).setup().get();

        assertEquals("http://localhost:8089", ChargeManager.baseUrl);
        assertEquals("sample-app", ChargeManager.appId);
        assertEquals("Start or stop a charge", ((TextView) activity.findViewById(R.id.tv_top_label)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_start_charge).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_scan).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
