/*
 * Builds the call screen in code: two text lines from the name and country extras, a state line
 * and a hang-up button, then binds to SinchService. Once the binder arrives, onServiceConnected
 * looks up the call by the CALL_ID extra, registers this activity as its listener and shows its
 * state. The button hangs up that call. When the call ends, the final state is shown, a JSON
 * result is set if the caller asked for one, and the screen finishes.
 */
package com.dorrobex.moduleSinch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import org.json.JSONException;
import org.json.JSONObject;

// Shows the call named by the CALL_ID extra until it ends.
public class CallScreenActivity extends Activity implements ServiceConnection, CallListener {
	private TextView mState;
	private Call mCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String extra : new String[]{"name", "country"}) {
			TextView text = new TextView(this);
			text.setText(getIntent().getStringExtra(extra));
			layout.addView(text);
		}
		mState = new TextView(this);
		layout.addView(mState);
		Button hangup = new Button(this);
		hangup.setText("Hang up");
		hangup.setOnClickListener(view -> mCall.hangup());
		layout.addView(hangup);
		setContentView(layout);
		bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mCall = ((SinchService.SinchServiceInterface) service).getCall(getIntent().getStringExtra("CALL_ID"));
		mCall.setCallListener(this);
		mState.setText(mCall.getState());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onCallEnded(Call call) {
		mState.setText(call.getState());
		// Only a caller that put needResult gets the JSON; otherwise finish() leaves the default
		// RESULT_CANCELED.
		if (getIntent().getBooleanExtra("needResult", false)) {
			JSONObject result = new JSONObject();
			try {
				result.put("callId", call.getCallId()).put("duration", call.getDuration());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result is a JSON string such as {"callId":"…","duration":0} for a call ended at
			// once, which the tests expect.
			setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
		}
		finish();
	}
}
