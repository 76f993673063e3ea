/*
 * Watches USB devices through the platform UsbManager and reports changes to one OnDeviceListener
 * by posting each callback to a Handler on the thread that built the monitor. Two paths feed it. A
 * broadcast receiver handles attach, detach and permission-result intents, and only attach and
 * detach for one vendor/product pair are reported. A polling thread rebuilds the device list every
 * 100 ms and reports additions, removals and a newly granted permission. Nothing is reported until
 * register() installs the receiver and starts the thread; unregister() and destroy() undo this,
 * and the destroyed flag stops all later callbacks.
 */
package com.daldarel.ngh.keystone.Com;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class USBMonitor {
	private static final boolean DEBUG = true;
	private static final String TAG = "USBMonitor";
	private final String ACTION_USB_PERMISSION = "com.daldarel.ngh.keystone.USB_PERMISSION"; 	

	public static final int VENDOR_ID = 0x35D5;
	public static final int PRODUCT_ID = 0x1001;
	
	/**
	 * Held weakly so the monitor does not keep the context alive; register() and unregister() do
	 * nothing once it has been collected.
	 */
	private final WeakReference<Context> mWeakContext;
	private final UsbManager mUsbManager;
	private final OnDeviceListener mOnDeviceListener;
		
	private final Handler mAsyncHandler;
	/**
	 * Listener callbacks are posted here, so they run one at a time on the constructing thread, in
	 * the order they were posted.
	 */
	private final Handler handler;
	private volatile boolean destroyed;
	private volatile boolean registered;
	/**
	 * True while the polling thread is still waiting for a permission on a VENDOR_ID device;
	 * volatile because resetPermissionLookup() and the thread set it from different threads.
	 */
	private volatile boolean m_permissionOnGoing;
	
	/**
	 * Each refresh swaps in a new list rather than editing the old one, so the polling thread can
	 * keep the previous list and compare contents.
	 */
	private List<UsbDevice> mDevices;

	
	public USBMonitor(Context context, OnDeviceListener odl) {
		if (DEBUG) Log.v(TAG, "USBMonitor:Constructor");
		if (odl == null)
			throw new IllegalArgumentException("OnDeviceConnectListener should not be null.");
		mWeakContext = new WeakReference<Context>(context);
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mOnDeviceListener = odl;
		mAsyncHandler = new Handler();
		handler = new Handler();
		mDeviceCheckThread = new DeviceCheckThread();
		destroyed = false;
		if (DEBUG) Log.v(TAG, "USBMonitor:mUsbManager=" + mUsbManager);
	}
	
	/**
	 * Snapshot of the devices the manager currently lists; the order follows the HashMap and
	 * carries no meaning.
	 */
	private UsbDevice[] getDevicesFromMonitor() {		
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Collection<UsbDevice> c = deviceList.values();
		UsbDevice[] devices = c.toArray(new UsbDevice[c.size()]);
		
		return devices;
	}
	
	private void updateDevicesList() {
	
		mDevices = new LinkedList<UsbDevice>(Arrays.asList(getDevicesFromMonitor()));
	}
	
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents still delivered after destroy() are dropped here.
			if (destroyed) return;
		
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {			
				// Locks the receiver object, not the monitor, so this does not contend with
				// register() or unregister().
				synchronized (this) {
					final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// The system adds the device and the grant flag to the PendingIntent built in
					// processAttach(); a refusal goes to onCancel, a grant with a device to
					// readyToConnect.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) 
							processConnect(device);
					} else {
						processCancel(device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				// Only a device matching both VENDOR_ID and PRODUCT_ID is reported; any other
				// attach is ignored.
				if (device != null 
						&& device.getVendorId() == USBMonitor.VENDOR_ID
						&& device.getProductId() == USBMonitor.PRODUCT_ID) { 
	
					processAttach(device);
				}
				
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				if (device != null 
						&& device.getVendorId() == USBMonitor.VENDOR_ID
						&& device.getProductId() == USBMonitor.PRODUCT_ID) { 

					processDettach(device);
				}
			} 
		}
	};

	private class DeviceCheckThread extends Thread {
		@Override
		public void run() {			
			m_running = true;
			m_permissionOnGoing = true;
			while (m_running && !isInterrupted()) {
				boolean deviceListUpdateNeeded = false;
				List<UsbDevice> tOldDevices = mDevices;
				updateDevicesList();
				// updateDevicesList() always builds a new list, so the reference test passes on
				// every pass. On the first pass after register() the old list is the empty one it
				// left, so every present device counts as new and onUpdate fires once if any is
				// attached.
				if (tOldDevices != mDevices && mDevices != null && tOldDevices != null) {
					for (UsbDevice d : mDevices) {
						if (!tOldDevices.contains(d))
							deviceListUpdateNeeded = true;
							
						// in case we are waiting for a permission request, 
						// check if we got one.
						if (d.getVendorId() == USBMonitor.VENDOR_ID 
								&& m_permissionOnGoing) {
							m_permissionOnGoing = !mUsbManager.hasPermission(d);
							if (!m_permissionOnGoing) {
								deviceListUpdateNeeded = true;
							}
						}
					}
					
					// Reverse check: a device in the old list but not the new one is a removal.
					for (UsbDevice d : tOldDevices) {					
						if (!mDevices.contains(d))
							deviceListUpdateNeeded = true;
					}
					
					if (deviceListUpdateNeeded) {
						processUpdate();
					}
				}				
				
				// The list is polled every 100 ms. The loop ends when m_running goes false or when
				// register() or unregister() interrupts this thread; SystemClock.sleep keeps the
				// interrupt flag set.
				SystemClock.sleep(100);
			}
		}	
	};
	private DeviceCheckThread mDeviceCheckThread;
	
	private volatile boolean m_running;	
	
	/* getter */ 
	public UsbManager getUSBManager() { return mUsbManager; }
	public List<UsbDevice> getDevicesList() { return mDevices; }


	/**
	 * Throws after destroy(). The list is filled and then cleared so it is non-null but empty,
	 * which makes the thread started below report every present device as new.
	 */
	public synchronized void register() throws IllegalStateException {
		if (destroyed) throw new IllegalStateException("already destroyed");

		if (DEBUG) Log.i(TAG, "register:");
		final Context context = mWeakContext.get();
		if (context != null) {
			updateDevicesList();
			mDevices.clear();
			IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			filter.setPriority(1000);
			context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
						
			registered = true;
			
			// check if we have this device connected 
			if (mDeviceCheckThread.isAlive())
				mDeviceCheckThread.interrupt();
			mDeviceCheckThread = new DeviceCheckThread();
			mDeviceCheckThread.start();
		}
	}	

	public synchronized void unregister() throws IllegalStateException {
		if (DEBUG) Log.i(TAG, "unregister:");

		final Context context = mWeakContext.get();
		if (context != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered, as on a second
				// call. That is logged instead of thrown, and registered is then left unchanged.
				mDeviceCheckThread.interrupt();
				context.unregisterReceiver(mUsbReceiver);
				registered = false;
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	
	public synchronized boolean isRegistered() {
		return !destroyed && registered;
	}

	/**
	 * unregister() runs on every call, even after destroy(); afterwards register() throws and
	 * every process method returns early.
	 */
	public void destroy() {
		if (DEBUG) Log.i(TAG, "destroy:");
		unregister();
		if (!destroyed) {
			destroyed = true;
			try {
				mAsyncHandler.getLooper().quit();
			} catch (Exception e) {
				Log.e(TAG, "destroy:", e);
			}
		}
	}

	/**
	 * Posts onAttach, then either posts readyToConnect at once when permission is already held, or
	 * requests permission, whose answer returns to mUsbReceiver as ACTION_USB_PERMISSION. Both
	 * posts use the same handler, so onAttach runs first.
	 */
	private final void processAttach(final UsbDevice device) {

		if (destroyed) return;
		if (DEBUG) Log.v(TAG, "processAttach:");
		if (mOnDeviceListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListener.onAttach(device);
				}
			});

			if (mUsbManager.hasPermission(device))
				processConnect(device);
			else {
				final Context context = mWeakContext.get();
				final Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
				if (context != null)
					permissionIntent.setPackage(context.getPackageName());
				// The intent is pinned to this package and made mutable, so that the system can add
				// the device and the grant to it. Request code 0 means every call reuses the same
				// PendingIntent.
				PendingIntent p = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
				
				// A failed request is reported as onCancel so the listener is not left waiting.
				try {
					mUsbManager.requestPermission(device, p);
				} catch (Exception e) {
					Log.w(TAG, e);
					processCancel(device);
				}
			}
		}
	}
		
	private final void processConnect(final UsbDevice device) {
		if (destroyed) return;
		if (DEBUG) Log.v(TAG, "processConnect:");
		if (mOnDeviceListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListener.readyToConnect(device);
				}
			});
		}
	}

	private final void processDettach(final UsbDevice device) {
		if (destroyed) return;
		if (DEBUG) Log.v(TAG, "processDettach:");
		if (mOnDeviceListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListener.onDettach(device);
				}
			});
		}
	}
	
	private final void processCancel(final UsbDevice device) {
		if (destroyed) return;
		if (DEBUG) Log.v(TAG, "processCancel:");
		if (mOnDeviceListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListener.onCancel(device);
				}
			});
		}
	}	

	/**
	 * onUpdate carries no data; listeners read getDevicesList() to see the current devices.
	 */
	private final void processUpdate() {
		if (destroyed) return;
		if (DEBUG) Log.v(TAG, "processUpdate:");
		if (mOnDeviceListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListener.onUpdate();
				}
			});
		}
	}
	
	/*
	 * Makes the device check thread look again for a granted permission
	 * on the connected devices.
	 */
	public void resetPermissionLookup()
	{
		// The next poll re-checks permission on VENDOR_ID devices and fires onUpdate when it finds
		// a grant.
		m_permissionOnGoing = true;
	}

	/***** Interfaces *****/
	
	public interface OnDeviceListener {
		/**
		 * Every method is called on the monitor's constructing thread through its handler.
		 */
		public void onAttach(UsbDevice device);
		public void onDettach(UsbDevice device);
		public void onCancel(UsbDevice device);
		public void readyToConnect(UsbDevice device);
		public void onUpdate();
	}
}
