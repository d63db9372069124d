/*
 * Checks LdSinch's JavaScript methods against the recorded answers, using LdSinchExample's
 * harness. Covered cases: a repeat initsinch while started, start failure text passed through as
 * msg, and callphone failing with no client and then carrying number, custom headers and display
 * extras to the call screen. Also covered: resetsinch starting again under a new user, stopsinch
 * leaving calls refused, getMapForJson turning values into strings, and onClean dropping the
 * stored callback.
 */
package com.dorrobex.moduleSinch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sinch.android.rtc.calling.Call;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class LdSinchTest extends LdSinchExample {
	/**
	 * The answer for a successful start.
	 */
	static final String STARTED = "{\"status\":\"1\"}";

	@Test
	public void initsinchStartsTheClientOnce() throws Exception {
		load("key");
		call("initsinch", "{userName: 'alice', calling: '+15550100'}");
		call("initsinch", "{userName: 'alice', calling: '+15550100'}");
		// A fresh load with an empty key binds a new service, so the third initsinch starts again
		// and fails.
		load("");
		call("initsinch", "{userName: 'alice', calling: '+15550100'}");
		assertEquals(List.of(STARTED, "{\"status\":\"1\",\"msg\":\"1\"}",
				"{\"status\":\"2\",\"msg\":\"Missing application key\"}"), answers);
	}

	@Test
	public void callphoneAnswersWithTheCallScreensResult() throws Exception {
		load("key");
		call("callphone", "{called: '+15550199'}");
		call("initsinch", "{userName: 'alice'}");
		call("callphone", "{called: '+15550199', custom: {order: 7}, country: 'US', name: 'Bob'}");
		Intent screen = shadowOf(page).peekNextStartedActivityForResult().intent;
		Call call = service.getCall(screen.getStringExtra("CALL_ID"));
		// {order: 7} reaches the call as string headers, which Map.toString shows as {order=7}.
		assertEquals("+15550199 {order=7}", call.getRemoteUserId() + " " + call.getHeaders());
		hangUp();
		// The first callphone ran before initsinch, with no client, so its answer is the exception
		// text; answers.get(1) is the start.
		assertTrue(answers.get(0).startsWith("error {\"msg\":\"java.lang.NullPointerException"));
		// The call ended by the hang-up reports duration 0.
		assertEquals("{\"callId\":\"" + call.getCallId() + "\",\"duration\":0}", answers.get(2));
	}

	@Test
	public void callScreenShowsTheCallAndFinishesWhenItEnds() throws Exception {
		load("key");
		call("initsinch", "{userName: 'alice'}");
		call("callphone", "{called: '+15550199', country: 'US', name: 'Bob'}");
		CallScreenActivity screen = hangUp();
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String shown = "";
		for (int i = 0; i < 3; i++) {
			shown += ((TextView) layout.getChildAt(i)).getText() + " ";
		}
		// Children 0 to 2 are name, country and state; after the hang-up the state reads ENDED.
		assertEquals("Bob US ENDED ", shown);
		assertTrue(screen.isFinishing());
		assertEquals(CallScreenActivity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void resetsinchLogsInAgainWithTheNewArguments() throws Exception {
		load("key");
		call("resetsinch", "{userName: 'bob'}");
		call("initsinch", "{userName: 'alice'}");
		call("resetsinch", "{userName: ''}");
		call("resetsinch", "{userName: 'bob'}");
		// The resetsinch before any init adds no answer; the empty user fails with Missing user
		// id; the last reset starts again.
		assertEquals(List.of(STARTED, "{\"status\":\"2\",\"msg\":\"Missing user id\"}", STARTED), answers);
	}

	@Test
	public void stopsinchStopsTheClient() throws Exception {
		load("key");
		call("initsinch", "{userName: 'alice'}");
		call("stopsinch", "{}");
		call("callphone", "{called: '+15550199'}");
		// answers.get(0) is the start; the callphone after stop gets the client's not-started
		// exception.
		assertEquals("error {\"msg\":\"java.lang.IllegalStateException: SinchClient not started\"}", answers.get(1));
	}

	@Test
	public void getMapForJsonGivesTextValues() throws Exception {
		// Numbers and nested objects come back as their JSON text; null input gives null.
		assertEquals(Map.of("n", "5", "o", "{\"a\":[1]}", "s", "x"),
				LdSinch.getMapForJson(new JSONObject("{n: 5, o: {a: [1]}, s: 'x'}")));
		assertNull(LdSinch.getMapForJson(null));
	}

	@Test
	public void onCleanDropsTheStoredCallback() throws Exception {
		load("key");
		call("initsinch", "{userName: 'alice'}");
		call("callphone", "{called: '+15550199'}");
		module.onClean();
		hangUp();
		// The hang-up after onClean adds no answer beyond the start.
		assertEquals(List.of(STARTED), answers);
		// Exactly one service connection has been unbound by this point.
		assertEquals(1, shadowOf(page.getApplication()).getUnboundServiceConnections().size());
	}
}
