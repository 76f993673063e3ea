package com.daldarel.ngh.keystone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.Lifecycle;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.FirstLayer.FirstLayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ngh.hub.HubStandIn;

/**
 * The host's part, done as Android would: the service created and its binder handed to the
 * activity's bindService, the activity set up, and the hub plugged in over USB.
 */
public class AppHost {
    /**
     * Static, so every hubDevice in the JVM gets its own bus path: /dev/bus/usb/001/1, then /2,
     * and so on.
     */
    private static int devices;
    /**
     * The last host built; the next constructor closes it.
     */
    private static AppHost running;
    public final Application app = RuntimeEnvironment.getApplication();
    public final NGHApiService service;
    public final ActivityController<FirstLayerActivity> controller;
    public final FirstLayerActivity activity;
    private UsbDevice device;
    private boolean closed;

    public AppHost() {
        // One app process at a time: the one before ends first.
        if (running != null)
            running.close();
        running = this;
        // A new process: the service's shared flags start as the app's first run sets them.
        NGHApiService.PAUSE_FULL_STATUS_COMMAND = false;
        NGHApiService.LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
        service = Robolectric.buildService(NGHApiService.class).create().get();
        // The activity's bindService gets this very service's binder, so the test and the screen
        // act on one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NGHApiService.class), service.onBind(null));
        // As on Android, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        controller = Robolectric.buildActivity(FirstLayerActivity.class).setup();
        activity = controller.get();
        // Runs what setup posted to the main looper before the host is handed out.
        idle();
    }

    /**
     * Ends the app as its notification's STOP action does, then destroys the activity, so that
     * its threads leave the USB bus and the main thread alone.
     */
    public void close() {
        // Runs once; both the next host's constructor and the test may call it.
        if (closed)
            return;
        closed = true;
        service.onStartCommand(new Intent(app, NGHApiService.class).setAction(NGHApiService.ACTION_STOP_SERVICE), 0, 0);
        // Runs what the stop posted to the main thread before the activity is torn down.
        idle();
        Lifecycle lifecycle = controller.get().getLifecycle();
        // Each step runs only if the activity is still in that state, since the stop may already
        // have taken it part of the way down.
        if (lifecycle.getCurrentState() == Lifecycle.State.RESUMED)
            controller.pause();
        if (lifecycle.getCurrentState() == Lifecycle.State.STARTED)
            controller.stop();
        if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED)
            controller.destroy();
    }

    /** Plugs a hub in on the USB bus, with permission, and returns its stand-in. */
    public HubStandIn plugHub() {
        device = hubDevice();
        HubStandIn hub = new HubStandIn().plugIn(device);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return hub;
    }

    /** A new hub on the USB bus, as Android describes it. */
    public static UsbDevice hubDevice() {
        // UsbDevice has no public constructor: this calls the hidden one, so the argument types
        // and order must match the Android SDK the tests run on.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/" + (++devices)),
                ClassParameter.from(int.class, 0x35D5), ClassParameter.from(int.class, 0x1001),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "NGH"), ClassParameter.from(String.class, "Hub"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader"),
                        ReflectionHelpers.newInstance(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader$Default"))),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /**
     * Plugs the hub in and waits past the first ten status updates, during which the activity
     * re-applies the selected profile to the hub. Asking for fast polling, as onResume does,
     * starts each next poll at once.
     */
    public HubStandIn connectHub() {
        HubStandIn hub = plugHub();
        // Counts all FULL_STATUS commands the hub has seen; next is a final copy for the lambda.
        for (int polls = 1; polls <= 12; polls++) {
            int next = polls;
            service.setStatusPollingFastRate();
            waitFor("status " + next, () -> hub.commands.stream().filter("FULL_STATUS"::equals).count() >= next);
        }
        // Lets the replies to the last poll reach the app before the hub is returned.
        pass(300);
        return hub;
    }

    public void unplugHub() {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        // device holds only the last hub plugged in, so only that one is removed.
        HubStandIn.pluggedAt(device).unplug();
    }

    /**
     * Lets time pass, on the clock the app reads as on the wall, running the work posted to the
     * main thread, until the condition holds; 10 s at most.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 500 rounds of 20 ms: 10 s at most.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                // The real sleep lets the app's worker threads run; idleFor then moves the looper
                // clock by the same 20 ms, so both clocks keep pace.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("timed out waiting for " + what);
    }

    /** Lets ms of time pass, as waitFor does. */
    public static void pass(int ms) {
        // The long multiply matters: ms * 1_000_000 as an int overflows past 2147 ms.
        long end = System.nanoTime() + ms * 1_000_000L;
        // Time passes in 20 ms steps, so at least ms elapse; 10000 ms or more times out.
        waitFor(ms + " ms", () -> System.nanoTime() > end);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG under target/screenshots and returns the file. */
    public File screenshot(String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out at the display size so the window draws full screen even if no
        // layout pass has run.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
