package com.daldarel.ngh.keystone.Profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldarel.ngh.keystone.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ngh.hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * True for anything but the two status queries, so the counts below ignore status traffic.
     */
    private static boolean notPolling(String command) {
        return !command.equals("FULL_STATUS") && !command.equals("STATIC_INFORMATION");
    }

    @Test
    public void aProfileSurvivesItsJsonRoundTrip() throws Exception {
        UserProfileManager manager = new UserProfileManager(RuntimeEnvironment.getApplication());
        UserProfile profile = manager.getSelectedProfile();
        profile.pan2Name = "CAMERA";
        profile.battThreshold = 12500;
        profile.theme = "BRIGHT";
        UserProfile copy = new UserProfile(profile.toJSON());

        // Rebuilding from JSON and serializing again gives the same text, so no field set above is
        // lost or altered.
        assertEquals(profile.toJSON(), copy.toJSON());
        assertEquals("CAMERA", copy.getPan2Name());
        assertTrue(manager.profilesAreSame(profile, copy));
        copy.pan35vEnabled = !copy.pan35vEnabled;
        // Flipping one field is enough for profilesAreSame to report a difference; a null profile
        // compares as different too.
        assertFalse(manager.profilesAreSame(profile, copy));
        assertFalse(manager.profilesAreSame(profile, null));
    }

    @Test
    public void defaultStaysDeletingTheSelectedFallsBackAndAnUnknownSelectionCannotBeCloned() {
        UserProfileManager manager = new UserProfileManager(RuntimeEnvironment.getApplication());
        // deleteProfile reports true for DEFAULT, yet the list below still holds it, so true alone
        // does not mean a removal.
        assertTrue(manager.deleteProfile("DEFAULT"));
        assertEquals(Arrays.asList("DEFAULT"), manager.getProfiles());

        assertTrue(manager.cloneSelectedProfile("TRIP"));
        manager.setSelectedProfile("TRIP");
        assertTrue(manager.deleteProfile("TRIP"));
        assertEquals("DEFAULT", manager.getSelectedProfileName());
        assertEquals(Arrays.asList("DEFAULT"), manager.getProfiles());

        // The name is accepted with no stored profile behind it; cloning then fails and
        // getSelectedProfile gives null.
        manager.setSelectedProfile("GONE");
        assertFalse(manager.cloneSelectedProfile("COPY"));
        assertNull(manager.getSelectedProfile());
    }

    @Test
    public void applyingTheProfileSendsOnlyWhatDiffersOnTheHub() {
        AppHost host = new AppHost();
        HubStandIn hub = host.connectHub();
        UserProfileManager manager = new UserProfileManager(host.activity);
        List<String> commands = hub.commands;

        // The hub now matches DEFAULT: nothing to send
        int before = commands.size();
        manager.applycurrentProfile(host.service);
        AppHost.pass(300);
        assertEquals(0, commands.subList(before, commands.size()).stream().filter(ProfilesTest::notPolling).count());

        hub.pans[2].v5vEnabled = false;
        hub.batt.alertLevel = 40;
        // Wait until the service's copy of the hub shows PAN3 off, so the apply below starts from
        // the changed status.
        AppHost.waitFor("the new status", () -> !host.service.mHub.getP3().isV5vEnabled());
        before = commands.size();
        manager.applycurrentProfile(host.service);
        AppHost.waitFor("PAN3 5V back on", () -> hub.pans[2].v5vEnabled && hub.batt.alertLevel == 11000);
        List<String> sent = commands.subList(before, commands.size());
        assertTrue(sent.contains("PAN_CONFIG_DATA_VBUS,3,1"));
        assertTrue(sent.contains("BATT_ALERT_LEVEL,2,11000,11000"));
        // Exactly the two changed settings are sent, nothing for the ones that still match.
        assertEquals(2, sent.stream().filter(ProfilesTest::notPolling).count());

        // BATT primary where the profile wants RADIO/BATT: the radio battery is made primary again
        hub.batt.vBattPrimary = true;
        hub.radioBatt.vBattPrimary = false;
        AppHost.waitFor("the new status", () -> host.service.mHub.getBatt().isvBattPrimary());
        manager.applycurrentProfile(host.service);
        AppHost.waitFor("RADIO/BATT primary", () -> hub.radioBatt.vBattPrimary);

        // A selected name with no stored profile sends nothing
        manager.setSelectedProfile("GONE");
        AppHost.pass(300);
        before = commands.size();
        manager.applycurrentProfile(host.service);
        AppHost.pass(300);
        assertEquals(0, commands.subList(before, commands.size()).stream().filter(ProfilesTest::notPolling).count());
        host.close();
    }
}
