/*
 * Drives the order form reached from MainActivity. Each row of its list opens an address picker,
 * the booking time dialog, the wishes screen or the payment choice. The tests build the started
 * child activities by hand and hand their results back to main, so the form updates its labels,
 * the Order fields and the price estimate. clickRow captures the request and returnResult later
 * delivers the child's result under it, so the two must be called in that order.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Форма заказа: адреса через mFindAddr и AddressOnMap, прежние адреса, время подачи, класс
 * машины и пожелания, способ оплаты
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
	MainActivity main;
	/**
	 * Found by tag once the form is open; its MainButtonList holds the row labels that the tests
	 * check.
	 */
	FragmentAddNewOrder form;

	@Rule
	public Host.Running host = new Host.Running();

	private void openForm() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.toOrderForm(main);
		form = (FragmentAddNewOrder) main.getFragmentManager().findFragmentByTag("AddNewOrder");
	}

	private ShadowActivity.IntentForResult clickRow(int row) {
		ListView rows = (ListView) main.findViewById(R.id.lvMain);
		// Clicks by position with a null view, then takes the activity started for result. When
		// the row opens a dialog instead, nothing is started and this returns null.
		rows.performItemClick(null, row, row);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Экран возвращает результат форме заказа
	 */
	private void returnResult(ShadowActivity.IntentForResult request, Activity screen) {
		// The screen must already be finishing, which shows that it set its own result; its code
		// and intent are then delivered to main under the original request.
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private void waitEstimate(String text) {
		// The estimate arrives from the server, so the wait compares the exact text.
		Host.waitFor("расчёт: " + text, () -> Host.text(main, R.id.StatusInfoOrder).equals(text));
	}

	@Test
	public void typedStreetBecomesThePickup() {
		openForm();
		ShadowActivity.IntentForResult request = clickRow(0);
		// Row 0 is the pickup and uses request code 2; row 1, in the next test, is the destination
		// and uses code 3.
		assertEquals(2, request.requestCode);
		mFindAddr find = Robolectric.buildActivity(mFindAddr.class, request.intent).setup().get();
		// The picker opens filled with the address of the GPS fix that toOrderForm set.
		assertEquals("Tverskaya Street", Host.text(find, R.id.find_street_text));
		assertEquals("7", Host.text(find, R.id.find_house_text));

		((EditText) find.findViewById(R.id.find_street_text)).setText("Pyatnitskaya");
		((EditText) find.findViewById(R.id.find_house_text)).setText("12");
		find.findViewById(R.id.find_street_button).performClick();
		ListView found = (ListView) find.findViewById(R.id.list_street_db);
		// The search runs in the background, so the list counts as ready only when its adapter is
		// a TAdapterFindStreet with a single match.
		Host.waitFor("найденный дом", () -> found.getAdapter() instanceof TAdapterFindStreet && found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		((EditText) find.findViewById(R.id.find_porch_text)).setText("2");
		find.findViewById(R.id.apple_street_find).performClick();
		returnResult(request, find);

		// The label joins street, house and porch with commas, and the pickup latitude now comes
		// from the chosen house.
		assertEquals("Pyatnitskaya Street,12,2", form.MainButtonList.get(0).Label);
		assertEquals(55.743f, main.Order.SourceLat, 0.0001);
		waitEstimate("Эконом: от 99 руб.");
	}

	@Test
	public void pointOnTheMapBecomesTheDestination() {
		openForm();
		ShadowActivity.IntentForResult request = clickRow(1);
		assertEquals(3, request.requestCode);
		mFindAddr find = Robolectric.buildActivity(mFindAddr.class, request.intent).setup().get();
		find.findViewById(R.id.find_on_map_button).performClick();
		ShadowActivity.IntentForResult onMap = shadowOf(find).getNextStartedActivityForResult();
		AddressOnMap map = Robolectric.buildActivity(AddressOnMap.class, onMap.intent).setup().get();
		GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Moving the camera makes the screen look up the address at the new centre and show it
		// under the map.
		google.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(55.7617, 37.638), 15)));
		Host.waitFor("адрес на карте", () -> Host.text(map, R.id.street_find_on_map).equals("Myasnitskaya Street 20"));
		// Там, где адреса нет, прежняя улица с новой точкой не возвращается
		google.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(55.83, 37.5), 15)));
		Host.waitFor("адреса нет", () -> Host.text(map, R.id.street_find_on_map).equals(map.getString(R.string.InfoMessage58)));
		map.findViewById(R.id.apple_street_find).performClick();
		// With no address at the point, the result intent has no street name, so the earlier
		// street does not come back with the new point.
		assertNull(shadowOf(map).getResultIntent().getStringExtra("ThoroughfareName"));
		google.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(55.7617, 37.638), 15)));
		Host.waitFor("адрес на карте", () -> Host.text(map, R.id.street_find_on_map).equals("Myasnitskaya Street 20"));
		map.findViewById(R.id.apple_street_find).performClick();
		// The map result is fed back to the picker by hand, just as returnResult does for main.
		shadowOf(find).receiveResult(onMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("Myasnitskaya Street", Host.text(find, R.id.find_street_text));
		find.findViewById(R.id.apple_street_find).performClick();
		returnResult(request, find);

		assertEquals("Myasnitskaya Street,20", form.MainButtonList.get(1).Label);
		assertEquals(55.7617f, main.Order.DestinationLat, 0.0001);
		// Цена по расстоянию от Тверской 7 до Мясницкой 20 и тарифу эконома
		waitEstimate("Эконом: от 130 руб.");
	}

	@Test
	public void usedPickupAddressesAreOfferedAndCanBeDeleted() {
		DBHistoryOrder history = new DBHistoryOrder(RuntimeEnvironment.getApplication());
		// Seeds three pickups, the second address twice, so it has two uses against one.
		history.AddSourceAdr("", 37.6106f, 55.7597f, "RU", "Moscow", "", "Tverskaya Street", "7", "у аптеки");
		history.AddSourceAdr("", 37.6289f, 55.743f, "RU", "Moscow", "", "Pyatnitskaya Street", "12", "");
		history.AddSourceAdr("", 37.6289f, 55.743f, "RU", "Moscow", "", "Pyatnitskaya Street", "12", "");
		// TypeAddress 2 matches the request code of the pickup row, and the picker is expected to
		// list the used pickup addresses.
		mFindAddr find = Robolectric.buildActivity(mFindAddr.class, new Intent().putExtra("TypeAddress", 2)).setup().get();
		ListView used = (ListView) find.findViewById(R.id.list_street_db);
		// Чаще заказанный адрес выше
		assertTrue(Host.screen(used).startsWith("Pyatnitskaya Street, 12\n\nTverskaya Street, 7\nу аптеки"));

		// Position 1 is the less used address; choosing it fills the street and also its saved
		// comment.
		used.performItemClick(null, 1, 1);
		assertEquals("Tverskaya Street", Host.text(find, R.id.find_street_text));
		assertEquals("у аптеки", Host.text(find, R.id.find_comment_text));

		// The edit icon of the top row asks whether to delete it. Confirming leaves a single row,
		// so both stored copies of the repeated address go together.
		used.getChildAt(0).findViewById(R.id.icon_edit_addrr).performClick();
		Host.waitFor("вопрос об удалении", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("список без адреса", () -> used.getCount() == 1);
		assertTrue(Host.screen(used).startsWith("Tverskaya Street, 7"));
	}

	@Test
	public void bookingTimeCarClassAndWishes() {
		openForm();
		clickRow(2);
		// Row 2 opens a dialog rather than an activity, so its pickers are set directly on the
		// latest AlertDialog.
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) time.findViewById(R.id.DayBookingTime)).setValue(1);
		((NumberPicker) time.findViewById(R.id.HourBookingTime)).setValue(14);
		((NumberPicker) time.findViewById(R.id.MinuteBookingTime)).setValue(7);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that anything the click queued has run before BookingTime is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Date tomorrow = new Date();
		tomorrow.setDate(tomorrow.getDate() + 1);
		assertEquals(tomorrow.getDate(), main.Order.BookingTime.getDate());
		assertEquals(14, main.Order.BookingTime.getHours());
		// Day value 1 means tomorrow. The minute picker counts in five-minute steps, so value 7
		// gives 7 × 5 = 35 minutes.
		assertEquals(35, main.Order.BookingTime.getMinutes());

		ShadowActivity.IntentForResult request = clickRow(3);
		mAddOptEquip wishes = Robolectric.buildActivity(mAddOptEquip.class, request.intent).setup().get();
		ListView list = (ListView) wishes.findViewById(R.id.list_street_db);
		// Economy offers two wishes. The test switches to comfort, ticks the first item and
		// presses back, which returns the result.
		Host.waitFor("пожелания эконома", () -> list.getCount() == 2);
		wishes.findViewById(R.id.CarClassComfort).performClick();
		list.performItemClick(null, 0, 0);
		wishes.onBackPressed();
		returnResult(request, wishes);

		assertEquals("Комфорт, есть доп. услуги.", form.MainButtonList.get(3).Label);
		// Only the ticked wish ends up in OrderRequirements, and the price switches to the comfort
		// rate.
		assertEquals("[e_child_chair]", main.Order.OrderRequirements.toString());
		waitEstimate("Комфорт: от 149 руб.");
		// Список пожеланий сохранён для следующего открытия
		ArrayList<EquipItem> saved = new ArrayList<EquipItem>();
		new DBHistoryOrder(main).LoadRequirements(saved);
		// Both offered wishes are stored, not only the ticked one.
		assertEquals(2, saved.size());
	}

	@Test
	public void pastBookingTimeMovesToTheNextFiveMinutes() {
		openForm();
		clickRow(2);
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) time.findViewById(R.id.DayBookingTime)).setValue(0);
		((NumberPicker) time.findViewById(R.id.HourBookingTime)).setValue(0);
		((NumberPicker) time.findViewById(R.id.MinuteBookingTime)).setValue(0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long ahead = main.Order.BookingTime.getTime() - new Date().getTime();
		// Day, hour and minute 0 are already past, so the time must move to the next minute
		// divisible by 5, at most five minutes ahead; at 14:32, for instance, it becomes 14:35.
		assertTrue(ahead > 0 && ahead <= 5 * 60 * 1000);
		assertEquals(0, main.Order.BookingTime.getMinutes() % 5);
	}

	@Test
	public void withoutSavedCardsPaymentOffersCardManagement() {
		openForm();
		clickRow(4);
		// With no saved cards, item 1 of the payment list opens the card list screen, and the
		// payment type stays cash.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(FormListCreditCard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("cash", main.Order.TypePay);
	}
}
