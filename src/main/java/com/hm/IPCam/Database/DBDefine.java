/*
 * Column and table name constants used to build the SQL in DBHelper and PushMsgProvider.
 */
package com.hm.IPCam.Database;

import android.provider.BaseColumns;

public final class DBDefine
{
	/**
	 * Implementing BaseColumns brings in _ID, whose "_id" name matches the primary key column both
	 * helpers create.
	 */
	public static final class Field implements BaseColumns
	{
		public static final String USERNAME   = "username";
		public static final String PASSWORD   = "password";
		public static final String IS_OPEN    = "isopen";
		public static final String IS_FOR_ALL = "isforall";
		public static final String SN         = "sn";
		public static final String START_TIME = "starttime";
		public static final String END_TIME   = "endtime";
		public static final String SAVETIME   = "savetime";//long
		public static final String CHOICE     = "choice";
		public static final String ISSAVED    = "issaved";//boolean
		public static final String MESSAGE    = "message";//text
		public static final String TIME       = "time";//text
		public static final String CHANNEL    = "channel";//text
	}
	
	/**
	 * USERINFO and PUSH_SETTING tables live in IPCam.db; PUSH_NOTIFICATION lives in the provider's
	 * own database.
	 */
	public static final class Table
	{
		public static final String USERINFO_TABLE_NAME          = "userinfo_table";
		public static final String PUSH_SETTING_TABLE_NAME      = "push_setting_table";
		public static final String PUSH_NOTIFICATION_TABLE_NAME = "push_notification_table";
	}
	
	
}
