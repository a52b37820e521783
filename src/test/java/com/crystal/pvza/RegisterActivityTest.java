/*
 * Drives RegisterActivity for registering, logging in and changing a password, against a
 * GameServer holding alice and bob1, whose accounts also make up its ranking. Each test starts the
 * activity with type, imsi and a saved username and password. It then fills the form or a dialog
 * and waits for finishing. The outcome is read from the latest toast, the result code and the
 * "ResultData" byte extra, laid out as ResultData.toByteArray writes it.
 */
package com.crystal.pvza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

// Started as the game starts it: type, imsi, and username and password as GBK bytes
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(folder.getRoot());
		// alice has a mobile number for elevenDigitsLogInByMobile, and bob1 has none; scores 90
		// and 50 set the ranking order.
		server.addAccount("alice", "secret", "13800000000", 90, "北京");
		server.addAccount("bob1", "pass", "", 50, "上海");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RegisterActivity start(int type, String username, String password) throws Exception {
		// Empty byte arrays mean no saved account; a saved username and password let the login run
		// without the form.
		Intent intent = new Intent().putExtra("type", type).putExtra("imsi", "460001234567890")
				.putExtra("username", username.getBytes("gbk")).putExtra("password", password.getBytes("gbk"));
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private static void waitFinish(Activity activity) throws InterruptedException {
		// Idling the main looper between sleeps lets the request's result be handled; 500 rounds
		// of at least 10 ms give about 5 s.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// Fills the form and presses the yes button
	private static void submit(Activity activity, String user, String password, String confirm) {
		((EditText) activity.findViewById(R.id.EditTextUserName)).setText(user);
		((EditText) activity.findViewById(R.id.EditTextPassword)).setText(password);
		((EditText) activity.findViewById(R.id.EditTextPasswordConfirm)).setText(confirm);
		activity.findViewById(R.id.ButtonYes).performClick();
	}

	private static byte[] resultData(Activity activity) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getByteArrayExtra("ResultData");
	}

	private static boolean holds(byte[] data, String text) throws Exception {
		// ISO-8859-1 turns each byte into one char, so contains here searches the GBK bytes; "上海"
		// is found as its 4 bytes anywhere in the data.
		return new String(data, StandardCharsets.ISO_8859_1)
				.contains(new String(text.getBytes("gbk"), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void fastRegisterMakesAnAccount() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_REG, "", "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择注册方式", shadowOf(dialog).getTitle());
		// Item 1 is expected to be the fast way; GameServer's z_reg_k.php then makes a "k" account
		// tied to the imsi.
		shadowOf(dialog).clickOnItem(1);
		waitFinish(activity);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(resultData(activity)));
		// The uid is the first string ResultData writes: an int length, then that many GBK bytes.
		byte[] uid = new byte[in.readInt()];
		in.readFully(uid);
		assertTrue(server.accounts.containsKey(new String(uid, "gbk")));
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("isFast", 0));
	}

	@Test
	public void cancellingTheChoiceGivesZero() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_REG, "", "");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultCode());
	}

	@Test
	public void loginGivesTheRankingAndNotices() throws Exception {
		server.addNotice("新版本", "欢迎");
		// the password goes as typed, with characters that a URL gives meaning to
		server.addAccount("carol", "1&2 +#", "", 10, "");
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_LOG, "", "");
		submit(activity, "carol", "1&2 +#", "");
		waitFinish(activity);
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		byte[] data = resultData(activity);
		// The result must carry the whole ranking with its regions, plus the notice title, not
		// just the user's own entry.
		assertTrue(holds(data, "alice") && holds(data, "bob1") && holds(data, "上海") && holds(data, "新版本"));
		assertTrue(holds(data, "carol"));
	}

	@Test
	public void loginErrorsAreShown() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_LOG, "", "");
		submit(activity, "abc", "secret", "");
		shadowOf(Looper.getMainLooper()).idle();
		// "abc" has 3 characters, below the 4 required; the check is local, so the activity stays
		// open.
		assertEquals("用户名应为4-12位字母、数字", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		submit(activity, "alice", "wrong", "");
		assertFailed(activity, "用户名或密码错误");

		// With the server stopped, the proxy settings still point at its port, so the request
		// fails and the network message with RESULT_FAILED is expected.
		server.stop();
		activity = start(RegisterActivity.REGLOGTYPE_LOG, "", "");
		submit(activity, "alice", "secret", "");
		assertFailed(activity, "网络超时，请稍后重试!");
	}

	private static void assertFailed(Activity activity, String toast) throws InterruptedException {
		waitFinish(activity);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterActivity.RESULT_FAILED, shadowOf(activity).getResultCode());
	}

	@Test
	public void elevenDigitsLogInByMobile() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_LOG, "", "");
		// 11 digits are expected to log in by mobile number; GameServer matches the mobile field
		// only when the request carries type=1.
		submit(activity, "13800000000", "secret", "");
		waitFinish(activity);
		assertTrue(holds(resultData(activity), "alice"));
	}

	@Test
	public void savedAccountLogsInWithoutTheForm() throws Exception {
		// a reply that comes late is waited for
		server.delay = 300;
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_LOG, "bob1", "pass");
		waitFinish(activity);
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertTrue(holds(resultData(activity), "bob1"));
		// "remember" set to 1 marks a login from the saved account.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("remember", 0));
	}

	@Test
	public void changeSetsTheNewPassword() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_CHG, "bob1", "pass");
		((RadioButton) activity.findViewById(R.id.RadioButton02)).setChecked(true);
		// In change mode the three fields take the old password, the new one and its confirmation;
		// a mismatch is caught before any request.
		submit(activity, "pass", "newpass", "other");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2次密码输入不匹配", ShadowToast.getTextOfLatestToast());

		submit(activity, "pass", "newpass", "newpass");
		waitFinish(activity);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Logging in with the new password shows the server stored it.
		activity = start(RegisterActivity.REGLOGTYPE_LOG, "bob1", "newpass");
		waitFinish(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void cancelButtonCancels() throws Exception {
		RegisterActivity activity = start(RegisterActivity.REGLOGTYPE_LOG, "", "");
		// The result is checked without idling, so the no button must set it at once.
		activity.findViewById(R.id.ButtonNo).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void parserFindsNodes() {
		assertNull(MyXMLParser.GetNode("<a>1</a>", "b"));
		// A missing tag gives null, a tag after another one is still found, and "1||" keeps both
		// trailing empty fields.
		assertArrayEquals(new String[] { "1", "", "" }, MyXMLParser.GetNode("<x>0</x><a>1||</a>", "a"));
	}
}
