package com.sinch.android.rtc;

// Stand-in for the calling SDK's client listener.
public interface SinchClientListener {
	void onClientStarted(SinchClient client);

	void onClientFailed(SinchClient client, SinchError error);
}
