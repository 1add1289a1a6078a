/*
 * Base Android activity that links the camera screens to the native "ipcamera" library, turning
 * messages from worker threads into dialogs, lists, toasts and screen changes. PreActivity must
 * run first: it registers this instance with CMessageManager and builds three handlers.
 * update_handler drives the download, check and install of an update APK. myHandler drives the
 * shared progress dialog, screen navigation and the save-result toast. list_hander builds the
 * device and group list. Native calls, the download and the token save run on background threads
 * and post to these handlers, so the UI changes happen on the thread that built them.
 */
package com.hm.IPCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.hm.IPCam.Comm.Comm;
import com.hm.IPCam.Data.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Activity that holds the dialog, list and update state shared by the handlers built in
 * PreActivity; the native methods below are bound to this class.
 */
public class CActiveMessage extends Activity{

	private static final String tag = "CActiveMessage";
	
	/**
	 * Built by list_hander: MSG_LIST_CLEAR creates list_view and list, so it must come before
	 * MSG_LIST_ADD and MSG_LIST_SHOW for every new list.
	 */
	LinearLayout list_layout;
	ListView list_view;
	List<Map<String, Object>> list;
	
	/**
	 * Only read by MSG_PLAY_REFLASH and never assigned here, so it must be set before that message
	 * is posted.
	 */
	PlayView pv;
	
	/**
	 * Created when the user accepts an update and used only by the update_handler cases.
	 */
	private ProgressDialog update_dialog;
	public Handler update_handler;
	public Handler myHandler;
	public Handler list_hander;
	/**
	 * Written by the download thread and read by the handler on STATE_UPDATE_SET_PROCESS, so the
	 * handler shows the latest value, not the one current when the message was posted.
	 */
	private int update_progress = 0;
	/**
	 * Reset to false in PreActivity and set to true by the progress dialog's cancel button.
	 */
	public boolean canceled;
	/**
	 * Created by MSG_PROCESS_BEGIN; the other MSG_PROCESS_* cases dereference it with no null
	 * check, so BEGIN must arrive first.
	 */
	private ProgressDialog mpDialog;
	/**
	 * Set true when a download starts and false by its cancel button; the download loop checks it
	 * after each chunk.
	 */
	private boolean isUpdating;
	
	static {
		// Loaded when the class is first initialized, so the native methods below are bound before
		// any instance can call them.
		System.loadLibrary("ipcamera");
	}
	public native void StartVedeo(String sPath);
	public native void OnCancel();
	public native void OnJNIDlgInitOK();
	public native void ConnectDeviceByID(int id, int channel);
	public native void GotoGroup(int j, int channel);
	public native int SaveDeviceToken(AppData.SettingConfig config);
	public native void CloseSpeex();
	
	@Override
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   	}
	/**
	 * Forwards the dialog-ready notice to the native side.
	 */
	public void OnDlgInitOK()
	{

		OnJNIDlgInitOK();
	}
	
	/**
	 * Builds the suffix added to status texts: 0 gives an empty string, 7 gives " [Err:7]".
	 */
	public String MakeErrMsg(int err)
	{
		return
			err == 0 ? "" : " [Err:" + err +"]"; 
	}
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_1, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens SettingActivity with request code 0, and the result comes back
        // through onActivityResult; the exit item ends the whole process, not only this activity.
        switch(item.getItemId()){
        case R.id.menu_settings:
        	Intent settingIntent = new Intent(CActiveMessage.this,SettingActivity.class);
    		startActivityForResult(settingIntent,0); 
    		break;
        case R.id.menu_exit:
        	System.exit(0);
        	break;
        default:
        	return false;
        }
		return true;
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
    	 // Only resultCode is checked, so RESULT_OK from any request started here saves the token
    	 // and shows the result toast.
    	 switch(resultCode) {
    	 case RESULT_OK:
    		 saveDeviceToken(true);
    		 break;
    	 }
    }

    /**
     * Steps run in order: preferences into MyApp.appData.config, then makeSN and makeKey, then the
     * native save on a new thread so the caller isn't blocked. With tip true, the result goes
     * through myHandler, so PreActivity must have run.
     */
    public void saveDeviceToken(final boolean tip)
    {
    	Log.d(tag, "saveDeviceToken...");
    	
    	readSettingConfig(MyApp.appData.config);
    	
    	MyApp.appData.config.makeSN();
    	MyApp.appData.config.makeKey();
    	
		new Thread() {
			public void run() {
				// The returned code goes into arg1; MSG_SHOW_SAVEDEVICETOKEN_RESULT treats 0 as
				// success and anything else as failure.
				int result = SaveDeviceToken(MyApp.appData.config);
				
				if (tip)
				{
					Message message = new Message();
					message.what = MessageDefine.MSG_SHOW_SAVEDEVICETOKEN_RESULT;
					message.arg1 = result;
					myHandler.sendMessage(message);
				}
		}}.start();
    }

    /**
     * Always clears MyApp.appData.config, then fills the config passed in; the only call shown
     * passes that same object, so the fields and choiceCount are rebuilt from the preferences.
     */
    public void readSettingConfig(AppData.SettingConfig config)
    {
    	MyApp.appData.config.clear();
    	
    	// Same file name as the default preferences that PreferenceManager writes for this
    	// package.
    	SharedPreferences sp = getSharedPreferences(getPackageName()+"_preferences",Context.MODE_PRIVATE);
    	
    	config.isOpen = sp.getBoolean("push_setting", false);
    	config.isRecvAll = sp.getBoolean("receive_all", true);
        // The stored times are epoch milliseconds; when a key is missing, the start defaults to
        // midnight and the end to 23:59 of one fixed day.
        config.startTimeValue = sp.getLong("start_time", new Date(113,1,1,0,0,0).getTime());
    	config.endTimeValue = sp.getLong("end_time", new Date(113,1,1,23,59,0).getTime());
    	// Both times are turned into local "yyyy-MM-dd'T'HH:mm:ss" strings, such as a start of
    	// 08:30 giving "...T08:30:00".
    	config.startTime = Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
    			new Date(config.startTimeValue));
		config.endTime = Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
				new Date(config.endTimeValue));
		
		// devices whose id is stored in "device_setting" are marked as chosen
		SharedPreferences share = getSharedPreferences("device_setting",Context.MODE_PRIVATE);
		// Keys are device ids as decimal strings and only their presence counts: with keys "3" and
		// "7" and devices with ids 3, 5 and 7, two devices are marked and choiceCount rises by 2.
		// isChoice is only ever set to true here.
		Map<String,?> contain = share.getAll();
		
		if(contain.size()!=0)
		{
			for(int i=0;i<MyApp.device_number;i++)
			{   
				if(contain.get(Integer.toString(MyApp.devices[i].mId))!=null)
				{
				    MyApp.devices[i].isChoice = true;
					config.choiceCount++;
				}
			}
		}
    }
    
	/**
	 * Runs on a new thread and overwrites <sd>/ipcLog/ipcam_down.apk. Its outcome goes back only
	 * through update_handler: SDCARD_ERROR, repeated SET_PROCESS, then OVER or EXCEPTION, or
	 * nothing if the user cancels.
	 */
	private void downloadApk(final String apkUrl) {
		new Thread() {
			public void run() {
				String sdcard = Comm.GetSDPath();
												
				if (sdcard == null)
					update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_SDCARD_ERROR);
				else
				{
					try {
						URL url = new URL(apkUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();

						Log.d(tag, "HttpURLConnection ok!");

						// 获取文件大小
						int length = conn.getContentLength(); 
						// 创建输入流
						InputStream is = conn.getInputStream(); 
					
						String log_dir = sdcard + "/ipcLog/";
						File file_path = new File(log_dir);
						// mkdir creates only the last folder, so the SD root returned by
						// Comm.GetSDPath must already exist.
						if (!file_path.exists()) {
							file_path.mkdir();
						}
					
						String file_path_string = log_dir + "ipcam_down.apk";
						File file = new File(file_path_string);
						FileOutputStream fos = new FileOutputStream(file);

						int count = 0;// 处理进度
						byte buf[] = new byte[1024];

						// Reads up to 1024 bytes at a time; the loop ends when read returns 0 or
						// less, or when isUpdating turns false after a chunk is written.
						do {
							int numread = is.read(buf);
			
							if (numread <= 0) {
								// OVER is sent only if the bytes received equal Content-Length; a
								// short stream gives EXCEPTION, and once cancelled no message is
								// sent.
								if (isUpdating && count == length) {
									// 下载完成
									update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_OVER);
								} else if (isUpdating) {
									update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_EXCEPTION);
								}
								break;
							}

							count += numread;

							// 更新进度
							update_progress = (int) (((float) count / length) * 100);
							update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_SET_PROCESS);

							fos.write(buf, 0, numread);
						} while (isUpdating);

						fos.close();
						is.close();
						conn.disconnect();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_EXCEPTION);
					} catch (IOException e) {
						e.printStackTrace();
						update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_EXCEPTION);
					}	
				}			
			}
		}.start();
	}
	
	/**
	 * Dismisses the progress dialog only if it exists and is showing, so it can be called at any
	 * time.
	 */
	public void closeDialog()
	{
		if (mpDialog != null)
		{
			if (mpDialog.isShowing())
				mpDialog.dismiss();
		}
	}
	
	/**
	 * Called on the handler thread after STATE_UPDATE_OVER. The file must exist and pass
	 * isSignedAsThisApp before the installer is launched; a file that fails the check is deleted.
	 * After launching, the process exits so the installer can replace the app.
	 */
	private void installApk() {
		String sdcard = Comm.GetSDPath();
				
		if (sdcard == null)
			Toast.makeText(this, "安装失败，请检查sd卡！", Toast.LENGTH_LONG).show();
		else
		{
			File file = new File(sdcard + "/ipcLog/ipcam_down.apk");
		
			if (!file.exists()) {
				Toast.makeText(this, "安装失败，文件不存在！", Toast.LENGTH_LONG).show();
			} else if (!isSignedAsThisApp(file)) {
				file.delete();
				Toast.makeText(this, "安装失败，安装包校验失败！", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
				startActivity(intent);
				System.exit(0);
			}
		}	
	}
	
	/**
	 * Reads the signatures from both the APK file and the installed app. It returns false if
	 * either is missing or empty; otherwise the package names must match and the two signature
	 * sets must be equal, so order doesn't matter.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| self.signatures == null || self.signatures.length == 0)
				return false;
			return getPackageName().equals(archive.packageName)
					&& new HashSet<Object>(Arrays.asList(archive.signatures))
						.equals(new HashSet<Object>(Arrays.asList(self.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Must be called on the UI thread before anything posts to the handlers, because each
	 * Handler() binds to the Looper of the thread that creates it. Also clears canceled and makes
	 * this the active activity for CMessageManager.
	 */
	public void PreActivity()
   	{
		canceled = false;
		CMessageManager.GetInstance().SetActive(this);
		
		update_handler = new Handler() {
	   		
	   		@Override
	   		public void handleMessage(Message msg) {
	   			switch (msg.what) {
	   			// msg.obj must be a CUpdateInfo. The dialog can't be dismissed with the back key;
	   			// "download" starts the progress dialog and the download, and "next time" just
	   			// closes it.
	   			case StateDefine.STATE_UPDATE_DISPLAY:
		   			AlertDialog.Builder update_builder = new AlertDialog.Builder(CActiveMessage.this);
	   				final CUpdateInfo update_info = (CUpdateInfo) msg.obj;
	   				update_builder.setMessage(update_info.m_ReleaseNotes)
	   						.setTitle(getString(R.string.update_title))
	   						.setCancelable(false)
	   						.setPositiveButton(getString(R.string.download),
	   								new DialogInterface.OnClickListener() {
	   									public void onClick(DialogInterface dialog, int id) {
	   										dialog.dismiss();
	   																
	   										// Must be true before downloadApk starts, or the loop
	   										// stops after the first chunk.
	   										isUpdating = true;
	   										update_dialog = new ProgressDialog(CActiveMessage.this);
	   										update_dialog.setTitle("正在下载");
	   										update_dialog.setMessage("请稍后...");
	   										update_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   										update_dialog.setCancelable(false);
	   										
	   										// Only clears isUpdating and closes the dialog; the
	   										// download thread stops after its current chunk.
	   										update_dialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
	   									    	public void onClick(DialogInterface dialog, int whichButton) {
	   									    		Log.e(tag, "update download cancel!");
	   									    		isUpdating = false;
	   									    		dialog.dismiss();
	   									    	}
		   									});
	   										update_dialog.show();		

	   										downloadApk(update_info.m_FileAddr);
	   									}
	   								}).setNegativeButton(getString(R.string.next_time),
	   								new DialogInterface.OnClickListener() {
	   									public void onClick(DialogInterface dialog,int id) {
	   										dialog.dismiss();
	   									}
	   								});
	   				// Skipped while the activity is finishing, because a dialog on a finishing
	   				// activity has no valid window.
	   				if (!isFinishing())
	   					update_builder.create().show();
	   				break;
	   			// Updates the bar only while the dialog is showing, so progress messages that
	   			// arrive after a cancel are ignored.
	   			case StateDefine.STATE_UPDATE_SET_PROCESS:
   					if (null != update_dialog)
   						if (update_dialog.isShowing()) {
   							update_dialog.setProgress(update_progress);
   						}								
	   				break;
	   			// The dialog is dismissed before installApk, which may end the process.
	   			case StateDefine.STATE_UPDATE_OVER:
   					Log.d(tag, "update over!");
   					if (null != update_dialog)
   						if (update_dialog.isShowing())
   							update_dialog.dismiss();

	   				installApk();		
	   				break;
	   			// Posted by downloadApk when Comm.GetSDPath returns null.
	   			case StateDefine.STATE_UPDATE_SDCARD_ERROR:
   				if (null != update_dialog)
   					if (update_dialog.isShowing())
   						update_dialog.dismiss();
		   			
   				Toast.makeText(CActiveMessage.this, "下载失败，请检查sd卡！", Toast.LENGTH_LONG).show();	
	   				break;
	   			case StateDefine.STATE_UPDATE_EXCEPTION:
   	   				if (null != update_dialog)
	   					if (update_dialog.isShowing())
	   						update_dialog.dismiss();
	   					Toast.makeText(CActiveMessage.this, "下载更新出错！", Toast.LENGTH_LONG).show();	
	   				break;
	   				
				}
			}
		};
		
   		// Receives the progress, status and navigation messages posted for this activity; the
   		// MessageDefine codes pick the case.
   		myHandler = new Handler() {
   			@Override
   			public void handleMessage(Message msg) {
				switch (msg.what) {
					// arg1 1 gives a 0–100 horizontal bar with a cancel button, arg1 0 gives a
					// spinner with no button, and other values keep the default style. The dialog
					// isn't shown until MSG_PROCESS_SHOW.
					case MessageDefine.MSG_PROCESS_BEGIN:
						
						mpDialog = new ProgressDialog(CActiveMessage.this);
						if(msg.arg1 == 1)
						{
							mpDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
							mpDialog.setMax(100);
							mpDialog.setProgress(0);
							mpDialog.setSecondaryProgress(50);
							mpDialog.setTitle("see1000");
							mpDialog.setIcon(R.drawable.icon);
							
							mpDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						    	// Cancel disables its own button so a second tap does nothing,
						    	// re-enables the list that an item click disabled, and clears
						    	// isAutoLogin so connectDeviceByID won't reconnect. Then it tells
						    	// native code to stop.
						    	public void onClick(DialogInterface dialog, int whichButton) {
						    		Log.e("start", "click");
						    		canceled = true;
						    		mpDialog.getButton(ProgressDialog.BUTTON_NEUTRAL).setEnabled(false);
						    		if(list_view != null)
						    			list_view.setEnabled(true);
						    		MyApp.isAutoLogin = false;
						    		dialog.cancel();
						    		OnCancel();
						    		Log.e("end", "click");
						    	}
							});	
						}
						else if(msg.arg1 == 0)
						{
							mpDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						}
						mpDialog.setMessage("");
						mpDialog.setIndeterminate(false);
						mpDialog.setCancelable(false);
						break;
					// Shown only if BEGIN has created the dialog and the activity isn't finishing.
					case MessageDefine.MSG_PROCESS_SHOW:
						if (mpDialog != null) {
							if(!isFinishing())
							{
								Log.e("tag", "MSG_PROCESS_SHOW");
								mpDialog.show();
							}
						}
						break;
					case MessageDefine.MSG_PROCESS_SET_TITLE:
						mpDialog.setTitle(R.string.app_name);
						break;
					case MessageDefine.MSG_PROCESS_SET_TEXT:
						// arg2 selects the status text, arg1 carries the error code
						switch(msg.arg2)
						{
							// arg2 codes not listed leave the message unchanged; for example arg2
							// 103 with arg1 5 shows the connect-error text followed by " [Err:5]".
							case 103:
								mpDialog.setMessage(getString(R.string.STR_CONNCET_ERROR) + MakeErrMsg(msg.arg1));
								break;									
							case 105:
								mpDialog.setMessage(getString(R.string.STR_LOGIN_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 106:
								mpDialog.setMessage(getString(R.string.STR_LOGIN_ERROR) + MakeErrMsg(msg.arg1));
								break;
							case 104:
								mpDialog.setMessage(getString(R.string.STR_LOGIN_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 102:
								mpDialog.setMessage(getString(R.string.STR_CONNECT_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 101:
								mpDialog.setMessage(getString(R.string.STR_CONNECT_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 108:
								mpDialog.setMessage(getString(R.string.STR_GETGROUP_OK) + MakeErrMsg(msg.arg1));
								break;											
							case 109:
								mpDialog.setMessage(getString(R.string.STR_GETGROUP_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 107:
								mpDialog.setMessage(getString(R.string.STR_GETGROUP_ING) + MakeErrMsg(msg.arg1));
								break;												
							case 111:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_OK) + MakeErrMsg(msg.arg1));
								break;											
							case 112:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_ERROR) + MakeErrMsg(msg.arg1));
								break;										
							case 110:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 114:
								mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_OK) + MakeErrMsg(msg.arg1));
								break;										
							case 115:
								mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_ERROR) + MakeErrMsg(msg.arg1));
								break;										
							case 113:
								mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 117:
								mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_OK) + MakeErrMsg(msg.arg1));
								break;												
							case 118:
								mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_ERROR) + MakeErrMsg(msg.arg1));
								break;											
							case 116:
								mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 121:
								mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_ERROR)+ MakeErrMsg(msg.arg1));
								break;	
							case 124:
								mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 127:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 134:
								mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 130:
								mpDialog.setMessage(getString(R.string.STR_GETVIDEO_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 119:
								mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 120:
								mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 123:
								mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 126:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 133:
								mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 129:
								mpDialog.setMessage(getString(R.string.STR_GETVIDEO_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 122:
								mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 125:
								mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 132:
								mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 128:
								mpDialog.setMessage(getString(R.string.STR_GETVIDEO_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 100:
								mpDialog.setMessage(getString(R.string.STR_COMPLETE) + MakeErrMsg(msg.arg1));
								break;	
							case 131:
								mpDialog.setMessage(getString(R.string.STR_CHANNEL) + MakeErrMsg(msg.arg1));
								break;	
							case 136:
								mpDialog.setMessage(getString(R.string.STR_ARMOR_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 137:
								mpDialog.setMessage(getString(R.string.STR_DISARMOR_ERROR) + MakeErrMsg(msg.arg1));
								break;	
							case 138:
								mpDialog.setMessage(getString(R.string.STR_ARMOR_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 140:
								mpDialog.setMessage(getString(R.string.STR_DISARMOR_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 139:
								mpDialog.setMessage(getString(R.string.STR_ARMOR_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 141:
								mpDialog.setMessage(getString(R.string.STR_DISARMOR_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 147:
								mpDialog.setMessage(getString(R.string.STR_CONECT_OUTTIME) + MakeErrMsg(msg.arg1));
								break;	
							case 148:
								mpDialog.setMessage(getString(R.string.STR_CER_FAIL) + MakeErrMsg(msg.arg1));
								break;	
							case 149:
								mpDialog.setMessage(getString(R.string.STR_GETARM_FAIL) + MakeErrMsg(msg.arg1));
								break;	
							case 150:
								mpDialog.setMessage(getString(R.string.STR_GETONLINE_FAIL) + MakeErrMsg(msg.arg1));
								break;	
							case 164:
								mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_ING) + MakeErrMsg(msg.arg1));
								break;	
							case 165:
								mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_OK) + MakeErrMsg(msg.arg1));
								break;	
							case 166:
								mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_FAIL) + MakeErrMsg(msg.arg1));
								break;	
							case 162:
								mpDialog.setMessage(getString(R.string.STR_AGAIN_CONNECT) + MakeErrMsg(msg.arg1));
								break;
							case 163:
								mpDialog.setMessage(getString(R.string.STR_USERORPASS_ERROR) + MakeErrMsg(msg.arg1));
								break;	
		
						}
						break;
					// Cancels the dialog created by MSG_PROCESS_BEGIN; a new BEGIN is needed
					// before it can be used again.
					case MessageDefine.MSG_PROCESS_END:
						mpDialog.cancel();
						break;
					case MessageDefine.MSG_PLAY_REFLASH:
						pv.Flash();
						break;
					case MessageDefine.MSG_PROCESS_SET_ICON:
						// For the icon case arg1 holds a drawable resource id, for the style case
						// a ProgressDialog style constant, and for the progress case the bar
						// value.
						mpDialog.setIcon(msg.arg1);
						break;
					case MessageDefine.MSG_PROCESS_SET_STYLE:
						mpDialog.setProgressStyle(msg.arg1);
						break;
					case MessageDefine.MSG_PROCESS_SET_PROCESS:
						mpDialog.setProgress(msg.arg1);
						break;
					// arg1 picks the next screen, and this activity finishes in every case, even
					// when arg1 matches none. Going to login also calls MyApp.clear after starting
					// the new screen.
					case MessageDefine.MSG_ACTIVITY_TO:
						Intent listIntent;
						if(msg.arg1 == MessageDefine.UI_LIST)
						{
							listIntent = new Intent(CActiveMessage.this,CListActivity.class);
							CActiveMessage.this.startActivity(listIntent);
						}
						else if(msg.arg1 == MessageDefine.UI_LOGIN)
						{
							listIntent = new Intent(CActiveMessage.this,CActivityMain.class);
							CActiveMessage.this.startActivity(listIntent);
							MyApp.clear();
						}
						else if(msg.arg1 == MessageDefine.UI_CHANNAL)
						{
							Log.e("chn", "chn goto channel");
							listIntent = new Intent(CActiveMessage.this,CChnActivity.class);
							CActiveMessage.this.startActivity(listIntent);
						}
						else if(msg.arg1 == MessageDefine.UI_PLAY)
						{
							listIntent = new Intent(CActiveMessage.this,CPlayActivity.class);
							CActiveMessage.this.startActivity(listIntent);
						}
							
						finish();
						break;
					// arg1 is the code returned by SaveDeviceToken, where 0 means the settings
					// were saved.
					case MessageDefine.MSG_SHOW_SAVEDEVICETOKEN_RESULT:
						String devicemsg;
						if (msg.arg1 == 0)
							devicemsg = "保存设置成功！";
						else
							devicemsg = "保存设置失败！";
						
						Toast.makeText(getApplicationContext(), devicemsg, Toast.LENGTH_LONG).show();
						break;
						
				}
			}
		};	
   		
   		// Builds the device list in three steps: MSG_LIST_CLEAR, any number of MSG_LIST_ADD, then
   		// MSG_LIST_SHOW.
   		list_hander = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Needs LinearLayout_For_List in the current content view. Each clear makes a
					// new ListView and row list and removes the old views.
					case MessageDefine.MSG_LIST_CLEAR:
						list_layout = (LinearLayout) findViewById(R.id.LinearLayout_For_List);
						list_view = new ListView(CActiveMessage.this);
						list_layout.removeAllViewsInLayout();
						list = new ArrayList<Map<String, Object>>();
						break;
					case MessageDefine.MSG_LIST_ADD:
						// msg.obj must be a CListMessageDef. Each row keeps its title, text and
						// channel; the image depends on the type, and only device rows get a
						// status.
						CListMessageDef Item = (CListMessageDef) msg.obj;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", Item.m_title);
						map.put("info", Item.m_text);
						map.put("channel", Item.m_channel);
						
						if (CListMessageDef.TYPE_DEVICE == Item.m_type)
						{
							map.put("img", R.drawable.device);
							// IsOnline 0 shows unknown, 1 shows online, and any other value shows
							// offline.
							if(0 == Item.IsOnline)
								map.put("status", getString(R.string.unknown));
							else if(1 == Item.IsOnline)
								map.put("status", getString(R.string.online));
							else
								map.put("status", getString(R.string.offline));
						}
						
						if (Item.m_type == CListMessageDef.TYPE_GROUP)
							map.put("img", R.drawable.folder);
						if (CListMessageDef.TYPE_DVS == Item.m_type)
							map.put("img", R.drawable.dvs);
						
						list.add(map);
						break;
					case MessageDefine.MSG_LIST_SHOW:
						// Binds title, info, img and status to the row views. "channel" isn't
						// shown, but it stays in the row map for the click handler.
						SimpleAdapter list_simple = new SimpleAdapter(CActiveMessage.this,
								list, R.layout.list,
								new String[] { "title", "info", "img", "status" },
								new int[] { R.id.title, R.id.info, R.id.ImageView_list, R.id.status });
						list_view.setAdapter(list_simple);
					
						list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {
								// Disabled so repeated taps don't start several native calls; it
								// is enabled again by the cancel button, by the device check
								// below, or when a new list is built.
								list_view.setEnabled(false);
								final Map<String,Object>row=(Map<String,Object>)parent.getItemAtPosition(position);
								// A static field read by CPlayActivity to get the name of the
								// chosen row.
								CPlayActivity.deviceName = row.get("title").toString();
								
								String version = (String) row.get("info" );
								// A device row with no info text is refused with a tip. Other rows
								// pass their list position and stored channel to native GotoGroup
								// on a new thread, since that call may block.
								if (Integer.parseInt(row.get("img").toString()) == R.drawable.device && version == null)
								{
									list_view.setEnabled(true);
									Toast.makeText(getApplicationContext(), R.string.tip, Toast.LENGTH_SHORT).show();
								}
								else
								{
									new Thread() {
										public void run() {
											CActiveMessage.this.GotoGroup(position,Integer.parseInt(row.get("channel").toString()));
									}}
									.start();
								}
							}	
						});
						// The new ListView joins the layout only here, after its adapter and click
						// listener are set.
						list_layout.addView(list_view);
						break;
				}
			}		
		};    	
   	}
	
	/**
	 * Static so native code can call it without an instance. If an SD path exists, logcat output
	 * for the DEBUG and AndroidRuntime tags is saved to ipcLog/ipc.crashlog-yyyyMMdd-HHmmss.txt.
	 */
	public static void onNativeCrashed()
	{
		Log.e("crashed","crashed here (native trace should follow after the Java trace)");
     	String sdcard = Comm.GetSDPath();
			
		if (sdcard != null)
		{	
			String Filename = sdcard + "/ipcLog/ipc.crashlog-"+ Comm.getFormatDate(new SimpleDateFormat("yyyyMMdd-HHmmss"), new Date()) +".txt";
			// -d dumps the current log and exits, -f writes it to the file, and -s limits the
			// output to the listed tags.
			String cmd = "logcat -d -f " + Filename + " -s DEBUG AndroidRuntime";
			Log.d("tag",cmd);
     	
			File dir = new File(sdcard + "/ipcLog/");
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			try {
				// The process is started but not waited for, so the file may still be in progress
				// when this returns.
				java.lang.Runtime.getRuntime().exec(cmd); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	 }
	
	/**
	 * Runs only for a launch from a push message. It looks for the device whose serial equals
	 * PushSn and connects to its mId (not its array position) on the PushChannel channel; if
	 * several devices match, the last one wins.
	 */
	public void connectDeviceByID()
	{
		if(MyApp.isAutoLogin)
		{
			String pushSn = MyApp.mPushBundle.getString("PushSn");
			Log.e("tag","=========sn:"+pushSn);
			
			int index = -1;
			for(int i = 0; i < MyApp.device_number; i++)
			{
				if(MyApp.devices[i].mSn.equals(pushSn))
					index = MyApp.devices[i].mId;
			}			
			// No match shows a toast and clears isAutoLogin, so the push connect is not tried
			// again.
			if(index == -1)
			{
				Toast.makeText(this, R.string.not_found_sn, Toast.LENGTH_LONG).show();
				MyApp.isAutoLogin = false;
			}
			else
			{
				int channel = Integer.parseInt(MyApp.mPushBundle.getString("PushChannel"));
				ConnectDeviceByID(index, channel);
			}
		}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        // Back is consumed and passed to native OnCancel instead of the default action, so the
        // activity doesn't finish here.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {  
        	OnCancel();
           return true; 
        }  
       
        return super.onKeyDown(keyCode, event);  
    }  

}
