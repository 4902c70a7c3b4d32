/*
 * Shows the tariff description as HTML in a WebView. It first shows the copy cached in default
 * SharedPreferences under "TarrifInfo", then starts a TaskOrderUnit "GetTarrifsInfo" request whose
 * reply reaches the handler, which caches the new HTML and reloads the view. A wait dialog is
 * shown only when there is no cached copy, and it is removed once the reply arrives, whatever the
 * reply holds. The action bar gets an up button that finishes the activity.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

public class FormViewTarrifs extends Activity {
	/**
	 * Filled in onCreate and loaded again by the handler when the reply arrives.
	 */
	WebView TarrifsInfo = null;
	
	/**
	 * Same id for showDialog, onCreateDialog and removeDialog, so all three refer to one dialog.
	 */
	final int ID_WaitHTML = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view_tarifs);
		
		setTitle(getString(R.string.InfoMessage22));

		TarrifsInfo = (WebView) findViewById(R.id.tariffs_webView);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FormViewTarrifs.this);
		String HtmlT = sp.getString("TarrifInfo", "");
		// Loading the cached copy first means the screen is not blank while the request runs; with
		// no cache the default "" gives an empty page.
		TarrifsInfo.loadData(HtmlT, "text/html; charset=UTF-8", null);

		TaskOrderUnit AddOrderUnit = new TaskOrderUnit(this, handler);
		AddOrderUnit.execute("GetTarrifsInfo");
		
		// The wait dialog appears only on a first visit; with a cached copy the refresh happens
		// quietly.
		if (HtmlT.equals(""))
			showDialog(ID_WaitHTML);

	}

	private void SaveParameter(String KEY, String Values) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(FormViewTarrifs.this);
		SharedPreferences.Editor Val = sp.edit();
		Val.putString(KEY, Values);
		Val.commit();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages with arg1 of 3 are handled; all others are ignored.
			if (msg.arg1 == 3) {
				Bundle data = msg.getData();
				if (data == null)
					return;
				if (data.getString("ActionName").equals("GetTarrifsInfo")) {
					
					// An arg2 of 10 takes the path that stores and shows the HTML; any other value
					// shows the raw arguments in a toast.
					if (msg.arg2 == 10) {
						String HtmlT = data.getString("MessageText");
						SaveParameter("TarrifInfo", HtmlT);
						TarrifsInfo.loadData(HtmlT, "text/html; charset=UTF-8",
							null);
					} else {
						Toast.makeText(
								FormViewTarrifs.this,
								"Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + data.getString("MessageText"),
								Toast.LENGTH_LONG).show();
					}
					
					// Runs after both branches, so the wait dialog is dismissed whether or not the
					// HTML came back.
					removeDialog(ID_WaitHTML);
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == ID_WaitHTML) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.InfoMessage23));
			return pd;
		}

		return null;
	}
	
	public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
      
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The action bar is set up here, so it is configured once the options menu is created.
    	restoreActionBar();
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

	}
