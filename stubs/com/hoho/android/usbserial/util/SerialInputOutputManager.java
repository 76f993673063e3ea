// Stand-in for usb-serial-for-android's SerialInputOutputManager (not served by any registry).
// FTDIManager only declares one and, when present, clears its listener and stops it.
package com.hoho.android.usbserial.util;

public class SerialInputOutputManager {

    public interface Listener {
    }

    public void setListener(Listener listener) {
    }

    /**
     * Empty here, while the library's stop ends the manager's running I/O loop.
     */
    public void stop() {
    }
}
