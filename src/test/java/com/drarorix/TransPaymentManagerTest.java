/*
 * Exercises TransPaymentManager inside a launched GameActivity: binding the payment app's service,
 * the heartbeat and update-check tasks, and downloading an update. setUp serves a three-byte temp
 * apk from GameServer. AsyncTasks run inline, so only messages posted to the main looper wait for
 * idle(). Outcomes are read from the manager, from the started install Intent and from
 * GameActivity's log lines.
 */
package com.drarorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.drarorix.payment.PayService;
import com.drarorix.server.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TransPaymentManagerTest {
	final static String APK_MD5 = "900150983cd24fb0d6963f7d28e17f72"; // MD5 of "abc"
	GameServer server;
	File apk;
	GameActivity activity;
	TransPaymentManager manager;

	@Before
	public void setUp() throws Exception {
		apk = File.createTempFile("payment", ".apk");
		Files.write(apk.toPath(), "abc".getBytes("UTF-8"));
		server = new GameServer();
		// Version 5 is the threshold: an installed version below it is offered the update, and 5
		// itself is not.
		server.servePayment(apk, 5);
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
		apk.delete();
		// PayService keeps its balance in a static field, so it is reset to null, which means
		// unpaid, for the next test.
		PayService.setPaid(null);
	}

	void launch() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		manager = activity.mTransPaymentManager;
	}

	// the host's part: the payment app's service answers the bind
	static void registerPayService() {
		// The binder is made here, but it reads the static balance on every call, so a setPaid
		// made after registering still counts.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.drarorix.service.PayService").setPackage("com.drarorix.payment"),
				new ComponentName("com.drarorix.payment", PayService.class.getName()),
				new PayService().onBind(null));
	}

	void installPayment(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.drarorix.payment";
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean logged(String message) {
		// GameActivity writes these lines from its Handler when progress or status messages
		// arrive, so a match shows the message was sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(activity.LogTag)) {
			if (item.msg.equals(message)) return true;
		}
		return false;
	}

	@Test
	public void rechargeAndBalanceAreThePayServicesAnswers() {
		registerPayService();
		PayService.setPaid("100");
		launch();

		assertEquals("serial1", manager.recharge("key", "serial1"));
		assertEquals("100", manager.queryBalance("key"));
	}

	@Test
	public void answersEmptyWhileUnboundAndBindsAgain() {
		// The service is registered only after launch, so the first bind finds nothing and
		// recharge answers empty. Idling lets the new bind connect, and after that "0" is
		// PayService's unpaid balance.
		launch();
		registerPayService();

		assertEquals("", manager.recharge("key", "serial1"));
		idle();
		assertEquals("0", manager.queryBalance("key"));
	}

	@Test
	public void heartbeatBindsAgainOnceThePaymentAppIsInstalled() {
		launch();
		// Without the payment package a heartbeat adds no bind; once the package is installed, one
		// run adds exactly one.
		int binds = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

		manager.new PayServiceTimerTask().run();
		assertEquals(binds, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		installPayment(1);
		manager.new PayServiceTimerTask().run();
		assertEquals(binds + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void updateCheckFindsTheServedVersion() {
		installPayment(3);
		launch();

		// Installed version 3 is below the served 5, so the check reports an update and takes the
		// url and md5 from GameServer's answer.
		manager.new CheckPaymentUpdateTimerTask().run();
		assertTrue(manager.paymentHasUpdate());
		assertEquals(server.paymentUrl(), manager.getPaymentUrl());
		assertEquals(APK_MD5, manager.getPaymentMd5());
	}

	@Test
	public void noUpdateWhenTheInstalledVersionIsCurrent() {
		installPayment(5);
		launch();

		manager.new CheckPaymentUpdateTimerTask().run();
		assertFalse(manager.paymentHasUpdate());
	}

	@Test
	public void downloadSavesAndInstallsTheUpdate() throws Exception {
		// The saved file is still expected under getFilesDir below, even with external storage
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		manager.doUpdatePayment(server.paymentUrl(), APK_MD5);
		// Idling delivers the posted progress and finished messages. The finished one makes
		// GameActivity call installPackage, which starts the ACTION_VIEW Intent checked here.
		idle();

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File saved = new File(install.getData().getPath());
		assertEquals(apk.getName(), saved.getName());
		assertEquals(activity.getFilesDir(), saved.getParentFile()); // not shared storage, where others may swap it
		assertEquals(APK_MD5, new String(Files.readAllBytes(new File(saved.getPath() + ".md5").toPath()), "UTF-8"));
		assertTrue(logged("payment update progress: 100"));
	}

	@Test
	public void downloadFailuresSendTheirStatus() {
		launch();
		// A digest that does not match the served bytes ends with status 4, and a name the server
		// answers with 404 ends with status 1; neither starts an install.
		manager.doUpdatePayment(server.paymentUrl(), "0123456789abcdef0123456789abcdef");
		idle();
		assertTrue(logged("payment update status: 4"));

		manager.doUpdatePayment("http://127.0.0.1:" + GameServer.PORT + "/payment/missing.apk", APK_MD5);
		idle();
		assertTrue(logged("payment update status: 1"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
