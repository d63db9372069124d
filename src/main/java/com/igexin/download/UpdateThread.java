package com.igexin.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;

// The update thread: while an update is pending, walks the rows by _id against the service's
// list, then schedules a wake-up for the earliest retry, or stops the service when nothing needs it.
class UpdateThread extends Thread {
	private final DownloadService a;

	UpdateThread(DownloadService service) {
		this.a = service;
	}

	@Override
	public void run() {
		boolean keep = false;
		while (true) {
			synchronized (this.a) {
				if (!this.a.e) {
					this.a.d = null;
					if (!keep) {
						this.a.stopSelf();
					}
					return;
				}
				this.a.e = false;
			}
			NetworkInfo network = NetworkState.active(this.a);
			boolean available = network != null;
			boolean roaming = available && network.isRoaming();
			long now = System.currentTimeMillis();
			long wake = Long.MAX_VALUE;
			keep = false;
			Cursor cursor = this.a.getContentResolver().query(Downloads.a, null, null, null, "_id");
			boolean row = cursor.moveToFirst();
			int index = 0;
			while (row || index < this.a.c.size()) {
				int id = row ? cursor.getInt(cursor.getColumnIndexOrThrow("_id")) : Integer.MAX_VALUE;
				int known = index < this.a.c.size() ? this.a.c.get(index).mId : Integer.MAX_VALUE;
				if (known < id) {
					this.a.b(index);
					continue;
				}
				if (known == id) {
					this.a.b(cursor, index, available, roaming, now);
				} else {
					this.a.a(cursor, index, available, roaming, now);
				}
				long delay = this.a.a(index, now);
				keep |= delay >= 0;
				if (delay > 0) {
					wake = Math.min(wake, delay);
				}
				index++;
				row = cursor.moveToNext();
			}
			cursor.close();
			if (wake < Long.MAX_VALUE) {
				((AlarmManager) this.a.getSystemService(DownloadService.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
						now + wake, PendingIntent.getService(this.a, 0, new Intent(this.a, DownloadService.class),
								PendingIntent.FLAG_IMMUTABLE));
			}
		}
	}
}
