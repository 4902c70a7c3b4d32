/*
 * Builds the settings screen in code instead of from XML: an alerts category holds a vibration
 * checkbox and a ringtone picker, and a language category holds two lists. Each preference widget
 * stores what the user picks under its key (AlarmVibro, AlarmSound, lang, lang_street). The action
 * bar gets an up button when the options menu is created, and that button finishes the activity.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.Menu;
import android.view.MenuItem;

public class ConfigForm extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(rootScreen);
		setTitle(R.string.MainMenu5);

        // Создаем категорию для оповещений
		PreferenceCategory categ1 = new PreferenceCategory(this);
		categ1.setKey("categ1");
		categ1.setTitle(R.string.AlarmPref);
		categ1.setSummary(R.string.AlarmPref);
		rootScreen.addPreference(categ1);

		// Включить выключить вибро
		CheckBoxPreference AlarmVibro = new CheckBoxPreference(this);
		AlarmVibro.setDefaultValue(true);
		// Ключ настройки
		AlarmVibro.setKey("AlarmVibro");
		// Название 
		AlarmVibro.setTitle(R.string.VibroPref);
		categ1.addPreference(AlarmVibro);

		AlarmVibro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled when this listener runs, so isChecked gives the
				// new value: turning vibration on plays a 200 ms buzz as a sample.
				if (((CheckBoxPreference) preference).isChecked()) {
					Vibrator mVibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
					mVibrator.vibrate(200);
				}

				// Returning false leaves the click unconsumed, so normal handling goes on.
				return false;
			}
		});

		// === Реализуем выбор звука для оповещения
		RingtonePreference AlarmSound = new RingtonePreference(this);
		AlarmSound.setKey("AlarmSound");
		// The picker also offers a silent choice, and the default "Silent" is a plain string
		// rather than a ringtone URI.
		AlarmSound.setShowSilent(true);
		AlarmSound.setDefaultValue("Silent");
		AlarmSound.setTitle(R.string.SoundPref);
		categ1.addPreference(AlarmSound);

		// ============================================
		PreferenceCategory categ5 = new PreferenceCategory(this);
		categ5.setKey("categ5");
		categ5.setTitle(R.string.LangTitle);
		rootScreen.addPreference(categ5);

		// Выбор языка для програмы
		ListPreference list = new ListPreference(this);
		list.setKey("lang");
		list.setTitle(R.string.LangDialogTitle);
		// список выбора для языков
		CharSequence entry[] = { "Default", "English", "Russian", "French",
				"Arabic", "Chinese" };
		// Values pair with entry by index, and the value is what gets stored: choosing "French"
		// saves "fr", and "Default" saves "default".
		CharSequence entryVal[] = { "default", "en", "ru", "fr", "ar", "zh" };
		list.setDefaultValue("default");
		list.setEntries(entry);
		list.setEntryValues(entryVal);
		categ5.addPreference(list);

		// Выбор языка для названия улиц
		ListPreference listAddr = new ListPreference(this);
		listAddr.setKey("lang_street");
		listAddr.setTitle(R.string.Lang_street);
		// список выбора для языков
		CharSequence entry_street[] = { "Russian", "English" };
		// The same pairing holds for street names: "English" saves "en", and with nothing saved
		// the default "ru" is used.
		CharSequence entryVal_street[] = { "ru", "en" };
		listAddr.setDefaultValue("ru");
		listAddr.setEntries(entry_street);
		listAddr.setEntryValues(entryVal_street);
		categ5.addPreference(listAddr);

	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);

		// Показываем кнопу "Назад"
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The up button closes the settings, and the item still goes on to the base class.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
