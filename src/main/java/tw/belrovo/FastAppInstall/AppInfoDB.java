/*
 * Keeps one row per file path in a local SQLite table, holding directory, version, an exclude
 * flag, size, modify date, package name, app name and icon bytes. SQLiteOpenHelper runs onCreate
 * to build the table the first time the database is opened. Each method opens the database through
 * getReadableDatabase or getWritableDatabase. The select methods and getAppInfo return open
 * cursors that the caller must close, while isExist closes its own cursor.
 */
package tw.belrovo.FastAppInstall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppInfoDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "app_info_db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "app_info_table";

	/**
	 * Names the filePath column, which delete, update, isExist and getAppInfo use as the key in
	 * their where clauses.
	 */
	public static final String FIELD_id = "filePath";

	public AppInfoDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// filePath is the primary key, so inserting a path that is already stored fails instead of
		// adding a second row.
		String sql = "CREATE TABLE " + TABLE_NAME + " ("
				+ "filePath String primary key " + ", directory text"
				+ ", version text" + ", exclude INTEGER" + ",size BIGINT"
				+ ", modifyDate BIGINT" + ", packageName text"
				+ ",appName text" + ", icon BLOG" + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		return c;
	}

	public Cursor selectNoExclude(String orderBy) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only rows with exclude set to 0 are returned, and orderBy is passed straight to SQLite,
		// so null leaves the order unspecified.
		Cursor c = db.query(TABLE_NAME, null, "exclude=0", null, null, null,
				orderBy);
		return c;
	}

	public Cursor selectExclude() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, "exclude=1", null, null, null,
				null);
		return c;
	}

	public long insert(String filePath, String directory, String version,
			Integer exclude, Long size, String modifyDate, String packageName,
			String appName, byte[] icon) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("filePath", filePath);
		cv.put("directory", directory);
		cv.put("version", version);
		cv.put("exclude", exclude);
		cv.put("size", size);
		cv.put("modifyDate", modifyDate);
		cv.put("packageName", packageName);
		cv.put("appName", appName);
		cv.put("icon", icon);

		// db.insert returns the new row ID, or -1 when the insert fails, for example on a
		// duplicate filePath; isExist can be checked first to choose update instead.
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}

	/**
	 * Rows are matched on the filePath column (FIELD_id).
	 */
	public void delete(String filePath) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = AppInfoDB.FIELD_id + " = ?";
		String[] whereValue = { filePath };
		db.delete(TABLE_NAME, where, whereValue);
	}

	public void update(String filePath, String directory, String version,
			Integer exclude, Long size, String modifyDate, String packageName,
			String appName, byte[] icon) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = AppInfoDB.FIELD_id + " = ?";
		// String.valueOf turns a null path into the text "null", which then matches only a row
		// stored under that literal text.
		String[] whereValue = { String.valueOf(filePath) };
		ContentValues cv = new ContentValues();
		cv.put("filePath", filePath);
		cv.put("directory", directory);
		cv.put("version", version);
		cv.put("exclude", exclude);
		cv.put("size", size);
		cv.put("modifyDate", modifyDate);
		cv.put("packageName", packageName);
		cv.put("appName", appName);
		cv.put("icon", icon);

		// All nine columns are overwritten, so passing null for any argument stores null rather
		// than keeping the old value.
		db.update(TABLE_NAME, cv, where, whereValue);
	}

	public boolean isExist(String filePath){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, AppInfoDB.FIELD_id + "=?",
				new String[] { String.valueOf(filePath) }, null, null, null);
		// Because filePath is the primary key, the count can only be 0 or 1.
		int count = c.getCount();
		c.close();
		if (count==0) return false; else return true;
	}
	
	public Cursor getAppInfo(String filePath) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The cursor holds at most one row and starts before it, so the caller must call
		// moveToFirst before reading and close the cursor afterwards.
		Cursor c = db.query(TABLE_NAME, null, AppInfoDB.FIELD_id + "=?",
				new String[] { String.valueOf(filePath) }, null, null, null);
		return c;
	}
}
