package com.daldarel.ngh.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.ResourceBusyException;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NGHCommunicationManagerTest {

    /** The serial link without a hub: it records what is handed to it for sending. */
    static class RecordingLink extends FTDIManager {
        final List<FCFrame> sent = new CopyOnWriteArrayList<>();
        boolean connected = true;

        RecordingLink() throws Exception {
            super(RuntimeEnvironment.getApplication(), null);
        }

        @Override
        public synchronized boolean isConnected() {
            return connected;
        }

        @Override
        public void insertFrameToSend(FCFrame frame) {
            sent.add(frame);
        }
    }

    RecordingLink link;
    NGHCommunicationManager manager;
    final List<Object[]> results = new CopyOnWriteArrayList<>();
    final NGHCommunicationManager.OnCommandResultListener recorder =
            (success, command, response) -> results.add(new Object[]{success, command, response});

    @Before
    public void setUp() throws Exception {
        link = new RecordingLink();
        // Each test's first command is sent right after the manager is built, before its worker
        // has begun to run.
        manager = new NGHCommunicationManager(RuntimeEnvironment.getApplication(), link);
    }

    /**
     * Waits, without moving the app's clock, for the worker to hand over that many frames and to
     * start the response timer, as it does right after.
     */
    private void awaitSent(int count) throws InterruptedException {
        for (int i = 0; i < 200 && link.sent.size() < count; i++)
            Thread.sleep(10);
        assertEquals(count, link.sent.size());
        Thread.sleep(50);
    }

    private void receive(String frame) {
        link.receiveCmdListener.onCommandReceived(new FCFrame(frame.replace('|', (char) 0x1F).replace('/', '\n').getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aResponseFinishesTheCommandAndNoneWithin400MsReportsFailure() throws Exception {
        FCFrame status = new FCFrame("FULL_STATUS");
        manager.sendCommandWithResponse(status, recorder);
        awaitSent(1);
        receive("\u0002HUB|30|1|0/\u0003");
        assertEquals(1, results.size());
        assertEquals(true, results.get(0)[0]);
        assertSame(status, results.get(0)[1]);

        manager.sendCommandWithResponse(new FCFrame("STATIC_INFORMATION"), recorder);
        awaitSent(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, results.size());
        assertEquals("STATIC_INFORMATION", ((FCFrame) results.get(1)[1]).getKeys().get(0));
        assertEquals(false, results.get(1)[0]);
        assertNull(results.get(1)[2]);
    }

    @Test
    public void aSecondCommandOfAPendingKeyIsRefusedButRailCommandsQueue() throws Exception {
        manager.sendCommandWithResponse(new FCFrame("FULL_STATUS"), recorder);
        try {
            manager.sendCommandWithResponse(new FCFrame("FULL_STATUS"), recorder);
            fail("a second FULL_STATUS was accepted");
        } catch (ResourceBusyException expected) {
            assertTrue(expected.getMessage().contains("already pending"));
        }
        manager.sendCommandWithResponse(new FCFrame("PAN_CONFIG_VBATT", 1, 1), recorder);
        manager.sendCommandWithResponse(new FCFrame("PAN_CONFIG_VBATT", 1, 0), recorder);
    }

    @Test
    public void moreThan20QueuedCommandsResetTheQueuesAndThrow() throws Exception {
        manager.sendCommandWithResponse(new FCFrame("FULL_STATUS"), recorder);
        awaitSent(1);
        for (int i = 0; i < 21; i++)
            manager.sendCommandWithResponse(new FCFrame("EUD_POWER_VBUS", i % 2), recorder);
        try {
            manager.sendCommandWithResponse(new FCFrame("EUD_POWER_VBUS", 1), recorder);
            fail("a 22nd queued command was accepted");
        } catch (ResourceBusyException expected) {
            assertTrue(expected.getMessage().contains("Too many"));
        }
        assertTrue(manager.mSendingQueue.isEmpty());
        // The jobs were dropped too: FULL_STATUS is no longer pending, and nobody was told
        manager.sendCommandWithResponse(new FCFrame("FULL_STATUS"), recorder);
        assertTrue(results.isEmpty());
    }

    @Test(expected = ResourceBusyException.class)
    public void aCommandWhileNotConnectedThrows() throws Exception {
        link.connected = false;
        manager.sendCommandWithResponse(new FCFrame("FULL_STATUS"), recorder);
    }

    @Test
    public void anAlertFrameWithSeveralKeysGoesToTheAlertListenerAndFinishesNothing() throws Exception {
        List<FCFrame> alerts = new CopyOnWriteArrayList<>();
        manager.setAlertListener(alerts::add);
        manager.sendCommandWithResponse(new FCFrame("RUN_BIT"), recorder);
        awaitSent(1);

        receive("\u0002ALERT|7/BATT|4/\u0003");
        assertEquals(1, alerts.size());
        assertEquals("BATT", alerts.get(0).getKeys().get(1));
        assertTrue(results.isEmpty());

        receive("\u0002ALERT|7/\u0003");
        assertEquals(1, alerts.size());
        assertEquals(1, results.size());

        // An alert leaves the next command's timeout running: its lost response still fails it
        manager.sendCommandWithResponse(new FCFrame("RESET"), recorder);
        awaitSent(2);
        receive("\u0002ALERT|7/BATT|4/\u0003");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, results.size());
        assertEquals(false, results.get(1)[0]);
    }
}
