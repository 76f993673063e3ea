/*
 * Keeps a USB serial link to one device, matched by USBMonitor's vendor and product IDs, and
 * carries FCFrame traffic over it. USBMonitor callbacks registered in the constructor drive
 * connect and disconnect; start registers the monitor, and destroy unregisters it and tears
 * everything down. A successful connect opens the first port of the CP21xx driver and starts two
 * threads. A WriteThread drains the queue filled by insertFrameToSend, and a ReadThread assembles
 * STX...ETX frames and hands each to the command listener as an FCFrame. Both threads share
 * m_running and lock on usbSerialPort, so a read and a write never use the port at once. The
 * command listener must be registered before the first frame arrives.
 */
package com.daldarel.ngh.keystone.Com;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.Utils;
import com.ftdi.j2xx.D2xxManager;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

class FTDIManager
{
    private static final String TAG = "FTDIManager";
    private static final boolean DEBUG = true;
    /**
     * Read-side limits. The frame buffer holds MAX_READ_BUFFER_SIZE bytes plus one, a partial
     * frame older than MAX_READ_TIMEOUT ms is dropped, and each port read fills at most
     * MAX_READ_SIZE bytes.
     */
    public static final int MAX_READ_BUFFER_SIZE = 2048;
    public static final int MAX_FRAME_SIZE = 1024;
    public static final int MAX_READ_TIMEOUT = 1000;
    public static final int MAX_READ_SIZE = 8192;

    private static final int READ_WAIT_MILLIS = 100; // 100mS wait when reading frames
    private static final int WRITE_WAIT_MILLIS = 100; // 100mS wait when writing frames

    private WeakReference<Context> mWeakContext;
    private UsbSerialPort usbSerialPort;
    private SerialInputOutputManager usbIoManager;
    /**
     * Shared run flag of both threads. connect clears it just before starting them and each thread
     * sets it when its run begins. disconnect, destroy or the read thread's error limit clear it
     * to end both loops.
     */
    private volatile boolean m_running;
    private boolean m_stopped;
    private volatile boolean destroyed;
    /**
     * Set only after connect has opened the port and started both threads. connect refuses a
     * second connection while it is true, and insertFrameToSend rejects frames while it is false.
     */
    private volatile boolean isDeviceconnected;

    private WriteThread m_writeThread;
    private ReadThread m_readThread;
    /**
     * Serialized frames waiting to be written, guarded by a lock on the list itself; each connect
     * replaces it with a new empty queue.
     */
    private List<byte[]> m_sendBuffer;

    USBMonitor mUSBMonitor;
    private final String ACTION_USB_PERMISSION = "com.daldarel.ngh.keystone.USB_PERMISSION_FTDI";
    OnDeviceListener listener;

    OnCmdReadListener receiveCmdListener;

    private enum UsbPermission { Unknown, Requested, Granted, Denied }
    /**
     * Lets connect request permission only once; after the first request it stays Requested, so
     * later failed opens only log.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;

    public FTDIManager(Context ctx, OnDeviceListener deviceListener) throws D2xxManager.D2xxException
    {
        if(DEBUG) Log.v(TAG,"USBMonitor:Constructor");
        try {
            mWeakContext = new WeakReference<>(ctx);
            destroyed = false;
            isDeviceconnected = false;
            listener = deviceListener;

            // Passes attach, detach and cancel on to the caller's listener, with detach first
            // tearing down the connection; readyToConnect goes straight to connect.
            mUSBMonitor = new USBMonitor(ctx, new USBMonitor.OnDeviceListener() {

                @Override
                public void onAttach(UsbDevice device) {
                    listener.onAttach(device);
                }

                @Override
                public void readyToConnect(UsbDevice device) {
                    connect(device);
                }

                @Override
                public void onDettach(UsbDevice device) {
                    disconnect(device);
                    listener.onDettach(device);
                }

                // connect is tried on every device and itself ignores other IDs, or any device
                // while one is connected. Once a matching device is seen, deviceAvailable stays
                // true for the rest of the loop. If none matches, including an empty list, the
                // connection is torn down.
                @Override
                public void onUpdate() {
                    boolean deviceAvailable = false;
                    List<UsbDevice> usbDeviceList = mUSBMonitor.getDevicesList();
                    for (UsbDevice dev : usbDeviceList) {
                        if (deviceAvailable || (dev.getVendorId() == USBMonitor.VENDOR_ID && dev.getProductId() == USBMonitor.PRODUCT_ID))
                            deviceAvailable = true;
                        else
                            deviceAvailable = false;
                        try {
                            connect(dev);
                        } catch (Exception e) {
                            Log.e(TAG, "USBMonitor:Error connecting to device : " + e);
                        }
                    }

                    if (!deviceAvailable)
                        disconnect();

                    listener.onUpdate();
                }

                @Override
                public void onCancel(UsbDevice device) {
                    listener.onCancel(device);
                }
            });
            if(DEBUG) Log.v(TAG, "USBMonitor:mUsbManager=");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the monitor on every call but tears down only once. The 100 ms pause equals one
     * read wait, giving a read in progress time to return before the port is closed. The threads
     * are then interrupted in case they are still waiting.
     */
    public void destroy()
    {
        Log.i(TAG, "destroy:");
        unregisterUSB();
        if (!destroyed)
        {
            destroyed = true;
            isDeviceconnected = false;
            m_running = false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (usbIoManager != null) {
                usbIoManager.setListener(null);
                usbIoManager.stop();
            }
            usbIoManager = null;
            try {
                if (usbSerialPort != null) {
                    usbSerialPort.close();
                }
            } catch (IOException ignored) {}
            usbSerialPort = null;
            if (m_readThread != null)
                m_readThread.interrupt();
            if (m_writeThread != null)
                m_writeThread.interrupt();
        }
    }

    public void registerUSB(){
        if(mUSBMonitor!=null){
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB(){
        if(mUSBMonitor!=null){
            mUSBMonitor.unregister();
        }
    }

    public UsbManager getUSBManager(){
        return mUSBMonitor.getUSBManager();
    }

    public List<UsbDevice> getDevicesList(){
        return mUSBMonitor.getDevicesList();
    }

    public interface OnDeviceListener{
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onCancel(UsbDevice device);
        void onUpdate();
        void onDisconnect();
        void onConnect(UsbDevice device);
    }

    public void registerCmdReceiveListener(OnCmdReadListener receiveCmdListener) {
        this.receiveCmdListener = receiveCmdListener;
    }

    public interface OnCmdReadListener{
        void onCommandReceived(FCFrame frame);
    }

    public void start() {
            registerUSB();
    }

    /**
     * Maps only the USBMonitor vendor and product IDs to the CP21xx driver, so probeDevice returns
     * null for any other device.
     */
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(USBMonitor.VENDOR_ID, USBMonitor.PRODUCT_ID, Cp21xxSerialDriver.class);
        return new UsbSerialProber(customTable);
    }

    /**
     * Opens the link only while the context is alive, the device has the expected IDs and nothing
     * is connected; otherwise it returns quietly. It throws IllegalStateException after destroy,
     * which onUpdate catches per device but readyToConnect does not.
     */
    public synchronized void connect(UsbDevice d2xxDevice) throws IllegalStateException
{
    if (destroyed) {
        throw new IllegalStateException("already destroyed");
    }
    Log.i(TAG, "register:");

    Context context = mWeakContext.get();
    if (context != null && d2xxDevice.getVendorId() == USBMonitor.VENDOR_ID && d2xxDevice.getProductId() == USBMonitor.PRODUCT_ID && !isDeviceconnected) {

        // Find the driver for the attached device.
        try {
            UsbSerialProber prober = getCustomProber();
            UsbSerialDriver driver = prober.probeDevice(d2xxDevice);
            if (driver == null) {
                Log.e(TAG, "connection failed: no driver for device");
                return;
            }

            usbSerialPort = driver.getPorts().get(0);
            UsbDeviceConnection usbConnection = getUSBManager().openDevice(driver.getDevice());
            // On the first failed open without permission, the user is asked through a broadcast
            // PendingIntent and connect returns without retrying. Android 12 and later require a
            // mutability flag on it, and FLAG_IMMUTABLE exists from API 23.
            if (usbConnection == null && usbPermission == UsbPermission.Unknown && !getUSBManager().hasPermission(driver.getDevice())) {
                usbPermission = UsbPermission.Requested;
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mWeakContext.get(), 0, new Intent(ACTION_USB_PERMISSION), flags);
                getUSBManager().requestPermission(driver.getDevice(), usbPermissionIntent);
                return;
            }

            if (usbConnection == null) {
                if (!getUSBManager().hasPermission(driver.getDevice()))
                    Log.e(TAG, "connection failed: permission denied");
                else
                    Log.e(TAG, "connection failed: open failed");
                return;
            }

            if (usbConnection != null) {
                usbSerialPort.open(usbConnection);
                // 115200 baud, 8 data bits, 1 stop bit, parity 0, which is no parity in this
                // library.
                usbSerialPort.setParameters(115200, 8, 1, 0);

                Log.e(TAG, "connected");
                // The queue is created before the threads start, and isDeviceconnected is set
                // last. insertFrameToSend checks that flag first, so it never reaches a queue this
                // connect has not yet made.
                m_running = false;
                m_stopped = false;
                m_sendBuffer = new LinkedList<>();
                m_readThread = new ReadThread();
                m_writeThread = new WriteThread();
                m_readThread.start();
                m_writeThread.start();
                isDeviceconnected = true;
                listener.onConnect(d2xxDevice);
            } else {
                Log.e(TAG, "connect: device null");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error connecting to device " + e.getMessage());
            // A port opened before the failure is closed again, so that a later connect can open it.
            try {
                if (usbSerialPort != null)
                    usbSerialPort.close();
            } catch (IOException ignored) {}
        }
    }
}

    /**
     * Clears the flags, closes and releases the port, interrupts both threads, resets the
     * monitor's permission lookup and calls onDisconnect. It does nothing once the context has
     * been collected, and any exception is logged, not thrown.
     */
    public synchronized void disconnect() throws IllegalStateException
{
    Log.i(TAG, "disconnect:");
    Context context = mWeakContext.get();
    if (context != null) {
        try {
            isDeviceconnected = false;
            // Clearing m_running ends the loops of both threads. They are interrupted too, so they
            // end even when a new connection has set m_running again.
            m_running = false;
            if (usbIoManager != null) {
                usbIoManager.setListener(null);
                usbIoManager.stop();
            }
            usbIoManager = null;
            try {
                if (usbSerialPort != null) {
                    usbSerialPort.close();
                }
            } catch (IOException ignored) {
            }
            usbSerialPort = null;

            if (m_readThread != null)
                m_readThread.interrupt();
            if (m_writeThread != null)
                m_writeThread.interrupt();
            mUSBMonitor.resetPermissionLookup();
            listener.onDisconnect();
        } catch (Exception e) {
            Log.w(TAG,e);
        }
    }
}

    public synchronized void disconnect(UsbDevice device) throws IllegalStateException
{
    Log.i(TAG, "disconnect:");

    // The full disconnect runs only for the known device, and only while it is connected.
    if (device.getVendorId() == USBMonitor.VENDOR_ID && device.getProductId() == USBMonitor.PRODUCT_ID && isDeviceconnected) {
        disconnect();
}
}


    public synchronized boolean isConnected() {
        return (!destroyed && isDeviceconnected);
    }

    /**
     * Serializes the frame now and queues its bytes, so frames go out in call order. An encoding
     * failure is logged and nothing is queued.
     */
    public void insertFrameToSend(FCFrame frame)
{
    if (!isDeviceconnected) {
        // app should have checked isConnected();
        throw new IllegalStateException("hub not connected");
    }
    synchronized (m_sendBuffer) {
        try {
            m_sendBuffer.add(frame.serializeFrame());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}

    /*******************************************************************************************************************************
     * WRITE THREAD
     *******************************************************************************************************************************/

    private class WriteThread extends Thread
    {
        private void sendFrame(byte[] frame)
        {
            int failed;
            // The port lock is shared with the read thread, so a write waits for a pending read,
            // which can take up to READ_WAIT_MILLIS.
            // A port that disconnect has already cleared fails the send like a write error.
            try {
                synchronized (usbSerialPort) {
                    usbSerialPort.write(frame, WRITE_WAIT_MILLIS);
                    failed = 0;
                }
            }catch (Exception ignored) {
                failed = 1;
            }
            if (failed != 0)
            {
                if (DEBUG) Log.e(TAG,"Could not send frame");
            }
            else
            {
                Log.i(TAG,"Frame sent " + new String(frame, StandardCharsets.UTF_8));
                if (DEBUG) postOutgoingFrameEvent(frame);
            }
        }

    private void postOutgoingFrameEvent(byte[] frame)
    {
    }

    public void run()
    {
        byte[] sendFrame;
        m_running = true;
        // Sends one queued frame per pass in FIFO order, sleeping 2 ms between passes, until
        // m_running is cleared or disconnect interrupts this thread.
        while (m_running && !isInterrupted())
        {
            sendFrame = null;
            // send a frame if there is one to send
            synchronized (m_sendBuffer)
            {
                if (m_sendBuffer.size() > 0)
                {
                    sendFrame = m_sendBuffer.remove(0);
                }
            }

            if (sendFrame != null)
            {
                sendFrame(sendFrame);
            }

            SystemClock.sleep(2);
        }
    }

}

    /*******************************************************************************************************************************
     * READ THREAD
     *******************************************************************************************************************************/

    private class ReadThread extends Thread
{
    /**
     * Scratch buffer for one port read, zeroed before each read; numBytesRead holds that read's
     * byte count in a one-element array.
     */
    byte[] readBuffer = new byte[MAX_READ_SIZE];
    int[] numBytesRead = {0};

    /**
     * Runs on the read thread, so the listener's work delays the next port read. The bytes still
     * carry STX and ETX, which the FCFrame constructor removes.
     */
    private void postIncomingFrameEvent(byte[] newRcvFrame) {
        FCFrame frame = new FCFrame(newRcvFrame);
        receiveCmdListener.onCommandReceived(frame);
    }

    /**
     * A frame starts at STX only when the buffer is empty, grows by every byte while inFrame, and
     * ends at an ETX once more than two bytes are held; bytes outside a frame are dropped.
     * Example: 02 41 0A 03 completes a 4-byte frame. In 02 41 03, the ETX arrives with only two
     * bytes held and is kept as data.
     */
    public void run()
    {
        int totalBytesInBuffer;
        boolean needPurge;
        boolean inFrame;
        int loopcount;
        long startTime;
        long elapsedTime;

        byte[] data;

        m_running = true;

        // One byte larger than MAX_READ_BUFFER_SIZE, so an ETX can still be stored when the buffer
        // already holds that many bytes.
        byte frame[] = new byte[MAX_READ_BUFFER_SIZE + 1];

        for( int i = 0; i < MAX_FRAME_SIZE; i++ )
            frame[i] = 0;

        // Each exception in the loop takes one off, and the thread stops when this drops below
        // zero, on the eleventh exception. Successful reads do not restore it.
        loopcount = 10;
        needPurge = true;
        totalBytesInBuffer = 0;
        inFrame = false;
        startTime = 0;
        elapsedTime = 0;

        Log.i(TAG, "Read Thread started");

        while (m_running && !isInterrupted())
        {
            try
            {

                if (usbSerialPort != null && usbSerialPort.isOpen())
                {

                    // Purged once after the thread starts, dropping whatever the port held before
                    // this connection began reading.
                    if (needPurge)
                    {
                        usbSerialPort.purgeHwBuffers(true, true);
                        needPurge = false;
                    }

                    numBytesRead[0] = 0;

                    for( int i = 0; i < MAX_READ_SIZE; i++ )
                        readBuffer[i] = 0;

                    // The port lock keeps the write thread out during the read. On an IOException
                    // the link is torn down from here; numBytesRead stays 0, and the loop ends
                    // because disconnect cleared m_running and interrupted this thread.
                    synchronized (usbSerialPort) {
                        try {
                            numBytesRead[0] = usbSerialPort.read(readBuffer, READ_WAIT_MILLIS);
                        } catch (IOException e) {
                            Log.i(TAG, "connection lost: " + e.getMessage());
                            disconnect();
                        }
                    }
                }

                if ( numBytesRead[0] > 0 )
                {

                    for( int i = 0; i < numBytesRead[0]; i++ )
                    {

                        // Elapsed time is updated only as bytes arrive, so a stalled partial frame
                        // is caught on the next byte, not when the timeout passes.
                        if (startTime>0)
                            elapsedTime = System.currentTimeMillis()-startTime;

                        if( totalBytesInBuffer == 0 && readBuffer[i] == FCFrame.FC_FRAME_STX )
                        {
                            inFrame = true;
                            frame[totalBytesInBuffer] = readBuffer[i];
                            totalBytesInBuffer += 1;
                            startTime = System.currentTimeMillis();
                        }
                        else if( totalBytesInBuffer > 2 && readBuffer[i] == FCFrame.FC_FRAME_ETX )
                        {
                            frame[totalBytesInBuffer] = readBuffer[i];
                            totalBytesInBuffer += 1; // increment for the ETX byte

                            // got a complete frame
                            data = new byte[totalBytesInBuffer];
                            for (int s = 0; s < totalBytesInBuffer; s++)
                            {
                                data[s] = frame[s];
                            }
                            Log.i(TAG,"Elapsed time : " + elapsedTime);
                            postIncomingFrameEvent(data);

                            // reset buffer
                            for( int s = 0; s < MAX_FRAME_SIZE; s++ )
                                frame[s] = 0;

                            totalBytesInBuffer = 0;
                            startTime = 0;
                            elapsedTime = 0;
                            inFrame = false;
                        }
                        else if ((totalBytesInBuffer >= MAX_READ_BUFFER_SIZE || elapsedTime > MAX_READ_TIMEOUT) && readBuffer[i]!= FCFrame.FC_FRAME_ETX)
                        {
                            Log.i(TAG,"Got bad end of frame with frameLen 0 " +
                                    "last byte " + Utils.byteToHex(readBuffer[i]) +
                                    " totalBytesInBuffer " + totalBytesInBuffer +
                                    " elapsedTime " + elapsedTime + " frame " + Utils.byteArrayToHex(frame));

                            usbSerialPort.purgeHwBuffers(true, true);
                            for( int s = 0; s < MAX_FRAME_SIZE; s++ )
                                frame[s] = 0;
                            totalBytesInBuffer = 0;
                            inFrame = false;
                            startTime = 0;
                            elapsedTime = 0;
                        }
                        else
                        {
                            if( inFrame )
                            {
                                frame[totalBytesInBuffer] = readBuffer[i];
                                totalBytesInBuffer += 1;
                            }
                        }
                    }
                }
                else if (numBytesRead[0] < 0) {
                    Log.e(TAG, "Read Thread error");
                    usbSerialPort.purgeHwBuffers(true, true);

                } else {
                    // nothing read, wait briefly before polling again
                    SystemClock.sleep(2);
                }
            }
            catch (Exception e)
            {
                    loopcount--;
                    Log.i(TAG, "Read Thread exception");
                    Logger.getInstance().logError(TAG, "Exception Read Thread => " + Log.getStackTraceString(e));
                    e.printStackTrace();
                    if (loopcount < 0)
                    {
                        Log.i(TAG, "Stopping Read Thread");
                        m_running = false; // we have tried to recover our usb device and nothing works
                    }
                }
        }

        Log.i(TAG, "Read Thread stopped");
        m_stopped = true;
    }
}

}
