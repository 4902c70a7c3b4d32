/*
 * Runs whole orders against the stub server. The tests cover registration by phone and an SMS PIN
 * delivered as a real broadcast, and placing an order from the form. They follow each status the
 * dispatcher sets on the tracking screen, and cover cancellation by the client or by the station.
 * They also check that an order without a pickup is refused and that a finished card order is
 * rated and paid through a link. Most tests first register a client straight on the server;
 * placeOrder then builds the tracking activity from the intent MainActivity starts.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Заказ: регистрация по телефону и PIN, отправка, отслеживание по статусам, отмена, оценка
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	MainActivity main;
	/**
	 * The status notification is looked up here under id 6468387, both while the order runs and
	 * after it ends.
	 */
	NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

	@Rule
	public Host.Running host = new Host.Running();

	/**
	 * Заказ с формы уходит на сервер, открывается экран отслеживания
	 */
	private CarGoesToPassenger placeOrder() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.toOrderForm(main);
		// add_card_button is the form's order button; the order goes to the server in the
		// background, so the test waits for an activity to be started.
		main.findViewById(R.id.add_card_button).performClick();
		Host.waitFor("экран заказа", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent tracking = shadowOf(main).getNextStartedActivity();
		assertEquals(CarGoesToPassenger.class.getName(), tracking.getComponent().getClassName());
		return Robolectric.buildActivity(CarGoesToPassenger.class, tracking).setup().get();
	}

	private void waitTitle(CarGoesToPassenger screen, int title) {
		// The tracking screen's title shows the current status, and each status has its own string
		// resource.
		Host.waitFor(screen.getString(title), () -> screen.getTitle().toString().equals(screen.getString(title)));
	}

	@Test
	public void unknownClientRegistersByPhoneAndSmsPin() throws Exception {
		String phone = Host.newPhone();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.toOrderForm(main);
		main.findViewById(R.id.add_card_button).performClick();

		AlertDialog phoneDialog = Host.dialogWith(R.id.activate_phone_text);
		// The prefix field starts at +7, and the national part is typed without it: substring(2)
		// drops the leading +7 of the generated number.
		assertEquals("+7", ((EditText) phoneDialog.findViewById(R.id.region_phone)).getText().toString());
		((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).setText(phone.substring(2));
		((EditText) phoneDialog.findViewById(R.id.name_passengers)).setText("Анна");
		phoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog pinDialog = Host.dialogWith(R.id.activate_pin_text);
		// UUID_Tmp is stored once the activation request returns; only then is the PIN in the
		// server's outbox.
		Host.waitFor("SMS с PIN", () -> !PreferenceManager.getDefaultSharedPreferences(main).getString("UUID_Tmp", "").equals(""));
		String sms = Host.get(Host.TAXI + "SmsOutbox/?phone=" + URLEncoder.encode(phone, "UTF-8"));
		// The SMS comes from a number other than the client's, and the app must still put the
		// four-digit PIN from its text into the dialog.
		Host.sms("+79990000000", sms);
		EditText pin = (EditText) pinDialog.findViewById(R.id.activate_pin_text);
		Host.waitFor("PIN из SMS", () -> pin.getText().length() == 4);
		assertEquals(sms.replaceAll("[^0-9]", ""), pin.getText().toString());
		// Заказ, который сервер не принял, не остаётся в истории незавершённым
		main.Order.SourceThoroughfareName = "";
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("отказ", () -> "Укажите адрес подачи".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(new DBHistoryOrder(main).LoadOrder());
		main.Order.SourceThoroughfareName = "Tverskaya Street";
		// The order button is pressed again with the street restored; this time the order must go
		// through and open tracking.
		main.findViewById(R.id.add_card_button).performClick();

		Host.waitFor("экран заказа", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent tracking = shadowOf(main).getNextStartedActivity();
		assertEquals(CarGoesToPassenger.class.getName(), tracking.getComponent().getClassName());
		TOrder order = new DBHistoryOrder(main).LoadOrder();
		assertEquals("Tverskaya Street", order.SourceThoroughfareName);
		assertTrue(order.UUID_ID.length() > 0);

		// Экран заказа при каждом возвращении привязывается к сервису заново, прежняя привязка снята
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Robolectric.buildActivity(CarGoesToPassenger.class, tracking).setup().pause().resume().pause().resume();
		// One more connection than before: the new screen keeps a single binding, and the ones
		// from its earlier resumes were released.
		assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void simNumberLosesItsCountryCode() {
		TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM reports Belarus and a number with its full international prefix; the dialog must
		// split it into +375 and the rest.
		shadowOf(sim).setNetworkCountryIso("by");
		shadowOf(sim).setLine1Number("+375291234567");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showDialog(main.ID_DialogEnterPhone);
		AlertDialog phoneDialog = Host.dialogWith(R.id.activate_phone_text);
		assertEquals("+375", ((EditText) phoneDialog.findViewById(R.id.region_phone)).getText().toString());
		assertEquals("291234567", ((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).getText().toString());
	}

	@Test
	public void trackingFollowsEachStatus() throws Exception {
		Host.register(Host.newPhone());
		CarGoesToPassenger screen = placeOrder();
		waitTitle(screen, R.string.InfoMessage48);
		// Уведомление о статусе висит, пока заказ идёт
		assertNotNull(shadowOf(notifications).getNotification(6468387));
		// Пока машина не назначена, видны свободные машины рядом
		Host.waitFor("машины рядом", () -> screen.CarOnMapList.size() == 3);
		// Menu item 1 is expected to start a dial intent for the tel: URI checked below.
		shadowOf(screen).clickMenuItem(1);
		assertEquals("tel:+70000000000", shadowOf(screen).getNextStartedActivity().getDataString());

		Host.dispatch("CarOnTheWayToPassenger");
		waitTitle(screen, R.string.InfoMessage49);
		// On the way, the status text names the car, the time line gives whole minutes, and the
		// phone vibrates.
		assertTrue(Host.text(screen, R.id.StatusInfoOrder).contains("Skoda Octavia"));
		assertTrue(Host.text(screen, R.id.time_info_order).matches("Машина будет через \\d+ мин\\."));
		assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		ImageView photo = (ImageView) screen.findViewById(R.id.driver_photo);
		Host.waitFor("фото водителя", () -> photo.getDrawable() instanceof BitmapDrawable);

		Host.dispatch("CabWaitingForPassenger");
		waitTitle(screen, R.string.InfoMessage50);
		AlertDialog confirm = Host.dialogWith(R.id.text_conf_order);
		// Confirming the waiting dialog must reach the server, so the test polls ChkOrder until
		// the status comment contains the expected word.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String uuid = new DBHistoryOrder(screen).LoadOrder().UUID_ID;
		Host.waitFor("подтверждение выхода", () -> chkOrder(uuid).optString("statuscomment").contains("выходите"));

		Host.dispatch("PassengerInCab");
		waitTitle(screen, R.string.InfoMessage51);
		Host.dispatch("Completed");
		Host.waitFor("оценка поездки", () -> screen.isFinishing());
		assertEquals(mFinishOrder.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// After completion the screen finishes and opens mFinishOrder, the stored order is cleared
		// and the notification is removed.
		assertNull(new DBHistoryOrder(screen).LoadOrder());
		Host.waitFor("уведомление снято", () -> shadowOf(notifications).getNotification(6468387) == null);
	}

	/**
	 * "Без звука" в выборе мелодии хранится как ""
	 */
	@Test
	public void silentAlertKeepsTracking() throws Exception {
		// Stored before the order, so every status alert plays with an empty sound; tracking must
		// still follow each title.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("AlarmSound", "").commit();
		Host.register(Host.newPhone());
		CarGoesToPassenger screen = placeOrder();
		waitTitle(screen, R.string.InfoMessage48);
		Host.dispatch("CarOnTheWayToPassenger");
		waitTitle(screen, R.string.InfoMessage49);
		Host.dispatch("PassengerInCab");
		waitTitle(screen, R.string.InfoMessage51);
		// Машина снова свободна для следующих тестов
		Host.dispatch("Completed");
		Host.waitFor("поездка завершена", () -> screen.isFinishing());
	}

	/**
	 * Asks the server for an order's state: the request is XML inside the XMLOrder parameter and
	 * the reply is JSON. Checked exceptions become RuntimeException so that it can be called
	 * inside waitFor lambdas.
	 */
	private static JSONObject chkOrder(String uuid) {
		try {
			return new JSONObject(Host.get(Host.TAXI + "ChkOrder/?XMLOrder=" + URLEncoder.encode("<Request><UUID>" + uuid + "</UUID></Request>", "UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void cancelledOrderClosesTracking() throws Exception {
		Host.register(Host.newPhone());
		CarGoesToPassenger screen = placeOrder();
		waitTitle(screen, R.string.InfoMessage48);
		screen.findViewById(R.id.add_card_button).performClick();
		// The order button on the tracking screen cancels, after a confirmation dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("заказ отменён", () -> screen.isFinishing());
		assertNull(new DBHistoryOrder(screen).LoadOrder());
		Host.waitFor("уведомление снято", () -> shadowOf(notifications).getNotification(6468387) == null);
	}

	@Test
	public void orderCancelledByTheStationClosesTracking() throws Exception {
		Host.register(Host.newPhone());
		CarGoesToPassenger screen = placeOrder();
		waitTitle(screen, R.string.InfoMessage48);
		Host.dispatch("CanceledByTaxistation");
		Host.waitFor("заказ снят", () -> screen.isFinishing());
		// The final title must match a fixed text, and the stored order must be gone.
		assertEquals("Снять", screen.getTitle().toString());
		assertNull(new DBHistoryOrder(screen).LoadOrder());
	}

	@Test
	public void orderWithoutPickupIsRefused() throws Exception {
		Host.register(Host.newPhone());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Под картой адреса нет, подача не выбрана
		Host.waitFor("адреса нет", () -> Host.text(main, R.id.street_find_on_map).equals(main.getString(R.string.InfoMessage12)));
		main.findViewById(R.id.apple_street_find).performClick();
		Host.waitFor("форма заказа", () -> main.findViewById(R.id.add_card_button) != null && main.findViewById(R.id.lvMain) != null);
		main.findViewById(R.id.add_card_button).performClick();
		// Also waits for the order button to be enabled again, so the refusal leaves the form
		// usable; no activity may be started.
		Host.waitFor("отказ", () -> "Укажите адрес подачи".equals(ShadowToast.getTextOfLatestToast()) && main.findViewById(R.id.add_card_button).isEnabled());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void finishedOrderIsRatedAndPaidByLink() throws Exception {
		String client = Host.register(Host.newPhone());
		// Adds a card on the server and reads back its entry. The comment below covers storing it
		// locally, which leaves the form with one saved card.
		Host.get(Host.TAXI + "AddCreditCard/?UUID_Client=" + client + "&Param1=4111111111111111&Param2=ANNA&Param3=07/29&Param4=123");
		JSONObject card = new JSONObject(Host.get(Host.TAXI + "ListCreditCard/?UUID_Client=" + client)).getJSONArray("list_card").getJSONObject(0);
		// Список карт, сохранённый экраном карт
		ItemClientCard saved = new ItemClientCard();
		saved.UUID = card.getString("uuid");
		saved.Type = card.getString("type");
		saved.TextInfo = card.getString("txt_info");
		java.util.ArrayList<ItemClientCard> cards = new java.util.ArrayList<ItemClientCard>();
		cards.add(saved);
		new DBHistoryOrder(RuntimeEnvironment.getApplication()).SaveCreditCard(cards);

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.toOrderForm(main);
		ListView rows = (ListView) main.findViewById(R.id.lvMain);
		rows.performItemClick(null, 4, 4);
		// With a saved card, item 1 of the payment list is expected to choose that card.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		main.findViewById(R.id.add_card_button).performClick();
		Host.waitFor("экран заказа", () -> shadowOf(main).peekNextStartedActivity() != null);
		CarGoesToPassenger screen = Robolectric.buildActivity(CarGoesToPassenger.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String uuid = new DBHistoryOrder(screen).LoadOrder().UUID_ID;
		Host.dispatch("CarOnTheWayToPassenger");
		// Both status changes are sent without waiting for the titles in between.
		Host.dispatch("Completed");
		Host.waitFor("оценка поездки", () -> screen.isFinishing());

		mFinishOrder rate = Robolectric.buildActivity(mFinishOrder.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Skoda", Host.text(rate, R.id.marka));
		assertEquals("Octavia", Host.text(rate, R.id.model));
		assertEquals("Сергей Иванов", Host.text(rate, R.id.pname));
		assertTrue(Host.text(rate, R.id.money).matches("\\d+ руб\\."));
		// Ссылка на оплату картой открыта в браузере
		Intent pay = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		// The payment link carries the order's uuid.
		assertEquals(Host.TAXI + "Pay/?order=" + uuid, pay.getDataString());
		ImageView route = (ImageView) rate.findViewById(R.id.route_map);
		Host.waitFor("карта маршрута", () -> route.getDrawable() instanceof BitmapDrawable);
		// The route image must be 640 pixels wide.
		assertEquals(640, ((BitmapDrawable) route.getDrawable()).getBitmap().getWidth());

		((RatingBar) rate.findViewById(R.id.feedback_rating)).setProgress(5);
		((EditText) rate.findViewById(R.id.feedback_comment)).setText("Спасибо");
		// The server stores the feedback as the rating and the comment joined by a space, as
		// checked below.
		rate.findViewById(R.id.add_card_button).performClick();
		assertTrue(rate.isFinishing());
		// Sending closes the rating screen at once, but the feedback reaches the server later,
		// hence the poll.
		Host.waitFor("отзыв на сервере", () -> chkOrder(uuid).optString("feedback").equals("5 Спасибо"));
	}
}
