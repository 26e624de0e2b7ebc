/*
 * Exercises Manager's static API against a Robolectric StartActivity. ShadowEngine records native
 * callbacks as text lines, DangBeiPayActivity returns a preset pay answer, and local HttpServers
 * serve the download and notify requests. Work that Manager moves off the main thread is waited
 * for by polling while draining the main looper, because its results arrive through main-thread
 * callbacks.
 */
package com.cydatro.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.cydatro.host.NotifyServer;
import com.cydatro.host.ShadowEngine;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	/**
	 * Only its text matters where it is used; no test starts a server on port 1.
	 */
	private static final String PAY_URL = "http://127.0.0.1:1/api.asmx/";
	private ActivityController<StartActivity> controller;
	private StartActivity activity;

	@Before
	public void start() {
		// Both are static and outlive a test, so they are reset here; otherwise one test's calls
		// and pay answer would leak into the next.
		ShadowEngine.calls.clear();
		DangBeiPayActivity.answer = 0;
		// setup() runs the full create-start-resume sequence, so StartActivity.onCreate has handed
		// this activity to Manager.init before each test.
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as posted dialogs or AsyncTask results,
		// which Robolectric's paused looper does not run by itself.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about 10 s. Each poll idles the looper so main-thread
		// callbacks of background work can run, and the final assert fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Plays Android's part: runs the pay screen that Manager.pay starts and hands its result back. */
	private Intent payOnce() {
		Manager.pay("u1", "2", "dev", PAY_URL, "o1", "s1");
		idle();
		Intent it = shadowOf(activity).getNextStartedActivity();
		// Building the stub with the started intent runs its onCreate, which sets its result and
		// finishes. receiveResult then feeds that result to StartActivity.onActivityResult and so
		// to Pay.callback.
		ShadowActivity pay = shadowOf(Robolectric.buildActivity(DangBeiPayActivity.class, it).setup().get());
		shadowOf(activity).receiveResult(it, pay.getResultCode(), pay.getResultIntent());
		return it;
	}

	@Test
	public void startDeletesDcPreferences() throws Exception {
		File prefs = new File(activity.getFilesDir().getParent(), "shared_prefs/dc.game.preferences.xml");
		prefs.getParentFile().mkdirs();
		assertTrue(prefs.createNewFile());
		// A second activity is built so that Manager.init runs after the file exists; the one from
		// start() ran before the file was created.
		Robolectric.buildActivity(StartActivity.class).setup();
		assertFalse(prefs.exists());
	}

	@Test
	public void loginNotifiesTheAccount() {
		Manager.login();
		assertEquals(List.of("notifyAccount 2 [] [] []"), ShadowEngine.calls);
	}

	@Test
	public void languageIsTwoInTaiwan() {
		assertEquals("1", Manager.getLanguage());
		// The qualifiers apply to activities created afterwards, hence the new build before asking
		// again.
		RuntimeEnvironment.setQualifiers("zh-rTW");
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("2", Manager.getLanguage());
	}

	@Test
	public void versionAndSourceIdComeFromTheManifest() {
		assertEquals("1.0", Manager.getVersion());
		assertEquals("101", Manager.getSourceId());
	}

	@Test
	public void deviceHoldsMacAndDeviceId() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("d1");
		JSONObject device = new JSONObject(Manager.getDevice());
		assertTrue(device.has("mac"));
		assertEquals("d1", device.getString("device_id"));
	}

	@Test
	public void phoneIsNilWithoutANumber() {
		// With no line number set, "nil" comes back rather than an empty string.
		assertEquals("nil", Manager.getPhone());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("13800138000");
		assertEquals("13800138000", Manager.getPhone());
	}

	@Test
	public void notifyUrlDropsAsmx() {
		// The URL passed to pay is the base that getNotifyUrl builds on: a base ending in
		// /api.asmx/ gives .../api/notify for the name notify.
		Manager.pay("u1", "1", "dev", PAY_URL, "o1", "s1");
		assertEquals("http://127.0.0.1:1/api/notify", Manager.getNotifyUrl("notify"));
	}

	@Test
	public void browserViewsTheUrl() {
		assertEquals("1", Manager.showBrowser("http://example.org/"));
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://example.org/", it.getDataString());
	}

	@Test
	public void payReportsThePayScreensAnswer() {
		Intent it = payOnce();
		assertEquals("300元宝", it.getStringExtra("Pname"));
		assertEquals("30", it.getStringExtra("Pprice"));
		assertEquals("o1", it.getStringExtra("order"));
		// The first run answers back=0 and the second back=1. The expected lines show that 0 maps
		// to result 1 and 1 maps to result 2, each with the id 2 passed to pay.
		DangBeiPayActivity.answer = 1;
		payOnce();
		assertEquals(List.of("notifyPayOver 1 2", "notifyPayOver 2 2"), ShadowEngine.calls);
	}

	@Test
	public void webStateIsTwoOnTheReturnUrlAndOneOnBack() {
		Manager.showWeb("http://pay.example/");
		idle();
		WebView web = (WebView) webPage().getChildAt(0);
		// Finishing a page on the return URL with is_success=T sets state 2. The next read gives
		// 0, so reading the state clears it.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://service1.vendor.example/api/alipay/return_url.aspx?is_success=T");
		assertEquals("2", Manager.getWebState());
		assertEquals("0", Manager.getWebState());
		Manager.showWeb("http://pay.example/");
		idle();
		// Pressing the page's second child sets state 1.
		webPage().getChildAt(1).performClick();
		assertEquals("1", Manager.getWebState());
	}

	private ViewGroup webPage() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The page is the first child of the last view added to the content frame, so this helper
		// depends on how Manager lays out the web page.
		return (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	@Test
	public void checkPayReportsTheServersAnswer() throws Exception {
		HttpServer server = NotifyServer.start(0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api.asmx/";
		Manager.pay("u1", "2", "dev", url, "o1", "s1");
		Manager.checkPay(2, "note");
		// checkPay answers off the main thread, so the test waits for the callback. A server reply
		// of 0, for a given name and order, becomes result 2.
		await(() -> ShadowEngine.calls.size() == 1);
		assertEquals("notifyPayOver 2 2", ShadowEngine.calls.get(0));
		assertEquals(Map.of("name", "u1", "device", "dev", "order", "o1", "source", "101", "type", "2", "other", "note",
				"encode", Manager.encodeNet("note", "101")), NotifyServer.lastFields);
		// An empty name makes the server reply 1, which gives result 1. After stop the request
		// fails and the result is also 1, as the final list shows.
		Manager.pay("", "2", "dev", url, "o1", "s1");
		Manager.checkPay(3, "note");
		await(() -> ShadowEngine.calls.size() == 2);
		server.stop(0);
		Manager.checkPay(4, "note");
		await(() -> ShadowEngine.calls.size() == 3);
		assertEquals(List.of("notifyPayOver 2 2", "notifyPayOver 1 3", "notifyPayOver 1 4"), ShadowEngine.calls);
	}

	@Test
	public void updateDownloadsTheApkAndInstallsIt() throws Exception {
		byte[] apk = "apk bytes".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			pressYesOnUpdate(base + "/game.apk");
			// The download runs in the background; the loop waits for the install intent.
			await(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File file = new File(install.getData().getPath());
			assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

			// No context matches /missing.apk, so the server answers 404. The download fails, a
			// toast shows and no activity is started.
			pressYesOnUpdate(base + "/missing.apk");
			await(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			server.stop(0);
		}
	}

	private void pressYesOnUpdate(String url) {
		Manager.updateApk(url);
		idle();
		// The download starts from the dialog's positive button, labelled 是.
		Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("是", yes.getText());
		yes.performClick();
	}

	@Test
	public void downloadInstallsOnCompletionUntilReleased() {
		Manager.download("http://127.0.0.1:1/game.apk");
		idle();
		DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
		assertEquals("http://127.0.0.1:1/game.apk", shadowOf(request).getUri().toString());
		// Id 0 matches the first request enqueued with the shadow DownloadManager, as
		// getRequest(0) above shows.
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		activity.sendBroadcast(complete);
		idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(shadowOf(request).getDestination().getPath(), install.getData().getPath());
		Manager.download("http://127.0.0.1:1/game.apk");
		idle();
		// destroy runs onDestroy and so Manager.releaseDownload; the later completion broadcast
		// then starts no install.
		controller.destroy();
		activity.sendBroadcast(complete);
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOpensTheChooser() {
		Manager.showShare("t1", "hello");
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("t1", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
