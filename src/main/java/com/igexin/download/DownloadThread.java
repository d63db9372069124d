package com.igexin.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The download thread of one entry: fetches mUri into a file and writes the outcome to its row.
class DownloadThread extends Thread {
	private final DownloadService a;
	private final DownloadInfo b;

	DownloadThread(DownloadService service, DownloadInfo info) {
		this.a = service;
		this.b = info;
	}

	@Override
	public void run() {
		ContentValues values = new ContentValues();
		int status;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(b.mUri).openConnection();
			if (b.mUserAgent != null) {
				connection.setRequestProperty("User-Agent", b.mUserAgent);
			}
			if (b.mCookies != null) {
				connection.setRequestProperty("Cookie", b.mCookies);
			}
			if (b.mReferer != null) {
				connection.setRequestProperty("Referer", b.mReferer);
			}
			status = connection.getResponseCode();
			if (status == 200) {
				String name = b.mFileName != null ? b.mFileName : b.mHint != null ? b.mHint
						: new File(a.getFilesDir(), Uri.parse(b.mUri).getLastPathSegment()).getPath();
				values.put("_data", name);
				values.put("mimetype", connection.getContentType());
				values.put("etag", connection.getHeaderField("ETag"));
				values.put("total_bytes", connection.getContentLength());
				byte[] buffer = new byte[4096];
				int current = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(name)) {
					for (int n; (n = in.read(buffer)) > 0; current += n) {
						synchronized (b) {
							if (b.mStatus == 490 || b.mControl == 1) {
								status = b.mStatus == 490 ? 490 : 193;
								break;
							}
						}
						out.write(buffer, 0, n);
					}
				}
				values.put("current_bytes", current);
			}
		} catch (IOException e) {
			status = b.mNumFailed < 5 ? 193 : 495;
			values.put("numfailed", b.mNumFailed + 1);
			values.put("lastmod", System.currentTimeMillis());
		}
		values.put("status", status);
		b.mHasActiveThread = false;
		a.getContentResolver().update(ContentUris.withAppendedId(Downloads.a, b.mId), values, null, null);
	}
}
