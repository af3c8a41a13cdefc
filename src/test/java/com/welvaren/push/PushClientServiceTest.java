/*
 * End-to-end Robolectric tests of SdkService. Each test runs a CloudStub for HTTP and a
 * PushServerStub on port 4800, starts the service with uid and family extras, then polls until the
 * stubs, the shadow notifications or the broadcast list show the effect. PushClientService keeps
 * HOST, PORT and APPUID in static fields, so stop restores them; otherwise a redirect or an appuid
 * from one test would carry into the next. The service's PushClientService is reached by
 * reflection on SdkService's handler field.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welvaren.push.PushRequest.RequestMessage;
import com.welvaren.push.PushRequest.RequestMessage.RequestCmd;
import com.welvaren.push.stubs.CloudStub;
import com.welvaren.push.stubs.PushServerStub;
import com.welvaren.sdk.SdkService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushClientServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CloudStub cloud;
	private PushServerStub push;
	private ServiceController<SdkService> service;

	@Before
	public void startStandIns() throws Exception {
		cloud = new CloudStub();
		// Port 4800 matches the PORT that stop restores.
		push = new PushServerStub(4800);
	}

	@After
	public void stop() throws Exception {
		if (service != null) {
			// The service is destroyed before the stubs close, so its connection ends while the
			// server still runs.
			service.destroy();
		}
		push.close();
		cloud.close();
		PushClientService.HOST = "pushbox.example";
		PushClientService.PORT = 4800;
		PushClientService.APPUID = null;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 10 s and fails with "timed out"; a condition already true
		// returns at once without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Starts SdkService as a host app does, with an appuid already recorded unless null. */
	private void start(String appuid, String... messages) throws InterruptedException {
		if (appuid != null) {
			// With an appuid already recorded, the service sends no getDid (see
			// recordedAppuidIsUsedWithoutGetDid).
			InfoManager.RecordAppUid(app, appuid);
		}
		// The messages are handed to the push stub before the service connects.
		push.give(Arrays.asList(messages));
		Intent intent = new Intent(app, SdkService.class).putExtra("uid", "u1").putExtra("family", "clan");
		service = Robolectric.buildService(SdkService.class, intent).create().startCommand(0, 1);
		// Returns only once the push stub has seen a request, so callers can read
		// push.requests.get(0).
		await(() -> !push.requests.isEmpty());
	}

	private PushClientService handler() throws Exception {
		// Relies on the private field name in SdkService; renaming that field breaks these tests.
		Field field = SdkService.class.getDeclaredField("handler");
		field.setAccessible(true);
		return (PushClientService) field.get(service.get());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Notification n : notifications()) {
			titles.add(String.valueOf(shadowOf(n).getContentTitle()));
		}
		return titles;
	}

	private static String message(String id, String title, String operation, String more) {
		// The description repeats the title, and `more` is appended as is, so it must start with a
		// comma, e.g. ",\"url\":\"...\"".
		return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"description\":\"" + title
				+ "\",\"trigger_operation\":\"" + operation + "\"" + more + "}";
	}

	@Test
	public void firstStartGetsAnAppuidAndAsksForMessages() throws Exception {
		start(null);
		// With no recorded appuid, the first cloud request is getDid, and the store request then
		// carries the appuid CloudStub issued.
		assertEquals("getDid", cloud.requests.get(0).get("act"));
		await(() -> !cloud.withAct("store").isEmpty());
		String appuid = new JSONObject(cloud.withAct("store").get(0).get("data")).getString("appuid");

		// The first frame asks for messages with that appuid as did, plus kvPairs ssjjGames=10086
		// and family=clan, the latter copied from the start intent.
		RequestMessage request = push.requests.get(0);
		assertEquals(RequestCmd.CMD_GET_MESSAGE, request.getCmd());
		assertEquals(appuid, request.getDid());
		assertEquals("ssjjGames", request.getKvPair(0).getKey().toStringUtf8());
		assertEquals("10086", request.getKvPair(0).getVal().toStringUtf8());
		assertEquals("family", request.getKvPair(1).getKey().toStringUtf8());
		assertEquals("clan", request.getKvPair(1).getVal().toStringUtf8());
	}

	@Test
	public void recordedAppuidIsUsedWithoutGetDid() throws Exception {
		start("5001");
		assertEquals("5001", push.requests.get(0).getDid());
		await(() -> !cloud.withAct("store").isEmpty());
		assertTrue(cloud.withAct("getDid").isEmpty());
	}

	@Test
	public void pushedMessagesBecomeNotificationOrBroadcast() throws Exception {
		// Message 11 (open_url) must become a notification whose "<br />" turns into a newline;
		// message 12 (payload) must become a broadcast instead.
		start("5001", "{\"id\":\"11\",\"title\":\"Event\",\"description\":\"a<br />b\",\"trigger_operation\":\"open_url\","
				+ "\"url\":\"http://push.example/x\"}", message("12", "gift", "payload", ""));
		await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("Event", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("a\nb", shadowOf(shown.get(0)).getContentText());
		// The tap intent targets SdkService with msgId and url extras, so a tap comes back through
		// onStartCommand (see tapOpensTheUrlOrTheApp).
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(SdkService.class.getName(), tap.getComponent().getClassName());
		assertEquals("11", tap.getStringExtra("msgId"));
		assertEquals("http://push.example/x", tap.getStringExtra("url"));

		Intent payload = shadowOf(app).getBroadcastIntents().get(0);
		// The action is the fixed prefix followed by 10086, and the payload message's title
		// travels as payLoadMsg.
		assertEquals("com.welvaren.push.action.10086", payload.getAction());
		assertEquals("gift", payload.getStringExtra("payLoadMsg"));

		// The receive report is sent asynchronously, so the test polls for an act=log whose data
		// names msgId 11 and notify_receive.
		await(() -> cloud.withAct("log").stream().map(log -> log.get("data")).anyMatch(
				data -> data.contains("\"msgId\":\"11\"") && data.contains(HandlerConstant.NAME_NOTIFY_RECEIVE)));
	}

	@Test
	public void repeatedExpiredAndForeignMessagesAreNotShown() throws Exception {
		// Even with the stub's interval set to 1, PERIOD is expected to stay 5000 below.
		push.interval = 1;
		String url = ",\"url\":\"http://push.example/x\"";
		// Id 21 comes twice, 22's expire_time of 1000 lies long in the past, and 23 names a
		// package that is not installed; 24 comes last, so once it shows, the earlier ones have
		// all been handled and only "once" and "last" may appear.
		start("5001", message("21", "once", "open_url", url), message("21", "once", "open_url", url),
				message("22", "expired", "open_url", url + ",\"expire_time\":1000"),
				message("23", "foreign", "open_app", ",\"package_name\":\"com.not.installed\""),
				message("24", "last", "open_url", url));
		await(() -> titles().contains("last"));
		assertEquals(Arrays.asList("once", "last"), titles());
		assertEquals(5000, handler().PERIOD);
	}

	@Test
	public void delayedMessagesShowAtTheirTime() throws Exception {
		String url = ",\"url\":\"http://push.example/x\"";
		long now = System.currentTimeMillis() / 1000;
		// show_time is in epoch seconds: now - 10 must show at once, and now + 2 about two seconds
		// later.
		start("5001", message("31", "past", "open_url", url + ",\"show_time\":" + (now - 10)),
				message("32", "soon", "open_url", url + ",\"show_time\":" + (now + 2)));
		await(() -> titles().contains("past"));
		// When "past" is first seen, "soon" must still be held back.
		assertEquals(Arrays.asList("past"), titles());
		await(() -> titles().contains("soon"));
	}

	@Test
	public void redirectMovesToTheGivenServer() throws Exception {
		// The stub answers the next request with RET_REDIRECT and "localhost:4801", which the
		// service must split into HOST and PORT.
		push.answerNext(RetCode.RET_REDIRECT, "localhost:4801");
		start("5001");
		await(() -> push.controlFrames.get() == 1);
		assertEquals("localhost", PushClientService.HOST);
		assertEquals(4801, PushClientService.PORT);
	}

	@Test
	public void disconnectClosesTheSocket() throws Exception {
		push.answerNext(RetCode.RET_EXCEPTION_DISCONNECT, null);
		start("5001");
		// A count of 1 ended connection shows the client closed the socket after
		// RET_EXCEPTION_DISCONNECT.
		await(() -> push.endedConnections.get() == 1);
	}

	@Test
	public void heartBeatIsSentOnTheConnection() throws Exception {
		start("5001");
		// Runs one heartbeat directly instead of waiting for a timer; HeartBeatTask is an inner
		// class, hence handler().new. Its frame must be the second request, after the get-message
		// frame.
		handler().new HeartBeatTask().run();
		await(() -> push.requests.size() == 2);
		assertEquals(RequestCmd.CMD_HEART_BEAT, push.requests.get(1).getCmd());
	}

	@Test
	public void tapOpensTheUrlOrTheApp() throws Exception {
		// A start intent that carries trigger_operation is handled as a tap: open_url must start
		// an ACTION_VIEW activity for the url and send a click log.
		Intent openUrl = new Intent(app, SdkService.class).putExtra("trigger_operation", "open_url")
				.putExtra("msgId", "41").putExtra("url", "http://push.example/x");
		service = Robolectric.buildService(SdkService.class, openUrl).create().startCommand(0, 1);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://push.example/x", started.getDataString());
		await(() -> !cloud.withAct("log").isEmpty());
		Map<String, String> log = cloud.withAct("log").get(0);
		assertTrue(new JSONObject(log.get("data")).getJSONObject("data").has(HandlerConstant.NAME_NOTIFY_CLICK));

		ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Robolectric knows no other apps, so the test registers a launcher activity for
		// com.other.game; open_app must then start that activity.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		service.withIntent(new Intent(app, SdkService.class).putExtra("trigger_operation", "open_app")
				.putExtra("msgId", "42").putExtra("package_name", "com.other.game")).startCommand(0, 2);
		assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void aNewStartOrDestroyClosesTheConnection() throws Exception {
		start("5001");
		// A tap start must end the first connection; destroy must then end another one, so the
		// count reaches 2 only if a later connection was open.
		service.withIntent(new Intent(app, SdkService.class).putExtra("trigger_operation", "open_url")
				.putExtra("msgId", "51").putExtra("url", "http://push.example/x")).startCommand(0, 2);
		await(() -> push.endedConnections.get() == 1);
		service.destroy();
		// Cleared so that stop does not destroy the service a second time.
		service = null;
		await(() -> push.endedConnections.get() == 2);
	}
}
