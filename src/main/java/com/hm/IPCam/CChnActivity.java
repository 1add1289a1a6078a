/*
 * Shows the channel screen. On creation, and again whenever the activity is reused through a new
 * intent, it connects to a device by its ID, after the shared activity setup and the init-done
 * notice to native code.
 */
package com.hm.IPCam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CChnActivity extends CActiveMessage {
	private static final String tag = "CChnActivity";
	
	static {
	    	System.loadLibrary("ipcamera");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        Log.v("android", "play Activity create!!");
        super.onCreate(savedInstanceState);
        PreActivity();
                
        setContentView(R.layout.channel);

        OnDlgInitOK();
        MyApp.curActivity = "CChnActivity";
        connectDeviceByID();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
       
        Log.d(tag, tag + "::onNewIntent");        

        connectDeviceByID();
    }
}
