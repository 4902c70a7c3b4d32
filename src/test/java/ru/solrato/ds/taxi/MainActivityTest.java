/*
 * Exercises the main window: the start fragment and the address under the map, the navigation
 * drawer and its rows, rebinding the service on resume, and the prompt shown when GPS is off. It
 * also covers the stored language and the back button on the order form and on the start screen.
 * Each test builds a fresh MainActivity into the field main, which the drawer helpers read, so a
 * test must build it before calling them.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Старт, меню и кнопка "Назад" главного окна
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity main;

	@Rule
	public Host.Running host = new Host.Running();

	/**
	 * Меню движется анимацией: кадры, которые рисует Android, здесь - computeScroll
	 */
	private void waitDrawer(boolean open) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		Host.waitFor(open ? "меню открыто" : "меню закрыто", () -> {
			// Each poll calls computeScroll to advance the drawer animation; without it the drawer
			// stays mid-slide and the wait times out. The drawer counts as settled only when its
			// open state and the list's visibility both match.
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START) == open && main.findViewById(R.id.navigation_drawer).isShown() == open;
		});
	}

	private void waitDrawerClosed() {
		waitDrawer(false);
	}

	/**
	 * Меню открывает кнопка "домой" в ActionBar
	 */
	private ListView openDrawer() {
		// clickMenuItem returns whether the home item was handled, so the test fails here at once
		// if the toggle does nothing.
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		waitDrawer(true);
		// Rows appear only after layout, so the test waits for all seven children; the tests below
		// use rows 1 to 6.
		Host.waitFor("пункты меню", () -> ((ListView) main.findViewById(R.id.navigation_drawer)).getChildCount() == 7);
		return (ListView) main.findViewById(R.id.navigation_drawer);
	}

	@Test
	public void startScreenWithDrawer() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor("адрес под картой", () -> !Host.text(main, R.id.street_find_on_map).equals(""));
		assertNotNull(main.getFragmentManager().findFragmentByTag("StartLocation"));
		assertNull(ShadowDialog.getLatestDialog());

		String menu = Host.screen(openDrawer());
		assertTrue(menu, menu.contains("Банковские карты\nМой профиль\nИстория заказов\nВход для организаций\nНастройки\nО программе"));
		// Строка, отданная под другой пункт, показывает его текст
		ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
		// Asks the adapter for position 3 while passing row 2's view as the view to reuse, so a
		// recycled row must be rebound to the new item's text.
		assertEquals("История заказов", Host.screen(list.getAdapter().getView(3, list.getChildAt(2), list)).trim());
		// Открытое меню закрывается первым нажатием "Назад"
		main.onBackPressed();
		waitDrawerClosed();
		assertFalse(main.isFinishing());
	}

	@Test
	public void eachResumeReplacesTheServiceBinding() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// Two extra pause and resume cycles must leave the number of bound connections unchanged,
		// so each resume's binding has to release the one before it.
		controller.pause().resume().pause().resume();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void locationOffAsksToTurnItOn() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is disabled before the activity is built, so the check made during setup already
		// sees it off.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Host.screen(dialog.getWindow().getDecorView()).contains("Определение местоположения выключено"));
	}

	/**
	 * Телефон на английском: выбранный язык виден на экране, и "ru" тоже
	 */
	@Test
	@Config(qualifiers = "en-rUS")
	public void storedLanguageIsApplied() {
		// The preference is written before each build so the new activity's setup reads it; the
		// English system locale shows that both fr and ru override the system language.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "fr").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Commander ici", Host.text(main, R.id.apple_street_find));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "ru").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Заказать сюда", Host.text(main, R.id.apple_street_find));

		// "default" - снова язык системы, и после смены конфигурации тоже
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "default").commit();
		// Replays a configuration change on the application before the next build, which is then
		// expected to show the English system text again rather than the language of the earlier
		// builds.
		RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Order here", Host.text(main, R.id.apple_street_find));
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Indexed by row minus one. Null marks the organisations row, which shows a dialog instead
		// of starting an activity.
		Class<?>[] screens = { FormListCreditCard.class, FormMyProfile.class, FormHistoryOrders.class, null, ConfigForm.class, AboutProgram.class };
		for (int row = 1; row <= 6; row++) {
			// The drawer is reopened every round because each row click closes it.
			ListView menu = openDrawer();
			menu.performItemClick(menu.getChildAt(row), row, row);
			waitDrawerClosed();
			if (screens[row - 1] == null)
				assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Вход для организаций"));
			else
				assertEquals(screens[row - 1].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backFromOrderFormThenExit() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sets the static first_screen to 0 before the click, so the click starts from a known
		// value whatever an earlier test left there.
		ReflectionHelpers.setStaticField(MainActivity.class, "first_screen", 0L);
		main.findViewById(R.id.apple_street_find).performClick();
		Host.waitFor("форма заказа", () -> main.getFragmentManager().findFragmentByTag("AddNewOrder") != null);

		main.onBackPressed();
		// Back from the order form must bring back the StartLocation fragment and drop
		// AddNewOrder, leaving the activity running.
		Host.waitFor("стартовый экран", () -> main.getFragmentManager().findFragmentByTag("StartLocation") != null);
		assertNull(main.getFragmentManager().findFragmentByTag("AddNewOrder"));
		// Снова карта и кнопка к форме заказа
		assertNotNull(main.getFragmentManager().findFragmentById(R.id.map));
		assertTrue(main.findViewById(R.id.apple_street_find).hasOnClickListeners());

		// Первое нажатие только подсказывает, второе в течение 2 с закрывает программу
		ReflectionHelpers.setStaticField(MainActivity.class, "back_pressed", 0L);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// The second press must not only finish the activity but also kill the process, which
		// ShadowProcess records by pid.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
