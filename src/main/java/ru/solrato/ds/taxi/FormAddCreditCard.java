/*
 * Collects a card number, holder name, expiry month and year, and CVV from a form, and checks that
 * none of them is missing. It then hands them to TaskOrderUnit with the action "AddCreditCard" and
 * this activity's handler. The submit button stays disabled from the moment the request starts
 * until the handler gets a completion message for that action. When the reply's JSON result is
 * "done", the activity finishes with result code 5 and an empty extras bundle. Otherwise the
 * reply's err_txt text is shown and the form stays open for another try.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class FormAddCreditCard extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);
		
		setTitle(R.string.MainMenu1);
		
		Button button = (Button)  findViewById(R.id.add_card_button);
		// The listener is a field initialised when the activity is constructed, before onCreate
		// runs, so it is ready to attach here.
		button.setOnClickListener(AddCardButtonClick);
	}
	
	/**
	 * This is called from onCreateOptionsMenu rather than onCreate, so the action bar is set up
	 * once the menu is built; the up arrow it enables is handled in onOptionsItemSelected.
	 */
	public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.MainMenu1);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Returns true without inflating any items, so the menu only serves as the hook for
            // setting up the action bar.
            restoreActionBar();
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if(id == android.R.id.home) {
                    finish();
            }
            return super.onOptionsItemSelected(item);
    }	
    
    View.OnClickListener AddCardButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String card_number = ((EditText)findViewById(R.id.AddCardEditText)).getText().toString();
			String card_holder = ((EditText)findViewById(R.id.AddFIOCardEditText)).getText().toString();
			// Expiry is joined as month/year, so "07" and "25" give "07/25". With both fields
			// empty the string would be just "/", which is why the month and year checks below
			// read the fields directly instead of this string.
			String card_expiry = ((EditText)findViewById(R.id.AddMonthCardEditText)).getText().toString() +
					"/"+((EditText)findViewById(R.id.AddYearCardEditText)).getText().toString();
			String card_cvv = ((EditText)findViewById(R.id.AddCVVEditText)).getText().toString();
			
			// Checks run in this order and stop at the first failure, focusing that field and
			// showing the same error text. The number must be exactly 16 characters, so spaces or
			// dashes count toward the length.
			if(card_number.length()!=16) {
				((EditText)findViewById(R.id.AddCardEditText)).requestFocus();
				Toast.makeText(FormAddCreditCard.this, R.string.ErrorAddCreditCard, Toast.LENGTH_SHORT).show();
				return;
			}  
			if(card_holder.equals("")) {
				((EditText)findViewById(R.id.AddFIOCardEditText)).requestFocus();
				Toast.makeText(FormAddCreditCard.this, R.string.ErrorAddCreditCard, Toast.LENGTH_SHORT).show();
				return;
			}  
			if(card_cvv.equals("")) {
				((EditText)findViewById(R.id.AddCVVEditText)).requestFocus();
				Toast.makeText(FormAddCreditCard.this, R.string.ErrorAddCreditCard, Toast.LENGTH_SHORT).show();
				return;
			}  
			if(((EditText)findViewById(R.id.AddMonthCardEditText)).getText().toString().equals("")) {
				((EditText)findViewById(R.id.AddMonthCardEditText)).requestFocus();
				Toast.makeText(FormAddCreditCard.this, R.string.ErrorAddCreditCard, Toast.LENGTH_SHORT).show();
				return;
			}  
			if(((EditText)findViewById(R.id.AddYearCardEditText)).getText().toString().equals("")) {
				((EditText)findViewById(R.id.AddYearCardEditText)).requestFocus();
				Toast.makeText(FormAddCreditCard.this, R.string.ErrorAddCreditCard, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The button is disabled right after the task starts, so a second tap can't send a
			// duplicate request while it runs; the handler re-enables it for this action's reply.
			TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormAddCreditCard.this, handler);
			AddOrderUnit.execute("AddCreditCard", card_number, card_holder, card_expiry, card_cvv);
			((Button)findViewById(R.id.add_card_button)).setEnabled(false);
		}
	};
	
	private final Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message message) {
			if(message.arg1 == 3) { // Задача выполнена
				String ShowText ="";
				String result = "";
				
				Bundle data=message.getData();
				if(data == null) return;
				// Every completion message must carry ActionName, because getString returns null
				// for a missing key and equals would then be called on null.
				if(data.getString("ActionName").equals("AddCreditCard")) {
					((Button)findViewById(R.id.add_card_button)).setEnabled(true);
					// MessageText is parsed as JSON only when arg2 is 10; any other value shows
					// the raw arg values and text in a toast.
					if(message.arg2 == 10)	{
			    		try {
			    			// If parsing fails or a key is absent, result stays empty and the
			    			// toast below shows whatever ShowText held, possibly an empty string.
			    			JSONObject jObject =  new JSONObject(data.getString("MessageText"));
							ShowText = (String) jObject.get("err_txt");
							result = (String) jObject.get("result");	
						} catch (JSONException e) {
							Log.d("iTaxi","JSON :"+e.getMessage());
						}
						if(result.equals("done")) {
							Intent mIntent = new Intent();
							Bundle mBundle = new Bundle();
							mIntent.putExtras(mBundle);
							// The caller receives only result code 5 and an empty bundle; no card
							// data is passed back.
							setResult(5, mIntent);
							finish();
						}
						else
							Toast.makeText(FormAddCreditCard.this, ShowText, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(FormAddCreditCard.this, "Handler Arg1:"+message.arg1+" Arg2:"+message.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
					}			
				} 
			}	
		}
	};
}
