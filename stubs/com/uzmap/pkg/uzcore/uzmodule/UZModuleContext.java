package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for the web-app engine's context of one JavaScript call: its JSON arguments and its
// callback(ret, err), which is dropped once an answer says so.
public class UZModuleContext {
	private final JSONObject mArguments;
	private BiConsumer<JSONObject, JSONObject> mCallback;

	public UZModuleContext(String arguments, BiConsumer<JSONObject, JSONObject> callback) throws JSONException {
		mArguments = new JSONObject(arguments);
		mCallback = callback;
	}

	public String optString(String name) {
		return mArguments.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return mArguments.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean delete) {
		error(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		BiConsumer<JSONObject, JSONObject> callback = mCallback;
		if (delete) {
			mCallback = null;
		}
		if (callback != null) {
			callback.accept(ret, err);
		}
	}
}
