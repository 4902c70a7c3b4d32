/*
 * Shows the about screen: one text view gets an HTML string resource, the other a built HTML block
 * that ends with the installed version name from GetVerInfo. The action bar is set up with an up
 * button when the options menu is created, and that button closes the activity.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutProgram extends Activity { 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_about_program); 
		setTitle(R.string.AboutProgram);
		
		// Получим данные с ресурса
		String Into1 = getResources().getString(R.string.AboutTaxi);
		
		// Пишем в информационное окно
		String Into3 = "<b>Разработанно компанией ТаксиСофт</b><br>"+
				"Сайт http://taxisoft.example<br>E-Mail mail@taxisoft.example." +
				"<br>"+
				"Версия программы "+GetVerInfo();
		
		// Заполним полученым HTML текстом
		TextView about_into1 = (TextView) findViewById(R.id.about_into1);
		// Html.fromHtml turns tags such as <b> and <br> into styled text, so the resource may
		// carry markup.
		about_into1.setText(Html.fromHtml(Into1));
		
		// and text view 3
		TextView about_into3 = (TextView) findViewById(R.id.about_into3);
		about_into3.setText(Html.fromHtml(Into3));
		
	}
	
	/**
	 * Asks the package manager for this app's own package info and returns its versionName; if
	 * that lookup throws NameNotFoundException, the literal "ErrorPackage" is shown in its place.
	 */
	private String GetVerInfo()
	{
		try {
			// Получаем информаци о пакете нашей программы
			PackageInfo  PackInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// и возвращаем версию
			return PackInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Наша программа установлена как надо поэтому сюда выполнение не попадет!
			return "ErrorPackage"; 
		}	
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
		// Only the up button is handled here: finish closes this screen, and the item still goes
		// on to the base class.
		if (id == android.R.id.home) {
			finish(); 
		}

		return super.onOptionsItemSelected(item);
	}
}
