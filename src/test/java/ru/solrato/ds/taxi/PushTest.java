/*
 * Tests the push path with Google Play services reported as present. The token test takes the
 * service start that client registration queued and runs RegistrationIntentService on the test
 * thread. It then checks the sentTokenToServer flag and the token the server holds for that
 * client. The status test stops the polling thread, stores an order and subscribes a Messenger
 * handler to Host's running service. It then delivers a push by starting MyGcmListenerService with
 * the push data as extras, which the GCM stub passes straight to onMessageReceived. Finally it
 * checks the stored order, the notification under the push id and the message that reaches the
 * subscribed handler.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Push: токен уходит на сервер, статус заказа из push сохраняется, идёт экранам и в уведомление
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowPlayServices.class)
public class PushTest {
	/**
	 * Устройство с сервисами Google Play
	 */
	@Implements(GoogleApiAvailability.class)
	public static class ShadowPlayServices {
		/**
		 * Every availability check answers SUCCESS whatever the context, so the app's checks take
		 * the path for a device with Play services.
		 */
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void tokenReachesTheServer() throws Exception {
		Host.start();
		// Registering the new phone queues a start of RegistrationIntentService. The shadow
		// application records the start instead of running it, and getNextStartedService takes it
		// off that queue.
		String client = Host.register(Host.newPhone());
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so its preference and server
		// writes are finished when the asserts below run.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("sentTokenToServer", false));
		// The token comes from the InstanceID stub as sender, scope GCM and a per-process random
		// id, so only this prefix is fixed.
		assertTrue(Host.get("https://server.example/PushToken/?UUID_Client=" + client).startsWith("100000000001:GCM:"));

		// Без клиента токен не ушёл: флаг снят, чтобы его отправили снова
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("UUID_Client").commit();
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		// The default is true, so the assert passes only if the flag was written as false, not
		// merely left missing after the remove.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("sentTokenToServer", true));
	}

	@Test
	public void orderStatusPushIsStoredSentToScreensAndNotified() throws Exception {
		Host.start();
		// Статус приходит только push-ем: опрос сервера остановлен
		Host.service.get().ThreadRefreshOrderStatus.mIsRunning = false;
		// join waits until the thread has seen the cleared flag and ended. No poll then runs
		// alongside the push, and any status change below comes from the push alone.
		Host.service.get().ThreadRefreshOrderStatus.join();
		TOrder order = new TOrder();
		order.UUID_ID = "push-order";
		order.Status = "Published";
		// The push's uuid matches this order's UUID_ID, and LoadOrder later reads the order back
		// with the pushed status.
		new DBHistoryOrder(RuntimeEnvironment.getApplication()).SaveOrder(order);
		ArrayList<String> screen = new ArrayList<String>();
		// replyTo is the Messenger the service answers. The handler keeps only messages with arg1
		// 3 and action UpdateOrderStatus, and collects their MessageText.
		Message join = Message.obtain(null, 65530);
		join.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 3 && "UpdateOrderStatus".equals(msg.getData().getString("ActionName")))
					screen.add(msg.getData().getString("MessageText"));
			}
		});
		// onBind returns the service's binder, which is wrapped in a Messenger to send the join
		// message.
		new Messenger(Host.service.get().onBind(null)).send(join);

		Bundle push = new Bundle();
		push.putString("command", "order_status");
		push.putString("id", "17");
		push.putString("status", "CarOnTheWayToPassenger");
		push.putString("statuscomment", "К вам едет Skoda Octavia");
		push.putString("notifcomment", "Машина выехала");
		// Every field of a full order_status push is present as an empty string. The lines below
		// then set the ones the test checks.
		for (String key : new String[] { "extra", "lat", "lon", "uuid", "puuid", "dci", "route", "numzakaz", "pname", "tmodel", "tmarka", "dist", "time", "urlwebmoney" })
			push.putString(key, "");
		push.putString("uuid", "push-order");
		push.putString("lat", "55.754");
		push.putString("lon", "37.62");
		push.putString("time", "4");
		// The GCM stub's onStartCommand hands the extras to onMessageReceived synchronously, with
		// from as null because no such extra is set. The push is therefore fully handled when this
		// call returns.
		Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(push)).create().startCommand(0, 1);

		TOrder stored = new DBHistoryOrder(RuntimeEnvironment.getApplication()).LoadOrder();
		assertEquals("CarOnTheWayToPassenger", stored.Status);
		assertEquals(55.754f, stored.CarLat, 0.0001);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the push id, 17, with notifcomment as its text.
		Notification notification = shadowOf(notifications).getNotification(17);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.InfoMessage49), shadowOf(notification).getContentTitle());
		assertEquals("Машина выехала", shadowOf(notification).getContentText().toString());
		// Screen messages pass through the main-looper handler, so they are waited for rather than
		// asserted at once.
		Host.waitFor("статус на экранах", () -> screen.contains("CarOnTheWayToPassenger"));
		// A second notification, under the fixed id 6468387, carries the same title.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.InfoMessage49),
				shadowOf(shadowOf(notifications).getNotification(6468387)).getContentTitle());

		// Push с другой командой и без статуса тоже показывается
		Bundle news = new Bundle();
		news.putString("command", "news");
		news.putString("id", "18");
		news.putString("notifcomment", "Скидка 10%");
		// Only command, id and notifcomment are set, yet the notification still appears under id
		// 18.
		Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(news)).create().startCommand(0, 2);
		assertEquals("Скидка 10%", shadowOf(shadowOf(notifications).getNotification(18)).getContentText().toString());
	}
}
