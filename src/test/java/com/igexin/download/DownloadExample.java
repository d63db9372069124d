/*
 * Robolectric harness for the download package. Before each test it reports a connected Wi-Fi
 * network and starts a local HTTP server that counts requests, answers /file.bin with 100000 zero
 * bytes and every other path with 404. After each test it stops the server and waits for the
 * service's d to clear. insert adds a row through the provider, start delivers a start command,
 * get reads one column, and await polls a condition.
 */
package com.igexin.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

// Plays Android's part for the download manager: a network, a server on 127.0.0.1 and the service
// that the provider starts.
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	static final byte[] BODY = new byte[100000];
	final Application app = RuntimeEnvironment.getApplication();
	final AtomicInteger hits = new AtomicInteger();
	HttpServer server;
	String base;
	ServiceController<DownloadService> service;

	@Before
	public void serve() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/file.bin");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
			if (found) {
				exchange.getResponseBody().write(BODY);
			}
			exchange.close();
		});
		// A thread pool lets several requests be served at once, including stalled ones.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() throws InterruptedException {
		server.stop(0);
		if (service != null) {
			// UpdateThread sets d to null as it exits, so this waits for its last pass to end.
			await(() -> service.get().d == null);
		}
	}

	void network(int type) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	Uri insert(String path, String column, Object value) {
		ContentValues values = new ContentValues();
		values.put("uri", base + path);
		if (column != null) {
			// Values go in as text; SQLite's column affinity stores integer columns such as method
			// as numbers.
			values.put(column, value.toString());
		}
		// Uses the default authority that DownloadProvider.onCreate derives.
		return app.getContentResolver().insert(Uri.parse("content://downloads." + app.getPackageName() + "/download"), values);
	}

	// What Android does with the provider's startService, or with the alarm's.
	DownloadService start() {
		if (service == null) {
			// Built once, from the Intent the provider last passed to startService; later calls
			// only deliver another start command, as a repeated startService or the alarm would.
			service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create();
		}
		return service.startCommand(0, 0).get();
	}

	String get(Uri row, String column) {
		try (Cursor cursor = app.getContentResolver().query(row, null, null, null, null)) {
			// Returns null once the row is gone, for example after a delete.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries of 20 ms, about 10 seconds; on timeout it returns quietly, so callers
		// assert the state afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	String await(Uri row, String statuses) throws InterruptedException {
		// String.valueOf turns a missing row into "null", which matches no list such as "200 404".
		await(() -> statuses.contains(String.valueOf(get(row, "status"))));
		return get(row, "status");
	}

	@Test
	public void example() throws Exception {
		Uri[] rows = {insert("file.bin", null, null), insert("missing.bin", null, null)};
		start();
		for (Uri row : rows) {
			// The 404 row has no _data, so File("null") reports 0 bytes.
			System.out.println(row + " " + get(row, "uri") + ": status " + await(row, "200 404") + ", "
					+ new File(String.valueOf(get(row, "_data"))).length() + " bytes");
		}
	}
}
