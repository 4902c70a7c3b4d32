/*
 * Shows the client's profile from the default preferences and refreshes it from the server.
 * onCreate first fills the views from stored values, then sends a GetMyInfo request. When the
 * handler gets a reply it can parse, it stores seven fields in preferences and calls UpdateInfo
 * again, so the screen is always drawn from preferences rather than straight from the reply.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FormMyProfile extends Activity {

	//Определяем обработчик
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == 3) {
				String uuid_org="";
				String org_name="";
				String client_name="";
				String client_lastname="";
				String email="";
				String client_phone="";
				String client_comment="";
				final Bundle data = message.getData();
				if (data == null) {
					return;
				}

				if (data.getString("ActionName").equals("GetMyInfo"))
				{
					if (message.arg2 == 10) {
						final JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(data.getString("MessageText"));
							uuid_org =(String)jsonObject.get("uuid_org");
							org_name =(String)jsonObject.get("org_name");
							client_name =(String)jsonObject.get("i");
							client_lastname =(String)jsonObject.get("f");
							email =(String)jsonObject.get("email");
							client_phone =(String)jsonObject.get("phone");
							client_comment =(String)jsonObject.get("comment");
						} catch (JSONException e) {
							// On a parse failure nothing is saved, so the stored values stay.
							Log.d("iTaxi", "JSON :"+e.getMessage());
							return;
						}

						//Сохраняем полученные данные
						SaveParameter("uuid_org",uuid_org);
						SaveParameter("org_name",org_name);
						SaveParameter("client_name",client_name);
						SaveParameter("client_lastname",client_lastname);
						SaveParameter("email",email);
						SaveParameter("client_phone",client_phone);
						SaveParameter("client_comment",client_comment);
						UpdateInfo();
					} 
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_profile);
		setTitle(getString(R.string.InfoMessage27));
		// Stored values are shown at once, before the server replies.
		UpdateInfo();
		
		//Сразу получим информацию с сервера, вдруг что изменилось
		TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormMyProfile.this, handler);
		AddOrderUnit.execute("GetMyInfo");
	}
	
	//Настраиваем ActionBar
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.InfoMessage27);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обрабатываем нажатия
		final int id = item.getItemId();

		if (id== android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty uuid_org marks a private person: the type field is blanked and the organisation
	 * field shows the InfoMessage34 text instead of org_name. Each view is null-checked, so a
	 * layout without one of these ids is skipped, and missing keys show as empty text.
	 */
	private void UpdateInfo()
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		TextView textview=(TextView)findViewById(R.id.type_client);
		if(textview!=null)
		{
			if(sp.getString("uuid_org","").equals(""))
			{
				//Частное лицо
				textview.setText("");
			}
				else{
				//Юридическое
					textview.setText(getString(R.string.InfoMessage33));
				}
		}
		
		
		textview=(TextView)findViewById(R.id.full_org_name);
		if(textview!=null)
		{
			if(sp.getString("uuid_org","").equals(""))
				textview.setText(getString(R.string.InfoMessage34));
			else
				textview.setText(sp.getString("org_name", ""));
		}

		textview=(TextView)findViewById(R.id.client_name);
		if(textview!=null)
			textview.setText(sp.getString("client_name", ""));

		textview=(TextView)findViewById(R.id.client_lastname);
		if(textview!=null)
			textview.setText(sp.getString("client_lastname", ""));
		
		textview=(TextView)findViewById(R.id.email);
		if(textview!=null)
			textview.setText(sp.getString("email", ""));

		textview=(TextView)findViewById(R.id.client_phone);
		if(textview!=null)
			textview.setText(sp.getString("client_phone", ""));
		
		textview=(TextView)findViewById(R.id.client_comment);
		if(textview!=null)
			textview.setText(sp.getString("client_comment", ""));
	}
	
	/**
	 * Writes one string with commit, which finishes the write before returning.
	 */
	private void SaveParameter(String KEY, String Values)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor Val = sp.edit();
		Val.putString(KEY,Values);
		Val.commit();
	}
}
