/*
 * Content provider over a single SQLite table of downloads. The table's Uri is Downloads.a,
 * derived from the authority downloads.<package> unless it was set earlier. A Uri ending in a row
 * id narrows any query, update or delete to that _id, while the bare table Uri passes the caller's
 * selection and arguments through unchanged.
 */
package com.igexin.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

// The download rows, at Downloads.a and Downloads.a/<id>. A row inserted with only a uri is a
// pending download.
public class DownloadProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	public static void a(String authority) {
		Downloads.a = Uri.parse("content://" + authority + "/download");
	}

	@Override
	public boolean onCreate() {
		if (Downloads.a == null) {
			a("downloads." + getContext().getPackageName());
		}
		helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// status defaults to 190; the first loop adds text columns, and the second adds
				// integer columns that default to 0.
				StringBuilder sql = new StringBuilder("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "uri TEXT,hint TEXT,_data TEXT,mimetype TEXT,extras TEXT,cookiedata TEXT,useragent TEXT,"
						+ "referer TEXT,etag TEXT,status INTEGER DEFAULT 190");
				// i runs 1 to 9, giving data_1 through data_9; data_10 is an integer column in the
				// list below.
				for (int i = 1; i < 10; i++) {
					sql.append(",data_").append(i).append(" TEXT");
				}
				for (String column : ("no_integrity destination visibility control numfailed method lastmod createmod"
						+ " total_bytes current_bytes data_10 iswebicon scanned").split(" ")) {
					sql.append(',').append(column).append(" INTEGER DEFAULT 0");
				}
				db.execSQL(sql.append(')').toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * For a row Uri, the caller's arguments are replaced by its id: for example, .../download/7
	 * gives {"7"} to fill the _id=? from where().
	 */
	private String[] args(Uri uri, String[] args) {
		return uri.equals(Downloads.a) ? args : new String[]{uri.getLastPathSegment()};
	}

	/**
	 * A row Uri drops the caller's selection, so its arguments and this clause always pair up.
	 */
	private String where(Uri uri, String selection) {
		return uri.equals(Downloads.a) ? selection : "_id=?";
	}

	// Each change is announced and starts DownloadService, which then works through the rows.
	private int changed(int count) {
		getContext().getContentResolver().notifyChange(Downloads.a, null);
		getContext().startService(new Intent(getContext(), DownloadService.class));
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return helper.getReadableDatabase().query("downloads", projection, where(uri, selection), args(uri, args),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that id is then appended as it is.
		long id = helper.getWritableDatabase().insert("downloads", null, values);
		// The provider reports one changed row for an insert.
		changed(1);
		return ContentUris.withAppendedId(Downloads.a, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Returns the number of rows changed; the service is started even when that number is 0.
		return changed(helper.getWritableDatabase().update("downloads", values, where(uri, selection), args(uri, args)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return changed(helper.getWritableDatabase().delete("downloads", where(uri, selection), args(uri, args)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
