/*
 * Builds and opens the app's local SQLite database "data.db" at schema version 1, creating three
 * tables on first use: categories with a count and show flag, EPG codes paired with channel names,
 * and favourite channels with URL, category and number.
 */
package com.rendavia.mytv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLDBHelper extends SQLiteOpenHelper {
	private Context mContext;
	public static  String CREATE_CATEGORY="create table " + "category"+ " (id integer primary key autoincrement,name text,count int,show int)";
	public static  String CREATE_EPGCODE="create table " + "epgcode"+ "(id integer primary key autoincrement,code text,channelname text)";
	public static  String CREATE_FAVOR="create table " + "favor"+ " (id integer primary key autoincrement,channelname text,url text,category text,channelNum int)";
	public SQLDBHelper(Context context,  SQLiteDatabase.CursorFactory factory) {
		super(context, "data.db", factory, 1);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so edits
		// to these statements never reach an existing database.
		db.execSQL(CREATE_CATEGORY);
		db.execSQL(CREATE_EPGCODE);
		db.execSQL(CREATE_FAVOR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}


}
