/*
 * Shows the device list after login. On the first creation in the process it sizes group and
 * device TreeBean arrays from the counts in MyApp and has native code fill them. Like the login
 * screen, it loads the server logo on a worker thread, here using DataManager's address, and
 * stores the returned MD5 back. When login has flagged an update, it saves DataManager's values to
 * preferences, sends the push broadcast for the stored setting, and sends the device token on a
 * worker thread. Creation and each new intent end with connectDeviceByID.
 */
package com.hm.IPCam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Data.TreeBean;
import com.hm.IPCam.Manager.JniManager;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.Manager.Manager.SettingManager;
import com.hm.IPCam.Manager.Manager.SettingManager.SettingConfig;

public class CListActivity extends CActiveMessage {
    
	private static final String tag = "CListActivity";
	
	static {
	    	System.loadLibrary("ipcamera");
	}
	
	public native void SetListDlgOK();
	
	protected static boolean isSaved;
	protected static String str_username;
	protected static String str_password;
	
	public native void GetGroupAndDevice(TreeBean[] groups, TreeBean[] devices);
	
	private int totalDeviceSize = 0;
	private ImageView mLogo = null;
	private Drawable mLogoDrawable = null;
	private Handler mHandler = null;
	 private String  mMD5 = "";
	
    private static final int MSG_GET_LOGO_FROM_VMS = 23;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate");
     
        PreActivity();
                
        setContentView(R.layout.list_view);
        
        OnDlgInitOK();
        
        // MyApp.getted makes the group and device tree load only once per process.
        if(!MyApp.getted) {
        	getGroupAndDevice();
        	MyApp.getted = true;
        }

         mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                       if (msg.what == MSG_GET_LOGO_FROM_VMS)
                       {
                    		mLogo.setMinimumHeight( 96);
                    		if (mLogoDrawable != null) {
                    			mLogo.setImageDrawable( mLogoDrawable);
                    		} else {
                    			mLogo.setImageDrawable( getResources().getDrawable(R.drawable.ipcamera));
                    		}
    	            		mLogo.setVisibility(View.VISIBLE);                	
                       }
                }
            };
                 
            mLogo = (ImageView)findViewById(R.id.list_logo);
            Thread t = new Thread() {
            	public void run(){
            		HMVMS vms = new HMVMS();
                    String str_vms = DataManager.getInstance().mVMS;
                    String str_md5 = DataManager.getInstance().mMD5;
                    int    port = DataManager.getInstance().mPort;
            		// With an empty host no fetch happens, and the handler shows the bundled
            		// image.
            		if (!str_vms.equals("")) {
            			if (port == 80) {
            				mLogoDrawable = vms.getImageDrawable(CListActivity.this, str_vms, str_md5);
            			} else {
            				mLogoDrawable = vms.getImageDrawable(CListActivity.this, str_vms+":"+port, str_md5);
            			}
            			mMD5 = vms.getImageMd5();
            			DataManager.getInstance().mMD5 = mMD5;
            		}
            		mHandler.sendEmptyMessage(MSG_GET_LOGO_FROM_VMS);
            	}
            };
            t.start();
        MyApp.curActivity = "CListActivity";
        
        // The flag is cleared first, so later creations do not save again or repeat the broadcast.
        if (MyApp.isNeedUpdatePushSet == true) {
        	MyApp.isNeedUpdatePushSet = false;
        	//save config
        	SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    		Editor editor = sp.edit();
    		editor.putString("vms_url", DataManager.getInstance().mVMS);
    		editor.putInt("vms_port", DataManager.getInstance().mPort);
    		editor.putString("user_name", DataManager.getInstance().mCurrentUsername);
    		editor.putString("pass_word", DataManager.getInstance().mCurrentPassword);
    		editor.putString("md5", DataManager.getInstance().mMD5);
    		editor.putBoolean("bSave", DataManager.getInstance().mBSave);
    		// commit writes synchronously. The login screen reads these same keys back on its next
    		// onCreate and in mainInit.
    		editor.commit();
    		
    		SettingManager manager = (SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER);
			SettingConfig config = manager.getCurrentSettingFromDateBase(CListActivity.this);
			Intent push_intent = new Intent();
			if(config.isOpen) {
				push_intent.putExtra("VMS", DataManager.getInstance().mVMS);
				push_intent.setAction("com.hm.IPCam.open_ps");
			}
			else {
				push_intent.setAction("com.hm.IPCam.close_ps");
			}
			sendBroadcast(push_intent);
			
			//向服务器保存pushToken
			Thread saveTokenThread = new Thread() { 
				public void run() {
					JniManager.getInstance().SaveDeviceToken(((SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).makeSaveTokenCmd(true));
				}
			};
			saveTokenThread.setPriority(Thread.MAX_PRIORITY);
			saveTokenThread.start();
        }
        connectDeviceByID();
    }
    
    
    
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
       
        Log.d(tag, tag + "::onNewIntent");        

        connectDeviceByID();
    }
  //获得组和设备树形结构
  	private void getGroupAndDevice() {
  		Log.d(tag, "getGroupAndDevice...1");
  		 Log.e(tag, "the group number is " + MyApp.group_number);
         Log.e(tag, "the device number is " + MyApp.device_number);
   		// A count of zero or less leaves the array null. For example, 3 groups and 0 devices give
   		// three empty beans and null for devices. The arrays are filled with empty beans so native
   		// code can write into existing objects.
   		if(MyApp.group_number > 0) {
   			MyApp.groups = new TreeBean[MyApp.group_number];
   			for(int i = 0; i < MyApp.group_number; i++) {
   				MyApp.groups[i] = new TreeBean();
   			}
   		}
   		else {
   			MyApp.groups = null;
   		}
   		
   		Log.d(tag, "getGroupAndDevice...2");
   		
   		if(MyApp.device_number > 0) {
   			MyApp.devices = new TreeBean[MyApp.device_number];
   			for(int i = 0; i < MyApp.device_number; i++) {
   				MyApp.devices[i] = new TreeBean();
   			}
   		}
   		else {
   			MyApp.devices = null;
   		}
   		
   		Log.d(tag, "getGroupAndDevice...3");
   		
   		GetGroupAndDevice(MyApp.groups, MyApp.devices);
   	}
    
}
