/*
 * Shows the push-notification settings, collects the user's edits in a pending config and saves
 * that config to the server before writing it to the local database. The current config only seeds
 * the displayed values, while the new config from the push setting manager receives the edits.
 * Save shows a blocking progress dialog and runs the token save on a worker thread, which posts
 * its result code to a handler on the UI thread. A result of 0 broadcasts an open or close action
 * and stores the new config; any other code only shows a failure toast.
 */
package com.hm.IPCam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hm.IPCam.Activity.DevicesTreeActivity;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Manager.JniManager;
import com.hm.IPCam.Manager.Manager;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		addPreferencesFromResource(R.xml.preferencesii);
		getListView().setItemsCanFocus(true);
		
		mCurrtenConfig = ((Manager.SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getCurrentSettingFromDateBase(this);
		mNewConfig = ((Manager.SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(true);
		
		//init preference
		push_setting 				= 	(CheckBoxPreference) findPreference(getString(R.string.push_setting_item_key));
		recv_all_device_setting 	= 	(CheckBoxPreference) findPreference(getString(R.string.device_setting_recv_all_item_key));
		device_setting   			= 	findPreference(getString(R.string.device_setting_item_key));
		about_setting 				= 	findPreference(getString(R.string.about_setting_item_key));
		startTimePre				= 	(TimePreference)findPreference(getString(R.string.time_setting_start_item_key));
		endTimePre					= 	(TimePreference)findPreference(getString(R.string.time_setting_end_item_key));
		
		Button bSave = (Button)findViewById(R.id.id_save_setting);
		Button bCancel = (Button)findViewById(R.id.id_cancle);
		
		bSave.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				showWaitDialog();
				// mSaveTokenWorker is assigned further down in onCreate, but a click can only
				// arrive after onCreate returns, so the field is set by then.
				new Thread(mSaveTokenWorker).start();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
		
		// These values are not written to the default shared preferences; they live only in the
		// config objects until a successful save writes them to the database.
		push_setting.setPersistent(false);
		recv_all_device_setting.setPersistent(false);
		startTimePre.setPersistent(false);
		endTimePre.setPersistent(false);
		
		push_setting.setOnPreferenceChangeListener(this);
		recv_all_device_setting.setOnPreferenceChangeListener(this);
		device_setting.setOnPreferenceClickListener(this);
		about_setting.setOnPreferenceClickListener(this);
		startTimePre.setOnPreferenceChangeListener(this);
		endTimePre.setOnPreferenceChangeListener(this);
		
		if (mCurrtenConfig.isOpen)
		{
			push_setting.setChecked(true);
		}
		else 
		{
			push_setting.setChecked(false);
		}
		
		// With receive-all on, the device entry shows the receive-all text; otherwise it shows
		// chosen/total, so 3 chosen of 10 devices gives 3/10.
		if (mCurrtenConfig.isRecvAll)
		{
			recv_all_device_setting.setSelectable(true);
			recv_all_device_setting.setChecked(true);
			device_setting.setSummary(R.string.recv_all_device);
		}
		else {
			recv_all_device_setting.setChecked(false);
			device_setting.setSummary(mCurrtenConfig.choiceCount + "/" + JniManager.getInstance().GetDevicesCount());
		}
		
		// %tR renders the time as 24-hour hours:minutes, such as 08:30.
		startTimePre.setSummary(String.format("%tR", mCurrtenConfig.startTimeValue));
		endTimePre.setSummary(String.format("%tR", mCurrtenConfig.endTimeValue));
		
		mSaveTokenWorker = new Runnable() {
			
			public void run() {
				// Runs off the UI thread because the native save can block for a while (the wait
				// dialog warns of up to 30 seconds); its int result reaches the handler in arg1.
				int res = JniManager.getInstance().
					SaveDeviceToken(((Manager.SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).makeSaveTokenCmd(false));
				Message message = new Message();
				message.what = EVENT_DIMSS_WAIT_DIALOG;
				message.arg1 = res;
				mHandler.sendMessage(message);
			};
		};
		
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch dialogs
		// and toasts.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == EVENT_SHOW_WAIT_DIALOG)
				{
					showWaitDialog();
				}
				else if (msg.what == EVENT_DIMSS_WAIT_DIALOG)
				{
					if (mProcess != null && mProcess.isShowing()) 
					{
						mProcess.dismiss();
					}
					// Only 0 counts as success: only then is the action broadcast and the new
					// config written locally, so a failed save leaves the database unchanged.
					if (msg.arg1 == 0)
					{
						Intent intent = new Intent();
						if (mNewConfig.isOpen) {
							// The open broadcast carries the VMS value from DataManager; the close
							// broadcast carries no extra.
							intent.putExtra("VMS",DataManager.getInstance().mVMS);
							intent.setAction("com.hm.IPCam.open_ps");
						}	
						else {
							intent.setAction("com.hm.IPCam.close_ps");
						}
						sendBroadcast(intent);
						((Manager.SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).setNewSettingConfigToDatabase(SettingActivity.this);
						Toast.makeText(SettingActivity.this, "保存设置成功！", Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(SettingActivity.this, "保存设置失败！", Toast.LENGTH_LONG).show();
					}
				}
			}

		};
	}
	
	public boolean onPreferenceClick(Preference preference) {
		Log.d(tag, "onPreferenceClick & key:" + preference.getKey());
		boolean retVal = true;
		if (preference == device_setting)
		{
			Intent intent = new Intent(SettingActivity.this, DevicesTreeActivity.class);
			// onActivityResult refreshes the device count when this screen returns RESULT_OK.
			startActivityForResult(intent, 0);
			retVal = false;
		}
		else if (preference == about_setting)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.about_setting_item);
			builder.setMessage(R.string.app_version);
			builder.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
			retVal = false;
		}
		return retVal;
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.d(tag, "onPreferenceChange & key:" + preference.getKey());
		boolean retVal = true;
		if (preference == push_setting) {
			// Checkbox changes only update mNewConfig and are not saved until Save succeeds;
			// returning true lets the checkbox keep the new value.
			mNewConfig.isOpen = (Boolean)newValue;
		}
		else if (preference == recv_all_device_setting) {
			mNewConfig.isRecvAll = (Boolean)newValue;
			if ((Boolean)newValue) {
				device_setting.setSummary(R.string.recv_all_device);
			}
			else {
				device_setting.setSummary(mNewConfig.choiceCount + "/" + JniManager.getInstance().GetDevicesCount());
			}
		}
		else if (preference == startTimePre) {
			// For the time preferences only the summary text changes, in the same %tR form as
			// onCreate.
			startTimePre.setSummary(String.format("%tR", newValue));
		}
		else if (preference == endTimePre) {
			endTimePre.setSummary(String.format("%tR", newValue));
		}
		return retVal;
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(tag,"onActivityResult");
		switch (resultCode) {
		case RESULT_OK:
			// Rereads choiceCount from mNewConfig and the native device total; any other result
			// code leaves the summary as it was.
			device_setting.setSummary(mNewConfig.choiceCount + "/" + JniManager.getInstance().GetDevicesCount());
			 break;
		default:
			break;
		}
	}
	
	private void showWaitDialog() {
		mProcess = ProgressDialog.show(this, null, "正在保存设置到服务平台，此过程最长需要等待30秒...", true);
		// Not cancelable, so it stays up while the worker is saving; the handler dismisses it when
		// the result arrives.
		mProcess.setCancelable(false);
	}
	public void onResume()
    {
    	Log.d(tag, "onResume");
    	
    	super.onResume();
    }
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    }
	//members
	private Manager.SettingManager.SettingConfig mCurrtenConfig;
	private Manager.SettingManager.SettingConfig mNewConfig;
	private CheckBoxPreference push_setting;
	private CheckBoxPreference recv_all_device_setting;
	private Preference device_setting;
	private Preference about_setting;
	private TimePreference startTimePre;
	private TimePreference endTimePre;
	private ProgressDialog mProcess;
	private Handler mHandler;
	private Runnable mSaveTokenWorker;
	
	//consts
	private static final int EVENT_SHOW_WAIT_DIALOG = 0x1;
	private static final int EVENT_DIMSS_WAIT_DIALOG = 0x2;
	//tag
	private static final String tag = "SettingActivity";
}
