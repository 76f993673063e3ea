/*
 * Checks the state FirstLayerActivity starts in when no hub is plugged in: it holds the host's
 * service, each of the six device tiles is unclickable and shows the no-device background and its
 * disabled image, and the temperature tile shows the placeholder TEMP.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns the drawable resource that the tile's background layout was created from, read
     * through Robolectric's shadow; HubLinkTest imports it too.
     */
    static int background(View tile) {
        return shadowOf(tile.findViewById(R.id.device_button_background_layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startsBoundToTheServiceWithEveryTileDisabledWhileNoHubIsPluggedIn() {
        AppHost host = new AppHost();
        FirstLayerActivity activity = host.activity;

        assertSame(host.service, activity.mNGHApi);
        assertFalse(host.service.isHubConnected());
        for (View tile : new View[]{activity.radioBattButton, activity.battButton, activity.eudButton,
                activity.pan1Button, activity.pan2Button, activity.pan3Button}) {
            assertFalse(tile.isClickable());
            assertEquals(R.drawable.bouton_no_device_background, background(tile));
            assertEquals(View.VISIBLE, tile.findViewById(R.id.device_button_disabled_image).getVisibility());
        }
        assertEquals("TEMP", activity.tempButton.getText());
        host.close();
    }
}
