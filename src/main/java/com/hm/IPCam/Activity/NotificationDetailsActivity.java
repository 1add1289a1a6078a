/*
 * Lists stored alarm push messages and lets the user discard them or jump to live video for one of
 * them. onCreate registers a content observer, queries the push-message provider and binds the
 * cursor's time and message columns to list rows; onDestroy unregisters the observer and closes
 * that cursor. Both clicks go through showAlartDialog and act only on OK. Each deletes rows from
 * the provider and broadcasts com.hm.IPCam.UPDATE_NOTIFI with a row extra. A single-message choice
 * also stores that message's details in MyApp and brings the current main screen back to the
 * front.
 */
package com.hm.IPCam.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.hm.IPCam.CActivityMain;
import com.hm.IPCam.CChnActivity;
import com.hm.IPCam.CListActivity;
import com.hm.IPCam.CPlayActivity;
import com.hm.IPCam.Comm.IDialogCallBack;
import com.hm.IPCam.Database.PushMsgProvider;
import com.hm.IPCam.MyApp;
import com.hm.IPCam.R;

public class NotificationDetailsActivity extends ListActivity implements View.OnClickListener {

	private static final int EVENT_LOAD_DATA_COMPLETE = 1;
	private static final String tag = "NotificationDetailsActivity";

	private Handler m_handler;
	private Cursor m_cursor;
	private Button m_btnIgnoreAll;
	private SimpleCursorAdapter m_adapter;

	private MyContentObserver m_observer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "<---- ENTER NotificationDetailsActivity ENTER ---->" + getTaskId());
		setContentView(R.layout.notification_details_activity);

		initialization();
		Log.d(tag, "   [initialization finish]");

		m_btnIgnoreAll.setOnClickListener(this);
		registerHandler();

		m_observer = new MyContentObserver(m_handler);
		// With notifyForDescendants set to true, changes to the push-message URI or any URI
		// beneath it reach the observer.
		getContentResolver().registerContentObserver(PushMsgProvider.PUSH_MESSAGE_RUI, true, m_observer);
		Log.d(tag, "   [create and register ContentObserver finish:" + m_observer + "]");

		m_cursor = getDataFromDatabase();
		// The query can return null; in that case no adapter is set and the list stays empty.
		if (m_cursor != null) {
			// SimpleCursorAdapter needs an _id column in the cursor; the two arrays pair time with
			// id_tv_time and message with id_tv_msg by position.
			m_adapter = new SimpleCursorAdapter(this, R.layout.notification_details_list_row, m_cursor,
					new String[] { "time", "message" }, new int[] {
							R.id.id_tv_time, R.id.id_tv_msg });
			setListAdapter(m_adapter);
		}
		Log.d(tag, "   [get data from database finish:" + m_cursor + "]");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getContentResolver().unregisterContentObserver(m_observer);
		m_observer = null;

		Log.d(tag, "   [unregister ContentObserver finish]");

		// The cursor is closed only here because the adapter reads rows from it while the screen
		// is alive.
		if (m_cursor != null) {
			m_cursor.close();
			m_cursor = null;
		}

		Log.d(tag, "   [close cursor finish]");
		Log.d(tag, "<---- LEAVE NotificationDetailsActivity LEAVE ---->");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ignore_all) {
			showAlartDialog("提示", "是否忽略所有报警消息？", new IDialogCallBack() {
				@Override
				public void onClickOK() {
					// A null selection deletes every row under the URI.
					getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_RUI, null, null);
					
					Intent intent = new Intent();
					// The extra row is 0 in this clear-all case; the single-message path sends 1.
					intent.putExtra("row", 0);
					intent.setAction("com.hm.IPCam.UPDATE_NOTIFI");
					NotificationDetailsActivity.this.sendBroadcast(intent);
				}

				@Override
				public void onClickCancel() {
				}
			});
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Cursor c = (Cursor) l.getItemAtPosition(position);
		// Read now: the shared cursor moves when the list rebinds or requeries while the dialog is open.
		final String rowId = c.getString(c.getColumnIndex("_id")), message = c.getString(c.getColumnIndex("message")),
				sn = c.getString(c.getColumnIndex("sn")), channel = c.getString(c.getColumnIndex("channel"));

		showAlartDialog("提示", "是否查看实时视频？", new IDialogCallBack() {
			@Override
			public void onClickOK() {
				// Built from the _id read when the row was tapped, so only that message's row is
				// removed.
				String where = "_id=" + rowId;
				getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_RUI, where, null);
				
				Intent intent = new Intent();
				intent.putExtra("row", 1);
				intent.setAction("com.hm.IPCam.UPDATE_NOTIFI");
				NotificationDetailsActivity.this.sendBroadcast(intent);
				
				Bundle bundle = new Bundle();
				bundle.putString("PushContent", message);
				bundle.putString("PushSn", sn);
				bundle.putString("PushChannel", channel);
				// The details travel in static MyApp fields rather than in the intent, so
				// whichever screen reacts has to look there.
				MyApp.mPushBundle = bundle;
				MyApp.isAutoLogin = true;
				
				Intent reIntent = null;
				Log.e(tag, "curActivity = " + MyApp.curActivity);
				// Return to whichever screen is currently in front
				if (MyApp.curActivity.equals("CActivityMain")) {
					reIntent = new Intent(NotificationDetailsActivity.this,
							CActivityMain.class);
				} else if (MyApp.curActivity.equals("CListActivity")) {
					reIntent = new Intent(NotificationDetailsActivity.this,
							CListActivity.class);
				} else if (MyApp.curActivity.equals("CChnActivity")) {
					reIntent = new Intent(NotificationDetailsActivity.this,
							CChnActivity.class);
				} else if (MyApp.curActivity.equals("CPlayActivity")) {
					reIntent = new Intent(NotificationDetailsActivity.this,
							CPlayActivity.class);
				} else {
					reIntent = new Intent(NotificationDetailsActivity.this,
							CActivityMain.class);
				}

				// With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is
				// kept, activities above it are cleared, and it receives onNewIntent instead of
				// being recreated.
				reIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				reIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				reIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(reIntent);
				// Finished so that this list does not stay above the screen it just brought
				// forward.
				NotificationDetailsActivity.this.finish();
			}

			@Override
			public void onClickCancel() {
			}
		});
	}

	private void initialization() {
		m_btnIgnoreAll = (Button) findViewById(R.id.btn_ignore_all);
	}

	/**
	 * Highest _id comes first. A null projection returns all columns, which onListItemClick needs
	 * for sn and channel.
	 */
	private Cursor getDataFromDatabase() {
		return getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, null, null, null,
				"_id DESC");
	}

	private void registerHandler() {
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_LOAD_DATA_COMPLETE:

					break;
				}
			}
		};
	}

	/**
	 * Only OK reaches the callback. The cancel button has no listener, so cancelling just closes
	 * the dialog and onClickCancel is never called from here.
	 */
	private void showAlartDialog(String title, String msg, final IDialogCallBack callback) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				callback.onClickOK();
			}
		});
		ad.setNegativeButton("取消", null);
		ad.setMessage(msg);
		ad.show();
	}

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}
	}
}
