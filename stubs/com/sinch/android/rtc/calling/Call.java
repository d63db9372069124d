package com.sinch.android.rtc.calling;

import java.util.Map;
import java.util.UUID;

// Stand-in for the calling SDK's call to a phone number: it has an id, reports its end to its
// listener and ends on hangup; no phone rings.
public class Call {
	private final String mCallId = UUID.randomUUID().toString();
	private final String mRemoteUserId;
	private final Map<String, String> mHeaders;
	private final long mStartTime = System.currentTimeMillis();
	private long mEndTime;
	private CallListener mListener;

	public Call(String remoteUserId, Map<String, String> headers) {
		mRemoteUserId = remoteUserId;
		mHeaders = headers;
	}

	public String getCallId() {
		return mCallId;
	}

	public String getRemoteUserId() {
		return mRemoteUserId;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public String getState() {
		return mEndTime == 0 ? "INITIATING" : "ENDED";
	}

	// Seconds from placing the call to its end.
	public int getDuration() {
		return (int) (((mEndTime == 0 ? System.currentTimeMillis() : mEndTime) - mStartTime) / 1000);
	}

	public void setCallListener(CallListener listener) {
		mListener = listener;
	}

	public void hangup() {
		if (mEndTime == 0) {
			mEndTime = System.currentTimeMillis();
			if (mListener != null) {
				mListener.onCallEnded(this);
			}
		}
	}
}
