/*
 * Keeps in one SQLite table the offers whose installs are being tracked. AppDetailScreen inserts a
 * row through addApp, the service reads every row with getAllApps, and it saves status changes
 * back with updateApp. Rows are never deleted here, so the table only grows, and list positions
 * follow insertion order.
 */
package com.ixrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The offers whose install HelloService tracks. AppDetailScreen adds them, HelloService moves
 * their status on.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the table and every tracked offer with it.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "localApps";
	private static final String TABLE_APPS = "apps";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is assigned by SQLite. thirdparty is stored as 1 or 0 because SQLite has no boolean,
		// and getAllApps turns it back into one with == 1.
		db.execSQL("CREATE TABLE " + TABLE_APPS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " mobile TEXT, account TEXT, device TEXT, app_id TEXT, app_name TEXT, url TEXT,"
				+ " packagename TEXT, install_time TEXT, thirdparty INTEGER, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
		onCreate(db);
	}

	/**
	 * The LocalApp's own id is not written, so every call inserts a new row. Adding the same
	 * object twice gives two rows with ids such as 1 and 2, as InstallTest does.
	 */
	public void addApp(LocalApp app) {
		ContentValues values = new ContentValues();
		values.put("mobile", app.getMobile());
		values.put("account", app.getAccount());
		values.put("device", app.getDevice());
		values.put("app_id", app.getApp_id());
		values.put("app_name", app.getApp_name());
		values.put("url", app.getUrl());
		values.put("packagename", app.getPackagename());
		values.put("install_time", app.getInstallTime());
		values.put("thirdparty", app.isThirdparty() ? 1 : 0);
		values.put("status", app.getStatus());
		getWritableDatabase().insert(TABLE_APPS, null, values);
	}

	public List<LocalApp> getAllApps() {
		List<LocalApp> apps = new ArrayList<LocalApp>();
		// Ordering by id makes list index follow insertion order. The cursor indexes read below
		// depend on the order of this column array.
		Cursor cursor = getReadableDatabase().query(TABLE_APPS, new String[] { "id", "mobile",
				"account", "device", "app_id", "app_name", "url", "packagename", "install_time",
				"thirdparty", "status" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			apps.add(new LocalApp(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5),
					cursor.getString(6), cursor.getString(7), cursor.getString(8),
					cursor.getInt(9) == 1, cursor.getString(10)));
		}
		cursor.close();
		return apps;
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives 0.
	 */
	public int getAppsCount() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_APPS, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Only status is written, matched by id. Other changes to the LocalApp are not saved, and an
	 * id with no row updates nothing.
	 */
	public void updateApp(LocalApp app) {
		ContentValues values = new ContentValues();
		values.put("status", app.getStatus());
		getWritableDatabase().update(TABLE_APPS, values, "id = ?",
				new String[] { String.valueOf(app.getId()) });
	}
}
