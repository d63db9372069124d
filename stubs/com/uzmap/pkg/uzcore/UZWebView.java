package com.uzmap.pkg.uzcore;

import android.app.Activity;

import java.util.Map;

// Stand-in for the web-app engine's page: the Activity that shows it and the app's feature
// settings (feature name -> key -> value).
public class UZWebView {
	public final Activity mActivity;
	public final Map<String, Map<String, String>> mFeatures;

	public UZWebView(Activity activity, Map<String, Map<String, String>> features) {
		mActivity = activity;
		mFeatures = features;
	}
}
