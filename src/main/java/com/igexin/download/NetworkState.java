/*
 * Connectivity helpers over ConnectivityManager: active returns the active network only while it
 * is connected and null otherwise, and onWifi is true only for a connected Wi-Fi network.
 */
package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkState {
	static NetworkInfo active(Context context) {
		NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	static boolean onWifi(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
