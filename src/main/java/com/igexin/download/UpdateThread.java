/*
 * The pass merges the provider's rows, queried in _id order, with the service's list c, and relies
 * on c being in the same order. Integer.MAX_VALUE stands for the id once either side runs out.
 * Each round checks and clears the service's e under the service's lock, so an e set during a pass
 * leads to another pass. When e is found clear, d is set to null, and the service stops unless the
 * last pass kept something.
 */
package com.igexin.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;

// While an update is pending, walks the rows by _id against the service's list, then schedules a
// wake-up for the earliest retry, or stops the service when nothing needs it.
class UpdateThread extends Thread {
	private final DownloadService service;

	UpdateThread(DownloadService service) {
		this.service = service;
	}

	@Override
	public void run() {
		boolean keep = false;
		while (true) {
			synchronized (service) {
				if (!service.e) {
					service.d = null;
					if (!keep) {
						service.stopSelf();
					}
					return;
				}
				service.e = false;
			}
			NetworkInfo network = NetworkState.active(service);
			boolean available = network != null;
			boolean roaming = available && network.isRoaming();
			long now = System.currentTimeMillis();
			long wake = Long.MAX_VALUE;
			keep = false;
			Cursor cursor = service.getContentResolver().query(Downloads.a, null, null, null, "_id");
			boolean row = cursor.moveToFirst();
			int index = 0;
			// Example: rows 1 and 3 with list ids 1 and 2. Index 0 matches row 1; then known 2 <
			// id 3 calls b(1) and loops again without moving the cursor or index.
			while (row || index < service.c.size()) {
				int id = row ? cursor.getInt(cursor.getColumnIndexOrThrow("_id")) : Integer.MAX_VALUE;
				int known = index < service.c.size() ? service.c.get(index).mId : Integer.MAX_VALUE;
				if (known < id) {
					service.b(index);
					continue;
				}
				if (known == id) {
					service.b(cursor, index, available, roaming, now);
				} else {
					service.a(cursor, index, available, roaming, now);
				}
				// A delay of 0 or more keeps the service; only positive delays compete for the
				// alarm, so delays 500 and 100 set it at now + 100.
				long delay = service.a(index, now);
				keep |= delay >= 0;
				if (delay > 0) {
					wake = Math.min(wake, delay);
				}
				index++;
				row = cursor.moveToNext();
			}
			cursor.close();
			if (wake < Long.MAX_VALUE) {
				// The same request code and Intent give the same PendingIntent, so a later set
				// replaces the earlier alarm.
				service.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
						now + wake, PendingIntent.getService(service, 0, new Intent(service, DownloadService.class),
								PendingIntent.FLAG_IMMUTABLE));
			}
		}
	}
}
