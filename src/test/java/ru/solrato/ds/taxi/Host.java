/*
 * Shared harness for the activity tests. It starts the stub servers, builds the ScanTaxiService
 * and wires it so that binding by its action returns that instance, and the Running rule tears it
 * down after each test. Tests reach the stub server directly through get to register clients, read
 * SMS text and move orders. They drive the UI through waitFor, which pumps the main looper until a
 * condition holds. The service field is the state that start and stop share, so start must run
 * before stop.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Что в прогоне делает хост: заглушки серверов, привязка ScanTaxiService, доставка SMS,
 * ожидание ответов и запросы диспетчера.
 */
class Host {
	static final String TAXI = "https://taxi-server.example/";
	/**
	 * Set by start and cleared by stop; null lets stop return at once when start never ran or when
	 * it has already been stopped.
	 */
	static ServiceController<ScanTaxiService> service = null;

	/**
	 * Заглушки и ScanTaxiService, выданный на bindService по действию "ru.solrato.nataxi2.scan"
	 */
	static void start() throws Exception {
		server.StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The service is created once here, and its binder is handed to every bindService call
		// with this intent, so all activities in a test share this one instance.
		service = Robolectric.buildService(ScanTaxiService.class).create();
		Intent intent = new Intent("ru.solrato.nataxi2.scan");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ScanTaxiService.class), service.get().onBind(intent));
	}

	/**
	 * Хост на время теста
	 */
	static class Running extends ExternalResource {
		@Override
		protected void before() throws Throwable {
			start();
		}

		@Override
		protected void after() {
			try {
				stop();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Последний показанный диалог, когда в нём есть поле id
	 */
	static AlertDialog dialogWith(int id) {
		// Only a dialog that is both showing and contains the view counts. If an earlier dialog
		// without the field is still the latest, the wait goes on until a newer one replaces it.
		waitFor("диалог", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Опрос заказа завершается сам до onDestroy: там Thread.stop, который на Android не
	 * останавливает поток, а в JVM обрывает его посреди работы
	 */
	static void stop() throws InterruptedException {
		if (service == null) return;
		TThreadRefreshOrderStatus poll = service.get().ThreadRefreshOrderStatus;
		// Clears the running flag before joining, so the poll thread ends on its own; join blocks
		// the test thread until it has ended, and only then does destroy run.
		poll.mIsRunning = false;
		poll.join();
		service.destroy();
		service = null;
	}

	/**
	 * Крутит главный поток, пока условие не выполнится (ответы серверов идут из фоновых потоков);
	 * часы Robolectric идут вместе с настоящими
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		// Gives each condition up to 20 s of real time. Each round advances the main looper by 20
		// ms and then sleeps 20 ms, so background threads can post their replies in between.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			// The condition is checked before the deadline, so a condition that turns true in the
			// last round still passes.
			if (System.currentTimeMillis() > end) fail("не дождались: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String get(String url) throws Exception {
		// Reads the whole reply and decodes it as UTF-8; a failed connection surfaces as an
		// exception in the calling test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Клиент, зарегистрированный по телефону прямо на сервере; его UUID_Client в настройках
	 */
	static String register(String phone) throws Exception {
		// Makes three server calls in order. The first requests activation for the phone and
		// yields a temporary id. The second reads the message the server put in its outbox and
		// keeps only its digits as the PIN. The third confirms with the id and PIN to get the
		// client uuid, which is also stored under UUID_Client.
		String tmp = new JSONObject(get(TAXI + "ActivateClientPhone/?Param2=Test&Param1=" + URLEncoder.encode(phone, "UTF-8"))).getString("UUID_Tmp");
		String pin = get(TAXI + "SmsOutbox/?phone=" + URLEncoder.encode(phone, "UTF-8")).replaceAll("[^0-9]", "");
		String uuid = new JSONObject(get(TAXI + "ActivateClientPIN/?UUID_Tmp=" + tmp + "&Param1=" + pin)).getString("uuid");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UUID_Client", uuid).commit();
		return uuid;
	}

	static String newPhone() {
		// nextInt(8999999) yields 0 to 8999998, so the suffix runs from 1000000 to 9999998 and
		// always has seven digits. A random number keeps each test's registration on its own
		// phone.
		return "+7900" + (1000000 + new java.util.Random().nextInt(8999999));
	}

	/**
	 * Определение места по GPS
	 */
	static void fix(double lat, double lon) {
		fix(lat, lon, 10);
	}

	/**
	 * Определение точнее прежнего (сервис берёт только такие)
	 */
	static void fix(double lat, double lon, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		// Both wall time and elapsed realtime are set to now, so the fix is current by either
		// clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * Подача у Тверской 7 по GPS и переход к форме заказа
	 */
	static void toOrderForm(MainActivity main) {
		fix(55.7597, 37.6106);
		// Waits until the address under the map contains the house number 7 of this fix. Then it
		// clicks the order button and waits for a non-empty estimate, which shows that the form is
		// open and priced.
		waitFor("адрес под картой", () -> text(main, R.id.street_find_on_map).contains("7"));
		main.findViewById(R.id.apple_street_find).performClick();
		waitFor("расчёт стоимости", () -> main.findViewById(R.id.StatusInfoOrder) != null && !text(main, R.id.StatusInfoOrder).equals(""));
	}

	/**
	 * Диспетчер двигает последний заказ
	 */
	static void dispatch(String status) throws Exception {
		get(TAXI + "Dispatch/?status=" + status);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Все тексты на экране подряд
	 */
	static String screen(View view) {
		// Hidden or gone views add nothing, and neither does their subtree. A visible TextView
		// adds its text and a newline, and groups recurse over their children in order. For
		// example, a visible group with TextViews "a" and "b" gives "a\nb\n".
		if (view.getVisibility() != View.VISIBLE) return "";
		String all = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all += screen(((ViewGroup) view).getChildAt(i));
		return all;
	}

	/**
	 * Входящее SMS, как его доставляет телефон: SMS-DELIVER в UCS2
	 */
	static void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Drops the plus sign; every remaining character must be a digit, because each one becomes
		// a nibble by subtracting '0'.
		String digits = from.replace("+", "");
		pdu.write(0);
		pdu.write(4);
		pdu.write(digits.length());
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
		pdu.writeBytes(new byte[] { 0, 8, 0x62, 0x21, 0x51, 0, 0, 0, 0 });
		// The text goes as UTF-16BE, two bytes per character, preceded by its byte count: a
		// 5-character text writes 10 and then 10 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		// The 3gpp format extra tells SmsMessage which parser to use for this byte array, and the
		// broadcast reaches any receiver registered for incoming SMS.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
