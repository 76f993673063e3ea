/*
 * Drives the MENU popup of FirstLayerActivity and checks what each entry changes: the selected
 * profile's settings, the activity's orientation and theme, the enabled state of the alias
 * component, the log files, the commands sent to the hub, and the popups. Each test starts a new
 * AppHost in setUp, and the tests that need a hub connect it themselves. Confirmations go through
 * confirmationPopup, whose text field the confirm helper fills when given a name. The last test
 * recreates the activity and checks that the popup shown and the settings carry over.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ngh.hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    AppHost host;
    FirstLayerActivity a;

    @Before
    public void setUp() {
        host = new AppHost();
        a = host.activity;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void click(int id) {
        a.popup.findViewById(id).performClick();
    }

    private int aliasState() {
        // Reads the package manager's enabled setting for the alias component, one of the
        // COMPONENT_ENABLED_STATE constants.
        return a.getPackageManager().getComponentEnabledSetting(
                new ComponentName(a, "com.daldarel.ngh.keystone.AliasMainActivity"));
    }

    private RadioButton profile(String name) {
        // Finds the profile's radio button by its trimmed label and fails the test with an
        // AssertionError if none matches.
        RadioGroup group = a.popup.findViewById(R.id.profiles_list);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (rb.getText().toString().trim().equals(name))
                return rb;
        }
        throw new AssertionError("no profile " + name);
    }

    private void confirm(String text) {
        // A null text leaves the field as it is, for confirmations that need no name.
        if (text != null)
            ((EditText) a.confirmationPopup.findViewById(R.id.confirmation_editText)).setText(text);
        a.confirmationPopup.findViewById(R.id.confirmation_ok_button).performClick();
    }

    @Test
    public void autoConnectIsKeptAndKeepsTheUsbAliasEnabledWhilePaused() {
        a.menuButton.performClick();
        assertEquals("MENU", a.popup.getText());
        // With auto connect on, pausing keeps the alias enabled.
        click(R.id.auto_connect_switch);
        assertTrue(a.profilesManager.getSelectedProfile().isAutoConnectEnabled());
        host.controller.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState());
        host.controller.resume();

        // With auto connect off, the alias is enabled while the activity is resumed, and disabled
        // at once when auto connect is switched off or the activity is paused.
        click(R.id.auto_connect_switch);
        assertFalse(a.profilesManager.getSelectedProfile().isAutoConnectEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState());
        host.controller.resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState());
        host.controller.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState());
    }

    @Test
    public void theLogsSwitchWritesTheHubsStatusLinesInBatchesOf30() throws Exception {
        HubStandIn hub = host.connectHub();
        a.menuButton.performClick();
        click(R.id.logs_switch);
        assertTrue(a.profilesManager.getSelectedProfile().isLogEnabled());
        assertTrue(host.service.isLogEnabled());
        // Turning logs on creates one empty file named NGH_Log_*.txt in Documents/NGH; lines are
        // held back until a batch is full.
        File[] logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "NGH")
                .listFiles((dir, name) -> name.startsWith("NGH_Log_") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        assertEquals(0, logs[0].length());

        // Asks for up to 40 statuses and stops as soon as the file has content, which is the first
        // batch of 30 lines.
        for (int i = 0; i < 40 && logs[0].length() == 0; i++) {
            nextStatus(hub);
        }
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals(30, lines.size());
        // The 30th line of the batch is a JSON object of the status, with the hub's 31 °C under
        // HUB TEMPERATURE.
        assertEquals(31, new JSONObject(lines.get(29)).getInt("HUB TEMPERATURE"));

        // Switching the logs off writes the lines still waiting for their batch
        nextStatus(hub);
        click(R.id.logs_switch);
        assertTrue(Files.readAllLines(logs[0].toPath()).size() > 30);
    }

    private void nextStatus(HubStandIn hub) {
        // Counts the FULL_STATUS polls already sent, asks the service for the fast polling rate,
        // waits for one more poll, then lets 40 ms pass before returning.
        long polls = hub.commands.stream().filter("FULL_STATUS"::equals).count();
        host.service.setStatusPollingFastRate();
        AppHost.waitFor("a status", () -> hub.commands.stream().filter("FULL_STATUS"::equals).count() > polls);
        AppHost.pass(40);
    }

    @Test
    public void theRotationToggleSetsTheOrientationAndTheProfile() {
        a.menuButton.performClick();
        // The profile stores the rotation as 2 for landscape, 1 for auto and 0 for portrait.
        click(R.id.landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(2, a.profilesManager.getSelectedProfile().getRotationMode());
        click(R.id.auto);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());
        assertEquals(1, a.profilesManager.getSelectedProfile().getRotationMode());
        click(R.id.portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        assertEquals(0, a.profilesManager.getSelectedProfile().getRotationMode());
    }

    @Test
    public void theThemesButtonSwitchesDarkAndBrightAndKeepsIt() {
        a.menuButton.performClick();
        // From the start theme the first click gives BRIGHT: a black background and green tile and
        // popup titles.
        click(R.id.themes_Button);
        assertEquals("BRIGHT", a.profilesManager.getSelectedProfile().getTheme());
        assertEquals(a.getResources().getColor(R.color.black), ((ColorDrawable) a.mBackgroundLayout.getBackground()).getColor());
        int green = a.getResources().getColor(R.color.green);
        assertEquals(green, ((TextView) a.battButton.findViewById(R.id.device_button_title)).getCurrentTextColor());
        assertEquals(green, ((TextView) a.popup.findViewById(R.id.popup_title)).getCurrentTextColor());

        // The second click goes back to DARK and its fischer_ultimate background.
        click(R.id.themes_Button);
        assertEquals("DARK", a.profilesManager.getSelectedProfile().getTheme());
        assertEquals(a.getResources().getColor(R.color.fischer_ultimate), ((ColorDrawable) a.mBackgroundLayout.getBackground()).getColor());
    }

    @Test
    public void aboutShowsTheAppAndHubInformationAndClosesBackToTheMenu() {
        host.connectHub();
        a.menuButton.performClick();
        // reset_about_Button opens ABOUT, whose content lists the app, software and firmware
        // versions and the hub's details, with its temperature.
        click(R.id.reset_about_Button);
        assertEquals("ABOUT", a.popup.getText());
        String about = a.popup.getContent();
        assertTrue(about.startsWith("APP VERSION : 1.0\nSOFTWARE VERSION : 2.3.1\nFIRMWARE VERSION : 1.7.0\n"));
        assertTrue(about.contains("FIRMWARE REVISION DATE : 22-07-2023\n"));
        assertTrue(about.contains("SERIAL NUMBER : NGH00042\nDEVICE BUILD ID : B1234\nFC API : 3\nHUB TEMPERATURE : 31 °C\n"));
        assertEquals(View.VISIBLE, a.popup.findViewById(R.id.logo_about_menu_block).getVisibility());

        // Closing ABOUT returns to the MENU popup instead of hiding it.
        click(R.id.button_close);
        assertEquals("MENU", a.popup.getText());
        assertEquals(View.VISIBLE, a.popup.getVisibility());
    }

    @Test
    public void resetHubAsksFirstAndOnlyOkSendsTheReset() {
        HubStandIn hub = host.connectHub();
        a.menuButton.performClick();
        click(R.id.reset_hub_Button);
        assertEquals(View.VISIBLE, a.confirmationPopup.getVisibility());
        // Cancel hides the confirmation, and 500 ms later no RESET has been sent.
        a.confirmationPopup.findViewById(R.id.confirmation_cancel_button).performClick();
        assertEquals(View.GONE, a.confirmationPopup.getVisibility());
        AppHost.pass(500);
        assertFalse(hub.commands.contains("RESET"));

        click(R.id.reset_hub_Button);
        // OK with no text hides the confirmation, and RESET then reaches the hub.
        confirm(null);
        assertEquals(View.GONE, a.confirmationPopup.getVisibility());
        AppHost.waitFor("the reset", () -> hub.commands.contains("RESET"));
    }

    @Test
    public void profilesAreCreatedSelectedAppliedDeletedAndKeptAcrossRestarts() {
        HubStandIn hub = host.connectHub();
        a.menuButton.performClick();
        click(R.id.profiles_Button);
        assertTrue(profile("DEFAULT").isChecked());

        click(R.id.create_button);
        // The new profile is added after DEFAULT and becomes the selected one.
        confirm("TRIP");
        assertEquals(Arrays.asList("DEFAULT", "TRIP"), a.profilesManager.getProfiles());
        assertTrue(profile("TRIP").isChecked());

        // TRIP: PAN1 renamed, its vBatt rail on
        a.pan1Button.performClick();
        ((EditText) a.popup.findViewById(R.id.device_name_value)).setText("RADAR");
        // Changes made while TRIP is selected are saved into TRIP: PAN1's name and its vBatt rail.
        a.popup.findViewById(R.id.batt_switch).performClick();
        AppHost.waitFor("TRIP to keep PAN1 on", () -> a.profilesManager.getSelectedProfile().isPan1BattEnabled());

        a.menuButton.performClick();
        click(R.id.profiles_Button);
        // Selecting a profile applies it to the tiles at once and to the hub's rails after a wait.
        profile("DEFAULT").performClick();
        assertEquals("PAN1", a.pan1Button.getTitle());
        AppHost.waitFor("DEFAULT's PAN1 off", () -> !hub.pans[0].vBattEnabled);
        profile("TRIP").performClick();
        assertEquals("RADAR", a.pan1Button.getTitle());
        AppHost.waitFor("TRIP's PAN1 on", () -> hub.pans[0].vBattEnabled);

        click(R.id.create_button);
        confirm("SPARE");
        // Deleting the selected SPARE removes it and selects DEFAULT.
        click(R.id.delete_button);
        confirm(null);
        assertEquals(Arrays.asList("DEFAULT", "TRIP"), a.profilesManager.getProfiles());
        assertTrue(profile("DEFAULT").isChecked());
        // Deleting while DEFAULT is selected leaves the list unchanged.
        click(R.id.delete_button);
        confirm(null);
        assertEquals(Arrays.asList("DEFAULT", "TRIP"), a.profilesManager.getProfiles());
        profile("TRIP").performClick();

        // A new start of the app finds TRIP selected
        host = new AppHost();
        assertEquals("TRIP", host.activity.profilesManager.getSelectedProfileName());
        assertEquals("RADAR", host.activity.pan1Button.getTitle());
    }

    @Test
    public void resetAppRestoresTheDefaultProfileListWithDefaultSelected() {
        host.connectHub();
        a.menuButton.performClick();
        // The theme is set to BRIGHT and a NIGHT profile is added before the reset, so the reset
        // has both to undo.
        click(R.id.themes_Button);
        click(R.id.profiles_Button);
        click(R.id.create_button);
        confirm("NIGHT");
        click(R.id.reset_app_Button);
        confirm(null);

        assertEquals(Arrays.asList("DEFAULT"), a.profilesManager.getProfiles());
        assertEquals("DEFAULT", a.profilesManager.getSelectedProfileName());
        assertTrue(profile("DEFAULT").isChecked());
        assertEquals("DARK", a.theme);
    }

    @Test
    public void recreatingTheActivityKeepsTheShownPopupAndTheSettings() throws Exception {
        host.connectHub();
        a.menuButton.performClick();
        click(R.id.themes_Button);
        a.pan2Button.performClick();

        host.controller.recreate();
        FirstLayerActivity b = host.controller.get();
        // The first instance's refresh thread, stop receiver and binding end with it
        Thread refresh = ReflectionHelpers.getField(a, "mPopupUpdateThread");
        refresh.join(2000);
        assertFalse(refresh.isAlive());
        // Its stop receiver is no longer registered for ACTION_STOP_SERVICE, and its service
        // connection is among the unbound ones.
        assertFalse(shadowOf(host.app).getReceiversForIntent(new Intent(NGHApiService.ACTION_STOP_SERVICE))
                .contains(ReflectionHelpers.getField(a, "mStopReceiver")));
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(a.mConnection));
        // The new instance reopens the PAN2 popup the first one showed and keeps the BRIGHT theme.
        AppHost.waitFor("the popup again", () -> b.popup.getVisibility() == View.VISIBLE && b.popup.getText().equals("PAN2"));
        assertEquals("BRIGHT", b.theme);

        b.onBackPressed();
        b.menuButton.performClick();
        // A second recreate with the MENU popup open brings MENU back; AppHost.idle lets it be
        // shown.
        host.controller.recreate();
        FirstLayerActivity c = host.controller.get();
        AppHost.idle();
        assertEquals(View.VISIBLE, c.popup.getVisibility());
        assertEquals("MENU", c.popup.getText());
    }
}
