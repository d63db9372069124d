package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Map;

// Stand-in for the web-app engine's module base class. The engine hands the page's activity
// results to onActivityResult and calls onClean when the page is cleaned.
public class UZModule {
	protected final Context mContext;
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = webView.mActivity;
	}

	public Context getContext() {
		return mContext;
	}

	public String getFeatureValue(String feature, String key) {
		Map<String, String> values = mWebView.mFeatures.get(feature);
		return values == null ? null : values.get(key);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		mWebView.mActivity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onClean() {
	}
}
