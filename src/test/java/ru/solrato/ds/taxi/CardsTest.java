/*
 * Robolectric tests of the bank-card flow with the Host.Running rule active. Without a registered
 * client, the card list first asks for a phone and then for a PIN, which the test reads from the
 * host outbox. After that the add-card form is opened for result, and the test hands its result
 * back by hand. Field checks run locally before any request, while a wrong check digit is left to
 * the server, whose refusal text has to be shown.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Банковские карты: регистрация перед первой картой, добавление с проверками формы, удаление
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	@Rule
	public Host.Running host = new Host.Running();

	private static void type(android.app.Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void simNumberLosesItsCountryCode() {
		TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With country "tn", the prefilled number drops the leading "+216", which leaves the 8
		// digits "20123456".
		shadowOf(sim).setNetworkCountryIso("tn");
		shadowOf(sim).setLine1Number("+21620123456");
		Robolectric.buildActivity(FormListCreditCard.class).setup();
		AlertDialog phoneDialog = Host.dialogWith(R.id.activate_phone_text);
		assertEquals("20123456", ((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).getText().toString());
	}

	@Test
	public void registrationThenCardIsAddedListedAndDeleted() throws Exception {
		String phone = Host.newPhone();
		FormListCreditCard cards = Robolectric.buildActivity(FormListCreditCard.class).setup().get();
		// Без регистрации сервер не даёт список: открывается ввод телефона
		AlertDialog phoneDialog = Host.dialogWith(R.id.activate_phone_text);
		((EditText) phoneDialog.findViewById(R.id.activate_phone_text)).setText(phone.substring(2));
		phoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// UUID_Tmp turns non-empty once the phone step is accepted, and the PIN step depends on
		// it.
		Host.waitFor("SMS с PIN", () -> !PreferenceManager.getDefaultSharedPreferences(cards).getString("UUID_Tmp", "").equals(""));
		AlertDialog pinDialog = Host.dialogWith(R.id.activate_pin_text);
		// The outbox text is cut down to digits, the same way SmsGetPIN treats a received SMS.
		String pin = Host.get(Host.TAXI + "SmsOutbox/?phone=" + URLEncoder.encode(phone, "UTF-8")).replaceAll("[^0-9]", "");
		((EditText) pinDialog.findViewById(R.id.activate_pin_text)).setText(pin);
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.waitFor("форма карты", () -> shadowOf(cards).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadowOf(cards).getNextStartedActivityForResult();
		FormAddCreditCard add = Robolectric.buildActivity(FormAddCreditCard.class, request.intent).setup().get();
		type(add, R.id.AddCardEditText, "4111111111111111");
		type(add, R.id.AddFIOCardEditText, "ANNA IVANOVA");
		type(add, R.id.AddMonthCardEditText, "07");
		type(add, R.id.AddYearCardEditText, "29");
		type(add, R.id.AddCVVEditText, "123");
		add.findViewById(R.id.add_card_button).performClick();
		Host.waitFor("карта добавлена", () -> add.isFinishing());
		// Results between separately built activities are not delivered automatically, so the add
		// form's result is passed back to the list here.
		shadowOf(cards).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		ListView list = (ListView) cards.findViewById(R.id.card_listView);
		Host.waitFor("карта в списке", () -> list.getCount() == 1);
		assertEquals("VISA", cards.ItemClientCardList.get(0).Type);
		// Only the last four digits and the expiry are shown, and a number starting with 4 must be
		// typed as VISA.
		assertEquals("**** 1111 07/29", Host.screen(list).trim());
		ArrayList<ItemClientCard> saved = new ArrayList<ItemClientCard>();
		// The card must also be stored in the local database.
		new DBHistoryOrder(cards).LoadCreditCard(saved);
		assertEquals(1, saved.size());

		list.performItemClick(null, 0, 0);
		// Confirming the latest dialog has to remove the row from the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("карта удалена", () -> list.getCount() == 0);
	}

	@Test
	public void cardFormChecksFieldsAndShowsServerRefusal() throws Exception {
		Host.register(Host.newPhone());
		FormAddCreditCard add = Robolectric.buildActivity(FormAddCreditCard.class).setup().get();
		type(add, R.id.AddCardEditText, "411111111111111");
		type(add, R.id.AddFIOCardEditText, "ANNA");
		type(add, R.id.AddMonthCardEditText, "07");
		type(add, R.id.AddYearCardEditText, "29");
		type(add, R.id.AddCVVEditText, "123");
		add.findViewById(R.id.add_card_button).performClick();
		// 15 цифр: запрос не уходит, фокус на номере
		assertEquals(add.getString(R.string.ErrorAddCreditCard), ShadowToast.getTextOfLatestToast());
		assertTrue(add.findViewById(R.id.AddCardEditText).hasFocus());
		// The button staying enabled shows that no request was started.
		assertTrue(add.findViewById(R.id.add_card_button).isEnabled());

		type(add, R.id.AddCardEditText, "4111111111111111");
		type(add, R.id.AddCVVEditText, "");
		add.findViewById(R.id.add_card_button).performClick();
		// An empty CVV is caught locally and moves the focus to that field.
		assertTrue(add.findViewById(R.id.AddCVVEditText).hasFocus());

		// Контрольная цифра не сходится: отказ сервера виден, кнопка снова доступна
		type(add, R.id.AddCardEditText, "4111111111111112");
		type(add, R.id.AddCVVEditText, "123");
		add.findViewById(R.id.add_card_button).performClick();
		// The button is disabled while the request is in flight.
		assertFalse(add.findViewById(R.id.add_card_button).isEnabled());
		Host.waitFor("ответ сервера", () -> add.findViewById(R.id.add_card_button).isEnabled());
		assertEquals("Неверный номер карты", ShadowToast.getTextOfLatestToast());
		// A refused card keeps the form open for another try.
		assertFalse(add.isFinishing());
	}
}
