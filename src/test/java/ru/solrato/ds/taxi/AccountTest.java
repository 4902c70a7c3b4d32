/*
 * Robolectric tests that drive the real activities with the Host.Running rule active and check
 * both the screens and the shared preferences they write. Replies arrive asynchronously, so each
 * check polls with Host.waitFor. The helpers open the drawer menu and wait either for its rows or
 * for a dialog. The tests cover the profile screen, organisation login and logout as seen in
 * drawer rows 0 and 4, the tariff page and its cache, the street-language setting and the about
 * screen.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Профиль, вход организации, тарифы, настройки и "О программе"
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The default preferences of the test application, the same store the activities read and
	 * write.
	 */
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Rule
	public Host.Running host = new Host.Running();

	@Test
	public void profileShowsTheServerData() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone);
		FormMyProfile profile = Robolectric.buildActivity(FormMyProfile.class).setup().get();
		// Waits until the registered phone shows up before checking the other fields.
		Host.waitFor("профиль", () -> Host.text(profile, R.id.client_phone).equals(phone));
		assertEquals("Test", Host.text(profile, R.id.client_name));
		assertEquals(profile.getString(R.string.InfoMessage34), Host.text(profile, R.id.full_org_name));
		assertEquals(phone, sp.getString("client_phone", ""));
	}

	private AlertDialog fromMenu(MainActivity main, int row) {
		ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);
		// The click goes through the list's item listener, so it closes the drawer and reaches the
		// activity callback; the newest dialog on screen is returned.
		menu.performItemClick(null, row, row);
		Host.waitFor("диалог", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String menuRow(MainActivity main, int row) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);
		// Seven rows means UpdateUserInfo has filled the list.
		Host.waitFor("меню", () -> menu.getChildCount() == 7);
		return Host.screen(menu.getChildAt(row)).trim();
	}

	@Test
	public void organisationLoginAndLogout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog login = fromMenu(main, 4);
		((EditText) login.findViewById(R.id.login_user)).setText("romashka");
		((EditText) login.findViewById(R.id.password_user)).setText("wrong");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Отказ: текст сервера и снова форма входа
		Host.waitFor("отказ", () -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// After a refusal the login form must come back so that the password can be retyped.
		assertTrue(again.isShowing() && again.findViewById(R.id.login_user) != null);

		((EditText) again.findViewById(R.id.password_user)).setText("secret");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a successful login, both uuid_org and UUID_Client hold the organisation id.
		Host.waitFor("вход", () -> sp.getString("uuid_org", "").equals("org-romashka"));
		assertEquals("org-romashka", sp.getString("UUID_Client", ""));
		assertEquals("Иванов Иван, ООО Ромашка", menuRow(main, 0));
		assertEquals(main.getString(R.string.InfoMessage24), menuRow(main, 4));

		fromMenu(main, 4).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The default "x" keeps a missing key from passing; logout has to store an empty uuid_org.
		Host.waitFor("выход", () -> sp.getString("uuid_org", "x").equals(""));
		assertEquals(main.getString(R.string.InfoMessage20), menuRow(main, 4));
	}

	@Test
	public void tariffsFromTheActionBar() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.tarif_info));
		FormViewTarrifs tariffs = Robolectric.buildActivity(FormViewTarrifs.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView page = (WebView) tariffs.findViewById(R.id.tariffs_webView);
		// Waits for loaded HTML that contains a tariff name, then checks the price text and that
		// the same HTML was cached under TarrifInfo.
		Host.waitFor("тарифы", () -> shadowOf(page).getLastLoadData() != null && shadowOf(page).getLastLoadData().data.contains("Эконом"));
		assertTrue(shadowOf(page).getLastLoadData().data.contains("подача 149 руб."));
		assertEquals(shadowOf(page).getLastLoadData().data, sp.getString("TarrifInfo", ""));
	}

	@Test
	public void streetLanguageSettingIsUsedByTheLookups() {
		ConfigForm settings = Robolectric.buildActivity(ConfigForm.class).setup().get();
		((ListPreference) settings.findPreference("lang_street")).setValue("ru");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.fix(55.7597, 37.6106);
		Host.waitFor("адрес по-русски", () -> Host.text(main, R.id.street_find_on_map).equals("Тверская улица 7\nМосква"));
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutProgram about = Robolectric.buildActivity(AboutProgram.class).setup().get();
		assertTrue(Host.text(about, R.id.about_into1).startsWith("Такси\nЗаказ такси с телефона"));
		assertTrue(Host.text(about, R.id.about_into3).endsWith("Версия программы 1.0"));
	}
}
