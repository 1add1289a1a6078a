/*
 * Process-wide SQLite helper for IPCam.db holding the user info and push setting tables. open()
 * must run before insert, delete, query or update, since those use the db handle it sets; close()
 * clears the handle so the next open() fetches a new one.
 */
package com.hm.IPCam.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hm.IPCam.Database.DBDefine.Field;
import com.hm.IPCam.Database.DBDefine.Table;

public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "IPCam.db";
	private static final int    DB_VERSION = 1;
	private static DBHelper self = null;
	
	private SQLiteDatabase db = null;
	private static final Object mSync = new Object();
	
	private DBHelper(Context context)
	{
		
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "create table if not exists " + Table.USERINFO_TABLE_NAME + " (_id integer primary key,"+
				Field.USERNAME+" text, "+ Field.PASSWORD+" text, " + Field.ISSAVED+" INTEGER, " + Field.SAVETIME + " LONG)";
		db.execSQL(sql);
		
		sql = "create table if not exists " + Table.PUSH_SETTING_TABLE_NAME + " (_id integer primary key,"+
				Field.USERNAME+" text, "+Field.IS_OPEN+" INTEGER, "+Field.IS_FOR_ALL+" INTEGER, "+Field.SN+" TEXT, "+
		        Field.START_TIME+" LONG, "+Field.END_TIME+" LONG, "+Field.CHOICE+" INTEGER,"+
				Field.SAVETIME+" LONG)";
				
		db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drops both tables and recreates them, so a version bump loses all stored rows.
		String sql = "DROP TABLE IF EXISTS " + Table.USERINFO_TABLE_NAME;
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS " + Table.PUSH_SETTING_TABLE_NAME;
	    db.execSQL(sql);
	    
		onCreate(db);
		
	}

	/**
	 * Creation is guarded by mSync; the first caller's context is the one kept.
	 */
	public static DBHelper getInstance(Context context)
	{
		synchronized(mSync)
	    {
			if(self == null)
			{
				self = new DBHelper(context);
			}
		}
		return self;
	}

	/**
	 * The readable flag counts only when no handle exists; later calls keep the current handle
	 * whatever mode they ask for.
	 */
	public void open(boolean readable)
	{
		if (db == null)
		{
			if (readable)
				db = getReadableDatabase();
			else
			{
				db = getWritableDatabase();

			}
		}

		
	}

	public long insert(String tableName, ContentValues value){
		
		return db.insert(tableName, null, value);
	}
	
	public int deleteByName(String tbname, String name){
		String whereClause = Field.USERNAME + "=?";
		// String.valueOf turns a null name into "null", which then matches rows whose username is
		// that literal text.
		return db.delete(tbname,whereClause, new String[]{String.valueOf(name)});
	}
	
	public Cursor queryByName(String tbname, String name){
		
		String whereClause = Field.USERNAME + "=?";
		return db.query(tbname, null, whereClause, new String[]{String.valueOf(name)}, null, null, null);
		
	}
	/**
	 * Returns null when open() has not been called or close() has cleared the handle.
	 */
	public Cursor queryAllBySaveTimeDESC(String tbname)
	{
		if(db != null)
		{
			return db.query(tbname, null, null, null, null, null, Field.SAVETIME + " DESC");
		}
	
		return null;
	}
	
	public int updateByName(String tbname,ContentValues value,String name)
	{
		String whereClause = Field.USERNAME + "=?";
		return db.update(tbname, value, whereClause, new String[]{String.valueOf(name)});
	}
	
	@Override
	public void close()
	{
		synchronized(mSync)
	    {
			if (db != null)
			{
				db.close();
				db=null;
			}
		}
		
	}

	
	
}
