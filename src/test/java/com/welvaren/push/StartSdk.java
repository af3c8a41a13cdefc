/*
 * A manual run rather than a check: it asserts nothing. It starts both stubs, gives the push stub
 * each JSON object of a messages file, and starts SdkService with no recorded appuid. It then
 * prints the notifications, the broadcasts, the activity a tap on the first notification starts,
 * and every cloud request. Robolectric's log goes to stdout, so the SDK's Log lines show in
 * between.
 */
package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welvaren.push.stubs.CloudStub;
import com.welvaren.push.stubs.PushServerStub;
import com.welvaren.sdk.SdkService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK as a host app does, against the stand-ins, and prints what it does:
 * mvn -B test -Dtest=StartSdk [-Dmessages=file.json]
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdk {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// The default path is relative to the working directory of the Maven run.
		String file = System.getProperty("messages", "stubs/messages.json");
		JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// The file must hold an array of objects, or getJSONObject throws; each object is
			// written back out as compact JSON text.
			messages.add(array.getJSONObject(i).toString());
		}
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try (CloudStub cloud = new CloudStub(); PushServerStub push = new PushServerStub(4800)) {
			push.give(messages);
			Intent start = new Intent(app, SdkService.class)
					.putExtra("uid", "player-1").putExtra("family", "demo").putExtra("flogFlag", true);
			ServiceController<SdkService> service = Robolectric.buildService(SdkService.class, start).create().startCommand(0, 1);

			// Polls every 100 ms for up to 15 s until notifications plus broadcasts reach the
			// message count. Messages that are never shown (a duplicate id, an expired one) never
			// count, so a file with such messages always waits the full 15 s.
			long end = System.currentTimeMillis() + 15000;
			while (shadowOf(notifications).size() + shadowOf(app).getBroadcastIntents().size() < messages.size()
					&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// Gives requests still in flight another half second before printing.
			Thread.sleep(500);
			System.out.println("== notifications");
			List<Notification> shown = shadowOf(notifications).getAllNotifications();
			for (Notification n : shown) {
				System.out.println(shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
			}
			System.out.println("== broadcasts");
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				System.out.println(intent.getAction() + " " + intent.getExtras());
			}
			if (!shown.isEmpty()) {
				System.out.println("== tap on the first notification");
				Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
				// Replays the tap's saved intent as a second start, as a tap on the notification
				// would.
				service.withIntent(tap).startCommand(0, 2);
				Intent opened = shadowOf(app).getNextStartedActivity();
				System.out.println("started activity: " + opened);
				// Gives the click's cloud request a second to arrive before the request list is
				// printed.
				Thread.sleep(1000);
			}
			System.out.println("== cloud.php requests");
			for (Map<String, String> request : cloud.requests) {
				System.out.println(request);
			}
			// Destroyed inside the try, so the connection ends before the stubs close.
			service.destroy();
		}
	}
}
