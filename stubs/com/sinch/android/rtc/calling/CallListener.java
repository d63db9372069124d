package com.sinch.android.rtc.calling;

// Stand-in for the calling SDK's call listener.
public interface CallListener {
	void onCallEnded(Call call);
}
