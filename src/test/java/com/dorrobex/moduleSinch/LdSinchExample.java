/*
 * Robolectric harness that drives LdSinch. load registers a SinchService binder with Robolectric's
 * bindService, opens a blank Activity and builds the module over a UZWebView carrying the ldsinch
 * keys. js wraps an argument string in a UZModuleContext whose callback records ret, or "error "
 * plus err. call invokes the method by reflection and drains the main looper. The example walks
 * through init, call, hang-up, reset and stop.
 */
package com.dorrobex.moduleSinch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

// Plays the web-app engine's part for the ldsinch module and prints every JavaScript answer.
@RunWith(RobolectricTestRunner.class)
public class LdSinchExample {
	final List<String> answers = new ArrayList<>();
	Activity page;
	LdSinch module;
	SinchService.SinchServiceInterface service;

	void load(String appKey) {
		Application app = RuntimeEnvironment.getApplication();
		// The binder is kept, so tests can look up calls through the same instance the module
		// binds to.
		service = (SinchService.SinchServiceInterface) Robolectric.setupService(SinchService.class).onBind(null);
		// Any bindService to SinchService now receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class), service);
		page = Robolectric.setupActivity(Activity.class);
		// The keys the module reads; an empty appKey makes the start answer with Missing
		// application key.
		module = new LdSinch(new UZWebView(page,
				Map.of("ldsinch", Map.of("appkey", appKey, "appsecret", "secret", "apphost", "sandbox.example"))));
	}

	UZModuleContext js(String arguments) throws Exception {
		return new UZModuleContext(arguments, (ret, err) -> {
			answers.add(err == null ? ret.toString() : "error " + err);
			System.out.println(answers.get(answers.size() - 1));
		});
	}

	// The engine calls jsmethod_<name> for the JavaScript call <name>(arguments, callback).
	void call(String name, String arguments) throws Exception {
		LdSinch.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, js(arguments));
		// Drains queued main-thread work, such as service connections, so answers are recorded
		// before call returns.
		ShadowLooper.idleMainLooper();
	}

	// Opens the call screen that callphone asked for, presses hang up and hands the screen's
	// result to the module.
	CallScreenActivity hangUp() {
		// Takes the startActivityForResult that callphone made, with its Intent extras and request
		// code.
		ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, request.intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The content frame's first child is the screen's LinearLayout; child 3 is the hang-up
		// button, after name, country and state.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(3).performClick();
		// Robolectric does not deliver the result back, so it is passed to the module here with
		// the original request code.
		module.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	@Test
	public void example() throws Exception {
		load("key");
		call("initsinch", "{userName: 'alice', calling: '+15550100'}");
		call("callphone", "{called: '+15550199', custom: {order: 7}, country: 'US', name: 'Bob'}");
		hangUp();
		call("resetsinch", "{userName: 'bob', calling: '+15550101'}");
		call("stopsinch", "{}");
	}
}
