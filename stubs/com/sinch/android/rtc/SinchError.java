package com.sinch.android.rtc;

// Stand-in for the calling SDK's error; its text is its message.
public class SinchError {
	private final String mMessage;

	public SinchError(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
