/*
 * Robolectric tests of InfoManager's cloud calls and device helpers, run against a CloudStub
 * serving HTTP locally. Cloud answers arrive on another thread, so the tests poll with
 * PushClientServiceTest.await or sleep before checking.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welvaren.push.stubs.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void requestAppUidRecordsTheAnswer() throws Exception {
		try (CloudStub cloud = new CloudStub()) {
			InfoManager.RequestAppUid(app, "10086", "u1");
			// The answer is handled on the HTTP thread, so the test polls; the stub's counter
			// starts at 700000, so the first appuid it hands out is 700001.
			PushClientServiceTest.await(() -> InfoManager.CheckAppIdInfo(app) != null);
			assertEquals("700001", InfoManager.CheckAppIdInfo(app));
			assertEquals("getDid", cloud.requests.get(0).get("act"));
		}
	}

	@Test
	public void updateUserInfoWithoutAppuidSendsNothing() throws Exception {
		try (CloudStub cloud = new CloudStub()) {
			// An empty appuid stops UpdateUserInfo before any request; the 500 ms sleep gives any
			// request that was sent time to reach the stub.
			InfoManager.UpdateUserInfo(app, "10086", "u1", "", "3.7", 0, null);
			Thread.sleep(500);
			assertTrue(cloud.requests.isEmpty());
		}
	}

	@Test
	public void operatorsFollowTheImsiPrefix() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Each case pairs a subscriber id with the expected operator: ids starting 46000 and 46002
		// give the same answer, and an unknown prefix or no id gives null.
		String[][] cases = { { "460001234", "中国移动" }, { "460021234", "中国移动" }, { "460011234", "中国联通" },
				{ "460031234", "中国电信" }, { "460201234", "中国铁通" }, { "310001234", null }, { null, null } };
		for (String[] c : cases) {
			shadowOf(phone).setSubscriberId(c[0]);
			assertEquals(c[0], c[1], InfoManager.getOperators(app));
		}
	}

	@Test
	public void md5IsLowerCaseHexWithLeadingZeros() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", InfoManager.md5(""));
	}

	@Test
	public void bootBroadcastReachesPushReceiver() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast delivery is queued on the main looper, and idle runs it so PushReceiver has
		// logged before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("push").stream()
				.anyMatch(log -> log.msg.equals("BootCompletedReceiver, onReceive")));
	}
}
