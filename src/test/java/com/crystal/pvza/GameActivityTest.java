/*
 * Checks GameActivity's start-up as these tests drive it: a disclaimer dialog, then storage,
 * screen and network checks, a display-mode choice on a larger screen, a logo layout and finally a
 * GameView. Each test writes a three-byte Resource.dat and expects engine frames in colour
 * 0xff123456, which is those bytes behind an opaque alpha. The main looper is advanced by hand, so
 * dialogs, the logo and frame posts run only when a test idles it.
 */
package com.crystal.pvza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// Started as the host starts the launcher: no extras
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameActivityTest {
	private ActivityController<GameActivity> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The activity is expected to read its resource from /sdcard/Resource.dat.
		new File("/sdcard").mkdirs();
		FileOutputStream fos = new FileOutputStream("/sdcard/Resource.dat");
		fos.write(new byte[] { 0x12, 0x34, 0x56 });
		fos.close();
	}

	private GameActivity start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		return controller.get();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View content(GameActivity activity) {
		// The first child of android.R.id.content is the view last given to setContentView.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The colour of a view's pixel, as it draws itself
	private static int pixel(View view, int x, int y) {
		// Drawing into a bitmap of the view's size reads the colour that onDraw produces, whatever
		// the screen shows.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private static boolean key(GameActivity activity, KeyEvent event) {
		// Calling onKeyDown directly returns the activity's own answer, with no dispatch around
		// it.
		return activity.onKeyDown(event.getKeyCode(), event);
	}

	@Test
	public void refusingTheDisclaimerFinishes() {
		GameActivity activity = start();
		assertEquals("免责声明", shadowOf(dialog()).getTitle());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachCheckShowsItsOwnMessage() {
		String[] messages = { "无法正常访问存储卡，程序退出！", "不支持的屏幕分辨率，程序退出！", "没有检测到任何网络连接，程序退出！" };
		// Each pass breaks one check: i=0 unmounts storage, i=1 sets a 470dp-high screen, and i=2
		// removes the network after setup. The checks are therefore expected to run when the
		// disclaimer is accepted.
		for (int i = 0; i < 3; i++) {
			ShadowEnvironment.setExternalStorageState(i == 0 ? Environment.MEDIA_UNMOUNTED : Environment.MEDIA_MOUNTED);
			if (i == 1)
				RuntimeEnvironment.setQualifiers("w800dp-h470dp-land");
			GameActivity activity = start();
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (i == 2)
				shadowOf(cm).setActiveNetworkInfo(null);
			click(AlertDialog.BUTTON_POSITIVE);
			assertEquals(messages[i], shadowOf(dialog()).getMessage());
			click(AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp-land")
	public void eachDisplayModeStartsTheGame() {
		// Positive is expected to give full screen with filtering, neutral full screen without it,
		// and negative a centered frame.
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		int[] fullScreen = { 1, 1, 0 };
		boolean[] filter = { true, false, false };
		for (int i = 0; i < 3; i++) {
			GameActivity activity = start();
			click(AlertDialog.BUTTON_POSITIVE);
			assertEquals("请选择游戏模式", shadowOf(dialog()).getTitle());
			click(buttons[i]);
			assertEquals(fullScreen[i], activity.mIsFullScreen);
			assertEquals(filter[i], activity.mIsFilterBitmap);
			// 2000 ms of looper time is expected to cover the logo and bring in the GameView.
			idle(2000);
			View view = content(activity);
			assertTrue(view instanceof GameView);
			// full screen fills the corner, centered leaves it empty
			assertEquals(i < 2 ? 0xff123456 : 0, pixel(view, 5, 5));
			// (500, 300) lies inside the 800x480 frame in every mode, so it always shows the
			// engine colour.
			assertEquals(0xff123456, pixel(view, 500, 300));
		}
	}

	@Test
	public void startShowsTheLogoThenTheGame() {
		GameActivity activity = start();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(content(activity) instanceof RelativeLayout);
		// keys during the logo are swallowed
		assertTrue(key(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		idle(2000);
		View view = content(activity);
		assertTrue(view instanceof GameView);
		assertEquals(0xff123456, pixel(view, 400, 240));
		// The game is expected to have written back.jpgb into the files folder with 32 * 16 * 2 =
		// 1024 bytes.
		assertEquals(32 * 16 * 2, new File(activity.getFilesDir(), "back.jpgb").length());
	}

	@Test
	public void playPassesKeysAndPauses() {
		GameActivity activity = start();
		click(AlertDialog.BUTTON_POSITIVE);
		idle(2000);
		View view = content(activity);
		int first = pixel(view, 400, 240);
		assertTrue(key(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		// 100 ms covers at least two runs of GameView's 40 ms frame loop, so the key's effect
		// reaches the drawn frame.
		idle(100);
		int second = pixel(view, 400, 240);
		assertNotEquals(first, second);
		// BACK is not taken by the engine and goes on to the activity
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(activity, back);
		// Activity's default onKeyDown starts tracking BACK, so this flag shows the key reached
		// that default handling.
		assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
		// While paused the frame loop is off, so the key's effect must not show until resume
		// restarts it.
		controller.pause();
		key(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		idle(100);
		assertEquals(second, pixel(view, 400, 240));
		controller.resume();
		idle(100);
		assertNotEquals(second, pixel(view, 400, 240));
	}

	@Test
	public void pausingDuringTheLogoFinishes() {
		GameActivity activity = start();
		click(AlertDialog.BUTTON_POSITIVE);
		// Pausing before the logo ends is expected to finish the activity.
		controller.pause();
		assertTrue(activity.isFinishing());
	}
}
