/*
 * Runs a foreground Android service that drives a USB hub through FTDIManager and
 * NGHCommunicationManager, keeps the hub's latest state in mHub, and offers hub commands to
 * in-process callers and, through the AIDL LocalBinder, to other apps. onCreate builds the
 * managers and routes FTDI attach, detach, connect and disconnect events to the registered
 * OnDeviceListener; startWorking then starts FTDI and a PollingThread that keeps requesting static
 * information and full status. Each command method wraps a named FCFrame, sends it with
 * sendCommandWithResponse, and in its callback either updates mHub and fires onStatusUpdate or
 * passes the raw reply bytes to the caller's OnWriteResultListener. The static pause flag and
 * timestamp let the battery alert command hold back status polling for a 5000 window. destroy,
 * also reached from the notification's STOP action, closes logging, stops FTDI and interrupts the
 * poller.
 */
package com.daldarel.ngh.keystone.Com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.ResourceBusyException;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.daldarel.ngh.keystone.Com.NGHCommunicationManager.OnCommandResultListener;
import com.daldarel.ngh.keystone.FirstLayer.FirstLayerActivity;
import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.Logs.LogsManager;
import com.daldarel.ngh.keystone.R;
import com.daldarel.ngh.keystone.Utils;
import com.ftdi.j2xx.D2xxManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NGHApiService extends Service {
    private static final String TAG = "NGHApiService";
    /**
     * Gates the per-command Log.i and Log.e calls below; the Logger.getInstance() debug lines and
     * the untagged Log.i calls are not gated by it.
     */
    private static final boolean DEBUG = true;
    /**
     * Poll period in milliseconds, since PollingThread hands a hundredth of it to
     * SystemClock.sleep; it is also the base of the 1500 minimum in setStatusPollingRate.
     */
    private static final int POLLING_FAST = 1000;
    /**
     * Longer poll period chosen by setStatusPollingSlowRate, giving 20 ms per sleep step instead
     * of 10.
     */
    private static final int POLLING_SLOW = 2000;
    /**
     * Set by setBattAlertLevel just before sending and cleared when its reply arrives or when
     * getFullStatus sends; while it is set and the last status send is within 5000, getFullStatus
     * neither sends nor accepts replies.
     */
    public static boolean PAUSE_FULL_STATUS_COMMAND = false;
    /**
     * Time of the last FULL_STATUS send, read by both pause checks in getFullStatus; it starts
     * 100000 back from the class-load time, well outside the 5000 window those checks use.
     */
    private static long LAST_FULL_STATUS_COMMAND = Utils.getDatetime() - 100000L;
    /**
     * Stamped with Utils.getDatetime() just before every configuration command is sent, including
     * sends that then fail with ResourceBusyException.
     */
    public static long LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();

    //this is an integer used to identify the notification of the foreground service
    private static int FOREGROUND_ID = 1337;
    /**
     * Used as both the id and the visible name of the notification channel in onStartCommand.
     */
    public static String CHANNEL_ID = "NGH_NOTIFICATION_CHANNEL_ID";
    /**
     * Action set on the intent behind the notification's STOP button; onStartCommand checks for
     * it, and it is also broadcast so other components learn the service is closing.
     */
    public static String ACTION_STOP_SERVICE = "com.daldarel.ngh.keystone.NGH_ACTION_STOP_SERVICE";

    /**
     * Owns the USB link; its constructor can throw D2xxException, in which case onCreate leaves
     * every later field null.
     */
    FTDIManager mFTDIManager;
    /**
     * Queues command frames and matches replies to them; built from mFTDIManager, so it exists
     * only if the FTDI setup in onCreate succeeded.
     */
    NGHCommunicationManager mNGHCommunicationManager;
    /**
     * Non-null exactly while logging is on; setLoggerState creates and closes it, and status
     * callbacks check it before passing mHub on.
     */
    LogsManager mLogsManager;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the main
     * thread that runs onCreate.
     */
    Handler handler;
    /**
     * Latest known hub state, filled by command callbacks; onDisconnect replaces it with a fresh
     * NGHDevice so old readings don't carry over to the next hub.
     */
    public NGHDevice mHub;
    /**
     * Single device listener set by setDeviceListener; a later call replaces the earlier one.
     */
    OnDeviceListener listener;
    /**
     * Volatile so that destroy's once-only guard sees writes from any thread that calls it.
     */
    private volatile boolean destroyed;
    private PollingThread mPollingThread;

    /**
     * Last list fetched from FTDIManager; updateEventReceived compares the old and new references
     * to decide whether to post a refresh.
     */
    List<UsbDevice> usbList;
    /**
     * Read by PollingThread on every sleep step, so a new value applies from the next step without
     * restarting the thread.
     */
    private int pollingWaitTimeMs = POLLING_FAST;
    /**
     * One binder instance is returned to every client from onBind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder handed to clients: in-process callers can use getService() to reach the service
     * object, while other processes go through the AIDL methods, which check the hub link, send
     * the command, and report the reply to an IRemoteServiceCallback.
     */
    public class LocalBinder extends NGHApiAIDLInterface.Stub {
        private static final String TAG = "AIDLStubImpl";
        private static final boolean DEBUG = true;
        /**
         * Returns the enclosing service; useful only to clients in the same process, since a
         * remote client holds a proxy rather than this object.
         */
        public NGHApiService getService() {return NGHApiService.this;}

        @Override
        public String getHubStatusAIDL() throws RemoteException {
            if(DEBUG) Log.i(TAG, "getHubStatusAIDL: ");
            String data = "not connected";
            if(isHubConnected()) {
                data = mHub.serialize();
            }
            return data;
        }

        @Override
        public boolean setEUDPowerVBattAIDL(int value, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setEUDPowerVBattAIDL: "+value);
            if(!isHubConnected()) {
                return false;
            }
            // The wire value is shifted by one to index EudPowerControl.values(): -1 becomes index
            // 0 (NONE), 0 becomes DISABLED and 1 becomes ENABLED; a value of 2 gives index 3,
            // which equals the length of three and is refused. Reordering the enum constants would
            // change this mapping.
            if(value + 1 < 0 || value + 1 >= EudPowerControl.values().length) {
                return false;
            }
            EudPowerControl eudPowerControl = EudPowerControl.values()[value + 1];
            // Uses the listener overload, which passes the raw reply bytes to the callback but
            // does not update mHub from them.
            setEUDPowerVBatt(eudPowerControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setEUDPowerVBattAIDL: "+success+" response: "+new String(payload, StandardCharsets.UTF_8));
                    try {
                        // A RemoteException here, for example when the calling app has died, is
                        // logged and dropped; the command has already run on the hub.
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setEUDPowerVBattAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setEUDPowerVBusAIDL(int value, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setEUDPowerVBusAIDL: "+value);
            if(!isHubConnected()) {
                return false;
            }
            if(value + 1 < 0 || value + 1 >= EudPowerControl.values().length) {
                return false;
            }
            EudPowerControl eudPowerControl = EudPowerControl.values()[value + 1];
            setEUDPowerVBus(eudPowerControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setEUDPowerVBusAIDL: "+success);
                    try {
                        // The payload is the raw reply, or an empty array when no reply frame came
                        // back.
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setEUDPowerVBusAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setPanVBattAIDL(int pan, int value, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setPanVBattAIDL: "+pan+" -> "+value);
            if(!isHubConnected()) {
                return false;
            }
            if(value + 1 < 0 || value + 1 >= PanPortConfigControl.values().length) {
                return false;
            }
            PanPortConfigControl panConfig = PanPortConfigControl.values()[value + 1];
            // This overload also stores the reply in mHub and fires onStatusUpdate on the device
            // listener before calling back.
            setPanPortConfigVBatt(pan, panConfig, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setPanVBattAIDL: "+success);
                    try {
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setPanVBattAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setPanVBusAIDL(int pan, int value, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setPanVBusAIDL: "+pan+" -> "+value);
            if(!isHubConnected()) {
                return false;
            }
            if(value + 1 < 0 || value + 1 >= PanPortConfigControl.values().length) {
                return false;
            }
            PanPortConfigControl panConfig = PanPortConfigControl.values()[value + 1];
            setPanPortConfigVBus(pan, panConfig, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setPanVBusAIDL: "+success);
                    try {
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setPanVBusAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setPrimarySourceAIDL(int source, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setPrimarySourceAIDL: "+source);
            if(!isHubConnected()) {
                return false;
            }
            setPrimarySource(source, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setPrimarySourceAIDL: "+success);
                    try {
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setPrimarySourceAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setBattAlertLevelAIDL(int level, int threshold, int action, final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "setBattAlertLevelAIDL: "+level+" -> "+threshold+" - "+action);
            if(!isHubConnected()) {
                return false;
            }
            // Sending this command raises the status-polling pause until its reply arrives, so a
            // full-status reply in that window is dropped.
            setBattAlertLevel(level, threshold, action, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult setBattAlertLevelAIDL: "+success);
                    try {
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error setBattAlertLevelAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean resetHubAIDL(final IRemoteServiceCallback callback) throws RemoteException {
            if(DEBUG) Log.i(TAG, "resetHubAIDL: ");
            if(!isHubConnected()) {
                return false;
            }
            resetHub(new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] payload) {
                    if(DEBUG) Log.i("AIDL", "onResult resetHubAIDL: "+success);
                    try {
                        callback.valueChanged(success, payload);
                    } catch (RemoteException e) {
                        if(DEBUG) Log.e("AIDL", "Error resetHubAIDL: "+e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
    }

    /**
     * Ignores its argument and does no setup; all setup happens in onCreate.
     */
    public NGHApiService(Context ctx) {

    }

    /**
     * Public no-argument constructor that Android uses to instantiate the service.
     */
    public NGHApiService() {

    }

    /**
     * Reads mHub without checking the link, so a disconnected hub yields the fresh, empty
     * NGHDevice that onDisconnect installs.
     */
    public String getSerializedHub(){
        return mHub.serialize();
    }

    /**
     * Callbacks for USB device changes and hub state; onUpdate can arrive on the main thread
     * through the handler or directly on the thread that delivered the FTDI event.
     */
    public interface OnDeviceListener {
        void onUpdate(List<UsbDevice> usbList);
        void onAttach(UsbDevice d);
        void onDettach(UsbDevice d);
        void onCancel(UsbDevice d);
        void onConnect(UsbDevice d);
        void onDisconnect();
        void onStatusUpdate();
    }
    /**
     * Result of one write command: success as reported by the communication manager, and the raw
     * reply bytes, empty when there was no reply.
     */
    public interface OnWriteResultListener {
        void onResult(boolean success, byte[] response);
    }
    /**
     * Power switch state; value is the number put in the command frame, and NONE carries -1.
     */
    public enum EudPowerControl {
        NONE(-1),
        DISABLED(0),
        ENABLED(1);
        public int value;
        EudPowerControl(int value) {
            this.value = value;
        }
        /**
         * Maps a number back to a constant; anything other than 0 or 1, such as 5 or -1, gives
         * NONE.
         */
        public static EudPowerControl getObject(int value) {
            switch (value){
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
                default:
                    return NONE;
            }
        }
    }
    /**
     * Same three-state shape as EudPowerControl, used for per-pan port settings and for the AIDL
     * plus-one index.
     */
    public enum PanPortConfigControl {
        NONE(-1),
        DISABLED(0),
        ENABLED(1);
        public int value;
        PanPortConfigControl(int value) {
            this.value = value;
        }
        /**
         * Returns NONE for any value other than 0 or 1.
         */
        public static PanPortConfigControl getObject(int value) {
            switch (value){
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
                default:
                    return NONE;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind:");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again later.
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate:");
        try {
            destroyed = false;
            // Created first because the communication manager below is built on top of it; the
            // callbacks registered here all read usbList and listener, which may be null until
            // set.
            mFTDIManager = new FTDIManager(getApplication().getApplicationContext(), new FTDIManager.OnDeviceListener() {
                @Override
                public void onUpdate() {
                    // Re-reads the list before telling the listener, so it sees the fresh usbList.
                    updateEventReceived();
                    if(listener!=null){
                        listener.onUpdate(usbList);
                    }
                }
                @Override
                public void onAttach(UsbDevice d) {
                    // Attach, detach and cancel events are ignored until onCreate has read the
                    // first device list into usbList.
                    if(d!=null && usbList!=null ) {
                        updateEventReceived();
                        if (listener != null) {
                            listener.onAttach(d);
                        }
                    }
                }
                @Override
                public void onDettach(UsbDevice d) {
                    if(d!=null && usbList!=null ) {
                        updateEventReceived();
                        if (listener != null) {
                            listener.onDettach(d);
                        }
                    }
                }
                @Override
                public void onCancel(UsbDevice d) {
                    if(d!=null && usbList!=null ) {
                        updateEventReceived();
                        if (listener != null) {
                            listener.onCancel(d);
                        }
                    }
                }
                @Override
                public void onConnect(UsbDevice d) {
                    if (listener != null) {
                        listener.onConnect(d);
                    }
                    // Both queues are cleared on connect so requests or replies from an earlier
                    // link are not matched against the new device.
                    mNGHCommunicationManager.resetRequestsQueue();
                    mNGHCommunicationManager.resetResponsesQueue();
                    if(mNGHCommunicationManager!=null){
                        mNGHCommunicationManager.resetResponsesQueue();
                    }
                }

                @Override
                public void onDisconnect() {
                    // Discards the old hub state; the polling thread sees softwareVersion as null
                    // again and goes back to requesting static information.
                    mHub = new NGHDevice();
                    mNGHCommunicationManager.resetRequestsQueue();
                    mNGHCommunicationManager.resetResponsesQueue();
                    listener.onDisconnect();
                }
            });
            // Shares the FTDI manager, so every command goes over the USB link opened above.
            mNGHCommunicationManager = new NGHCommunicationManager(getApplication().getApplicationContext(), mFTDIManager);
            handler = new Handler();
            mHub = new NGHDevice();
            // Created but not started; startWorking starts it once.
            mPollingThread = new PollingThread();
            // Fills usbList so attach and detach events are handled from now on.
            updateDevicesList();
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, so the intent
        // and its action are checked before comparing.
        if(intent != null && intent.getAction() != null && ACTION_STOP_SERVICE.equals(intent.getAction())){
            Log.d(TAG, "called to cancel service");
            stopForeground(true);
            // The stop path tears down right away: the foreground notification is removed, the
            // service asks to stop, other components are told, and destroy releases USB and the
            // poller.
            stopSelf();

            /**
             * send an intent to allow other components to react on the service being closed
             */
            sendBroadcast(new Intent(ACTION_STOP_SERVICE));

            destroy();

            return super.onStartCommand(intent, flags, startId);
        }

        String channelId = "";
        // Notification channels exist only from Android O; on older versions channelId stays empty
        // and the builder ignores it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(getApplicationContext(), CHANNEL_ID, CHANNEL_ID);
        }

        Notification notification = buildNotification(getApplicationContext(), channelId);
        startForeground(FOREGROUND_ID, notification);

        // From Android Q the foreground call passes the special-use service type.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // special use foreground service type
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }else{
            startForeground(FOREGROUND_ID, notification);
        }

        // Asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    /**
     * create the notification channel used by the foreground service
     * @param context android context
     * @param channelId chanel id for notification
     * @param channelName chanel name for notification
     * @return the channel id
     */
    private String createNotificationChannel(Context context, String channelId, String channelName) {
        // Low importance keeps the channel silent; creating a channel that already exists with the
        // same id does not make a second one.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * describe the notification that will be used on the foreground for the service
     * @param context android context
     * @param channelId chanel id for notification
     * @return the notification itself
     */

    private Notification buildNotification(Context context, String channelId) {
        // Targets this service, so pressing STOP comes back to onStartCommand with
        // ACTION_STOP_SERVICE set.
        Intent stopMainTaskIntent = new Intent(context, NGHApiService.class);
        stopMainTaskIntent.setAction(ACTION_STOP_SERVICE);

        int pendingIntentFlags = 0;
        // FLAG_IMMUTABLE only exists from API 23; below that no flags are passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        // The service intent and the activity intent both use request code 0, but being of
        // different kinds (service and activity) they don't replace each other.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, stopMainTaskIntent, pendingIntentFlags);

        // Tapping the notification body opens FirstLayerActivity; only the STOP action stops the
        // service.
        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, new Intent(context, FirstLayerActivity.class), pendingIntentFlags);
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle("Service is running in background")
                .setContentText("Expand notification to close application")
                .setSmallIcon(R.mipmap.ngh_logo2)
                .setContentIntent(pendIntent)
                .setTicker("Application is active")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(new NotificationCompat.Action(
                        R.mipmap.ngh_logo2,
                        "STOP",
                        pendingIntent
                ))
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText("Click STOP to close application")
                ).build();
    }

    /**
     * Starts USB work and polling; it relies on onCreate having built the managers and the thread.
     */
    public void startWorking() {
        mFTDIManager.start();
        mNGHCommunicationManager.resetResponsesQueue();
        // A Thread can be started only once, so the isAlive check keeps a second call from
        // starting it while it is still running.
        if(!mPollingThread.isAlive()){
            mPollingThread.start();
        }
        // Switches to the fast period and cuts short any wait in progress, so the first poll comes
        // without delay.
        setStatusPollingFastRate();
    }

    /**
     * Tears everything down once; the destroyed flag makes later calls do nothing, for example
     * when the stop action has already run it.
     */
    public void destroy() {
        Log.i(TAG, "destroy:");
        if(!destroyed) {
            destroyed = true;
            setLoggerState(false);
            mFTDIManager.destroy();
            // Ends the polling loop at its next isInterrupted check.
            mPollingThread.interrupt();

            super.onDestroy();
        }
    }

    /**
     * Does nothing if onCreate failed to build the communication manager.
     */
    public void setAlertListener(NGHCommunicationManager.OnAlertListener _listener) {
        if(mNGHCommunicationManager != null) {
            mNGHCommunicationManager.setAlertListener(_listener);
        }
    }

    public void setDeviceListener(OnDeviceListener _listener) {
        this.listener = _listener;
    }

    public List<UsbDevice> getDevices() {
        return usbList;
    }

    /**
     * Replaces usbList with whatever list object FTDIManager returns.
     */
    private void updateDevicesList(){
        usbList = mFTDIManager.getDevicesList();
    }

    /**
     * Refreshes the device list and, when the list reference has changed, posts onUpdate to the
     * main-thread handler; this compares object identity, not the devices inside.
     */
    private void updateEventReceived(){
        List<UsbDevice> oldList = usbList;

        updateDevicesList();
        // send refresh of devices list when has change
        if(oldList != usbList){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdate(usbList);
                }
            });
        }
    }

    public boolean isHubConnected() {
        return mFTDIManager.isConnected();
    }

    /**
     * Turning on creates a LogsManager only if none exists, so repeated true calls keep the same
     * one; turning off closes and drops it. Returns false only when LogsManager throws
     * IOException.
     */
    public boolean setLoggerState(boolean state){
        try {
            if(state && mLogsManager == null){
                mLogsManager = new LogsManager(getApplication().getApplicationContext());
            }else if(!state){
                // The lines still waiting for their batch are written before the file is closed
                if(mLogsManager != null)
                    mLogsManager.close();
                mLogsManager = null;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean isLogEnabled() {
        return mLogsManager != null;
    }

    /**
     * Also sets restartFlag so the current wait ends at the next 10 ms step and polling resumes at
     * once.
     */
    public void setStatusPollingFastRate() {
        pollingWaitTimeMs = POLLING_FAST;
        mPollingThread.restart();
    }
    /**
     * Does not restart the wait; the longer step length applies from the next sleep step.
     */
    public void setStatusPollingSlowRate() {
        pollingWaitTimeMs = POLLING_SLOW;
    }

    /**
     * Refuses anything below POLLING_FAST + 500, that is 1500: 1499 throws, 1500 is accepted. Like
     * the slow rate, the change applies from the next sleep step.
     */
    public void setStatusPollingRate(int milis) throws Exception {
        if(milis < POLLING_FAST+500) {
            throw new Exception("Rate too low. Should be higner that "+(POLLING_FAST+500));
        }
        pollingWaitTimeMs = milis;
    }

    /**
     * Uses the non-short-circuit & so both commands are always sent even if the first one fails;
     * the result is true only if both were queued, not if replies arrived.
     */
    public boolean initHubStatus() {
        boolean result = getStaticInformation() & getFullStatus();
        return result;
    }

    /**
     * Sends FULL_STATUS and, when the reply comes, stores it in mHub and notifies the listener.
     * Returns true both when sent and when skipped because of the pause, false only when the
     * manager is busy.
     */
    public boolean getFullStatus() {
        // Skips the send while setBattAlertLevel's pause is set and the last status send is within
        // 5000; once the window has passed the send goes ahead and clears the flag.
        if (PAUSE_FULL_STATUS_COMMAND && Utils.getElapsedTime(LAST_FULL_STATUS_COMMAND) <= 5000d) {
            // dont send if command is paused.
            return true;
        }
        FCFrame commandFrame = new FCFrame("FULL_STATUS");
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(): Response received = "+(response==null?"null":response.toString()));
                // A reply is dropped when a battery alert command has set the pause after this
                // status request was sent and within 5000 of it.
                if (PAUSE_FULL_STATUS_COMMAND && Utils.getElapsedTime(LAST_FULL_STATUS_COMMAND) <= 5000d) {
                    // dont receive if command is paused.
                    Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(PAUSE): Response discarded");
                    return;
                }
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: getFullStatus()");
                    // Stores the status and tells the device listener; both listener and the log
                    // hand-off happen on whatever thread the communication manager uses for
                    // results.
                    mHub.setStatus(response.getData());
                    listener.onStatusUpdate();
                    if(mLogsManager != null) {
                        mLogsManager.createNewLogFile(mHub);
                    }
                }
            }
        };
        try {
            // Clears the pause and restarts the window before sending, so this request's own reply
            // is kept unless a battery alert command is sent meanwhile.
            PAUSE_FULL_STATUS_COMMAND = false; //allow 1 receive command
            LAST_FULL_STATUS_COMMAND = Utils.getDatetime();
            // Throws ResourceBusyException when the manager can't take the command; the time stamp
            // above has then already moved.
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            Logger.getInstance().logError("NGHAPIService", "getFullStatus(): Resource is busy");
            e.printStackTrace();
            return false;
        }
        Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(): Command sent");
        return true;
    }

    /**
     * Requests STATIC_INFORMATION; the reply fills the fixed hub fields, among them the
     * softwareVersion that PollingThread checks. Returns true once queued, false when busy.
     */
    public boolean getStaticInformation() {
        FCFrame commandFrame = new FCFrame("STATIC_INFORMATION");
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    mHub.setStaticInformation(response.getData());
                    listener.onStatusUpdate();
                    if(mLogsManager != null) {
                        mLogsManager.createNewLogFile(mHub);
                    }
                }
            }
        };
        try {
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
            return true;
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends RUN_BIT and passes the raw reply, or an empty array when none came, to the caller; a
     * busy manager is only logged, and the caller's listener is then never called.
     */
    public void launchAutoTest(final OnWriteResultListener listener) {
        FCFrame commandFrame = new FCFrame("RUN_BIT");
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }

                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(listener != null){
                    listener.onResult(success, payload);
                }
            }
        };
        try {
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends SET_DEFAULT_SRC with no arguments and reports the raw reply; mHub is not updated here
     * and picks up changes on the next status poll.
     */
    public void setDefaultSource(final OnWriteResultListener listener) {
        FCFrame commandFrame = new FCFrame("SET_DEFAULT_SRC");
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(listener != null){
                    listener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts source into the SRC_PRIMARY frame as given and reports the raw reply to the caller
     * without touching mHub.
     */
    public void setPrimarySource(int source, final OnWriteResultListener listener) {
        FCFrame commandFrame = new FCFrame("SRC_PRIMARY", source);
        Log.i(TAG, "setPrimarySource:"+source);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(listener != null){
                    listener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload without a caller listener: on success it writes the reply into mHub's bus config
     * and fires onStatusUpdate; a failed or empty reply leaves mHub as it was.
     */
    public void setEUDPowerVBus(NGHApiService.EudPowerControl state) {
        FCFrame commandFrame = new FCFrame("EUD_POWER_VBUS", state.value);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {

                    if(DEBUG) Log.i(TAG, "setEUDPowerVBus(): success:"+success);
                    mHub.setEudConfigVBus(response.getData());

                    listener.onStatusUpdate();
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caller-listener overload: it forwards the raw reply but, unlike the overload above, does not
     * write the reply into mHub.
     */
    public void setEUDPowerVBus(EudPowerControl state, final OnWriteResultListener actionListener) {
        FCFrame commandFrame = new FCFrame("EUD_POWER_VBUS", state.value);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Battery-supply counterpart of the first setEUDPowerVBus overload: the reply goes into mHub
     * and the listener is told.
     */
    public void setEUDPowerVBatt(EudPowerControl state) {
        FCFrame commandFrame = new FCFrame("EUD_POWER_VBATT", state.value);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    if(DEBUG) Log.i(TAG, "setEUDPowerVBatt(): success:"+success);
                    mHub.setEudConfigVBatt(response.getData());

                    listener.onStatusUpdate();
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Forwards the raw EUD_POWER_VBATT reply to the caller only; mHub is refreshed later by
     * polling.
     */
    public void setEUDPowerVBatt(EudPowerControl state, final OnWriteResultListener actionListener) {
        FCFrame commandFrame = new FCFrame("EUD_POWER_VBATT", state.value);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends PAN_CONFIG_DATA_VBUS with the pan number and the setting's value, then stores the
     * reply in mHub and notifies the listener.
     */
    public void setPanPortConfigVBus(final int pan, PanPortConfigControl panConfig) {
        Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBus() send");
        Logger.getInstance().logDebug("NGHAPIService", "setPanPortConfig(): Pan = "+pan+", panConfig = "+panConfig.value);
        FCFrame commandFrame = new FCFrame("PAN_CONFIG_DATA_VBUS", pan, panConfig.value);
        Log.i(TAG, "setPanPortConfig:"+panConfig.name());
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                Logger.getInstance().logDebug(TAG, "setPanPortConfigVBus(): Response received = " + (response == null ? "null" : response.toString()));

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBus() receive");
                    if(DEBUG) Log.i(TAG, "setPanPortConfigVBus(): success:"+success);
                    mHub.setPanPortConfigVBus(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does both jobs: on success it updates mHub and fires onStatusUpdate, and then in every case
     * it reports the raw reply, or an empty array, to the caller.
     */
    public void setPanPortConfigVBus(final int pan, PanPortConfigControl panConfig, final OnWriteResultListener actionListener) {
        Logger.getInstance().logDebug(TAG, "setPanPortConfigVBus(): Pan = "+pan+", panConfig = "+panConfig.value);
        FCFrame commandFrame = new FCFrame("PAN_CONFIG_DATA_VBUS", pan, panConfig.value);
        Log.i(TAG, "setPanPortConfig:"+panConfig.name());
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    if(DEBUG) Log.i(TAG, "setPanPortConfigVBus(): success:"+success);
                    mHub.setPanPortConfigVBus(response.getData());
                    listener.onStatusUpdate();
                }
                // Runs even when the command failed, so the caller always hears back once the
                // manager delivers a result.
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Battery-supply version of setPanPortConfigVBus, using the PAN_CONFIG_VBATT command name and
     * mHub's VBatt setter.
     */
    public void setPanPortConfigVBatt(final int pan, PanPortConfigControl panConfig) {
        Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBatt() send");
        Logger.getInstance().logDebug("NGHAPIService", "setPanPortConfigVBatt(): Pan = "+pan+", panConfig = "+panConfig.value);
        FCFrame commandFrame = new FCFrame("PAN_CONFIG_VBATT", pan, panConfig.value);
        Log.i(TAG, "setPanPortConfig:"+panConfig.name());
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                Logger.getInstance().logDebug(TAG, "setPanPortConfigVBatt(): Response received = "+(response==null?"null":response.toString()));
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBatt() receive");
                    if(DEBUG) Log.i(TAG, "setPanPortConfigVBatt(): success:"+success);
                    mHub.setPanPortConfigVBatt(response.getData());

                    listener.onStatusUpdate();
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Updates mHub on success and then always reports the raw reply to the caller, in the same
     * order as the bus-supply overload.
     */
    public void setPanPortConfigVBatt(final int pan, PanPortConfigControl panConfig, final OnWriteResultListener actionListener) {
        Logger.getInstance().logDebug(TAG, "setPanPortConfigVBatt(): Pan = "+pan+", panConfig = "+panConfig.value);
        FCFrame commandFrame = new FCFrame("PAN_CONFIG_VBATT", pan, panConfig.value);
        Log.i(TAG, "setPanPortConfig:"+panConfig.name());
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    if(DEBUG) Log.i(TAG, "setPanPortConfigVBatt(): success:"+success);
                    mHub.setPanPortConfigVBatt(response.getData());

                    listener.onStatusUpdate();
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends level, enable and thresh in that order, pausing status polling until the reply comes
     * so a status reply in that window can't be stored over the result.
     */
    public void setBattAlertLevel(int level, int enable, int thresh, final OnWriteResultListener actionListener) {
        final FCFrame commandFrame = new FCFrame("BATT_ALERT_LEVEL", level, enable, thresh);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                if(success && response != null) {
                    mHub.setBattAlertLevel(response.getData());
                    listener.onStatusUpdate();
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }

                // Lifted only after mHub and the caller have been updated. If the send throws, the
                // flag stays set, but getFullStatus honours it only within 5000 of its last send,
                // so polling resumes after that.
                PAUSE_FULL_STATUS_COMMAND = false;
            }
        };
        try {
            // Raised before sending so that a FULL_STATUS reply already on its way is dropped too.
            PAUSE_FULL_STATUS_COMMAND = true;
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends RESET and reports the raw reply; mHub is left alone and the connection handlers deal
     * with any link change that follows.
     */
    public void resetHub(final OnWriteResultListener actionListener) {
        FCFrame commandFrame = new FCFrame("RESET");
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ALERT_CLEAR for the given id and passes the reply bytes back; the id is not checked
     * here.
     */
    public void clearAlert(int id, final OnWriteResultListener actionListener) {
        FCFrame commandFrame = new FCFrame("ALERT_CLEAR", id);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ALERT_REPEAT for the given id and passes the reply bytes back, like clearAlert.
     */
    public void repeatAlert(int id, final OnWriteResultListener actionListener) {
        FCFrame commandFrame = new FCFrame("ALERT_REPEAT", id);
        OnCommandResultListener onCommandResultListener = new OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {

                if(DEBUG) Log.i(TAG, "ID:"+command.hashCode());
                if(DEBUG) Log.i(TAG, "success:"+success);
                if(DEBUG) Log.i(TAG, "command:"+command.getKeys());
                if(response != null) {
                    if(DEBUG) Log.i(TAG, "response:" + response.getKeys());
                }
                byte[] payload = new byte[0];
                if(response != null) {
                    payload = response.getRawData();
                }
                if(actionListener != null){
                    actionListener.onResult(success, payload);
                }
            }
        };
        try {
            mNGHCommunicationManager.sendCommandWithResponse(commandFrame, onCommandResultListener);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }


    /**
     * Background loop: while the link is up it sends static information plus status until that
     * succeeds, then status alone, and waits pollingWaitTimeMs between rounds in 100 steps that a
     * restart can end early.
     */
    private class PollingThread extends Thread {
        int retries = 0;
        private boolean firstPoll = true;
        boolean res; 
        /**
         * Volatile because restart() is called from other threads while run() reads it in its
         * sleep loop.
         */
        volatile boolean restartFlag = false;
        /**
         * Taken from the constructing thread's CPU clock when the thread object is made; only
         * logged, to tell polling threads apart.
         */
        long name = SystemClock.currentThreadTimeMillis();

        public void restart() {
            this.restartFlag = true;
        }

        @Override
        public void run() {
            // Clears leftovers in both queues before the first round of this thread.
            mNGHCommunicationManager.resetRequestsQueue();
            mNGHCommunicationManager.resetResponsesQueue();
            // destroy() interrupts this thread; SystemClock.sleep keeps the interrupt flag set
            while (!isInterrupted()) {
                // No command is sent while the link is down; the loop just waits and checks again.
                if (mFTDIManager.isConnected()) {
                    Log.i(TAG, "name:"+name);
                    // The first successful round sends both requests; after that static
                    // information is asked again only while the hub has no softwareVersion, which
                    // is the case after a disconnect installs a fresh NGHDevice.
                    if(firstPoll) {
                        res = initHubStatus();
                    }else if(mHub.softwareVersion == null){
                        res = initHubStatus();
                    } else{
                        res = getFullStatus();
                    }
                    // res only says the command was queued; a round whose send was refused leaves
                    // firstPoll set so the next round retries both requests.
                    if(res){
                        firstPoll = false;
                    }else{
                        retries++;
                    }
                    retries = 0;
                }
                // sleep in 100 short steps so that a restart can cut the wait short
                for (int i = 0; i < 100 && !restartFlag ; i++) {
                    // Integer division gives the step length: 1000 ms becomes 100 steps of 10 ms,
                    // and a rate of 1550 becomes steps of 15 ms, about 1500 ms in all.
                    SystemClock.sleep(pollingWaitTimeMs/100);
                }
                // Cleared after the wait so one restart shortens only a single wait.
                restartFlag = false;
            }
        }
    }
}
