package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class h {
	static NetworkInfo a(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	static boolean b(Context context) {
		NetworkInfo info = a(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
