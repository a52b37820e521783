/*
 * Drives DownloaderActivity under Robolectric against a GameServer that serves a 50000-byte random
 * file from a "served" folder. GameServer points the JVM's HTTP proxy at itself, so the example
 * address reaches it. Each test starts the activity with an address and a new target folder. It
 * then follows the latest ProgressDialog (its max, progress and buttons) and finally the result
 * code and finishing.
 */
package com.crystal.pvza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

// Started as the game starts it: extras address and direction
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private byte[] served = new byte[50000];

	@Before
	public void setUp() throws Exception {
		// Seed 7 gives the same bytes every run, so the comparisons below repeat exactly.
		new Random(7).nextBytes(served);
		Files.write(folder.newFolder("served").toPath().resolve("update.apk"), served);
		server = new GameServer(new File(folder.getRoot(), "served"));
		// Storage starts mounted; unmountedStorageCancels changes this before starting the
		// activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DownloaderActivity start(String address) throws Exception {
		Intent intent = new Intent().putExtra("address", address).putExtra("direction",
				folder.newFolder().getPath());
		return Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
	}

	private static ProgressDialog dialog() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private void waitDownload() throws InterruptedException {
		// Idling the main looper between short sleeps lets work posted to it run while the
		// download goes on; 1000 rounds of at least 10 ms allow about 10 s before the assert
		// reports the progress reached.
		for (int i = 0; i < 1000 && dialog().getProgress() < served.length; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(served.length, dialog().getProgress());
	}

	@Test
	public void downloadThenInstall() throws Exception {
		DownloaderActivity activity = start("http://game-server.example/update.apk");
		// The dialog's max is expected to equal the served size before any waiting.
		assertEquals(served.length, dialog().getMax());
		waitDownload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// RESULT_INSTALL and a "filename" extra are expected to hand the saved file back to the
		// caller.
		assertEquals(DownloaderActivity.RESULT_INSTALL, shadowOf(activity).getResultCode());
		String filename = shadowOf(activity).getResultIntent().getStringExtra("filename");
		assertEquals(activity.getIntent().getStringExtra("direction") + "/update.apk", filename);
		assertArrayEquals(served, Files.readAllBytes(new File(filename).toPath()));
	}

	@Test
	public void slowServerStillDownloads() throws Exception {
		// Each body then follows its headers 20 ms later.
		server.delay = 20;
		DownloaderActivity activity = start("http://game-server.example/update.apk");
		waitDownload();
		File file = new File(activity.getIntent().getStringExtra("direction"), "update.apk");
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelStops() throws Exception {
		DownloaderActivity activity = start("http://game-server.example/update.apk");
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unmountedStorageCancels() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DownloaderActivity activity = start("http://game-server.example/update.apk");
		assertEquals("SD不可读写！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// idleFor moves the looper's clock by 2 s without real waiting; the cancel is expected
		// within that time, not at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addressWithoutFileNameCanOnlyBeCancelled() throws Exception {
		// An address ending in "/" gives no file name, so only the negative button is expected to
		// work.
		DownloaderActivity activity = start("http://game-server.example/");
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertTrue(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
