package com.igexin.download;

// One download, as read from its provider row by DownloadService.
public class DownloadInfo {
	public int mId;
	public String mUri;
	public boolean mNoIntegrity;
	public String mHint;
	public String mFileName;
	public String mMimeType;
	public int mDestination;
	public int mVisibility;
	// 1 pauses the download.
	public int mControl;
	public int mStatus;
	public int mNumFailed;
	// Milliseconds to wait before a retry, 0 for the back-off.
	public int mRetryAfter;
	public int mRedirectCount;
	public long mLastMod;
	public long mCreateMod;
	public String mExtras;
	public String mCookies;
	public String mUserAgent;
	public String mReferer;
	public int mTotalBytes;
	public int mCurrentBytes;
	public String mETag;
	// "wifi" keeps the download to Wi-Fi.
	public String mData9;
	public boolean mMediaScanned;
	public volatile boolean mHasActiveThread;
	public boolean mNotice;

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

	// Also true for a download that was running when the service died.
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
