/*
 * Tests DownloadService through the provider and the DownloadExample harness. It checks that
 * downloads land at their chosen file with matching byte counts, that a row set back to 190 is
 * fetched again, and that deleting rows empties the list and stops a running copy. It also checks
 * that an unreachable server leads to retries until 495, and that the concurrency cap and the wifi
 * value in data_9 hold rows at 190. slow adds a /slow path whose body stalls after 10 bytes until
 * release is counted down.
 */
package com.igexin.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadServiceTest extends DownloadExample {
	/**
	 * Counting this down lets every stalled /slow response finish.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	// /slow sends its first bytes, then the rest once released.
	void slow() {
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY, 0, 10);
			exchange.getResponseBody().flush();
			try {
				release.await();
				exchange.getResponseBody().write(BODY, 10, BODY.length - 10);
			} catch (Exception e) {
			}
			exchange.close();
		});
	}

	@Test
	public void insertedRowsAreDownloaded() throws Exception {
		String hint = new File(app.getCacheDir(), "hinted.bin").getPath();
		Uri plain = insert("file.bin", null, null);
		Uri hinted = insert("file.bin", "hint", hint);
		Uri missing = insert("missing.bin", null, null);
		start();
		assertEquals("404", await(missing, "404"));
		for (Uri row : new Uri[]{plain, hinted}) {
			assertEquals("200", await(row, "200"));
			assertEquals(BODY.length, new File(get(row, "_data")).length());
			// total_bytes comes from Content-Length and current_bytes from the bytes written; both
			// are 100000 here.
			assertEquals(BODY.length + " " + BODY.length, get(row, "total_bytes") + " " + get(row, "current_bytes"));
		}
		assertEquals(hint, get(hinted, "_data"));
	}

	@Test
	public void requeuedRowIsDownloadedAgain() throws Exception {
		Uri row = insert("file.bin", null, null);
		start();
		await(row, "200");
		ContentValues values = new ContentValues();
		values.put("status", 190);
		app.getContentResolver().update(row, values, null, null);
		assertEquals("200", await(row, "200"));
		// Two hits: the requeued row made a second request for the same file.
		assertEquals(2, hits.get());
	}

	@Test
	public void deletedRowLeavesTheListAndStopsItsDownload() throws Exception {
		slow();
		Uri running = insert("slow", null, null);
		Uri done = insert("file.bin", "destination", 1);
		DownloadService service = start();
		await(running, "192");
		await(done, "200");
		// Index 0 is the slow row, which has the lower _id.
		DownloadInfo info = service.c.get(0);
		String file = get(done, "_data");
		app.getContentResolver().delete(running, null, null);
		app.getContentResolver().delete(done, null, null);
		await(() -> service.c.isEmpty());
		release.countDown();
		// After release the stalled read returns, and the loop's check ends the copy short of the
		// full body.
		await(() -> !info.mHasActiveThread);
		assertEquals(490, info.mStatus);
		assertTrue(service.c.isEmpty());
		assertTrue(new File(app.getFilesDir(), "slow").length() < BODY.length);
		assertFalse(new File(file).exists());
	}

	@Test
	public void networkFailureIsRetriedAtItsRestartTime() throws Exception {
		server.stop(0);
		// With method 100, the alarm is expected at lastmod + 100.
		Uri row = insert("file.bin", "method", 100);
		start();
		await(() -> "1".equals(get(row, "numfailed")));
		assertEquals("193", get(row, "status"));
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(Long.parseLong(get(row, "lastmod")) + 100, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		// Each start delivers another start command in place of the alarm, up to 50 times at 100
		// ms.
		for (int i = 0; i < 50 && !"495".equals(get(row, "status")); i++) {
			Thread.sleep(100);
			start();
		}
		// Six failures in all: numfailed 1 to 5 leave status 193, and the sixth gives 495.
		assertEquals("495 6", get(row, "status") + " " + get(row, "numfailed"));
	}

	@Test
	public void capAndWifiRowsWaitAt190() throws Exception {
		slow();
		// On a mobile network, the row marked wifi in data_9 is expected to wait.
		network(ConnectivityManager.TYPE_MOBILE);
		Uri wifi = insert("file.bin", "data_9", "wifi");
		Uri[] rows = new Uri[SdkDownLoader.a + 1];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = insert("slow", null, null);
		}
		DownloadService service = start();
		await(() -> service.d == null);
		String statuses = get(wifi, "status");
		for (Uri row : rows) {
			statuses += " " + get(row, "status");
		}
		// With a cap of 2, the wifi row is 190, the first two slow rows are 192 and the third slow
		// row is 190.
		assertEquals("190" + " 192".repeat(SdkDownLoader.a) + " 190", statuses);
		release.countDown();
		// Once release lets the first two finish, the third is expected to run and reach 200.
		assertEquals("200", await(rows[SdkDownLoader.a], "200"));
		network(ConnectivityManager.TYPE_WIFI);
		start();
		assertEquals("200", await(wifi, "200"));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void bindIsRefused() {
		// onBind is expected to throw UnsupportedOperationException.
		Robolectric.setupService(DownloadService.class).onBind(null);
	}
}
