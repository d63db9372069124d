/*
 * Holds the provider's table Uri, set by DownloadProvider, and status range checks: 200 to 599
 * counts as completed, and 200 to 299 counts as success.
 */
package com.igexin.download;

import android.net.Uri;

public final class Downloads {
	public static Uri a;

	public static boolean isStatusCompleted(int status) {
		return status >= 200 && status < 600;
	}

	public static boolean isStatusSuccess(int status) {
		return status >= 200 && status < 300;
	}
}
