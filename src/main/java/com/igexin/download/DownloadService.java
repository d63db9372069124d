/*
 * Keeps an in-memory list (c) of download records that mirrors rows of a content provider, starts
 * a DownloadThread for each record allowed to run, and writes status changes back to the provider.
 * onCreate registers a RowObserver on the Downloads.a URI, and each start command calls a(), which
 * marks an update as pending and starts an UpdateThread if none exists. The index-and-Cursor
 * methods add, refresh or remove list entries and decide whether to launch a thread. How many
 * threads may launch is limited by counting provider rows with status 192 against SdkDownLoader.a.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends Service {
	/**
	 * Download records in list order; every index parameter in this class is a position in this
	 * list.
	 */
	ArrayList<DownloadInfo> c;
	/**
	 * a() assigns a new UpdateThread here only when it is null, and does so while holding the
	 * service lock.
	 */
	UpdateThread d;
	/**
	 * a() sets this to true on every update request, even when a thread already exists.
	 */
	boolean e;
	ScannerLink f;
	boolean g;
	/**
	 * Held as a plain Object and called through reflection. onCreate sets it to null, and while it
	 * stays null every scan request returns false.
	 */
	Object mediaScanner;
	private RowObserver b;
	/**
	 * Scratch buffers for a(String,Cursor,String): j receives the cursor text and i the old value.
	 * Both are kept across calls so they can be reused.
	 */
	CharArrayBuffer i;
	CharArrayBuffer j;
	static boolean a = false;

	// Delay until the download at the given index may be retried; -1 when it is finished.
	long a(int index, long now) {
		DownloadInfo info = this.c
				.get(index);
		long delay;
		if (Downloads.isStatusCompleted(info.mStatus)) {
			delay = -1L;
		} else if (info.mStatus != 193) {
			delay = 0L;
		} else {
			if (info.mNumFailed == 0) {
				delay = 0L;
			} else {
				// Only a status-193 entry that has already failed waits, for restartTime minus
				// now. For example, restartTime 5000 at now 3000 gives 2000, and a restartTime
				// already past gives 0.
				long restartTime = info.restartTime();
				if (restartTime <= now)
					delay = 0L;
				else
					delay = restartTime - now;
			}
		}
		return delay;
	}

	// Reads a string column, reusing the old value when the cursor holds the same text.
	private String a(String old, Cursor cursor,
			String column) {
		String str = null;
		int columnIndex = cursor.getColumnIndexOrThrow(column);
		// With no old value there is nothing to reuse, so the column is read directly.
		if (old == null)
			str = cursor.getString(columnIndex);
		else {
			if (this.j == null) {
				this.j = new CharArrayBuffer(128);
			}
			cursor.copyStringToBuffer(columnIndex, this.j);
			int size = this.j.sizeCopied;
			// Only equal lengths can match, so a different length means the text changed and it is
			// read fresh.
			if (size == old.length()) {
				if ((this.i == null)
						|| (this.i.sizeCopied < size))
					this.i = new CharArrayBuffer(size);
				char[] oldChars = this.i.data;
				char[] newChars = this.j.data;
				old.getChars(0, size, oldChars, 0);
				// Compares from the last char backwards. A full match (k reaches -1) returns the
				// old String instance, so no new String is built. For example, old "abc" against
				// cursor "abd" differs at k=2 and builds "abd" from the buffer.
				for (int k = size - 1;; k--) {
					if (k < 0) {
						str = old;
						break;
					}
					if (oldChars[k] != newChars[k]) {
						str = new String(newChars, 0, size);
						break;
					}
				}
			} else
				str = cursor.getString(columnIndex);
		}
		return str;
	}

	// Marks an update as pending and starts the update thread if none is running.
	final void a() {
		// The lock makes the null check and the thread start one step, so two callers cannot both
		// create a thread.
		synchronized (this) {
			this.e = true;
			if (this.d == null) {
				this.d = new UpdateThread(this);
				this.d.start();
			}
		}
	}

	// Adds a download read from the cursor and starts it when allowed.
	final void a(Cursor cursor, int index,
			boolean available, boolean roaming, long now) {
		int statusColumn = cursor.getColumnIndexOrThrow("status");
		int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
		// The method column packs two values: the low 28 bits become retry-after and the bits
		// above become the redirect count. For example, 0x20000005 gives 5 and 2.
		int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
		DownloadInfo info = new DownloadInfo(
				cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("uri")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("no_integrity")) == 1, cursor
						.getString(cursor.getColumnIndexOrThrow("hint")),
				cursor.getString(cursor.getColumnIndexOrThrow("_data")),
				cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
				cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
				cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
				cursor.getInt(cursor.getColumnIndexOrThrow("control")),
				cursor.getInt(statusColumn), cursor.getInt(failedColumn), method & 0xFFFFFFF, method >> 28,
				cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")),
				cursor.getLong(cursor.getColumnIndexOrThrow("createmod")),
				cursor.getString(cursor.getColumnIndexOrThrow("extras")),
				cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
				cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
				cursor.getString(cursor.getColumnIndexOrThrow("referer")),
				cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
				cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
				cursor.getString(cursor.getColumnIndexOrThrow("etag")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_1")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_2")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_3")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_4")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_5")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_6")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_7")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_8")),
				cursor.getString(cursor.getColumnIndexOrThrow("data_9")),
				cursor.getLong(cursor.getColumnIndexOrThrow("data_10")),
				cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),
				cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
		// The entry is inserted at index, which shifts later entries one place to the right.
		this.c.add(index, info);
		// Entries whose mData9 is "wifi" also need NetworkState.onWifi(this) to pass. SdkDownLoader.a
		// caps how many rows may hold status 192. Above the cap, the row is set to 190 instead.
		if ((info.canUseNetwork(available, roaming))
				&& ((!"wifi".equals(info.mData9)) || (NetworkState.onWifi(this)))
				&& (info.isReadyToStart(now))) {
			if (a(SdkDownLoader.a)) {
				// An entry that already has a thread is left as it is. Otherwise the row is
				// written as 192 in the provider before the thread starts, and that write is
				// skipped when the status is already 192.
				if (!info.mHasActiveThread) {
					if (info.mStatus != 192) {
						info.mStatus = 192;
						ContentValues values = new ContentValues();
						values.put("status",
								info.mStatus);
						getContentResolver().update(
								ContentUris.withAppendedId(Downloads.a,
										info.mId), values,
								null, null);
					}
					DownloadThread thread = new DownloadThread(this, info);
					info.mHasActiveThread = true;
					thread.start();
					info.mNotice = false;
				}
			} else if (info.mStatus != 190) {
				info.mStatus = 190;
				ContentValues values = new ContentValues();
				values.put("status",
						info.mStatus);
				getContentResolver().update(
						ContentUris.withAppendedId(Downloads.a,
								info.mId), values, null,
						null);
			}
		}
	}

	// True when fewer than the given number of downloads are running.
	private boolean a(int limit) {
		// The count comes from a fresh provider query each time, so the limit follows the
		// provider's rows, not the in-memory list.
		Cursor cursor = getContentResolver().query(Downloads.a, new String[]{
				"_id"}, "status == '192'", null, null);
		boolean bool = false;
		// A null cursor gives false, so no download starts when the query fails.
		if (cursor != null) {
			if (cursor.getCount() < limit) {
				bool = true;
			}
			cursor.close();
		}

		return bool;
	}

	// Hands the downloaded file to the media scanner and records it as scanned.
	private boolean a(Cursor cursor, int index) {
		DownloadInfo info = this.c
				.get(index);
		synchronized (this) {
			// scanFile(String,String) is looked up by reflection on whatever object is held. Any
			// failure, including a missing method, falls through to false without marking the
			// entry as scanned.
			if (this.mediaScanner != null) {
				try {
					this.mediaScanner.getClass()
							.getMethod("scanFile",
									String.class, String.class)
							.invoke(this.mediaScanner,
									info.mFileName,
									info.mMimeType);
					info.mMediaScanned = true;
					// With a null cursor only the in-memory flag is set, and the provider row
					// keeps its scanned value.
					if (cursor != null) {
						ContentValues values = new ContentValues();
						values.put("scanned", 1);
						getContentResolver().update(
								ContentUris.withAppendedId(Downloads.a, cursor
										.getLong(cursor
												.getColumnIndexOrThrow("_id"))),
								values, null, null);
					}
					return true;
				} catch (Exception exception) {
				}
			}
			return false;
		}
	}

	private boolean a(String mimeType) {
		return true;
	}

	// Removes the download at the given index, stopping it or deleting its file.
	final void b(int index) {
		DownloadInfo info = this.c
				.get(index);
		// A status-192 entry is only set to 490 and its file is kept. Other entries lose their
		// file when destination is nonzero and a file name is set.
		if (info.mStatus == 192) {
			info.mStatus = 490;
		} else if ((info.mDestination != 0)
				&& (info.mFileName != null)) {
			new File(info.mFileName).delete();
		}
		// Removal shifts later indexes down by one.
		this.c.remove(index);
	}

	// Refreshes the download at the given index from the cursor and restarts it when allowed.
	final void b(Cursor cursor, int index,
			boolean available, boolean roaming, long now) {
		DownloadInfo info = this.c
				.get(index);
		int statusColumn = cursor.getColumnIndexOrThrow("status");
		int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
		info.mId = cursor.getInt(cursor
				.getColumnIndexOrThrow("_id"));
		// String columns go through a(String,Cursor,String), so unchanged values keep their
		// existing String objects.
		info.mUri = a(info.mUri,
				cursor, "uri");
		info.mNoIntegrity = (cursor
				.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1);
		info.mHint = a(info.mHint,
				cursor, "hint");
		info.mFileName = a(info.mFileName,
				cursor, "_data");
		info.mMimeType = a(info.mMimeType,
				cursor, "mimetype");
		info.mDestination = cursor.getInt(cursor
				.getColumnIndexOrThrow("destination"));
		info.mVisibility = cursor.getInt(cursor
				.getColumnIndexOrThrow("visibility"));
		// mControl is the only field here written while holding the entry's own lock.
		synchronized (info) {
			info.mControl = cursor.getInt(cursor
					.getColumnIndexOrThrow("control"));
		}
		info.mStatus = cursor.getInt(statusColumn);
		info.mNumFailed = cursor.getInt(failedColumn);
		int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
		// Same packing as when the entry is created: the low 28 bits and the bits above them.
		info.mRetryAfter = (method & 0xFFFFFFF);
		info.mRedirectCount = (method >> 28);
		info.mLastMod = cursor.getLong(cursor
				.getColumnIndexOrThrow("lastmod"));
		info.mCreateMod = cursor.getLong(cursor
				.getColumnIndexOrThrow("createmod"));
		info.mCookies = a(info.mCookies,
				cursor, "cookiedata");
		info.mExtras = a(info.mExtras,
				cursor, "extras");
		info.mUserAgent = a(
				info.mUserAgent, cursor, "useragent");
		info.mReferer = a(info.mReferer,
				cursor, "referer");
		info.mTotalBytes = cursor.getInt(cursor
				.getColumnIndexOrThrow("total_bytes"));
		info.mCurrentBytes = cursor.getInt(cursor
				.getColumnIndexOrThrow("current_bytes"));
		info.mETag = a(info.mETag,
				cursor, "etag");
		// Unlike the add path, readiness is checked with isReadyToRestart. The row is also written
		// as 192 even when it already holds that status.
		if ((info.canUseNetwork(available, roaming))
				&& ((!"wifi".equals(info.mData9)) || (NetworkState
						.onWifi(this)))
				&& (info.isReadyToRestart(now))) {
			if (a(SdkDownLoader.a)) {
				if (!info.mHasActiveThread) {
					info.mStatus = 192;
					ContentValues values = new ContentValues();
					values.put("status",
							info.mStatus);
					getContentResolver().update(
							ContentUris.withAppendedId(Downloads.a,
									info.mId), values,
							null, null);
					DownloadThread thread = new DownloadThread(this, info);
					info.mHasActiveThread = true;
					thread.start();
					info.mNotice = false;
				}
			} else if (info.mStatus != 190) {
				info.mStatus = 190;
				ContentValues values = new ContentValues();
				values.put("status",
						info.mStatus);
				getContentResolver().update(
						ContentUris.withAppendedId(Downloads.a,
								info.mId), values,
						null, null);
			}
		}
	}

	final boolean b() {
		return this.mediaScanner != null;
	}

	final boolean c(int index) {
		return this.c.get(index)
				.hasCompletionNotification();
	}

	// True when the finished download still has to be handed to the media scanner.
	final boolean d(int index) {
		DownloadInfo info = this.c
				.get(index);
		return (!info.mMediaScanned)
				&& (info.mDestination == 0)
				&& (Downloads.isStatusSuccess(info.mStatus))
				&& (!a(info.mMimeType));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service is driven only through start commands.
		throw new UnsupportedOperationException(
				"Cannot bind to Download Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Tries the platform-internal Lists.newArrayList through reflection and falls back to
			// a plain ArrayList if that fails.
			this.c = ((ArrayList) Class
					.forName("com.google.android.collect.Lists")
					.getMethod("newArrayList")
					.invoke(null));
		} catch (Exception exception) {
			this.c = new ArrayList<>();
		}
		this.b = new RowObserver(this);
		// While Downloads.a is still null, DownloadProvider.a is called with a name built from the
		// package name, before Downloads.a is used to register the observer.
		if (Downloads.a == null) {
			DownloadProvider
					.a("downloads." + getPackageName());
		}
		// Passing true also delivers changes made to descendant URIs, such as single rows, to the
		// observer.
		getContentResolver().registerContentObserver(Downloads.a, true,
				this.b);
		this.mediaScanner = null;
		this.g = false;
		this.f = new ScannerLink(this);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(this.b);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start command only requests an update, and the intent's contents are not read.
		a();
	}
}
