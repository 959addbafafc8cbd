/*
 * Drives HuanWangView's purchase, offer and user-name paths against the local GameServer and the
 * HuanPayManager and HuanUserAuth classes on the test classpath. Each test gets a fresh server and
 * activity. Results are read from toasts, from GameActivity's stored pay results and from the log
 * lines HuanPayManager writes per order.
 */
package com.drarorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.drarorix.launcher.R;
import com.drarorix.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.huan.sdk.pay2.jar.HuanPayManager;

@RunWith(RobolectricTestRunner.class)
public class HuanWangViewTest {
	GameServer server;
	GameActivity activity;
	HuanWangView view;

	@Before
	public void setUp() throws Exception {
		server = new GameServer();
		server.start();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		view = (HuanWangView) activity.mAdView;
		// HuanUserAuth returns ANDROID_ID as the device number, so "tv42" becomes the user name
		// sent to the server.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "tv42");
	}

	@After
	public void tearDown() {
		server.stop();
		// The paid flag is static in HuanPayManager, so it is cleared to keep one test's paid
		// answer out of the next.
		HuanPayManager.setPaid(false);
	}

	String toast() {
		// HuanPayManager posts its answer to the Handler instead of calling back at once, so the
		// main looper is drained before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	boolean payRequested() {
		return ShadowLog.getLogsForTag("HuanPayManager").size() > 0;
	}

	@Test
	public void buyingAnItemUnpaidFails() {
		view.showPayItems("player", 7, "Sword", "sharp", 3f, 0);

		// HuanPayManager is unpaid by default and answers state 2, which gives the fail toast; the
		// item id is stored even though the pay failed.
		assertEquals(activity.getString(R.string.HUANWANG_PAYFAIL), toast());
		assertFalse(activity.mPayItemsRes);
		assertEquals(7, activity.mPayItemsItemId);
	}

	@Test
	public void buyingAnItemPaidSucceeds() {
		HuanPayManager.setPaid(true);
		view.showPayItems("player", 9, "Shield", "hard", 5f, 0);

		assertEquals(activity.getString(R.string.HUANWANG_PAYSUCCESS), toast());
		assertTrue(activity.mPayItemsRes);
		assertEquals(9, activity.mPayItemsItemId);
	}

	@Test
	public void buyingShowsConnectErrorOnARefusalOrNoServer() {
		// An empty ANDROID_ID gives an empty strUsername, which GameServer's /tell answers with
		// iRet 1.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		view.showPayItems("player", 7, "Sword", "sharp", 3f, 0);
		assertEquals(activity.getString(R.string.HUANWANG_CONNECT_ERROR), toast());

		// With the server stopped the request fails outright and gives the same toast;
		// payRequested then shows that neither attempt reached the pay call.
		server.stop();
		ShadowToast.reset();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "tv42");
		view.showPayItems("player", 7, "Sword", "sharp", 3f, 0);
		assertEquals(activity.getString(R.string.HUANWANG_CONNECT_ERROR), toast());
		assertFalse(payRequested());
	}

	@Test
	public void offerSendsTheOrder() {
		view.showOffer("Gold", 30, 0, 0, 0);

		String order = ShadowLog.getLogsForTag("HuanPayManager").get(0).msg;
		assertTrue(order, order.contains("appSerialNo=" + view.serialNum + "&appPayKey=102&productName=Gold&"));
		assertTrue(order, order.contains("&productPrice=30&"));
		assertTrue(order, order.contains("&noticeUrl=http://127.0.0.1:18080/notice&"));
	}

	@Test
	public void userNameIsTheDeviceNumber() {
		assertEquals("tv42", view.getUserName());
		assertTrue(view.makeTellMyServerUrl().contains("&strUsername=tv42&"));
	}

	@Test
	public void serverResultHandlerShowsConnectErrorUnlessIRetIsZero() {
		// mServerResult holds the server's JSON reply: iRet "0" gives no toast, and "2" gives the
		// connect error.
		view.mServerResult = "{\"iRet\":\"0\"}";
		new ServerResultHandler(view).run();
		assertNull(toast());

		view.mServerResult = "{\"iRet\":\"2\"}";
		new ServerResultHandler(view).run();
		assertEquals(activity.getString(R.string.HUANWANG_CONNECT_ERROR), toast());
	}
}
