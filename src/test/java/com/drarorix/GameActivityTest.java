package com.drarorix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launches() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

		assertTrue(activity.mAdView instanceof HuanWangView);
		assertNotNull(activity.mTransPaymentManager);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
