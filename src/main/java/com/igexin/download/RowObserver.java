package com.igexin.download;

import android.database.ContentObserver;

// Watches the provider's rows and asks the service for an update pass on each change.
class RowObserver extends ContentObserver {
	private final DownloadService service;

	RowObserver(DownloadService service) {
		super(null);
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		service.a();
	}
}
