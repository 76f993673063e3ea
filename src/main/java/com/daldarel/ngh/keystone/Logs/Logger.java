/*
 * Routes tagged messages at four severities to logcat and, when switched on, to a text file in an
 * NGH folder on external storage, where each line gets a timestamp and a level label. A single
 * lazily created instance holds the two output switches, the date formatter and one writer that
 * stays open between calls. Each public method tests the two switches independently, so a message
 * can reach logcat, the file, both or neither. The file is emptied and restarted once its size
 * reaches 50,000 KiB.
 */
package com.daldarel.ngh.keystone.Logs;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

	public static final String DEBUG_LOG_FILENAME = "NGH_DebugLog.txt";
	/**
	 * Created by the first getInstance call and then returned by every later one.
	 */
	private static Logger m_instance;
	/**
	 * Every public log method reads these two switches; by default logcat output is on and file
	 * output is off.
	 */
	private boolean m_debugEnabled = true; 
	private boolean m_writeToFileEnabled = false;
	
	/**
	 * Shared by the switches in log and writeToFile; any other value hits their default branch,
	 * which sends nothing to logcat and puts no label in the file line.
	 */
	private final int LOG_LEVEL_DEBUG = 1;
	private final int LOG_LEVEL_INFO = 2;
	private final int LOG_LEVEL_WARNING = 3;
	private final int LOG_LEVEL_ERROR = 4;
	
	/**
	 * Opened on the first file write and kept open across calls; replaced when the file is reset.
	 */
	FileWriter m_fileWriter = null;
	/**
	 * Used only to read the file's size after each write.
	 */
	File m_debugLogFile = null;
	SimpleDateFormat m_simpleDateformat;

	
	public static Logger getInstance()
	{
		if( m_instance == null )
		{
			m_instance = new Logger();
		}
		return m_instance;
	}
	
	private Logger() 
	{
		// Millisecond precision, so lines written within the same second can still be ordered.
		m_simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}	
		
	public void logDebug(String p_tag, String p_msg)
	{
		if(m_debugEnabled)
			log( LOG_LEVEL_DEBUG, p_tag, p_msg );
		if( m_writeToFileEnabled )
			writeToFile(LOG_LEVEL_DEBUG, p_tag, p_msg);
	}
	
	public void logInfo(String p_tag, String p_msg)
	{
		if(m_debugEnabled)
			log( LOG_LEVEL_INFO, p_tag, p_msg );
		if( m_writeToFileEnabled )
			writeToFile(LOG_LEVEL_INFO, p_tag, p_msg);	
	}
	
	public void logWarning(String p_tag, String p_msg)
	{
		if(m_debugEnabled)
			log( LOG_LEVEL_WARNING, p_tag, p_msg );
		if( m_writeToFileEnabled )
			writeToFile(LOG_LEVEL_WARNING, p_tag, p_msg);
	}
	
	public void logError(String p_tag, String p_msg)
	{
		if(m_debugEnabled)
			log( LOG_LEVEL_ERROR, p_tag, p_msg );
		if( m_writeToFileEnabled )
			writeToFile(LOG_LEVEL_ERROR, p_tag, p_msg);
	}

	/******** PRIVATE ************************************************************************************************/
	
	/** Log into logCat */
	private void log(int p_level, String p_tag, String p_msg)
	{
		switch(p_level)
		{
			case LOG_LEVEL_DEBUG:
				Log.d(p_tag, p_msg);
				break;
			case LOG_LEVEL_INFO:
				Log.i(p_tag, p_msg);
				break;
			case LOG_LEVEL_WARNING:
				Log.w(p_tag, p_msg);
				break;
			case LOG_LEVEL_ERROR:
				Log.e(p_tag, p_msg);
				break;
			default:
				break;
		}
	}
	
	/** Write the log stream to a log file */
	private void writeToFile(int p_level, String p_tag, String p_msg)
	{
		Calendar c = Calendar.getInstance(); 
		String format = m_simpleDateformat.format(c.getTime())+": ";
		
		switch(p_level)
		{
			case LOG_LEVEL_DEBUG:
				format += "[DEBUG] ";
				break;
			case LOG_LEVEL_INFO:
				format += "[INFO] ";
				break;
			case LOG_LEVEL_WARNING:
				format += "[WARNING] ";
				break;
			case LOG_LEVEL_ERROR:
				format += "[ERROR] ";
				break;
			default:
				break;
		}

		File nghDirectory;
		// Above API level Q the folder sits under the public Documents directory, otherwise at the
		// root of external storage; LogsAnalysisActivity uses the same rule to find log files.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
			nghDirectory =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +"/NGH");
		} else{
			nghDirectory =  new File(Environment.getExternalStorageDirectory() +"/NGH");
		}

		// mkdir creates only the NGH folder itself, so its parent must already exist.
		if(!nghDirectory.exists())
			nghDirectory.mkdir();
					
		String filePath = nghDirectory.toString()+ '/' + Logger.DEBUG_LOG_FILENAME;

		// Because format already ends in a space, a line reads "<time>: [INFO]  <Tag> message"
		// with two spaces before the tag.
		String msg = format+" <"+p_tag+"> "+p_msg+"\r\n";
		try
		{
			// Open file only one time 
			if(m_fileWriter == null)
			{
				// FileWriter without the append flag truncates, so the first file write in each
				// process starts the file empty.
				m_fileWriter = new FileWriter(filePath);
			}
			m_fileWriter.append(msg);
			m_fileWriter.flush();
			
			if(m_debugLogFile == null)
			{
				m_debugLogFile = new File(filePath);
			}
			// length() is in bytes, so dividing by 1024 gives KiB; the reset happens at 50,000
			// KiB, that is 51,200,000 bytes.
			if( m_debugLogFile != null && m_debugLogFile.length()/1024 >= 50000 )//50MB
			{
				// Erase by reopening the file without append
				m_fileWriter.close();
				m_fileWriter = new FileWriter(filePath);
			}

		}
		catch(Exception e)
		{
			// Any failure, including one from append or the size check, is only reported to
			// logcat; the message is not retried.
			Log.e("Logger", "Could not open file for debug logs => ("+filePath+")");
		}
	}
	
}
