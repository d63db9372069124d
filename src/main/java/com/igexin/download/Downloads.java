package com.igexin.download;

import android.net.Uri;

public final class Downloads {
	// The provider's content URI, set by DownloadProvider.a.
	public static Uri a;

	public static boolean isStatusCompleted(int status) {
		return status >= 200 && status < 600;
	}

	public static boolean isStatusSuccess(int status) {
		return status >= 200 && status < 300;
	}
}
