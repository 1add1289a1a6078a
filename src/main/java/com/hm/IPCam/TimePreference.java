/*
 * Dialog preference that edits either the start or the end time in the push-setting config using a
 * 24-hour TimePicker. onBindDialogView picks one of the two fields from the preference key and
 * shows its hour and minute. On OK, onDialogClosed writes the picked time back to that same field.
 * Values live in the config as millisecond times, and the preference itself persists nothing.
 */
package com.hm.IPCam;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import com.hm.IPCam.Manager.Manager;

import java.util.Date;

public class TimePreference extends DialogPreference {
	private long mValue;
	private TimePicker mPicker;
	private boolean b_which;
	private Manager.SettingManager.SettingConfig localNewConfig;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.time_preference);
		localNewConfig = ((Manager.SettingManager) Manager
				.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false);

		Log.d("tag", "TimePreference create");
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPicker = (TimePicker) view.findViewById(R.id.id_time_setting);

		if (mPicker != null) {
			Context ctx = getContext();

			// Any key other than the start-time key is treated as the end time.
			if (getKey().equals(
					ctx.getString(R.string.time_setting_start_item_key))) {
				b_which = true;
				mValue = localNewConfig.startTimeValue;
			} else {
				b_which = false;
				mValue = localNewConfig.endTimeValue;
			}

			mPicker.setIs24HourView(true);
			// Only the hour and minute of the stored time are used, read in the local time zone.
			Date d = new Date(mValue);
			mPicker.setCurrentHour(d.getHours());
			mPicker.setCurrentMinute(d.getMinutes());

			Log.d("tag", "onBindDialogView: "
					+ String.format("%tR", Long.valueOf(mValue)));
		}
	}

	@Override
	protected void onDialogClosed(boolean positive) {
		super.onDialogClosed(positive);
		if (positive) {
			// Clearing focus commits any value typed into the picker before it is read.
			mPicker.clearFocus();
			// The date part is fixed, so saved values differ only in time of day.
			mValue = (new Date(113, 1, 1, mPicker.getCurrentHour(),
					mPicker.getCurrentMinute(), 0)).getTime();
			if (b_which) {
				localNewConfig.startTimeValue = mValue;
			} else {
				localNewConfig.endTimeValue = mValue;
			}

			this.callChangeListener(Long.valueOf(mValue));
		}
		Log.d("tag", "onDialogClosed");
	}

	/**
	 * Returns null, and onSetInitialValue ignores restoring, because the value is kept in the
	 * config rather than in shared preferences.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Log.d("tag", "onGetDefaultValue");
		return null;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		Log.d("tag", "onSetInitialValue");
	}

}
