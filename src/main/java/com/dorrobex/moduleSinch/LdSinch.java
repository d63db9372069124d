/*
 * Connects JavaScript calls from the hybrid web view to a bound SinchService so the page can log
 * in, place phone calls and stop the client. jsmethod_initsinch saves the caller's context in
 * mJsCallback and then either logs in at once or binds the service; once bound, the connection
 * callback runs DoLogin, and start results come back through mStartListener on that same saved
 * context. jsmethod_callphone places a call and opens CallScreenActivity for a result, which
 * onActivityResult parses as JSON and returns to the saved context. Every jsmethod except
 * jsmethod_stopsinch replaces mJsCallback, so replies always go to the most recent of those calls.
 */
package com.dorrobex.moduleSinch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LdSinch extends UZModule {
	
	/**
	 * Creates a new module instance.
	 * @param webView The web view in which the module operates.
	 */
	public LdSinch(UZWebView webView) {
	    super(webView);
	}
	
	
	/**
	 * Context of the latest JS call. DoLogin reads userName and calling from it, and both listener
	 * callbacks and onActivityResult reply through it, so a newer call takes over any replies
	 * still pending.
	 */
	private UZModuleContext mJsCallback;
	private ProgressDialog mSpinner;
	static final int ACTIVITY_REQUEST_CODE_A = 100; 
	
	/**
	 * Non-null from onServiceConnected until onServiceDisconnected or onClean. jsmethod_initsinch
	 * checks it to avoid binding a second time.
	 */
	private SinchService.SinchServiceInterface mSinchServiceInterface;
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			if (SinchService.class.getName().equals(componentName.getClassName())) {
				mSinchServiceInterface = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Only the SinchService binding is handled, and login starts as soon as the binder
			// arrives, using the context saved by jsmethod_initsinch.
			if (SinchService.class.getName().equals(componentName.getClassName())) {
				mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
				
				DoLogin();
			}
		}
	};

	/**
	 * Needs both mSinchServiceInterface and mJsCallback to be set. The app key, secret and host
	 * come from the module's ldsinch feature config. If the client is already started, status "1"
	 * is sent back at once; otherwise the reply comes later from mStartListener.
	 */
	protected void DoLogin() {
		String userName = mJsCallback.optString("userName");
		String calling = mJsCallback.optString("calling");
		
		mSinchServiceInterface.setStartListener(mStartListener);
		if (!mSinchServiceInterface.isStarted()) {
			mSinchServiceInterface.startClient(getFeatureValue("ldsinch", "appkey"), getFeatureValue("ldsinch", "appsecret"), getFeatureValue("ldsinch", "apphost"), userName,calling);
		}else{

			JSONObject ret = new JSONObject();
			try {
				ret.put("status", "1");	
				ret.put("msg", "1");	
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			mJsCallback.success(ret, true);
		}
	}
	
	public void jsmethod_initsinch(UZModuleContext moduleContext)
	{
		mJsCallback = moduleContext;
		if (mSinchServiceInterface != null) {
			DoLogin();
			return;
		}
		// Binding is asynchronous, so the login continues in conn.onServiceConnected.
		mContext.bindService(new Intent(getContext(), SinchService.class), conn,Context.BIND_AUTO_CREATE);
	}
	
    private SinchService.StartFailedListener mStartListener = new SinchService.StartFailedListener() {
		
		@Override
		public void onStartFailed(SinchError error) {
			if (mSpinner != null) {
				mSpinner.dismiss();
			}
			
			JSONObject ret = new JSONObject();
			try {
				// Status "2" together with the SinchError tells JS that the start failed, while
				// onStarted below sends status "1".
				ret.put("status", "2");
				ret.put("msg", error);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mJsCallback.success(ret, true);
		}

		@Override
		public void onStarted() {
			if (mSpinner != null) {
				mSpinner.dismiss();
			}
			
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			mJsCallback.success(ret, true);
		}
    };

    public void jsmethod_callphone(UZModuleContext moduleContext)
    {
		mJsCallback = moduleContext;
    	try
    	{
			// The number to dial is read from "called", not from the "calling" key that DoLogin
			// uses.
			String calling = moduleContext.optString("called");
	    	// The custom object is flattened into string key/value pairs before it is passed to
	    	// callPhoneNumber.
	    	Map<String, String> mdata = getMapForJson(moduleContext.optJSONObject("custom"));
	    	String country = moduleContext.optString("country");
	    	String name = moduleContext.optString("name");
	    	
        	// If the service is not bound, the interface is null and this line throws; the catch
        	// below then reports the exception text through moduleContext.error.
        	Call call = mSinchServiceInterface.callPhoneNumber(calling, mdata);
        	String mCallId = call.getCallId();
        	
            Intent callScreen = new Intent(this.getContext(), CallScreenActivity.class);
            callScreen.putExtra("CALL_ID", mCallId);
            callScreen.putExtra("country", country);
            callScreen.putExtra("name", name);
            callScreen.putExtra("needResult", true);
            // The request code sends the call screen's result back to onActivityResult.
            startActivityForResult(callScreen, ACTIVITY_REQUEST_CODE_A);
    	}
    	catch (Exception ex) {
    		JSONObject ret = new JSONObject();
			try {
	    		ret.put("msg", ex.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		moduleContext.error(ret, ret, true);	    		
		}
    }
    
    public void jsmethod_resetsinch(UZModuleContext moduleContext)
    {
		mJsCallback = moduleContext;
		
    	// Reset has an effect only once the service is bound; otherwise nothing is sent back to
    	// JS.
    	if (mSinchServiceInterface != null) {
    		mSinchServiceInterface.stopClient();
    		DoLogin();
        }
    }
    
    public void jsmethod_stopsinch(UZModuleContext moduleContext) {
        if (mSinchServiceInterface != null) {
        	mSinchServiceInterface.stopClient();
        }
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled screen, or any result other than RESULT_OK, sends nothing back to JS.
		if(resultCode != Activity.RESULT_OK)
		{
			return;
		}
		
		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_A:
		{
			// The call screen returns its result as a JSON string. It is parsed and sent to the
			// saved callback, which is then cleared, so any later results are dropped until a new
			// JS call sets it again.
			String result = data.getStringExtra("result");
			//如果data为空则不返回
		  	if(result!=null & mJsCallback!=null){
		  		try {
					//返回
					JSONObject ret = new JSONObject(result);
		  			mJsCallback.success(ret, true);
		  			mJsCallback = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
			break;
		default:
			break;
		}
 
	}
    
    @Override
    protected void onClean() {
    	if(null!=mJsCallback){
    		mJsCallback = null;
    	}
    	// Unbinds only after a connection was made, then clears the interface so that a later
    	// initsinch binds again.
    	if (mSinchServiceInterface != null) {
    		mContext.unbindService(conn);
    		mSinchServiceInterface = null;
    	}
    }
    
	/**
	 * Each value is converted with toString, so nested objects become JSON text; for example
	 * {"a":1} gives the pair "a" to "1". A null json throws inside the try, and the method then
	 * returns null.
	 */
	public static Map<String, String> getMapForJson(JSONObject json) {

	    try {
	        Iterator  keyIter = json.keys();
	        Map<String, String> valueMap = new HashMap<String, String>();
	        while (keyIter.hasNext()) {
	            String key = (String) keyIter.next();
	            String value = json.get(key).toString();
	            valueMap.put(key, value);
	        }
	        return valueMap;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
}
