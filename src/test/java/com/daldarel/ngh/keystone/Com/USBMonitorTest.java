/*
 * Checks USBMonitor's USB permission path. A hub attached without permission must not reach
 * readyToConnect. Once the system's answer, with the grant, comes back through the PendingIntent
 * the monitor registered, the device is reported ready exactly once.
 */
package com.daldarel.ngh.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.daldarel.ngh.keystone.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {

    /** The PendingIntent that the monitor handed to the system with its permission request. */
    private static PendingIntent permissionRequest(Application app, int mutability) {
        Intent request = new Intent("com.daldarel.ngh.keystone.USB_PERMISSION").setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE | mutability);
    }

    @Test
    public void aHubAttachedWithoutPermissionIsReadyToConnectOnceTheUserGrantsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<UsbDevice> ready = new CopyOnWriteArrayList<>();
        USBMonitor monitor = new USBMonitor(app, new USBMonitor.OnDeviceListener() {
            public void onAttach(UsbDevice device) {}
            public void onDettach(UsbDevice device) {}
            public void onCancel(UsbDevice device) {}
            public void readyToConnect(UsbDevice device) {
                ready.add(device);
            }
            public void onUpdate() {}
        });
        monitor.register();
        UsbDevice hub = AppHost.hubDevice();
        // The device is put on the bus without permission, so the monitor has to ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(hub, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hub));
        AppHost.idle();
        // The attach broadcast alone must not make the hub ready while permission is missing.
        assertTrue(ready.isEmpty());

        // The system's dialog answers through that PendingIntent, adding the device and the grant
        PendingIntent request = permissionRequest(app, PendingIntent.FLAG_MUTABLE);
        if (request == null)
            request = permissionRequest(app, PendingIntent.FLAG_IMMUTABLE);
        // The fill-in intent supplies the device and the grant, as the system's dialog does when
        // the user allows access.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, hub).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHost.idle();
        // Exactly one readyToConnect call, with the same device.
        assertEquals(Collections.singletonList(hub), ready);
        // Unregisters the monitor so its receivers do not outlive the test.
        monitor.unregister();
    }
}
