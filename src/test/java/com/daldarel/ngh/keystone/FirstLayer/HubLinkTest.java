/*
 * Follows one hub from plugging in to unplugging and checks what the device tiles show at each
 * step: voltages, power in watts, battery images, backgrounds and rail images, the temperature and
 * the status tile. Changes are made on the HubStandIn's fields and awaited until the next status
 * reaches the tiles. The two static helpers read which drawable resource an image or drawable came
 * from; DevicePopupTest imports image.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import static com.daldarel.ngh.keystone.FirstLayer.AppStartTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ngh.hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubLinkTest {

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static int image(View tile, int id) {
        return resId(((ImageView) tile.findViewById(id)).getDrawable());
    }

    @Test
    public void theHubsStatusReachesTheTilesAndUnpluggingDisablesThem() {
        AppHost host = new AppHost();
        FirstLayerActivity a = host.activity;
        HubStandIn hub = host.plugHub();
        // The EUD tile becoming clickable is taken as the sign that the first status has arrived.
        AppHost.waitFor("the first status", () -> a.eudButton.isClickable());

        assertEquals("13.2 V", a.radioBattButton.getPowerVoltage());
        assertEquals(R.drawable.dumb_batt_icon, resId(a.radioBattButton.getBattDrawable()));
        assertEquals(R.drawable.bouton_bg_on_powering, background(a.radioBattButton));
        assertEquals("16.4 V", a.battButton.getPowerVoltage());
        assertEquals("80%", a.battButton.getSoc());
        assertEquals(R.drawable.smart_batt_icon_3, resId(a.battButton.getBattDrawable()));
        assertEquals(R.drawable.bouton_bg_on, background(a.battButton));
        // EUD: 13.2 V x 0.5 A + 5 V x 0.2 A
        assertEquals("7.60", a.eudButton.getPowerVoltage().replace(" W", ""));
        assertEquals(R.drawable.power_bar_2, image(a.eudButton, R.id.device_button_power_progress));
        // PAN1: the default profile switches its vBatt rail off, leaving 5 V x 0.4 A
        AppHost.waitFor("the profile's PAN1 rails", () -> a.pan1Button.getPowerVoltage().equals("2.00 W"));
        assertEquals(R.drawable.pan_5v_status_on, image(a.pan1Button, R.id.device_button_v5v_image));
        assertEquals(R.drawable.pan_status_off, image(a.pan1Button, R.id.device_button_vbatt_image));
        assertEquals("31 °C", a.tempButton.getText());
        assertEquals("STATUS OK", a.autoTestButton.getText());

        // The next statuses: BATT made primary, RADIO/BATT in error, PAN2 in error on its rail
        hub.batt.vBattPrimary = true;
        hub.radioBatt.vBattPrimary = false;
        hub.radioBatt.errorCode = 1;
        // PAN2's error turns both its background and its vBatt image to the error images.
        hub.pans[1].errorCode = 20;
        hub.temperature = 40;
        AppHost.waitFor("the new status", () -> a.tempButton.getText().equals("40 °C"));
        // BATT, now primary, takes the powering background that RADIO/BATT had.
        assertEquals(R.drawable.bouton_bg_on_powering, background(a.battButton));
        assertEquals(R.drawable.bouton_bg_error, background(a.radioBattButton));
        assertEquals(R.drawable.bouton_bg_error, background(a.pan2Button));
        assertEquals(R.drawable.pan_status_error, image(a.pan2Button, R.id.device_button_vbatt_image));
        assertEquals("ALERTS", a.autoTestButton.getText());

        // A DC battery shows its voltage and the plain image; no battery disables the tile
        hub.batt.type = 1;
        AppHost.waitFor("the DC battery", () -> resId(a.battButton.getBattDrawable()) == R.drawable.dumb_batt_icon);
        hub.batt.type = 0;
        hub.batt.dataConnected = false;
        // Without a data connection the tile is disabled, but it keeps the bouton_bg_on background
        // rather than the no-device one.
        AppHost.waitFor("the missing battery", () -> !a.battButton.isClickable());
        assertEquals(R.drawable.bouton_bg_on, background(a.battButton));

        // Android's detach broadcast drops the link at once
        UsbManager usb = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
        // The broadcast carries the attached device from UsbManager's list; AppHost.idle runs it,
        // so the service reports no hub before the HubStandIn is unplugged.
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usb.getDeviceList().values().iterator().next()));
        AppHost.idle();
        assertFalse(host.service.isHubConnected());
        // After the unplug every tile shows the no-device state again, as at start.
        host.unplugHub();
        AppHost.waitFor("the hub to go", () -> !a.eudButton.isClickable());
        assertFalse(host.service.isHubConnected());
        for (View tile : new View[]{a.radioBattButton, a.battButton, a.eudButton, a.pan1Button, a.pan2Button, a.pan3Button}) {
            assertFalse(tile.isClickable());
            assertEquals(R.drawable.bouton_no_device_background, background(tile));
        }
        assertEquals("TEMP", a.tempButton.getText());
        host.close();
    }
}
