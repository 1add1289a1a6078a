/*
 * Content provider over one table, push_notification_table, kept in its own PushNotification.db.
 * The UriMatcher knows only the table path, mapped to DB_ALL; delete, getType, insert and query
 * throw IllegalArgumentException for any other URI. Insert and delete notify observers, and query
 * registers its cursor on the request URI so that listeners see those changes. Update changes
 * nothing and returns 0.
 */
package com.hm.IPCam.Database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class PushMsgProvider extends ContentProvider 
{
	private static final String tag = "PushMsgProvider";
	private static final String AUTHORITH =  "IPCam.pushmsg.feed";
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int DB_ALL = 1;
	/**
	 * Built from the same authority and table name registered with the matcher, so clients can
	 * pass it to every method.
	 */
	public static final Uri PUSH_MESSAGE_RUI= Uri.parse("content://"+AUTHORITH+"/" + DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME);
	static{
		
		mUriMatcher.addURI(AUTHORITH,DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, DB_ALL);
	}
	
	private DBHelper mDBHelper;
	/**
	 * Within this class this nested helper hides the package's DBHelper, so mDBHelper opens
	 * PushNotification.db rather than IPCam.db.
	 */
	private static class DBHelper extends SQLiteOpenHelper 
	{
		private static final String DB_NAME = "PushNotification.db";
		private static final int    DB_VERSION = 1;
		public DBHelper(Context context) 
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			String sql = "create table if not exists " + DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME + " (_id integer primary key,"+
					DBDefine.Field.MESSAGE+" text, "+ DBDefine.Field.SN+" text, " + DBDefine.Field.CHANNEL+" text, " + DBDefine.Field.TIME + " text)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			String sql = "DROP TABLE IF EXISTS " + DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME;
			db.execSQL(sql);
		    
			onCreate(db);
		}
		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count = 0;
        switch (mUriMatcher.match(uri)) 
		{
			case DB_ALL: 	
			count = db.delete(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, selection, selectionArgs);
			break;
			
			default:
			throw new IllegalArgumentException("Unknow Uri: " + uri);
		}
 
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) 
	{
		switch (mUriMatcher.match(uri)) 
		{
			case DB_ALL: 
				return "vnd.android.cursor.dir/" + DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME;
					
			default:
				throw new IllegalArgumentException("Unknow uri: " + uri);
		}
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		Uri insertUri = null;
		long row;
		if (mUriMatcher.match(uri) == DB_ALL) 
		{
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			row = db.insert(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure, which ends up in the exception below.
			if (row >= 0) 
			{
				insertUri = ContentUris.withAppendedId(uri, row);
				getContext().getContentResolver().notifyChange(insertUri, null);
			} 
			else 
			{
				throw new IllegalArgumentException("Failed to insert to "+ uri);
			}
		} 
		else 
		{
			throw new IllegalArgumentException("Can not insert into uri: "+ uri);
		}
		return insertUri;
	}

	@Override
	public boolean onCreate() 
	{
		mDBHelper = new DBHelper(getContext());
		// Always true, since the helper was just constructed; the database itself opens on first
		// use.
		return mDBHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		switch (mUriMatcher.match(uri)) 
		{
			case DB_ALL:
				sqlBuilder.setTables(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME);
				break;
				
			default:
				throw new IllegalArgumentException("Unknow Uri: " + uri);
		}
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cur = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (cur == null) 
		{
			Log.v(PushMsgProvider.tag, "DB_ALL: query push message failed");
		} 
		else 
		{
			// Cursors get re-queried when insert or delete notify this URI.
			cur.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		return 0;
	}

}
