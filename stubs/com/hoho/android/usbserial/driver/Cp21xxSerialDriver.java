// Stand-in for usb-serial-for-android's CP21xx driver (not served by any registry). Its single
// port carries bytes over the serial line to the hub stand-in plugged in for the same UsbDevice.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ngh.hub.HubStandIn;

public class Cp21xxSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new Cp21xxSerialPort();

    public Cp21xxSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class Cp21xxSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private HubStandIn mHub;

        /** The far end of the line; throws once that hub is no longer plugged in. */
        private HubStandIn hub() throws IOException {
            if (mConnection == null)
                throw new IOException("port not open");
            if (mHub == null || HubStandIn.pluggedAt(mDevice) != mHub)
                throw new IOException("device unplugged");
            return mHub;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null)
                throw new IOException("no connection");
            mConnection = connection;
            mHub = HubStandIn.pluggedAt(mDevice);
            hub();
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null)
                throw new IOException("already closed");
            mConnection = null;
        }

        @Override
        public boolean isOpen() {
            return mConnection != null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            hub().setLineParameters(baudRate, dataBits, stopBits, parity);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            hub().receive(src);
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            return hub().transmit(dest, timeout);
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            // purgeWriteBuffers is ignored here; the real CP21xx port also clears the device's
            // transmit buffer when it is set.
            if (purgeReadBuffers)
                hub().purgeOutput();
        }
    }
}
