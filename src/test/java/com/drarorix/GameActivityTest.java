/*
 * Launches GameActivity through Robolectric with the local GameServer running and the pay service
 * binding registered. It then checks that the activity built a HuanWangView and a payment manager
 * and bound a service. The server is stopped in finally, so its fixed port is free for the next
 * test even when an assertion fails.
 */
package com.drarorix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drarorix.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launches() throws Exception {
		GameServer server = new GameServer();
		server.start();
		try {
			TransPaymentManagerTest.registerPayService();
			GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

			assertTrue(activity.mAdView instanceof HuanWangView);
			assertNotNull(activity.mTransPaymentManager);
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		} finally {
			server.stop();
		}
	}
}
