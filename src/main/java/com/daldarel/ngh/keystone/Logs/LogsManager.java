package com.daldarel.ngh.keystone.Logs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.daldarel.ngh.keystone.Com.NGHDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Manages the log file
 *
 */
public class LogsManager {
	
	private static final String TAG = "LogsManager" ;
	private static final boolean DEBUG = true;
	private static final int MAX_LOGS_TMP=30;
	
	private String mFilename;
	FileWriter fileWriter;
	List<String> logsTmp;
	
	public LogsManager(Context context) throws IOException {
		
		// The file name has a timestamp to the second, so two managers made in the same second
		// write to the same file, and the second one truncates it.
		mFilename = "NGH_Log_" +getDateString();
		logsTmp = new LinkedList<String>();
		File nghDirectory;
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)

			nghDirectory =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +"/NGH");
		else{
			nghDirectory =  new File(Environment.getExternalStorageDirectory() +"/NGH");
		}
		// mkdir creates only the last folder level, and its result is only printed; if it fails,
		// the FileWriter below throws.
		System.out.println(""+ (!nghDirectory.exists() ? nghDirectory.mkdir() : false));
		String filePath = nghDirectory.toString()+ '/' +mFilename+".txt";


		fileWriter =  new FileWriter(filePath);	

	}

	public synchronized boolean createNewLogFile(NGHDevice mNghDevice){
		try
		{
			logsTmp.add(mNghDevice.serialize() + '\n');

			// Lines are written in batches of 30; close() writes the lines of an unfilled batch.
			if(logsTmp.size()>=MAX_LOGS_TMP){
				writeWaitingLines();
			}
			return true;
		}
		catch (Exception e)
		{   
			Log.e(TAG, "Error writing logs : "+e);
			return false;
		}

	}


	/**
	 * Writes the lines still waiting for their batch, then closes the file. It is synchronized
	 * with createNewLogFile, which the status replies call from the link's read thread.
	 */
	public synchronized void close() throws IOException {
		writeWaitingLines();
		fileWriter.close();
	}

	private void writeWaitingLines() throws IOException {
		for (String log : logsTmp) {
			fileWriter.append(log);
		}
		fileWriter.flush();
		logsTmp.clear();
	}

	private String getDateString() {
		Date date = Calendar.getInstance(Locale.ENGLISH).getTime();
		String dateString = new SimpleDateFormat("dd-MMM-yyyy_HH-mm-ss", Locale.getDefault()).format(date);
		return dateString;
	}

	 
}
