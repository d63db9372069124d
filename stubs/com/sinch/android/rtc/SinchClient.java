package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.Call;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the calling SDK's client, whose cloud service can't be reached here: it starts when
// it has an application key, secret, host and user, and its calls to numbers ring no phone. The
// caller id is what a called phone would see.
public class SinchClient {
	private final String[] mSettings;
	private final Map<String, Call> mCalls = new HashMap<>();
	private SinchClientListener mListener;
	private boolean mStarted;

	public SinchClient(String applicationKey, String applicationSecret, String environmentHost, String userId,
			String callerIdentifier) {
		mSettings = new String[]{applicationKey, applicationSecret, environmentHost, userId};
	}

	public void setSinchClientListener(SinchClientListener listener) {
		mListener = listener;
	}

	public void start() {
		String[] names = {"application key", "application secret", "environment host", "user id"};
		for (int i = 0; i < names.length; i++) {
			if (mSettings[i] == null || mSettings[i].isEmpty()) {
				mListener.onClientFailed(this, new SinchError("Missing " + names[i]));
				return;
			}
		}
		mStarted = true;
		mListener.onClientStarted(this);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void terminate() {
		mStarted = false;
	}

	public Call callPhoneNumber(String phoneNumber, Map<String, String> headers) {
		if (!mStarted) {
			throw new IllegalStateException("SinchClient not started");
		}
		Call call = new Call(phoneNumber, headers);
		mCalls.put(call.getCallId(), call);
		return call;
	}

	public Call getCall(String callId) {
		return mCalls.get(callId);
	}
}
