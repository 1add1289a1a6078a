package com.hm.IPCam.Comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.hm.IPCam.Define.Define;
import com.hm.IPCam.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Comm 
{
	private static String tag="Comm";
	/**
	 * Get the device token, kept in both the shared preferences and a file on the SD card.
	 * A missing copy is restored from the other one; if neither is valid a new one is generated.
	 * @param context
	 * @return 32 character device token
	 * @throws IOException 
	 */
	public static String getToken(Context context) throws IOException
	{
		// The preference copy is valid only if it is exactly 32 characters long.
		SharedPreferences sp = context.getSharedPreferences("device_token", Context.MODE_PRIVATE);
		String uuid = sp.getString("token", null);
		boolean nUuidOK = true; 
		if(uuid == null)nUuidOK = false;
		else if(32 != uuid.length())nUuidOK = false;
		
		File rootFile = null,configFile = null;
		boolean bFrmSDOK = true;
		String sdPath = GetSDPath();
	    if(sdPath != null)
	    {	    	
			String customDir = sdPath + "/ipcLog/";
			String customFile = customDir + "device-token";
	    	rootFile = new File(customDir);
	    	configFile = new File(customFile);
	    	// A missing directory is created with an empty token file. That SD copy counts as
	    	// invalid and gets written below. If mkdir fails, createNewFile throws IOException.
	    	if(!rootFile.exists())
	    	{
	    		rootFile.mkdir();
	    		if(!configFile.exists())
	    			configFile.createNewFile();
				bFrmSDOK = false;
	    	} 
	    	else
	    	{
	    		if(configFile.exists())
	    		{
	    			FileInputStream fis = new FileInputStream(configFile);
	    			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	    			BufferedReader br =  new BufferedReader(isr);
	    			// Only the first line is read. A valid SD copy replaces the preference value,
	    			// even when that value is also valid.
	    			String uuidTemp = br.readLine();
	    			br.close();
	    			if(null == uuidTemp)bFrmSDOK = false;
					else if(32 != uuidTemp.length())bFrmSDOK = false;
					else
					{
						uuid = uuidTemp;
					}
	    			
	    		}else bFrmSDOK = false;
	    	}
	    	
	    }else bFrmSDOK = false;
	    
	    
	    SharedPreferences.Editor editor = sp.edit();
	    // Both invalid: generate a token and store it in both places. Only SD invalid: rewrite the
	    // file from the preference. Only the preference invalid: copy the SD value into it. Both
	    // valid: nothing is written.
	    if(!bFrmSDOK && !nUuidOK)
	    {    	
			DeviceUuidFactory du = new DeviceUuidFactory(context);
			uuid =du.getDeviceUuid().toString().replaceAll("-", "");
	    	editor.putString("token", uuid);
			editor.commit();
	    	if(sdPath != null && configFile != null)
	    	{
				FileOutputStream fos = new FileOutputStream(configFile);
				fos.write(uuid.getBytes());
				fos.close();
	    	}
	   
	    }
	    else if(!bFrmSDOK && nUuidOK)
	    {
	    	if(sdPath != null && configFile != null)
	    	{
				FileOutputStream fos = new FileOutputStream(configFile);
				fos.write(uuid.getBytes());
				fos.close();
	    	}
	    	
	    }else if(bFrmSDOK && !nUuidOK)
	    {
	    	editor.putString("token", uuid);
			editor.commit(); 
	    }
	    
	    return uuid;
	}
	
	/**
	 * Get SDCard path
	 * @return SDCard path,if SDCard is not exist ,it will return null;
	 */
	public static String GetSDPath()
	{
		
		// The card must be mounted and its root writable. Otherwise callers get null and skip the
		// file copy.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().canWrite())
		{
			return Environment.getExternalStorageDirectory().getPath();
		}
	    else
	    {
	    	return null;
	    }
	}
	
	/**
	 * Create app folder
	 * @return true if the folder exists or was created, false if there is no SD card
	 */
	public static boolean createAppFolder()
	{
		String  sdPath = GetSDPath();
		if(sdPath == null)
		{
			Log.e(tag, "createAppFolder fail. cause by: the sdcard path is null");
			return false;
		}
		sdPath += "/ipcLog";
		File file = new File(sdPath);
		if (!file.exists())
		{
			file.mkdir();
		}
		return true;
	}

	/**
	 * Format a date
	 * @param sdf 
	 * @param date the date to format, or null for the current time
	 */
	public static String getFormatDate(SimpleDateFormat sdf, Date date ) 
	{
	    if(date== null){
		      date = new Date();
	    }
	    // SimpleDateFormat is not thread-safe, so an sdf shared between threads must not be used
	    // here concurrently.
	    return sdf.format(date);
	}

	public static int CheckNetWork(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gPrs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		boolean WifiIsConnect = false, gPrsIsConnect = false;
		if (mWifi != null)
			WifiIsConnect = mWifi.isConnected();
		if (gPrs != null)
			gPrsIsConnect = gPrs.isConnected();

		if (WifiIsConnect && gPrsIsConnect)
			return Define.Status.WIFI_MOBILE_CONNECTED;
		else if (WifiIsConnect && !gPrsIsConnect)
			return Define.Status.WIFI_CONNECTED;
		else if (!WifiIsConnect && gPrsIsConnect)
			return Define.Status.MOBILE_CONNECTED;

		return Define.Status.WIFI_MOBILE_DISCONNECTED;
	}
	
	/***
	 * Encrypt the bytes to md5 string
	 * 
	 * @param buf
	 *            raw bytes
	 * @return md5 string
	 */
	public static String MD5Encode(byte[] buf) {
		// Stays empty if MD5 is unavailable, so callers may get "" instead of a digest.
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(buf);
			byte messageDigest[] = md.digest();
			result = HexEncode(messageDigest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/***
	 * To byte array to hex string
	 * 
	 * @param buf
	 *            array of byte
	 * @return Hex string
	 */
	private static String HexEncode(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// The mask is applied before the shift, so a negative byte gives no sign bits. For
			// example, 0xAB gives "a" then "b", which becomes "AB". The 16-byte MD5 digest becomes
			// 32 characters.
			sb.append(Integer.toHexString(((b & 0xf0) >>> 4)));
			sb.append(Integer.toHexString((b & 0x0f)));
		}
		return sb.toString().toUpperCase();
	}
	
	
	
}
