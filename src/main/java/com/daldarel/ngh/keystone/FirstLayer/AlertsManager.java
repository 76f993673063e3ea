/*
 * Turns bit-field error codes from a hub and its attached units into timestamped alert strings and
 * returns them as a sorted list for display. Four tables map single-bit values to messages. The
 * get...ErrorsList methods split a code into its known bits and keep one entry per source and bit
 * in mreceivedAlerts, under keys of the form "SOURCE-bit". An entry keeps the time it was first
 * seen and is removed once its bit clears or the source reports 0. getAllErrorsList() refreshes
 * every source from an NGHApiService and labels the stored entries with names from the user
 * profile.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import android.content.Context;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Logs.Logger;
import com.daldarel.ngh.keystone.Profiles.UserProfile;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class AlertsManager {
	private static final boolean DEBUG = true;
	private static final String TAG = "AlertsManager";

	/**
	 * Keys are powers of two, so each names one bit of a code; the EUD and PAN tables hold the
	 * same bits and texts.
	 */
	HashMap<Integer, String> mHubErrors = new HashMap<Integer, String>();
	HashMap<Integer, String> mEudErrors = new HashMap<Integer, String>();
	HashMap<Integer, String> mPanErrors = new HashMap<Integer, String>();
	HashMap<Integer, String> mSrcErrors = new HashMap<Integer, String>();

	/**
	 * Maps "SOURCE-bit" to its message text and persists across calls, so an alert stays listed
	 * until its bit clears.
	 */
	HashMap<String, String> mreceivedAlerts = new HashMap<String, String>();

	private String mFilename;
	FileWriter fileWriter;

	public AlertsManager (Context cont) {
		mHubErrors.put(1, "5V Voltage Error");
		mHubErrors.put(2, "Haptic Feedback Error");
		mHubErrors.put(4, "FRAM Error");
		mHubErrors.put(8, "SMART Battery Bus Error");
		mHubErrors.put(16, "Failed software update");
		mHubErrors.put(32, "Temperature Error");
		mHubErrors.put(64, "No VBatt source");
		
		mEudErrors.put(1, "5V Over Voltage");
		mEudErrors.put(2, "5V Under Voltage");
		mEudErrors.put(4, "5V Over Current");
		mEudErrors.put(8, "5V Short Circuit");
		mEudErrors.put(16, "VBatt Over Voltage");
		mEudErrors.put(32, "VBatt Under Voltage");
		mEudErrors.put(64, "VBatt Over Current");
		mEudErrors.put(128, "VBatt Short Circuit");
		mEudErrors.put(256, "5V Control Failure");
		mEudErrors.put(512, "VBatt Control Failure");

		mPanErrors.put(1, "5V Over Voltage");
		mPanErrors.put(2, "5V Under Voltage");
		mPanErrors.put(4, "5V Over Current");
		mPanErrors.put(8, "5V Short Circuit");
		mPanErrors.put(16, "VBatt Over Voltage");
		mPanErrors.put(32, "VBatt Under Voltage");
		mPanErrors.put(64, "VBatt Over Current");
		mPanErrors.put(128, "VBatt Short Circuit");
		mPanErrors.put(256, "5V Control Failure");
		mPanErrors.put(512, "VBatt Control Failure");

		mSrcErrors.put(1, "VBatt Monitor Fail");
		mSrcErrors.put(2, "5V Monitor Fail");
	}

	/**
	 * Zero-padded fields in year-to-second order, so these strings sort in time order within one
	 * century, which the sort in getAllErrorsList() relies on.
	 */
	public String getDateString() {
		Calendar c = Calendar.getInstance(java.util.Locale.ENGLISH);
		Date d = c.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(d);

	}
	
	/**
	 * Code 0 clears every HUB entry. Otherwise each known bit set in the code is added: for 5 that
	 * is bits 1 and 4, giving "HUB-1" and "HUB-4", and any other HUB entry is removed. If no known
	 * bit is set, as for 128, the stored entries stay unchanged.
	 */
	public void getHubErrorsList(int errCode) {
		if (errCode == 0) {
			clearList("HUB");
			return;
		}
		for (Integer err : mHubErrors.keySet()) {
			// (err & errCode) equals err only when that bit is set, so the errorBit passed on is
			// err itself.
			if ((err & errCode) == err) {
				addAlertToList("HUB", (err & errCode), getDateString() + " : " + mHubErrors.get(err), errCode);
			} 
		}
	}

	public void getEudErrorsList(int errCode, String EudName) {
		if (errCode == 0) {
			clearList("EUD");
			return;
		}
		for (Integer err : mEudErrors.keySet()) {
			if ((err & errCode) == err) {
				addAlertToList("EUD", (err & errCode), getDateString() + " : " + mEudErrors.get(err), errCode);
			}
		}
	}

	/**
	 * Each PAN is stored under its own source, "PAN1" to "PAN3", so clearing one leaves the
	 * others.
	 */
	public void getPanErrorsList(int panID, int errCode, String PANName) {
		if (errCode == 0) {
			clearList("PAN" + panID);
			return;
		}
		for (Integer err : mPanErrors.keySet()) {
			if ((err & errCode) == err) {
				addAlertToList("PAN" + panID, (err & errCode), getDateString() + " : " + mPanErrors.get(err), errCode);
			}
		}
	}

	/**
	 * The name is the key prefix, "BATT" or "RADIO/BATT" as called from getAllErrorsList(). It
	 * must not contain "-", which separates source from bit in the keys.
	 */
	public void getSrcErrorsList(String name, int errCode) {
		if (errCode == 0) {
			clearList(name);
			return;
		}
		for (Integer err : mSrcErrors.keySet()) {
			if ((err & errCode) == err) {
				addAlertToList(name, (err & errCode), getDateString() + " : " + mSrcErrors.get(err), errCode);
			}
		}
	}
	
	private void clearList(String alertname) {
		// Removing through the iterator lets entries be deleted while looping over the key set
		// without a ConcurrentModificationException.
		Iterator<String> it = mreceivedAlerts.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (alertname.equals(key.split("-")[0])) {
				it.remove();
			}
		}
	}
	
	/**
	 * An entry already present keeps its first message and timestamp. The loop then drops entries
	 * of this source whose bit is absent from errCode: with "HUB-1" and "HUB-4" stored and a new
	 * code of 4, "HUB-1" goes.
	 */
	private void addAlertToList(String alertname, int errorBit, String msg, int errCode) {
		String key = alertname + "-" + errorBit;
		if (mreceivedAlerts.get(key) == null) {
			mreceivedAlerts.put(key, msg);
		}
		Iterator<String> it = mreceivedAlerts.keySet().iterator();
		while (it.hasNext()) {
			String key2 = it.next();
			// The bit is parsed back from the text after "-".
			if (alertname.equals(key2.split("-")[0]) && ((Integer.parseInt(key2.split("-")[1])&errCode) == 0)) {
				it.remove();
			}
		}
	}

	/**
	 * A missing component is logged and its stored alerts are left as they were; with no service
	 * or hub, only the already stored entries are listed.
	 */
	public String[] getAllErrorsList(NGHApiService ngh, UserProfile profile) {
		String NamePan1, NamePan2, NamePan3, NameEud, NameBatt, NameRadioBatt; 
		
		if (profile!= null && profile.getEudName() != null) {
			NameEud = profile.getEudName();
		} else {
			NameEud = "EUD";
		}
		if (profile!= null && profile.getPan1Name() != null) {
			NamePan1= profile.getPan1Name();
		} else {
			NamePan1 = "PAN1";
		}
		if (profile!= null && profile.getPan2Name() != null) {
			NamePan2= profile.getPan2Name();
		} else {
			NamePan2 = "PAN2";
		}
		if (profile!= null && profile.getPan3Name() != null) {
			NamePan3 = profile.getPan3Name();
		} else {
			NamePan3 = "PAN3";
		}
		if (profile!= null && profile.getBattName() != null) {
			NameBatt = profile.getBattName();
		} else {
			NameBatt = "BATT";
		}
		if (profile!= null && profile.getRadioBattName() != null) {
			NameRadioBatt = profile.getRadioBattName();
		} else {
			NameRadioBatt = "RADIO/BATT";
		}
		
		if (ngh != null && ngh.mHub != null) {
			getHubErrorsList(ngh.mHub.getErrorCode());
			if (ngh.mHub.getEud() != null) {
				getEudErrorsList(ngh.mHub.getEud().getErrorCode(), NameEud);
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getEud() is null !");
			}
			if (ngh.mHub.getP1() != null) {
				getPanErrorsList(1, ngh.mHub.getP1().getErrorCode(), NamePan1);
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getP1() is null !");
			}
			if (ngh.mHub.getP2() != null) {
				getPanErrorsList(2, ngh.mHub.getP2().getErrorCode(), NamePan2);
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getP2() is null !");
			}
			if (ngh.mHub.getP3() != null) {
				getPanErrorsList(3, ngh.mHub.getP3().getErrorCode(), NamePan3); 
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getP3() is null !");
			}
			if (ngh.mHub.getBatt() != null) {
				getSrcErrorsList("BATT", ngh.mHub.getBatt().getErrorCode());
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getBatt() is null !");
			}
			if (ngh.mHub.getRadioBatt() != null) {
				getSrcErrorsList("RADIO/BATT", ngh.mHub.getRadioBatt().getErrorCode());
			} else {
				Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh.mHub.getRadioBatt() is null !");
			}
		} else {
			Logger.getInstance().logError(TAG, "getAllErrorsList(): ngh or ngh.mHub object is null !");
		}
		// Each entry becomes "timestamp : message (display name)"; keys whose source is none of
		// the seven handled here are skipped.
		List<String> list = new LinkedList<String>();
		for (String key : mreceivedAlerts.keySet()) {
			String source = key.split("-")[0];
			if (source.equals("EUD")) {
				list.add(mreceivedAlerts.get(key) + " (" + NameEud + ")");
			} else if (source.equals("PAN1")) {
				list.add(mreceivedAlerts.get(key) + " (" + NamePan1 + ")");
			} else if (source.equals("PAN2")) {
				list.add(mreceivedAlerts.get(key) + " (" + NamePan2 + ")");
			} else if (source.equals("PAN3")) {
				list.add(mreceivedAlerts.get(key) + " (" + NamePan3 + ")");
			} else if (source.equals("BATT")) {
				list.add(mreceivedAlerts.get(key) + " (" + NameBatt + ")");
			} else if (source.equals("RADIO/BATT")) {
				list.add(mreceivedAlerts.get(key) + " (" + NameRadioBatt + ")");
			} else if (source.equals("HUB")) {
				list.add(mreceivedAlerts.get(key)+ " (HUB)");
			}
			
		}
		// Natural string order lists the alerts oldest first, since each starts with its
		// timestamp; ties fall back to message text.
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Labels for alert codes 0 to 8; any other value gives "UNKNOWN ALERT".
	 */
	public String getNewAlertText(int alert) {
		switch(alert) {
		case 0:
				return "CRITICAL POWER LEVEL";
		case 1:
				return "SOURCE CONNECTED";
		case 2:
				return "SOURCE DISCONNECTED";
		case 3:
				return "SOURCE FAULT";
		case 4:
				return "PAN CONNECTED";
		case 5:
				return "PAN DISCONNECTED";
		case 6:
				return "PAN FAULT";
		case 7:
				return "HUB RESET";
		case 8:
				return "PAN CHECK INITIATED";
		default:
				return "UNKNOWN ALERT";
		}
			
	}
	
}
