package com.daldarel.ngh.keystone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ngh.hub.HubStandIn;

/**
 * The app's start here (README): runs FirstLayerActivity under Robolectric as Android would,
 * plugs the hub stand-in in, and writes screenshots of the main screen before and after.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("Main screen, no hub: " + host.screenshot("main-no-hub"));
        HubStandIn hub = host.plugHub();
        // Waits until eud_button is clickable, so the second screenshot shows the screen with the
        // hub up, not the no-hub one.
        AppHost.waitFor("the live tiles", () -> host.activity.findViewById(R.id.eud_button).isClickable());
        System.out.println("Main screen, hub plugged in: " + host.screenshot("main-hub"));
        System.out.println("Hub status: " + host.service.mHub.serialize());
    }
}
