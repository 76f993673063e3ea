/*
 * Drives NGHApiService through AppHost, with a HubStandIn on the USB bus. One test follows the
 * foreground notification's STOP action until the service, the activity and the polling threads
 * end. One reaches the AIDL API only through binder transactions, the way another app would. One
 * calls the service methods that no screen uses, and each reports the hub's reply to a listener.
 * Replies are made readable by turning the 0x1F field separator into commas and the newline record
 * ends into semicolons.
 */
package com.daldarel.ngh.keystone.Com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.Profiles.UserProfileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ngh.hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The service's binder as another app holds it: no local interface, only transactions. */
    static class RemoteBinder extends Binder {
        final IBinder service;
        int[] lastInts = new int[2];
        IBinder lastCallback;

        RemoteBinder(IBinder service) {
            this.service = service;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 4 carries two ints and then a callback binder. The test reads them back after
            // setPanVBattAIDL(3, 1).
            if (code == 4) {
                // Reads past the interface token that the proxy writes first, so the next reads
                // land on the arguments.
                data.enforceInterface(NGHApiAIDLInterface.DESCRIPTOR);
                lastInts = new int[]{data.readInt(), data.readInt()};
                lastCallback = data.readStrongBinder();
            }
            // Every code is forwarded. Binder.transact rewinds data before the service's
            // onTransact, so the service reads the parcel from its start.
            return service.transact(code, data, reply, flags);
        }
    }

    /** Another app's callback: keeps what valueChanged is given. */
    static class Replies extends IRemoteServiceCallback.Stub {
        final List<String> replies = new CopyOnWriteArrayList<>();

        @Override
        public void valueChanged(boolean success, byte[] payload) {
            // For example, the payload "EUD_VBUS", 0x1F, "0", newline, with success true, is
            // stored as "true EUD_VBUS,0;".
            replies.add(success + " " + new String(payload, StandardCharsets.UTF_8).replace('\u001F', ',').replace('\n', ';'));
        }

        /**
         * Waits while running the app until count replies have arrived, then returns the count-th
         * one, counting from 1.
         */
        String awaitReply(int count) {
            AppHost.waitFor("reply " + count, () -> replies.size() >= count);
            return replies.get(count - 1);
        }
    }

    @Test
    public void theForegroundNotificationsStopEndsTheServiceAndTheApp() throws Exception {
        AppHost host = new AppHost();
        host.connectHub();
        // The name set on the hub's P1 is copied into the selected profile by
        // updateCurrentProfile. After STOP the profile is expected to have lost it.
        host.service.mHub.getP1().setName("RADAR");
        UserProfileManager profiles = new UserProfileManager(host.app);
        profiles.updateCurrentProfile(host.service, true, false, false, 0, "DARK");
        assertEquals("RADAR", profiles.getSelectedProfile().getPan1Name());

        // A plain start intent puts the service in the foreground with its notification.
        host.service.onStartCommand(new Intent(host.app, NGHApiService.class), 0, 1);
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals(NGHApiService.CHANNEL_ID, notification.getChannelId());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(NGHApiService.CHANNEL_ID));
        assertEquals("STOP", notification.actions[0].title);

        // The intent wrapped in the action's PendingIntent is delivered back to onStartCommand, as
        // the system does when STOP is tapped.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(NGHApiService.ACTION_STOP_SERVICE, stop.getAction());
        host.service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertFalse(host.service.isHubConnected());
        assertEquals(NGHApiService.ACTION_STOP_SERVICE, shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Running the main thread's posted work lets the activity react to the stop broadcast and
        // finish.
        AppHost.idle();
        assertTrue(host.activity.isFinishing());
        // The app's polling threads end with it
        for (Thread thread : new Thread[]{ReflectionHelpers.getField(host.service, "mPollingThread"),
                ReflectionHelpers.getField(host.service.mFTDIManager.mUSBMonitor, "mDeviceCheckThread"),
                ReflectionHelpers.getField(host.activity, "mPopupUpdateThread")}) {
            // Each of the three threads, read by field name, gets up to 2 s to end.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(host.activity.mConnection));
        assertNull(profiles.getSelectedProfile().getPan1Name());
        // The host has not been closed yet, so close still sends STOP and destroys the activity.
        host.close();
    }

    @Test
    public void theAidlApiAsAnotherAppUsesIt() throws Exception {
        AppHost host = new AppHost();
        assertTrue(host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, NGHApiService.class), 0).exported);
        RemoteBinder binder = new RemoteBinder(host.service.onBind(null));
        NGHApiAIDLInterface api = NGHApiAIDLInterface.Stub.asInterface(binder);
        Replies callback = new Replies();

        // With no hub, the status is the text "not connected" and each command returns false.
        assertEquals("not connected", api.getHubStatusAIDL());
        assertFalse(api.setEUDPowerVBattAIDL(1, callback));
        assertFalse(api.resetHubAIDL(callback));

        HubStandIn hub = host.connectHub();
        assertEquals(31, new JSONObject(api.getHubStatusAIDL()).getInt("HUB TEMPERATURE"));
        // values are -1 (leave), 0 (off) or 1 (on)
        assertFalse(api.setEUDPowerVBattAIDL(2, callback));
        // Values of 2 and -2 are out of range, so they are refused without a transaction reply.
        assertFalse(api.setPanVBusAIDL(1, -2, callback));

        // Pan 3 is hub.pans[2]: the HubStandIn's array counts from 0.
        assertTrue(api.setPanVBattAIDL(3, 1, callback));
        assertArrayEquals(new int[]{3, 1}, binder.lastInts);
        assertSame(callback, binder.lastCallback);
        assertEquals("true PAN_CON_VBATT,3;CONFIG,1;", callback.awaitReply(1));
        assertTrue(hub.pans[2].vBattEnabled);
        assertTrue(api.setPanVBusAIDL(3, 0, callback));
        assertEquals("true PAN_CON_DATA_VBUS,3;CONFIG,0;", callback.awaitReply(2));
        assertTrue(api.setEUDPowerVBusAIDL(0, callback));
        assertEquals("true EUD_VBUS,0;", callback.awaitReply(3));
        assertTrue(api.setEUDPowerVBattAIDL(0, callback));
        assertEquals("true EUD_VBATT,0;", callback.awaitReply(4));
        assertTrue(api.setPrimarySourceAIDL(2, callback));
        assertEquals("true SRC_PRIMARY,2;", callback.awaitReply(5));
        assertTrue(hub.batt.vBattPrimary);
        // The arguments come in the order source, voltage, charge, but the reply frame lists SOC
        // before VOLTAGE.
        assertTrue(api.setBattAlertLevelAIDL(1, 12500, 0, callback));
        assertEquals("true SRC_ALERT,1;SOC,0;VOLTAGE,12500;", callback.awaitReply(6));
        assertTrue(api.resetHubAIDL(callback));
        assertEquals("true RESET,0;", callback.awaitReply(7));
        host.close();
    }

    @Test
    public void theServiceCallsThatNoScreenUsesSendTheirFrameAndReportTheReply() {
        AppHost host = new AppHost();
        HubStandIn hub = host.connectHub();
        List<String> replies = new CopyOnWriteArrayList<>();
        NGHApiService.OnWriteResultListener listener = (success, response) ->
                replies.add(success + " " + new String(response, StandardCharsets.UTF_8).replace('\u001F', ',').replace('\n', ';'));

        // The error code set on HubStandIn comes back as RUN_BIT's parameter.
        hub.errorCode = 2;
        host.service.launchAutoTest(listener);
        // Each call waits for its own reply before the next one is made, so the replies arrive in
        // call order.
        AppHost.waitFor("RUN_BIT", () -> replies.size() == 1);
        host.service.setDefaultSource(listener);
        AppHost.waitFor("SET_DEFAULT_SRC", () -> replies.size() == 2);
        host.service.clearAlert(7, listener);
        AppHost.waitFor("ALERT_CLEAR", () -> replies.size() == 3);
        host.service.repeatAlert(9, listener);
        AppHost.waitFor("ALERT_REPEAT", () -> replies.size() == 4);
        host.service.resetHub(listener);
        AppHost.waitFor("RESET", () -> replies.size() == 5);

        // clearAlert(7) and repeatAlert(9) echo their argument, SET_DEFAULT_SRC replies 1, and
        // RESET replies 0.
        assertEquals("[true RUN_BIT,2;, true SET_DEFAULT_SRC,1;, true ALERT_CLEAR,7;, true ALERT_REPEAT,9;, true RESET,0;]",
                replies.toString());
        host.close();
    }
}
