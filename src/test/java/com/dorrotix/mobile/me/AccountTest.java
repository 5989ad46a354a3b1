/*
 * Robolectric tests of the account screens against the shared test backend. They cover login field
 * checks and a wrong password, a login that saves the session to the "user_info" preferences,
 * registration step by step with its code countdown, the agreement dialog, a password reset whose
 * code works only once, cancelled social login, and logout from settings that survives
 * reinitialising UserInfo. Messages are read with MeScreens.toast, and server round trips are
 * polled with waitFor and WAIT. Each test uses its own phone number so accounts on the shared
 * server do not clash.
 */
package com.dorrotix.mobile.me;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static com.dorrotix.mobile.me.MeScreens.WAIT;
import static com.dorrotix.mobile.me.MeScreens.toast;
import static com.dorrotix.mobile.me.MeScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.settings.SettingsActivity;
import com.dorrotix.mobile.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Issue 4: log in, register, reset password, social login, log out (the session path is in MeTabTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set before each test and used for lastCode lookups and the base URL in post.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
	}

	/**
	 * Fills both login fields and taps login; the outcome is read from the toast.
	 */
	private void tapLogin(LoginActivity a, String phone, String pwd) {
		type(a, R.id.login_id, phone);
		type(a, R.id.login_pwd, pwd);
		a.findViewById(R.id.login).performClick();
	}

	@Test
	public void loginChecksFieldsAndRefusesWrongPassword() {
		MeScreens.register(server, "13900000001", "secret1");
		// Logs out so the login screen starts without a session.
		UserInfo.getInstance().logout(RuntimeEnvironment.getApplication());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The short phone number and the blank password are refused locally, so their toasts are
		// read at once; the wrong password needs a server answer and is waited for.
		tapLogin(login, "1390000", "secret1");
		assertEquals("手机号不正确", toast());
		tapLogin(login, "13900000001", "  ");
		assertEquals("密码未填", toast());
		tapLogin(login, "13900000001", "wrong99");
		assertTrue(waitFor(() -> "密码错误".equals(toast()), WAIT));
		assertFalse(login.isFinishing());
		assertFalse(UserInfo.getInstance().isLogin());
	}

	@Test
	public void loginFillsAndSavesUserAndClosesScreen() {
		MeScreens.register(server, "13900000002", "secret2");
		UserInfo.getInstance().logout(RuntimeEnvironment.getApplication());
		Context app = RuntimeEnvironment.getApplication();
		// While logged out this returns true and starts LoginActivity from the application
		// context; after login it returns false.
		assertTrue(LoginActivity.goToLoginIfNeeded(app));
		assertEquals(LoginActivity.class.getName(),
				shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());

		MeScreens.login("13900000002", "secret2");
		UserInfo user = UserInfo.getInstance();
		assertEquals("13900000002", user.phone);
		assertTrue(user.id != null && !user.id.isEmpty());
		assertFalse(LoginActivity.goToLoginIfNeeded(app));
		// The session id must be stored in the "user_info" preferences under "sessionId".
		assertEquals(user.sessionId, app.getSharedPreferences("user_info", 0).getString("sessionId", null));
	}

	@Test
	public void registerAsksForEachStepThenLogsIn() {
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = screen.get();
		// Each step types one field and taps register, and earlier values stay. Step two keeps the
		// valid phone and fails on the empty password, a password of 5 or 19 characters is
		// refused, and 6 characters passes through to the code check.
		String[][] steps = { { "register_id", "1380000", "手机号不正确" }, { "register_id", "13900000003", "密码未填" },
				{ "register_pwd", "12345", "密码必须大于6位小于18位" }, { "register_pwd", "1234567890123456789", "密码必须大于6位小于18位" },
				{ "register_pwd", "123456", "请发送验证码" } };
		for (String[] step : steps) {
			// Resolves the field's id from its resource name at runtime.
			type(reg, reg.getResources().getIdentifier(step[0], "id", reg.getPackageName()), step[1]);
			reg.findViewById(R.id.register).performClick();
			assertEquals(step[2], toast());
		}
		// Sending a code shows a toast and starts a countdown that relabels the button "重新发送(" and
		// disables it.
		reg.findViewById(R.id.send_verification_code).performClick();
		assertTrue(waitFor(() -> toast().startsWith("验证码已发至手机"), WAIT));
		TextView send = (TextView) reg.findViewById(R.id.send_verification_code);
		assertTrue(waitFor(() -> send.getText().toString().startsWith("重新发送("), WAIT));
		assertFalse(send.isEnabled());
		reg.findViewById(R.id.register).performClick();
		assertEquals("验证码未填", toast());
		// Type 1 is the code recorded for registration; the reset test reads type 2.
		String code = server.lastCode("13900000003", 1);
		type(reg, R.id.verification_code, code);
		reg.findViewById(R.id.register).performClick();
		assertEquals("您必须同意注册协议", toast());
		reg.findViewById(R.id.agree_btn).performClick();
		// Picks a code that is certainly different from the real one, so the server must refuse
		// it.
		type(reg, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.register).performClick();
		assertTrue(waitFor(() -> "验证码错误或已使用".equals(toast()), WAIT));
		assertFalse(reg.isFinishing());
		type(reg, R.id.verification_code, code);
		reg.findViewById(R.id.register).performClick();
		assertTrue(waitFor(reg::isFinishing, WAIT));
		assertEquals("注册成功", toast());
		assertEquals("13900000003", UserInfo.getInstance().phone);
		MeScreens.close(screen);
	}

	@Test
	public void codeCountdownEndsAndButtonComesBack() throws Exception {
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		type(reg, R.id.register_id, "13900000004");
		TextView send = (TextView) reg.findViewById(R.id.send_verification_code);
		send.performClick();
		assertTrue(waitFor(() -> send.getText().toString().startsWith("重新发送("), WAIT));
		// Sets the private timeRemain field to 1, so the countdown ends within the 5 s wait; the
		// button then shows its plain label and is enabled again.
		java.lang.reflect.Field remain = RegisterActivity.class.getDeclaredField("timeRemain");
		remain.setAccessible(true);
		remain.setInt(reg, 1);
		assertTrue(waitFor(() -> "重新发送".contentEquals(send.getText()), 5000));
		assertTrue(send.isEnabled());
	}

	@Test
	public void agreementDialogShowsTheAsset() throws Exception {
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		reg.findViewById(R.id.register_protocol).performClick();
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.message);
		// The "\\A" delimiter makes the Scanner return the whole asset as one token, which is
		// compared with the dialog text after trimming.
		String asset = new Scanner(reg.getAssets().open("reg_protocol.txt"), "UTF-8").useDelimiter("\\A").next();
		assertEquals(asset.trim(), message.getText().toString().trim());
	}

	@Test
	public void resetPasswordReplacesTheOldOneAndCodeWorksOnce() throws Exception {
		MeScreens.register(server, "13900000005", "oldpass");
		UserInfo.getInstance().logout(RuntimeEnvironment.getApplication());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_id, "13900000005");
		login.findViewById(R.id.forget_pwd).performClick();
		// Builds the reset screen from the intent that the login screen started, so it gets
		// whatever extras that screen set.
		Intent intent = shadowOf(login).getNextStartedActivity();
		ActivityController<FindPwdActivity> screen = Robolectric.buildActivity(FindPwdActivity.class, intent).setup();
		FindPwdActivity find = screen.get();
		assertEquals("重置密码", ((TextView) find.findViewById(R.id.tv_title)).getText().toString());
		find.findViewById(R.id.send_verification_code).performClick();
		// Waits until the server has a type 2 code for the phone and the send button is disabled.
		assertTrue(waitFor(() -> server.lastCode("13900000005", 2) != null
				&& !find.findViewById(R.id.send_verification_code).isEnabled(), WAIT));
		String code = server.lastCode("13900000005", 2);
		type(find, R.id.register_pwd, "newpass");
		type(find, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		find.findViewById(R.id.register).performClick();
		assertTrue(waitFor(() -> "验证码错误或已使用".equals(toast()), WAIT));
		assertFalse(find.isFinishing());
		type(find, R.id.verification_code, code);
		find.findViewById(R.id.register).performClick();
		assertTrue(waitFor(find::isFinishing, WAIT));
		assertEquals("密码修改成功", toast());
		MeScreens.close(screen);
		// Posting the used code straight to the server must not return respCode 200, which shows
		// the code works only once.
		assertNotEquals(200, post("/auth/updatePasswd.json", "areaCode=%2B86&mobile=13900000005&validateCode=" + code
				+ "&passwd=" + MD5.encode("again1")));

		// After logging out, the old password is refused and the new one logs in.
		UserInfo.getInstance().logout(find);
		LoginActivity old = Robolectric.setupActivity(LoginActivity.class);
		tapLogin(old, "13900000005", "oldpass");
		assertTrue(waitFor(() -> "密码错误".equals(toast()), WAIT));
		assertFalse(UserInfo.getInstance().isLogin());
		MeScreens.login("13900000005", "newpass");
	}

	/** Posts a form to the server and returns the respCode it answers. */
	private int post(String path, String form) throws Exception {
		// Sends the form as a URL-encoded POST body, reads the whole reply and returns
		// status.respCode from the JSON.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			return new org.json.JSONObject(json).getJSONObject("status").getInt("respCode");
		}
	}

	@Test
	public void socialLoginCancelledKeepsLoginOpen() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Each of the three social buttons must end in the cancelled toast; waitFor with an
		// always-false condition just waits 100 ms.
		for (int id : new int[] { R.id.btn_weixin, R.id.btn_qq, R.id.btn_sina }) {
			login.findViewById(id).performClick();
			waitFor(() -> false, 100);
			assertEquals("授权取消", toast());
		}
		assertFalse(login.isFinishing());
		assertFalse(UserInfo.getInstance().isLogin());
	}

	@Test
	public void logoutFromSettingsLastsAfterRestart() {
		MeScreens.register(server, "13900000006", "secret6");
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.settings_logout).performClick();
		// Confirms the logout dialog with its positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
		assertFalse(UserInfo.getInstance().isLogin());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_logout).getVisibility());
		// Reinitialising UserInfo from stored state still gives a logged-out user with no phone,
		// so the logout was saved and not only held in memory.
		UserInfo.initialization(settings.getApplicationContext());
		assertFalse(UserInfo.getInstance().isLogin());
		assertNull(UserInfo.getInstance().phone);
	}
}
