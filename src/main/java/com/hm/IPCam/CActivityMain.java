/*
 * Runs the login screen. On the first creation in the process it initializes the native library,
 * sends a push open or close broadcast based on the saved user's push setting, and runs a native
 * Speex encode check. Every creation reloads the saved server host, port, credentials, image MD5
 * and save flag from shared preferences, and fills the fields only when the save flag is set. A
 * worker thread fetches the server logo and posts a handler message so the UI thread shows it, or
 * the bundled image when none came back. Manual and automatic login both copy their values into
 * DataManager before the native login runs on a worker thread.
 */
package com.hm.IPCam;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hm.IPCam.Comm.Comm;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.Manager.Manager.SettingManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CActivityMain extends CActiveMessage {
	private static final String tag = "CActivityMain";
	/**
	 * Static, so it counts onCreate calls across every instance in the process; mainInit runs only
	 * when it reaches 1, and nothing here resets it.
	 */
	private static int bInit = 0;
	/**
	 * mVMS holds the host without a port; a port of 80 means the port is left out of the displayed
	 * address.
	 */
	private String mVMS = "", mUser, mPassword;
	private int mPort = 80;
	private Button botton_login, botton_exit;
	private EditText et_vms, et_username, et_password;
    private CheckBox cb_save;
    private ImageButton mDropDown;
    private ImageView mLogo = null;
    private Drawable mLogoDrawable = null;
    private String mUsers[][];
    private PopupWindow popViewForUsers;
    private Handler mHandler = null;
    private String  mMD5 = "";
    private boolean bSave = false;

    /**
     * Message code the logo thread posts so the handler on the UI thread shows the logo.
     */
    private static final int MSG_GET_LOGO_FROM_VMS = 22;
    
	public native void InitJni();
	public native void OnCheckSpeexEncodeCapacity(byte [] byAudioData, int nAudioDataSize);
	public native void SetSDCardPath(String path);
	public native void login(String user, String pass, String vms, int port);
	public native void SetVersion(String ver);
	public native int CheckUpdate(CUpdateInfo pUM);
	public native void SetLoginDlgOK();
	 
	static {
	    	System.loadLibrary("ipcamera");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        Log.d(tag, "CActivityMain onCreate: " + getTaskId());
        
        // Incremented before the check, so the first creation sees 1 and later re-creations skip
        // the one-time native initialization.
        bInit++;
       
        PreActivity();
        if(bInit==1) {
        	mainInit();
        }        
        
        MyApp.curActivity = "CActivityMain";
        
        setContentView(R.layout.main);
      
        // These keys are written by CListActivity after a login, so this reads back the last saved
        // session.
        SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        mVMS = sp.getString("vms_url", "");
        mPort = sp.getInt("vms_port", 80);
        mUser = sp.getString("user_name", "");
        mPassword = sp.getString("pass_word", "");
        mMD5 = sp.getString("md5", "");
        bSave = sp.getBoolean("bSave", false);
        
        et_vms = (EditText)findViewById(R.id.et_vms);
        et_username = (EditText)findViewById(R.id.EditText_UserName);
        et_password = (EditText)findViewById(R.id.EditText_PassWord);
        cb_save = (CheckBox)findViewById(R.id.bSave);
        
        Log.d(tag, "VMS: " + mVMS + ", Port: " + mPort);
        
        if (bSave) {
	        // Port 80 is implicit. For example, a host with port 8080 is shown as "host:8080", and
	        // with port 80 as just "host", which the login parser reads back as 80.
	        if(mPort != 80) {
	        	et_vms.setText(mVMS + ":" + mPort);
	        }
	        else {
	        	et_vms.setText(mVMS);
	        }
	        
	        et_username.setText(mUser);
	    	et_password.setText(mPassword);
	    	cb_save.setChecked(bSave);
        }
        
        // Created on the UI thread, so handleMessage runs there and can touch views. It must exist
        // before the logo thread starts, because that thread calls mHandler.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                   if (msg.what == MSG_GET_LOGO_FROM_VMS)
                   {
                		mLogo.setMinimumHeight( 96);
                		if (mLogoDrawable != null) {
                			mLogo.setImageDrawable(mLogoDrawable);
                		} else {
                			mLogo.setImageDrawable(getResources().getDrawable(R.drawable.ipcamera));
                		}
	            		mLogo.setVisibility(View.VISIBLE);                	
                   }
            }
        };
             
        // Assigned before the thread starts, so mLogo is set by the time the handler receives the
        // message.
        mLogo = (ImageView)findViewById(R.id.login_logo);
        // Keeps the network fetch off the UI thread. It fetches only when the save flag is set and
        // a host is known, passes the stored MD5, then keeps the MD5 that HMVMS reports so a later
        // manual login hands the new value to DataManager.
        Thread t = new Thread() {
        	public void run(){
        		// get picture from VMS
        		if (bSave) {
        			HMVMS vms = new HMVMS();
        			if (!mVMS.equals("")) {
        				if (mPort == 80) {
        					mLogoDrawable = vms.getImageDrawable(CActivityMain.this, mVMS, mMD5);
        				}
        				else {
        					mLogoDrawable = vms.getImageDrawable(CActivityMain.this, mVMS+":"+mPort, mMD5);
        				}
        				mMD5 = vms.getImageMd5();
        			}
        		}
        		
         		// Sent even when nothing was fetched, so the logo view always becomes visible,
         		// with the bundled image as the fallback.
         		mHandler.sendEmptyMessage(MSG_GET_LOGO_FROM_VMS);
        	}
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        
        // Must come after the preferences load, because autoLogin reads mVMS, mUser, mPassword,
        // mPort and bSave.
        autoLogin();
        
        botton_login = (Button)findViewById(R.id.Button_Login);
        botton_exit = (Button)findViewById(R.id.Button_exit);
        botton_login.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) {
				String vms_port = et_vms.getText().toString().trim();
				final String username = et_username.getText().toString();
				final String password = et_password.getText().toString();
                if(vms_port.equals("")) {
                   	Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_VMS),
                			Toast.LENGTH_SHORT).show();
                }
				else {
					if(username.equals("") || password.equals("")) {
	                   	Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_INPUT),
                				Toast.LENGTH_SHORT).show();
					}
					else {
						// For example, "host:8080" gives vms "host" and port 8080, and "host"
						// alone gives port 80. "host:abc" fails the digit check. An input of only
						// ":" splits into an empty array and is rejected by the length check.
						final String [] str = vms_port.split(":");
						if(str.length == 0 || (str.length > 1 && !str[1].matches("\\d{1,5}"))) {
							Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_VMS),
									Toast.LENGTH_SHORT).show();
							return;
						}
						final String vms = str[0];
						int port;
						if(str.length > 1) {
							port = Integer.parseInt(str[1]);
						}
						else {
							port = 80;
						}
						// Makes CListActivity save these settings and send the push broadcast
						// again on its next creation.
						MyApp.isNeedUpdatePushSet = true;
						DataManager.getInstance().mVMS = vms;
						DataManager.getInstance().mPort = port;
						DataManager.getInstance().mCurrentUsername = username;
						DataManager.getInstance().mCurrentPassword = password;
						DataManager.getInstance().mMD5 = mMD5;
						DataManager.getInstance().mBSave = cb_save.isChecked();
						// The native login runs off the UI thread so the click handler returns at
						// once.
						Thread t = new Thread() {
							public void run() {
								login(username, password, vms, port);
							}
						};
						t.start();
					}
				}
			}	
		});
        

        botton_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowExitAlertDialog();
			}
		});
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
       
        Log.d(tag, tag + "::onNewIntent");        

        autoLogin();

    }
    
	/**
	 * The version string has its first eight characters dropped before it goes to native code.
	 * With no saved user, push is closed. Otherwise SettingManager gives that user's push state,
	 * and the open action carries the saved host as the "VMS" extra.
	 */
	public void mainInit() {
		//设置版本号
		SetVersion(getString(R.string.app_version).substring(8));
		InitJni();
		SetSDCardPath(Comm.GetSDPath());
		
		SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		String userName = sp.getString("user_name", "");
		String vms = sp.getString("vms_url", "");
		boolean isPushing = false;
		if(userName.equals("")) {
			isPushing = false;
		}
		else {
			SettingManager manager = (SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER);
			isPushing = manager.getPushStateByName(this, userName);
		}
		
		Intent push_intent = new Intent();
		if(isPushing) {
			push_intent.putExtra("VMS", vms);
			push_intent.setAction("com.hm.IPCam.open_ps");
		}
		else {
			push_intent.setAction("com.hm.IPCam.close_ps");
		}
		sendBroadcast(push_intent);
		
		CheckSpeexEncodeCapacity();
	 
		// show the alarm.
        if( !((MyApp)getApplication()).CheckNetWork() ) {
        	ShowAlarm();
        }
		
	}
	
	/**
	 * The dialog cannot be cancelled. Yes calls CloseSpeex and then ends the whole process with
	 * System.exit. No only dismisses the dialog.
	 */
	private void ShowExitAlertDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.STR_TIPS))
		.setCancelable(false)
		.setMessage(getString(R.string.STR_EXIT_ALERT))
		.setPositiveButton(getString(R.string.STR_YES),
			 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CloseSpeex();
					System.exit(0);
				}
			 }
		)
		.setNegativeButton(R.string.STR_NO,
			 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			    }
			 }
		)
		.create()
		.show();
	}

	//  Prompt the user to turn on the network connection.
    public void ShowAlarm() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.net_tip)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.net_tip_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			    	startActivity(wifiSettingsIntent);	
			    }
    	});
    	builder.setNegativeButton(R.string.net_tip_no, new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	    	   dialog.cancel();
    	       }
    	});
    	builder.create().show();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of finishing the activity, and returning true
		// consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ShowExitAlertDialog();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Acts only while MyApp.isAutoLogin is set. A missing host or missing credentials shows a
     * toast and clears the flag, so it is not tried again. Otherwise the saved values go into
     * DataManager, but the login thread starts only when the save flag is set. Unlike manual
     * login, it does not copy mMD5 or set isNeedUpdatePushSet.
     */
    public  void autoLogin() {
    	if (MyApp.isAutoLogin) {
			if(mVMS.equals("")) {
                	Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_VMS),
            					Toast.LENGTH_SHORT).show();
            	MyApp.isAutoLogin = false;
			}
			else {
		        if(mUser.equals("") || mPassword.equals(""))
		        {
		        	Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_INPUT),
	 					  Toast.LENGTH_SHORT).show();
		        	MyApp.isAutoLogin = false;
		        }
		        else {
		        	//set username, password, vms, vmsport
		        	MyApp.appData.config.userName = mUser;
		        	
		        	//login should be in different thread
					DataManager.getInstance().mCurrentUsername = mUser;
					DataManager.getInstance().mCurrentPassword = mPassword;
					DataManager.getInstance().mVMS = mVMS;
					DataManager.getInstance().mPort = mPort;
					DataManager.getInstance().mBSave = bSave;	  
		        	if (bSave) {
						Thread t =  new Thread() {
							public void run() {
								login(mUser, mPassword, mVMS, mPort);
							}
						};
						t.start();
						
		        	}
		    	}
			}
       	
       }
    }

	// 编码功能检测
	public int CheckSpeexEncodeCapacity()
	{
		// 获取Asset管理器
		AssetManager am = this.getAssets();
		InputStream is = null;
		try {
			is = am.open("audio_test.pcm");
		}
		catch(IOException e)
		{

 			e.printStackTrace();
		}

		int AUDIO_BUFFER_SIZE = 1600;
		byte[] byAudioData = new byte[AUDIO_BUFFER_SIZE];
		int nAudioDataSize = AUDIO_BUFFER_SIZE;

		try {
			is.read(byAudioData);
		} catch (IOException e) {

			e.printStackTrace();
		}

		try {
			is.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

		OnCheckSpeexEncodeCapacity(byAudioData, nAudioDataSize);

		return 0;
	}

	/**
	 * Compares the class names of up to 100 running services with className and returns true on
	 * the first match.
	 */
	private boolean getServiceStatus(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 获得正在运行的所有服务
		List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(100);
		Log.d(tag, "running service num : " + services.size());
		for (int i = 0; i < services.size(); i++) {
			// 列表中的所有服务取出与用户定义的服务进行对比
			if (className.equals(services.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
