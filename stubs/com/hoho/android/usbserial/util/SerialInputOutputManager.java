// Stand-in for usb-serial-for-android's SerialInputOutputManager (not served by any registry).
// FTDIManager only declares one and, when present, clears its listener and stops it.
package com.hoho.android.usbserial.util;

public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private Listener mListener;
    private boolean mStopped;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }
}
