/*
 * Drives the device popups of FirstLayerActivity against a connected HubStandIn and checks both
 * sides: the commands the hub records, and the model, profile, popup and tiles the app updates.
 * Each test gets a new AppHost and hub in setUp, and tearDown closes the host. Readings changed on
 * the hub reach the screen through the popup's periodic refresh, so tests wait with
 * AppHost.waitFor instead of asserting at once. The helpers type into fields by key events and
 * count sent commands by their key.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import static com.daldarel.ngh.keystone.FirstLayer.HubLinkTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ngh.hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicePopupTest {
    AppHost host;
    FirstLayerActivity a;
    HubStandIn hub;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    public void setUp() {
        host = new AppHost();
        a = host.activity;
        hub = host.connectHub();
    }

    private String text(int id) {
        return ((TextView) a.popup.findViewById(id)).getText().toString();
    }

    private long sent(String key) {
        // Counts commands whose text begins with the key and a comma, so BATT_ALERT_LEVEL,2,0,25
        // counts for BATT_ALERT_LEVEL; the list only grows during a test, so callers compare a
        // count taken before with one taken after.
        return hub.commands.stream().filter(c -> c.startsWith(key + ",")).count();
    }

    /** Types into the field as a keyboard does, key by key, after clearing it. */
    private void type(EditText field, String digits) {
        // Focus and a caret at the end are needed for the delete key events to remove characters
        // from the end of the text until the field is empty.
        field.requestFocus();
        field.setSelection(field.length());
        while (field.length() > 0)
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Digits map to KEYCODE_0 plus their value, so '7' becomes KEYCODE_7, and a period maps to
        // KEYCODE_PERIOD.
        for (char c : digits.toCharArray())
            field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + (c - '0'), 0));
    }

    /** A value outside the unit's range turns the field red, and nothing is sent after the pause. */
    private void assertRefused(EditText field, String value) {
        long before = sent("BATT_ALERT_LEVEL");
        type(field, value);
        assertEquals(a.getResources().getColor(R.color.red), field.getCurrentTextColor());
        // Lets 1.5 s pass, long enough that a valid value would have been sent, before counting
        // again.
        AppHost.pass(1500);
        assertEquals(before, sent("BATT_ALERT_LEVEL"));
    }

    @Test
    public void aTilesPopupShowsItsLiveReadingsAndClosesByItsButtonOrBack() {
        a.pan2Button.performClick();
        assertEquals(View.VISIBLE, a.popup.getVisibility());
        assertEquals("PAN2", a.popup.getText());
        assertEquals("0.4 A", text(R.id.vbus_current));

        // pans is indexed from 0, so pans[1] is PAN2; the new 1.5 A appears without reopening the
        // popup.
        hub.pans[1].v5vLoadAmps = 1.5f;
        AppHost.waitFor("the popup's refresh", () -> text(R.id.vbus_current).equals("1.5 A"));

        a.popup.findViewById(R.id.button_close).performClick();
        assertEquals(View.GONE, a.popup.getVisibility());

        a.eudButton.performClick();
        assertEquals("EUD", a.popup.getText());
        a.onBackPressed();
        assertEquals(View.GONE, a.popup.getVisibility());
    }

    @Test
    public void railSwitchesSendTheirCommandAndTheHubsReplyUpdatesModelPopupAndTile() {
        a.pan1Button.performClick();
        CompoundButton vBatt = a.popup.findViewById(R.id.batt_switch);
        CompoundButton v5v = a.popup.findViewById(R.id.comm_switch);
        assertFalse(vBatt.isChecked());

        // PAN1's vBatt switch starts off, so this click turns it on; the command carries the pan
        // number 1 and the new state 1.
        vBatt.performClick();
        AppHost.waitFor("PAN1's tile vBatt on", () -> image(a.pan1Button, R.id.device_button_vbatt_image) == R.drawable.pan_status_on);
        assertTrue(host.service.mHub.getP1().isvBattEnabled());
        assertTrue(hub.pans[0].vBattEnabled);
        assertTrue(hub.commands.contains("PAN_CONFIG_VBATT,1,1"));

        // The 5V switch starts on, so this click turns it off and sends state 0.
        v5v.performClick();
        AppHost.waitFor("PAN1's tile 5V off", () -> image(a.pan1Button, R.id.device_button_v5v_image) == R.drawable.pan_5v_status_off);
        assertFalse(host.service.mHub.getP1().isV5vEnabled());
        assertTrue(hub.commands.contains("PAN_CONFIG_DATA_VBUS,1,0"));
        // The popup's switches are checked only after a refresh has read the model back.
        AppHost.waitFor("the popup's refresh", () -> vBatt.isChecked() && !v5v.isChecked());

        a.onBackPressed();
        a.eudButton.performClick();
        ((CompoundButton) a.popup.findViewById(R.id.batt_switch)).performClick();
        AppHost.waitFor("EUD vBatt off", () -> !host.service.mHub.getEud().isvBattEnabled());
        // The EUD command has no device number, only the state.
        assertTrue(hub.commands.contains("EUD_POWER_VBATT,0"));
        assertFalse(hub.eud.vBattEnabled);
    }

    @Test
    public void renamingADeviceRenamesItInTheModelTheProfileAndOnItsTile() {
        a.pan2Button.performClick();
        ((EditText) a.popup.findViewById(R.id.device_name_value)).setText("CAMERA");

        // setText alone, without key events, is enough: the name is already in the model, the
        // selected profile and the tile title, with no wait.
        assertEquals("CAMERA", host.service.mHub.getP2().getName());
        assertEquals("CAMERA", a.profilesManager.getSelectedProfile().getPan2Name());
        assertEquals("CAMERA", a.pan2Button.getTitle());
    }

    @Test
    public void thePrimarySourceSwitchAndTheDefaultSourceButtonChooseTheSource() {
        a.battButton.performClick();
        CompoundButton primary = a.popup.findViewById(R.id.primary_src_switch);
        assertFalse(primary.isChecked());

        // SRC_PRIMARY carries 2 for BATT and 1 for RADIO/BATT, as the two commands sent here show;
        // making BATT primary clears RADIO/BATT's flag.
        primary.performClick();
        AppHost.waitFor("BATT primary", () -> host.service.mHub.getBatt().isvBattPrimary());
        assertTrue(hub.commands.contains("SRC_PRIMARY,2"));
        assertFalse(host.service.mHub.getRadioBatt().isvBattPrimary());

        // RADIO/BATT is the DC source of at least 10 V: the default
        a.popup.findViewById(R.id.default_src_button).performClick();
        AppHost.waitFor("RADIO/BATT primary", () -> host.service.mHub.getRadioBatt().isvBattPrimary());
        assertTrue(hub.commands.contains("SRC_PRIMARY,1"));
        // The switch follows the model once the popup refreshes.
        AppHost.waitFor("the switch to follow", () -> !primary.isChecked());
    }

    @Test
    public void theAlertThresholdIsSentAfterItsPauseOnlyWithinItsUnitsRange() {
        // BATT is a smart battery: a charge level, 1 to 100 %
        a.battButton.performClick();
        EditText threshold = a.popup.findViewById(R.id.alert_threshold_value);
        assertEquals("%", text(R.id.alert_threshold_unit));
        // 150 is above the 100 % limit.
        assertRefused(threshold, "150");
        // A lone decimal point, as typed before the digits, is not a number yet
        type(threshold, ".");

        type(threshold, "25");
        // Compared with the RADIO/BATT command below, the second field carries millivolts and the
        // third carries percent, so 25 % goes out as 2,0,25.
        AppHost.waitFor("the new level", () -> host.service.mHub.getBatt().getAlertLevel() == 25);
        assertTrue(hub.commands.contains("BATT_ALERT_LEVEL,2,0,25"));
        assertEquals(25, hub.batt.alertLevel);
        AppHost.waitFor("the field to show it", () -> threshold.getText().toString().equals("25"));

        // RADIO/BATT is a DC source: a voltage, 10 to 20 V, sent in mV
        a.onBackPressed();
        a.radioBattButton.performClick();
        EditText voltage = a.popup.findViewById(R.id.alert_threshold_value);
        assertEquals("V", text(R.id.alert_threshold_unit));
        // 9.5 V is below the 10 V floor.
        assertRefused(voltage, "9.5");
        type(voltage, "12.5");
        // 12.5 V is stored and sent as 12500 mV.
        AppHost.waitFor("the new voltage", () -> host.service.mHub.getRadioBatt().getAlertLevel() == 12500);
        assertTrue(hub.commands.contains("BATT_ALERT_LEVEL,1,12500,0"));

        // The soft keyboard leaves a lone decimal point, and the next refresh shows the level again
        voltage.setText(".");
        AppHost.waitFor("the level again", () -> voltage.getText().toString().equals("12.5"));
    }

    @Test
    public void theTempTileTogglesFahrenheitRoundedAndKeepsTheChoiceInTheProfile() {
        // The hub reads 31 °C; in Fahrenheit that is 31 × 1.8 + 32 = 87.8, shown rounded as 88.
        assertEquals("31 °C", a.tempButton.getText());
        a.tempButton.performClick();
        assertEquals("88 °F", a.tempButton.getText());
        assertFalse(a.profilesManager.getSelectedProfile().isTempCelsius());

        // 21 °C is 69.8 °F
        hub.temperature = 21;
        // 69.8 rounds up to 70.
        AppHost.waitFor("21 °C", () -> a.tempButton.getText().equals("70 °F"));
        a.tempButton.performClick();
        assertEquals("21 °C", a.tempButton.getText());
        assertTrue(a.profilesManager.getSelectedProfile().isTempCelsius());
    }

    @Test
    public void theStatusTileListsTheAlertsNamedAfterTheProfilesDevices() {
        // PAN1 is renamed RADAR, but only PAN3 and the hub have errors, so the alert lines name
        // PAN3 and HUB.
        a.pan1Button.performClick();
        ((EditText) a.popup.findViewById(R.id.device_name_value)).setText("RADAR");
        a.onBackPressed();
        // pans[2] is PAN3; its code sets two bits, 1 and 8, and the hub code 32 sets one, so three
        // alert lines are expected.
        hub.pans[2].errorCode = 1 | 8;
        hub.errorCode = 32;
        AppHost.waitFor("ALERTS", () -> a.autoTestButton.getText().equals("ALERTS"));

        a.autoTestButton.performClick();
        assertEquals("ALERTS", a.popup.getText());
        // The popup content ends each alert with a newline, which is why the contains checks
        // include it.
        String[] lines = a.popup.getContent().split("\n");
        assertEquals(3, lines.length);
        assertTrue(a.popup.getContent().contains(" : 5V Over Voltage (PAN3)\n"));
        assertTrue(a.popup.getContent().contains(" : 5V Short Circuit (PAN3)\n"));
        assertTrue(a.popup.getContent().contains(" : Temperature Error (HUB)\n"));
    }

    @Test
    public void aHubAlertShowsTheNewAlertPopupAndBackClosesIt() {
        // An alert pushed by the hub opens the separate alertPopup, not the device popup.
        hub.sendAlert(3, "BATT", 1);
        AppHost.waitFor("the NEW ALERT popup", () -> a.alertPopup.getVisibility() == View.VISIBLE);
        assertEquals("NEW ALERT", a.alertPopup.getText());
        assertEquals("SOURCE FAULT", a.alertPopup.getContent());
        a.onBackPressed();
        assertEquals(View.GONE, a.alertPopup.getVisibility());
    }
}
