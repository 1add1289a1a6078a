/*
 * Gives out one lazily created SettingManager, which keeps push settings as two SettingConfig
 * objects. The current config is loaded from the database row for the logged-in user, or reset to
 * defaults. The new config is the one callers edit, optionally copied from the current one first,
 * and it is what gets saved back to the table. makeSaveTokenCmd turns either config, plus the
 * token held by DataManager, into a complete raw HTTP POST carrying a SOAP SaveDeviceToken body.
 * Each database method opens DBHelper, queries push_setting_table by user name and closes it
 * before returning.
 */
package com.hm.IPCam.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.hm.IPCam.Comm.Comm;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Manager {
	public static final int PUSH_SETTING_MANAGER = 1;
	private static SettingManager mSettingManager = null;
	
	/**
	 * Only PUSH_SETTING_MANAGER is handled; it creates the manager on the first call and returns
	 * that same object afterwards. Any other type returns null.
	 */
	public static Object getManager(int type) {
		Object result = null;
		
		switch (type) {
		case PUSH_SETTING_MANAGER:
			if (mSettingManager == null) {
				mSettingManager = new SettingManager();
			}
			
			result = mSettingManager;
			break;

		default:
			break;
		}
		
		return result;
	}
	
	public static class SettingManager{	
		private SettingConfig mCurrentSettingConfig = null;
		private SettingConfig mNewSettingConfig = null;
		
		/**
		 * Both configs start from resetConfig, so their userName is whatever DataManager holds
		 * when the manager is built.
		 */
		private SettingManager() {
			if (mCurrentSettingConfig == null) {
				mCurrentSettingConfig = new SettingConfig();
				mCurrentSettingConfig.resetConfig();
			}
			
			if (mNewSettingConfig == null) {
				mNewSettingConfig = new SettingConfig();
				mNewSettingConfig.resetConfig();
			}
		}
		
		public SettingConfig getCurrentSettingConfig() {
			return mCurrentSettingConfig;
		}
		
		/**
		 * The same object is returned on every call, so edits made through it persist. Passing
		 * true overwrites those edits with the current values.
		 */
		public SettingConfig getNewSettingConfig(boolean cloneFromCurrent) {
			if (cloneFromCurrent) {
				mNewSettingConfig.clone(mCurrentSettingConfig);
			}
			
			return mNewSettingConfig;
		}
		
		public class SettingConfig {
			public boolean isOpen;
			public boolean isRecvAll;
			public int choiceCount;
			public long startTimeValue;
			public long endTimeValue;
			public String timestamp;
			public String key;
			public String userName;
			public String sn;
			
			private SettingConfig() {}
			
			/**
			 * The deprecated Date constructor counts years from 1900 and months from zero. Both
			 * values fall on the same day, at midnight and at 23:59 local time.
			 */
			public void resetConfig() {
				isOpen = false;
				isRecvAll = true;
				choiceCount = 0;
				startTimeValue = new Date(113, 1, 1, 0, 0, 0).getTime();
				endTimeValue = new Date(113, 1, 1, 23, 59, 0).getTime();
				timestamp = "201211261423";
				userName = DataManager.getInstance().mCurrentUsername;
				key = "";
				sn = "";
			}
			
			/**
			 * Copies every field except key, so the target keeps its own key.
			 */
			public void clone(SettingConfig config) {
				isOpen = config.isOpen;
				isRecvAll = config.isRecvAll;
				choiceCount = config.choiceCount;
				startTimeValue = config.startTimeValue;
				endTimeValue = config.endTimeValue;
				timestamp = config.timestamp;
				userName = config.userName;
				sn = config.sn;
			}
		}
		
		// Escapes text placed inside an XML element.
		private static String escapeXml(String text) {
			// String.valueOf turns null into the text "null". The ampersand is replaced first so
			// the entities added afterwards are not escaped a second time.
			return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
		
		/**
		 * Returns header lines, a blank line, then the XML body as one string. The flag picks the
		 * current or the new config.
		 */
		public String makeSaveTokenCmd(boolean isCurrentSetting) {
			StringBuilder sHeader = new StringBuilder();
			StringBuilder sPost = new StringBuilder();
			SettingConfig config = isCurrentSetting ? mCurrentSettingConfig : mNewSettingConfig;
			
			sPost.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			sPost.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
			sPost.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
			sPost.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
			sPost.append("<soap:Body>\r\n");
			sPost.append("<SaveDeviceToken xmlns=\"http://Provider.vendor.example/\">\r\n");
			sPost.append("<deviceType>1</deviceType>\r\n");
			sPost.append("<username>" + escapeXml(config.userName) + "</username>\r\n");
			sPost.append("<deviceToken>" + DataManager.getInstance().mToken + "</deviceToken>\r\n");
			sPost.append("<forall>");
			if (config.isRecvAll) {
				sPost.append("1");
			} else {
				sPost.append("0");
			}
			sPost.append("</forall>\r\n");
			sPost.append("<status>");
			if (config.isOpen) {
				sPost.append("1");
			} else {
				sPost.append("0");
			}
			sPost.append("</status>\r\n");
			// This fixed timestamp, not config.timestamp, is sent here, and the same literal is
			// hashed into the key below, so the two must stay equal.
			sPost.append("<timestamp>201211261423</timestamp>\r\n");
			sPost.append("<starttime>");
			// The format has no zone suffix, so the value is in the device's default time zone.
			// For example, a start value at midnight gives a time part of T00:00:00.
			sPost.append(Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), 
										new Date(config.startTimeValue)));
			sPost.append("</starttime>\r\n");
			sPost.append("<endtime>");
			sPost.append(Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), 
										new Date(config.endTimeValue)));
			sPost.append("</endtime>\r\n");
			
			// When all devices are received the serial is sent as an empty element; otherwise the
			// escaped serial is sent.
			if (config.isRecvAll) {
				sPost.append("<sn/>\r\n");
			} else {
				sPost.append("<sn>");
				sPost.append(escapeXml(config.sn));
				sPost.append("</sn>\r\n");
			}
			
			sPost.append("<key>");
			// The key is the MD5 of the unescaped user name, the token, the status flag, the
			// forall flag, the timestamp and a fixed suffix, in that order, using the platform
			// default charset. For user "a" and token "t" with both flags on, the hashed text
			// starts "at11201211261423".
			sPost.append(Comm.MD5Encode((config.userName + DataManager.getInstance().mToken	+ (config.isOpen ? "1" : "0")
										+ (config.isRecvAll ? "1" : "0") + "201211261423" + "SALT_PLACEHOLDER").getBytes()));
			sPost.append("</key>\r\n");
			sPost.append("</SaveDeviceToken>\r\n</soap:Body>\r\n</soap:Envelope>\r\n");
			sHeader.append("POST /TokenService.asmx HTTP/1.1\r\n");
			sHeader.append("HOST: PushService\r\n");
			sHeader.append("Content-Type: text/xml; charset=utf-8\r\n");
			// The length is the byte count of the finished body, so it must be computed after the
			// body is complete and before the body is appended to the header.
			sHeader.append("Content-Length: " + (sPost.toString().getBytes().length) + "\r\n");
			sHeader.append("SOAPAction: \"http://Provider.vendor.example/SaveDeviceToken\"\r\n\r\n");
			sHeader.append(sPost);
			
			return sHeader.toString();
		}
		
		/**
		 * Fills the current config only when exactly one row matches. No row, several rows or a
		 * null cursor reset it to defaults instead. Timestamp and key are not read from the row.
		 */
		public SettingConfig getCurrentSettingFromDateBase(Context context) {
			DBHelper helper = DBHelper.getInstance(context);
			helper.open(true);
			Cursor cursor = helper.queryByName("push_setting_table", DataManager.getInstance().mCurrentUsername);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				mCurrentSettingConfig.userName = DataManager.getInstance().mCurrentUsername;
				mCurrentSettingConfig.isOpen = (cursor.getInt(cursor.getColumnIndex("isopen")) == 1);
				mCurrentSettingConfig.isRecvAll = (cursor.getInt(cursor.getColumnIndex("isforall")) == 1);
				mCurrentSettingConfig.sn = cursor.getString(cursor.getColumnIndex("sn"));
				mCurrentSettingConfig.startTimeValue = cursor.getLong(cursor.getColumnIndex("starttime"));
				mCurrentSettingConfig.endTimeValue = cursor.getLong(cursor.getColumnIndex("endtime"));
				mCurrentSettingConfig.choiceCount = cursor.getInt(cursor.getColumnIndex("choice"));
			} else {
				mCurrentSettingConfig.resetConfig();
			}
			
			if (cursor != null) {
				cursor.close();
			}
			helper.close();
			
			return mCurrentSettingConfig;
		}
		
		/**
		 * Reads only the first matching row and leaves both configs untouched. It returns false
		 * when there is no row or the cursor is null.
		 */
		public boolean getPushStateByName(Context context, String userName) {
			boolean isOpen = false;
			DBHelper helper = DBHelper.getInstance(context);
			helper.open(true);
			Cursor cursor = helper.queryByName("push_setting_table", userName);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					isOpen = (cursor.getInt(cursor.getColumnIndex("isopen")) == 1);
				}
				
				cursor.close();
			}
			
			helper.close();
			
			return isOpen;
		}
		
		/**
		 * Writes the new config: it updates an existing row for the user or inserts a new one.
		 * savetime is set to now so the trim below can rank the rows.
		 */
		public void setNewSettingConfigToDatabase(Context context) {
			ContentValues value = new ContentValues();
			value.put("username", mNewSettingConfig.userName);
			value.put("isopen", mNewSettingConfig.isOpen);
			value.put("isforall", mNewSettingConfig.isRecvAll);
			value.put("sn", mNewSettingConfig.sn);
			value.put("starttime", mNewSettingConfig.startTimeValue);
			value.put("endtime", mNewSettingConfig.endTimeValue);
			value.put("choice", mNewSettingConfig.choiceCount);
			value.put("savetime", System.currentTimeMillis());
			
			DBHelper helper = DBHelper.getInstance(context);
			helper.open(false);
			Cursor cursor = helper.queryByName("push_setting_table", mNewSettingConfig.userName);
			
			// With a null cursor, neither the update nor the insert runs.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					helper.updateByName("push_setting_table", value, mNewSettingConfig.userName);
				} else {
					helper.insert("push_setting_table", value);
				}
				
				cursor.close();
			}
			
			// 最多存5条push数据。
			Cursor cursor_time = helper.queryAllBySaveTimeDESC("push_setting_table");
			// Rows come newest first, so positions 5 and beyond are deleted by user name. For
			// example, with 7 rows the loop runs for i = 0 and 1 and removes the rows at positions
			// 5 and 6.
			if (cursor_time != null) {
				if (cursor_time.getCount() > 5) {
					for (int i = 0; i < cursor_time.getCount() - 5; i++) {
						cursor_time.moveToPosition(5 + i);
						helper.deleteByName("push_setting_table", cursor_time.getString(cursor_time.getColumnIndex("username")));
					}
				}
				
				cursor_time.close();
			}
			
			helper.close();
		}
	}
}
