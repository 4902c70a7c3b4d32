package ru.solrato.ds.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Что в прогоне делает хост: заглушки серверов, привязка ScanTaxiService, доставка SMS,
 * ожидание ответов и запросы диспетчера.
 */
class Host {
	static ServiceController<ScanTaxiService> service = null;

	/**
	 * Заглушки и ScanTaxiService, выданный на bindService по действию "ru.solrato.nataxi2.scan"
	 */
	static void start() throws Exception {
		server.StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ScanTaxiService.class).create();
		Intent intent = new Intent("ru.solrato.nataxi2.scan");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ScanTaxiService.class), service.get().onBind(intent));
	}

	static void stop() {
		if (service != null) service.destroy();
		service = null;
	}

	/**
	 * Крутит главный поток, пока условие не выполнится (ответы серверов идут из фоновых потоков);
	 * часы Robolectric идут вместе с настоящими
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("не дождались: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Диспетчер двигает последний заказ
	 */
	static void dispatch(String status) throws Exception {
		get("https://taxi-server.example/Dispatch/?status=" + status);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Все тексты на экране подряд
	 */
	static String screen(View view) {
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
		String digits = from.replace("+", "");
		pdu.write(0);
		pdu.write(4);
		pdu.write(digits.length());
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
		pdu.writeBytes(new byte[] { 0, 8, 0x62, 0x21, 0x51, 0, 0, 0, 0 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
