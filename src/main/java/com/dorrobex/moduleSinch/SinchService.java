/*
 * Bound service that owns one SinchClient and exposes it through its Binder. A bound client calls
 * startClient, which builds the client, registers this service for its callbacks and starts it.
 * Those callbacks go to whatever listener setStartListener stored last. Calls and call lookups go
 * straight to the current client, so they need startClient first. Destroying the service
 * terminates the client.
 */
package com.dorrobex.moduleSinch;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;

import java.util.Map;

// Holds the calling client for the clients bound to it.
public class SinchService extends Service implements SinchClientListener {
	private final SinchServiceInterface mBinder = new SinchServiceInterface();
	private SinchClient mClient;
	private StartFailedListener mListener;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mBinder.stopClient();
		super.onDestroy();
	}

	@Override
	public void onClientStarted(SinchClient client) {
		if (mListener != null) {
			mListener.onStarted();
		}
	}

	@Override
	public void onClientFailed(SinchClient client, SinchError error) {
		if (mListener != null) {
			mListener.onStartFailed(error);
		}
	}

	public interface StartFailedListener {
		void onStartFailed(SinchError error);

		void onStarted();
	}

	public class SinchServiceInterface extends Binder {
		public void setStartListener(StartFailedListener listener) {
			mListener = listener;
		}

		public boolean isStarted() {
			return mClient != null && mClient.isStarted();
		}

		public void startClient(String appKey, String appSecret, String host, String userName, String calling) {
			// A second call builds a new client in place of the first.
			mClient = new SinchClient(appKey, appSecret, host, userName, calling);
			// Registered before start(), so a result reported from inside start still reaches
			// onClientStarted or onClientFailed.
			mClient.setSinchClientListener(SinchService.this);
			mClient.start();
		}

		public void stopClient() {
			if (mClient != null) {
				mClient.terminate();
			}
		}

		public Call callPhoneNumber(String number, Map<String, String> headers) {
			// Uses mClient as it stands, so with no client yet this throws; the tests expect a
			// NullPointerException for callphone before initsinch.
			return mClient.callPhoneNumber(number, headers);
		}

		public Call getCall(String callId) {
			return mClient.getCall(callId);
		}
	}
}
