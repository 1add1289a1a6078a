/*
 * Shows one device's video and runs four toggles on it: listening, talking, arming and stream
 * quality. A click only calls a native method. The flag, the button image and any audio thread
 * change only when the matching success message reaches hander. stopListen and stopTalk undo audio
 * and talk, and onDestroy calls both so no audio thread outlives the screen. An alarm message
 * opens a dialog built from MyApp.mPushBundle.
 */
package com.hm.IPCam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class CPlayActivity extends CActiveMessage {
	private static final String tag = "CPlayActivity";

	/**
	 * Read in onCreate for the log and the window title, so it must be set before the activity
	 * starts.
	 */
	public static String deviceName = "";
	/**
	 * Public and static, so code outside this class can post to it. Each onCreate replaces it with
	 * a handler bound to the new instance, so later messages reach the newest screen.
	 */
	public static Handler hander;

	private Button mListen, mTalk, mArm, mHD;
	/**
	 * These mirror the last state the device confirmed, not the last click; the arm and HD buttons
	 * read them to pick the direction of the switch.
	 */
	private boolean isArmed = false, isHD = false;
	/**
	 * Non-null only between a confirmed open and the matching stop; the listen and talk clicks use
	 * null to choose between opening and stopping.
	 */
	private CAudioPlay mAudioPlay;
	private CAudioRecord mAudioRecord;

	static {
		// The native methods below resolve against this library; the static block loads it before
		// any instance can call them.
		System.loadLibrary("ipcamera");
	}

	public native void OpenAudio();
	public native void CloseAudio();
	public native void OpenTalk();
	public native void CloseTalk();
	public native void SetArmor(int state);
	public native void SwitchVideoStream(int action);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate " + deviceName);
		PreActivity();
		setContentView(R.layout.play);
		setTitle(deviceName);
		pv = (PlayView) findViewById(R.id.ViewForPlay);

		// Created on the UI thread, so every case runs there and may touch the buttons directly.
		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MessageDefine.MSG_ARM_SUCCESS:
					isArmed = true;
					mArm.setBackgroundResource(R.drawable.bufang);
					Toast.makeText(CPlayActivity.this, R.string.STR_ARMOR_OK, Toast.LENGTH_SHORT).show();
					break;
				case MessageDefine.MSG_UNARM_SUCCESS:
					isArmed = false;
					mArm.setBackgroundResource(R.drawable.chefang);
					Toast.makeText(CPlayActivity.this, R.string.STR_DISARMOR_OK, Toast.LENGTH_SHORT).show();
					break;
				// A fresh recorder is made for each confirmed open; stopTalk stops and drops it.
				case MessageDefine.MSG_OPEN_TALK_SUCCESS:
					mTalk.setBackgroundResource(R.drawable.duijiang_on);
					mAudioRecord = new CAudioRecord();
					mAudioRecord.Init();
					mAudioRecord.start();
					break;
				case MessageDefine.MSG_OPEN_AUDIO_SUCCESS:
					mListen.setBackgroundResource(R.drawable.yinpin_on);
					mAudioPlay = new CAudioPlay();
					mAudioPlay.Init();
					mAudioPlay.start();
					break;
				case MessageDefine.MSG_SD2HD_SUCCESS:
					isHD = true;
					mHD.setBackgroundResource(R.drawable.gaoqing);
					break;
				case MessageDefine.MSG_HD2SD_SUCCESS:
					isHD = false;
					mHD.setBackgroundResource(R.drawable.biaoqing);
					break;
				case MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO:
					Toast.makeText(CPlayActivity.this, getString(R.string.STR_CHANNEL) + msg.arg1, Toast.LENGTH_SHORT).show();
					break;
				// Talk stays off, and mAudioRecord stays null, so the next click calls OpenTalk
				// again.
				case MessageDefine.MSG_OPEN_TALK_FAIL:
					Toast.makeText(CPlayActivity.this, R.string.STR_OTHER_USE, Toast.LENGTH_SHORT).show();
					break;
				case MessageDefine.MSG_SHOW_ALARM_DIALOG:
					showAlarmDialog();
					break;
				}
			}
		};

		mListen = (Button) findViewById(R.id.yinpin);
		mTalk = (Button) findViewById(R.id.duijiang);
		mArm = (Button) findViewById(R.id.bufang);
		mHD = (Button) findViewById(R.id.gaoqing);
		mListen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While an open is still waiting for its reply, mAudioPlay is still null, so a
				// second click calls OpenAudio again rather than stopping.
				if (mAudioPlay == null)
					OpenAudio();
				else
					stopListen();
			}
		});
		mTalk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mAudioRecord == null)
					OpenTalk();
				else
					stopTalk();
			}
		});
		mArm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for the opposite of the confirmed state: with isArmed false it sends
				// ARMOR_STATE_DEPLOYED, and the button changes only when MSG_ARM_SUCCESS arrives.
				SetArmor(isArmed ? StateDefine.ARMOR_STATE_DISARMED : StateDefine.ARMOR_STATE_DEPLOYED);
			}
		});
		mHD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwitchVideoStream(isHD ? StateDefine.VSTREAM_ACTION_LD : StateDefine.VSTREAM_ACTION_HD);
			}
		});

		OnDlgInitOK();
		// PushService compares curActivity with this exact string before broadcasting an alarm for
		// the dialog.
		MyApp.curActivity = "CPlayActivity";
		// a push's auto-login ends at its video
		MyApp.isAutoLogin = false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag, tag + "::onNewIntent");
		connectDeviceByID();
	}

	@Override
	protected void onDestroy() {
		// Both stops run before the superclass teardown; each does nothing when its side is not
		// running.
		stopListen();
		stopTalk();
		super.onDestroy();
	}

	private void stopListen() {
		if (mAudioPlay != null) {
			mAudioPlay.Stop();
			// Nulling the field turns the next listen click back into an open.
			mAudioPlay = null;
			CloseAudio();
			mListen.setBackgroundResource(R.drawable.yinpin);
		}
	}

	private void stopTalk() {
		if (mAudioRecord != null) {
			mAudioRecord.Stop();
			mAudioRecord = null;
			CloseTalk();
			mTalk.setBackgroundResource(R.drawable.duijiang);
		}
	}

	private void showAlarmDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.STR_TIPS)
		.setMessage(MyApp.mPushBundle.getString("PushContent"))
		.setCancelable(false)
		.setPositiveButton(R.string.STR_YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				connectDeviceByID();
			}
		})
		.setNegativeButton(R.string.STR_NO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining ends the push's auto-login, just as onCreate does once the video
				// opens.
				MyApp.isAutoLogin = false;
			}
		})
		.create()
		.show();
	}
}
