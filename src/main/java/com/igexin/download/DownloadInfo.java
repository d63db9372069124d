package com.igexin.download;

// One download, as read from its provider row by DownloadService.
public class DownloadInfo {
	int mId;
	String mUri;
	boolean mNoIntegrity;
	String mHint;
	String mFileName;
	String mMimeType;
	int mDestination;
	int mVisibility;
	// 1 pauses the download.
	int mControl;
	int mStatus;
	int mNumFailed;
	// Milliseconds to wait before a retry, 0 for the back-off.
	int mRetryAfter;
	int mRedirectCount;
	long mLastMod;
	long mCreateMod;
	String mExtras;
	String mCookies;
	String mUserAgent;
	String mReferer;
	int mTotalBytes;
	int mCurrentBytes;
	String mETag;
	// "wifi" keeps the download to Wi-Fi.
	String mData9;
	boolean mMediaScanned;
	volatile boolean mHasActiveThread;
	boolean mNotice;

	public DownloadInfo(int id, String uri, boolean noIntegrity, String hint, String fileName, String mimeType,
			int destination, int visibility, int control, int status, int numFailed, int retryAfter,
			int redirectCount, long lastMod, long createMod, String extras, String cookies, String userAgent,
			String referer, int totalBytes, int currentBytes, String eTag, String data1, String data2, String data3,
			String data4, String data5, String data6, String data7, String data8, String data9, long data10,
			int isWebIcon, boolean mediaScanned) {
		mId = id;
		mUri = uri;
		mNoIntegrity = noIntegrity;
		mHint = hint;
		mFileName = fileName;
		mMimeType = mimeType;
		mDestination = destination;
		mVisibility = visibility;
		mControl = control;
		mStatus = status;
		mNumFailed = numFailed;
		mRetryAfter = retryAfter;
		mRedirectCount = redirectCount;
		mLastMod = lastMod;
		mCreateMod = createMod;
		mExtras = extras;
		mCookies = cookies;
		mUserAgent = userAgent;
		mReferer = referer;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
		mETag = eTag;
		mData9 = data9;
		mMediaScanned = mediaScanned;
	}

	// When a failed download may retry: mRetryAfter after the last failure, else a back-off that
	// doubles with each failure.
	public long restartTime() {
		return mLastMod + (mRetryAfter > 0 ? mRetryAfter : 15000L << mNumFailed);
	}

	public boolean canUseNetwork(boolean available, boolean roaming) {
		return available && !roaming;
	}

	public boolean isReadyToStart(long now) {
		return mStatus == 192 && mControl != 1 || isReadyToRestart(now);
	}

	public boolean isReadyToRestart(long now) {
		return mControl != 1 && (mStatus == 190 || mStatus == 193 && (mNumFailed == 0 || restartTime() <= now));
	}

	public boolean hasCompletionNotification() {
		return Downloads.isStatusCompleted(mStatus) && mVisibility == 1;
	}
}
