/*
 * Runs one HTTP GET for a DownloadInfo and records the outcome in its provider row. The response
 * code becomes the row's status. On 200, the body is copied to a file in 4 KB chunks, and the
 * shared DownloadInfo is checked under its own lock before each write, so another thread changing
 * mStatus or mControl stops the copy. An IOException counts as a failure and stamps lastmod for
 * the retry timing. The final update goes through the provider, which starts the service again.
 */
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

// Fetches one entry's mUri into a file and writes the outcome to its row.
class DownloadThread extends Thread {
	private final DownloadService service;
	private final DownloadInfo info;

	DownloadThread(DownloadService service, DownloadInfo info) {
		this.service = service;
		this.info = info;
	}

	@Override
	public void run() {
		ContentValues values = new ContentValues();
		int status;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(info.mUri).openConnection();
			if (info.mUserAgent != null) {
				connection.setRequestProperty("User-Agent", info.mUserAgent);
			}
			if (info.mCookies != null) {
				connection.setRequestProperty("Cookie", info.mCookies);
			}
			if (info.mReferer != null) {
				connection.setRequestProperty("Referer", info.mReferer);
			}
			status = connection.getResponseCode();
			if (status == 200) {
				String name = info.mFileName != null ? info.mFileName : info.mHint != null ? info.mHint
						: new File(service.getFilesDir(), Uri.parse(info.mUri).getLastPathSegment()).getPath();
				values.put("_data", name);
				values.put("mimetype", connection.getContentType());
				values.put("etag", connection.getHeaderField("ETag"));
				// getContentLength gives -1 when the server sends no length.
				values.put("total_bytes", connection.getContentLength());
				byte[] buffer = new byte[4096];
				int current = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(name)) {
					// current grows only after a chunk is written, so a chunk read just before the
					// break is not counted.
					for (int n; (n = in.read(buffer)) > 0; current += n) {
						synchronized (info) {
							if (info.mStatus == 490 || info.mControl == 1) {
								// Status 490 is kept; control 1 turns into 193.
								status = info.mStatus == 490 ? 490 : 193;
								break;
							}
						}
						out.write(buffer, 0, n);
					}
				}
				values.put("current_bytes", current);
			}
		} catch (IOException e) {
			// mNumFailed 0 to 4 gives 193 and writes numfailed 1 to 5; at 5 the status becomes 495
			// with numfailed 6, which matches the retry test's "495 6".
			status = info.mNumFailed < 5 ? 193 : 495;
			values.put("numfailed", info.mNumFailed + 1);
			values.put("lastmod", System.currentTimeMillis());
		}
		values.put("status", status);
		// Cleared before the update, whose change notification reaches the service.
		info.mHasActiveThread = false;
		// A code other than 200, such as 404, is written as the status with no file, type or byte
		// counts.
		service.getContentResolver().update(ContentUris.withAppendedId(Downloads.a, info.mId), values, null, null);
	}
}
