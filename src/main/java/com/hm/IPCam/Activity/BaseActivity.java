/*
 * Parent activity that only logs each resume at debug level and otherwise passes every lifecycle
 * call straight through to Activity.
 */
package com.hm.IPCam.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity{
	
	private final static String tag = "BaseActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onResume()
	{
		Log.d(tag, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
