/*
 * Captures this process's log output into one text file per day. The singleton picks a log folder
 * once, on external storage when it is mounted and otherwise in the app's internal files folder,
 * and records the process id. start launches a LogDumper thread that runs a logcat command, keeps
 * lines containing that id and appends them with a timestamp to yyyy-MM-dd.txt. stop asks the
 * thread to finish; the thread then closes the process and streams.
 */
package com.hm.IPCam;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class HMTool {
	private static HMTool mInstance = null;
	private static final String LOG_FOLDER_NAME = "IPCam_log";
	
	private String mPath = "";
	private int mProId = 0;
	private LogDumper mLogDumper = null;
	
	private HMTool(Context context)
	{
		init(context);
		mProId = android.os.Process.myPid();
	}
	
	/**
	 * The storage choice is made once here; if the card is mounted later, logs still go to the
	 * path chosen at construction.
	 */
	private void init(Context context)
	{
		String state = Environment.getExternalStorageState();
		String path = "";
		if(state.equals(Environment.MEDIA_MOUNTED))
		{	// sdcard
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + LOG_FOLDER_NAME;
		}else{
			// the phone
			path = context.getFilesDir().getAbsolutePath() + File.separator + LOG_FOLDER_NAME;
		}
		mPath = path;
		File folder = new File(path);
		if(!folder.exists())
		{
			folder.mkdir();
		}
	}
	
	
	/**
	 * The Context is used only on the first call, to choose the folder; later calls ignore it.
	 */
	public static HMTool getInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new HMTool(context);
		}
		return mInstance;
	}
	
	/**
	 * A Thread can be started only once, so a missing or terminated dumper is replaced with a new
	 * one. A call made while the dumper is alive does nothing.
	 */
	public void start()
	{
		if(mLogDumper == null || mLogDumper.getState() == Thread.State.TERMINATED)
		{
			mLogDumper = new LogDumper(String.valueOf(mProId), mPath);
		}
		if(!mLogDumper.isAlive())
			mLogDumper.start();
	}
	
	/**
	 * Only sets the stop flag. The thread ends after its current readLine returns, so it may keep
	 * running until one more log line arrives.
	 */
	public void stop()
	{
		if(mLogDumper != null)
		{
			mLogDumper.stopLog();
			mLogDumper = null;
		}
	}
	
	public class LogDumper extends Thread
	{
		private Process mLogProc = null;
		private FileOutputStream mOut = null;
		private BufferedReader mReader = null;
		private volatile boolean mIsRuning = true;
		
		private String mCMD = "";
		private String mPID = "";
		
		public LogDumper(String pid, String path) {
			mPID = pid;
			try {
				// Opens in append mode, so restarts on the same day add to one file. If opening
				// fails, mOut stays null and run reads lines without writing them.
				mOut = new FileOutputStream(new File(path, getFileNameByDate() + ".txt"), true);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			mCMD = "logcat  | grep \"(" + mPID + ")\"";
		}
		
		public void stopLog()
		{
			mIsRuning = false;
		}

		@Override
		public void run() {
			try {
				mLogProc = Runtime.getRuntime().exec(mCMD);
				mReader = new BufferedReader(new InputStreamReader(mLogProc.getInputStream()), 1024);
				String line = "";
				while(mIsRuning && (line = mReader.readLine()) != null)
				{
					if(!mIsRuning)
						break;
					
					if(line.length() == 0)
						continue;
					
					// Keeps any line whose text contains the pid string; for pid 1234, any line
					// with 1234 anywhere in it is kept.
					if(mOut != null  && line.contains(mPID))
					{
						mOut.write((getDateEN() + "  " + line + "\n").getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				
				// Cleanup runs on a normal end, after a stop or after an I/O error: the child
				// process is destroyed first, then the reader and file are closed.
				if(mLogProc != null)
				{
					mLogProc.destroy();
					mLogProc = null;
				}
				
				if(mReader != null)
				{
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(mOut != null)
				{
					try {
						mOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					mOut = null;
				}
			}
			super.run();
		}
	}
	
	/**
	 * Names the log file after the current day, so a dumper created on a new day writes to a new
	 * file.
	 */
	public static String getFileNameByDate()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date(System.currentTimeMillis()));
	}
	
	public static String getDateEN()  
    {  
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        return format.format(new Date(System.currentTimeMillis()));  
    }  
	
	
	
}
