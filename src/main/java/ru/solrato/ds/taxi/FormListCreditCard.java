/*
 * Shows the client's saved payment cards and keeps them in step with the server. The list is first
 * filled from the local history store and then replaced by the server's answer to a ListCreditCard
 * request. Every server request goes out through a TaskOrderUnit given the one handler, which
 * sorts replies by their ActionName. Adding a card needs a stored UUID_Client: without one, the
 * phone dialog starts registration (ActivateClientPhone, then an SMS receiver and the PIN dialog,
 * then ActivateClientPIN), and the add-card form opens only once the UUID is saved. Deleting goes
 * through a confirm dialog, a DelCreditCard request and a fresh list load.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormListCreditCard extends Activity {
	//Разметка текущего диалога активации
	LinearLayout view;
	//Поле ввода PIN
	EditText ActivatePINEdit=null;
	//Имя диалога для ввода номера телефона
	final int ID_DialogEnterPhone = 2;
	//Имя диалога для ввода PIN
	final int ID_DialogEnterPIN = 3;
	//Имя диалога для удаления карты
	final int ID_DialogDelCard = 4;
	//UUID текущего клиента
	String UUID_Client="";
	//Список карт
	ArrayList<ItemClientCard> ItemClientCardList = new ArrayList<ItemClientCard>();
	//Объект для доступа к истории поездок (кредитки тоже здесь)
	DBHistoryOrder HistoryOrder=null;
	//Обработчики адаптеров
	AdapterCreditCard adapterCreditCard=null;

	/**
	 * Card chosen for deletion; written on each list click and read by the delete dialog's confirm
	 * button.
	 */
	private ItemClientCard DelCard=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_credit_card);

		setTitle(R.string.MainMenu1);
		
		//Инициализируем работу с историей
		HistoryOrder = new DBHistoryOrder(this);
		//Считываем сохраненный список кредиток
		HistoryOrder.LoadCreditCard(ItemClientCardList);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The default "" marks a client who has not yet registered.
		UUID_Client=sp.getString("UUID_Client", "");
		
		//Обрабатываем список кредиток
		adapterCreditCard = new AdapterCreditCard(this, ItemClientCardList);
		ListView lvMain = (ListView) findViewById(R.id.card_listView);
		lvMain.setAdapter(adapterCreditCard);
		adapterCreditCard.notifyDataSetChanged();
		lvMain.setOnItemClickListener(ClickCardItem);
		
		//Обрабатываем кнопку добавления карт
		Button button = (Button)findViewById(R.id.add_card_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddNewCardClick();
			}
		});
		
		//Получим список кредиток
		TaskOrderUnit AddOrderUnit = new TaskOrderUnit(this, handler);
		// The locally stored cards are shown at once; this request replaces them with the server's
		// list when the handler gets the reply.
		AddOrderUnit.execute("ListCreditCard");
	}

	/**
	 * Reads UUID_Client fresh because registration may have stored it since onCreate. With none,
	 * the phone dialog starts registration; otherwise the add-card form opens with request code 5,
	 * and a result that is not cancelled reloads the list in onActivityResult.
	 */
	private void AddNewCardClick()
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		UUID_Client=sp.getString("UUID_Client", "");
		if(UUID_Client.equals("")) {
			showDialog(ID_DialogEnterPhone);
		}
		else {
			Intent intent = new Intent(FormListCreditCard.this, FormAddCreditCard.class);
			startActivityForResult(intent,5);
		}
		
	}
	
	//Настраиваем ActionBar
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
	    // Only configures the action bar; no items are inflated into the menu here.
	    restoreActionBar();
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Обрабатываем нажатия
	    final int id = item.getItemId();
	    
	    // Home finishes the activity but does not return, so the item still goes through the
	    // add-card check and on to the superclass.
	    if (id== android.R.id.home) {
		    finish();
	    }

	    // Добавить новую кредитную карту
		if (id == R.id.AddCreditCard) {
			AddNewCardClick();
	    	return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	
	//Пытаемся получить по СМС код PIN
	SmsGetPIN smsReciever = null;

	public void ActivateRecivSMS()
	{
		//Создаем класс принимающий СМС и регистрируем его; он сменяет прежний, последний снимается в onDestroy
		if (smsReciever != null) unregisterReceiver(smsReciever);
        smsReciever = new SmsGetPIN(handler);
        final IntentFilter filter = new IntentFilter();
        // Priority 999 places this receiver ahead of lower-priority receivers of the ordered SMS
        // broadcast.
        filter.setPriority(999);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReciever, filter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the last receiver set up by ActivateRecivSMS; the field stays null if
		// registration never reached the SMS step.
		if (smsReciever != null) unregisterReceiver(smsReciever);
		super.onDestroy();
	}
	
	/**
	 * The click position indexes ItemClientCardList directly, since the adapter was built on that
	 * list.
	 */
	AdapterView.OnItemClickListener ClickCardItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
			// showDialog reuses the dialog once created, so its button reads DelCard at click
			// time, not at creation. The card itself is kept, as the list may be reloaded meanwhile.
			DelCard=ItemClientCardList.get(position);
			showDialog(ID_DialogDelCard);
		}
	};

	/**
	 * Handles both buttons of the phone dialog. OK sends the number as region prefix plus typed
	 * digits, e.g. "+7" and "9001234567" give "+79001234567", along with the typed name, and shows
	 * the PIN dialog at once. Cancel removes the dialog, so the next showDialog rebuilds it and
	 * runs the prefill again.
	 */
	DialogInterface.OnClickListener SetDialogEnterPhoneClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == Dialog.BUTTON_POSITIVE) {
				final Dialog d = (Dialog) dialog;

				
				final EditText activate_phone_text = (EditText) d.getWindow().findViewById(R.id.activate_phone_text);
				final EditText name_passengers = (EditText) d.getWindow().findViewById(R.id.name_passengers);
				final EditText region_phone = (EditText) d.getWindow().findViewById(R.id.region_phone);

				//Отправляем задачу на сервер для регистрации по телефону
				TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormListCreditCard.this, handler);
				AddOrderUnit.execute("ActivateClientPhone", region_phone.getText().toString() + activate_phone_text.getText().toString()
						,name_passengers.getText().toString());
				showDialog(ID_DialogEnterPIN);

			} else {
				removeDialog(ID_DialogEnterPhone);
			}
		}
	};
	
	/**
	 * OK sends the typed PIN; the dialog is only dismissed, not removed, so a later showDialog
	 * reuses it with the text still in it. Cancel removes it so it is built afresh.
	 */
	DialogInterface.OnClickListener SetDialogEnterPINClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == Dialog.BUTTON_POSITIVE) {
				final Dialog d = (Dialog) dialog;
				final EditText activate_pin_text = (EditText) d.getWindow().findViewById(R.id.activate_pin_text);

				//Отправляем PIN на сервер для активации
				TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormListCreditCard.this, handler);
				AddOrderUnit.execute("ActivateClientPIN",activate_pin_text.getText().toString());
			} else {
				removeDialog(ID_DialogEnterPIN);
			}
		}
	};

	//Определяем обработчик
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == 3) {
				String ShowText="";
				String result="";
				String UUID_Tmp="";
				final Bundle data = message.getData();
				// A message without data is dropped.
				if (data == null) {
					return;
				}

				Log.d("iTaxi", data.getString("MessageText"));

				if (data.getString("ActionName").equals("ListCreditCard"))
				{
					// For any arg2 other than 10 this branch does nothing, leaving the current
					// list on screen.
					if (message.arg2 == 10) {
						final JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(data.getString("MessageText"));
							ShowText =(String)jsonObject.get("err_txt");
							result =(String)jsonObject.get("result");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :"+e.getMessage());
							// A reply that is not JSON, or lacks err_txt or result, leaves the
							// list as it was.
							return;
						}

						if(result.equals("done"))
						{
							JSONArray jsonArrayList;
							try {
								jsonArrayList = (JSONArray)jsonObject.get("list_card");
							} catch (JSONException e) {
								Log.d("iTaxi", "JSON :"+e.getMessage());
								return;
							}
							//Очищаем данные
							ItemClientCardList.clear();
							// The list is refilled in place; a card whose fields fail to parse is
							// still added, keeping whichever fields were read before the failure.
							for (int i=0; i<jsonArrayList.length(); i++) {
								ItemClientCard itemClientCard = new ItemClientCard();

								try {
									itemClientCard.UUID=jsonArrayList.getJSONObject(i).getString("uuid");
									itemClientCard.Type=jsonArrayList.getJSONObject(i).getString("type");
									itemClientCard.TextInfo=jsonArrayList.getJSONObject(i).getString("txt_info");
								} catch (JSONException e) {
									Log.d("iTaxi", e.getMessage());
									e.printStackTrace();
								}
								ItemClientCardList.add(itemClientCard);
							}
							// The new list is stored locally so that the next onCreate shows it
							// before the server answers.
							HistoryOrder.SaveCreditCard(ItemClientCardList);
							adapterCreditCard.notifyDataSetChanged();
						}
						else
						{
							// error_client means there is no registration, so the phone dialog
							// starts it; any other result that is not done disables the add button
							// for the rest of this activity's life. In both cases err_txt is
							// shown.
							if(result.equals("error_client"))
							{
								//Если регистрации нет, то просим зарегистрироваться
								showDialog(ID_DialogEnterPhone);
							}
							else
							{
								Button button = (Button)findViewById(R.id.add_card_button);
								button.setEnabled(false);
							}
							Toast.makeText(FormListCreditCard.this, ShowText, Toast.LENGTH_LONG).show();
						}
						
					} 
				}
				//Удаляем кредитную карту
				if (data.getString("ActionName").equals("DelCreditCard")) {
					if (message.arg2 == 10) {
						// A parse failure is only logged: the list is still reloaded, and the
						// toast shows whatever err_txt was read, or an empty string.
						try {
							final JSONObject jsonObject = new JSONObject(data.getString("MessageText"));
							ShowText =(String)jsonObject.get("err_txt");
							result =(String)jsonObject.get("result");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :"+e.getMessage());
						}
						
						//Получим список кредиток
						TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormListCreditCard.this, handler);
						AddOrderUnit.execute("ListCreditCard");
						
						Toast.makeText(FormListCreditCard.this, ShowText, Toast.LENGTH_LONG).show();
					}
					else 
					{
						// For other arg2 values the codes and the raw reply text are shown
						// instead.
						Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+Integer.toString(message.arg1)+" Arg2:"+Integer.toString(message.arg2)+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}

				//Привязка номера телефона и имени
				if (data.getString("ActionName").equals("ActivateClientPhone")) {
					// If parsing fails before result is read, result stays empty and the phone
					// dialog is shown again.
					if (message.arg2 == 10) {
						try {
							final JSONObject jsonObject = new JSONObject(data.getString("MessageText"));
							ShowText =(String)jsonObject.get("err_txt");
							result =(String)jsonObject.get("result");
							UUID_Tmp =(String)jsonObject.get("UUID_Tmp");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :"+e.getMessage());
						}
						
						if(result.equals("done"))
						{
							// UUID_Tmp goes to preferences, then the SMS receiver is registered,
							// then the PIN dialog is shown; the phone dialog's OK has already
							// shown it, so showDialog may just reuse it.
							SaveParameter("UUID_Tmp",UUID_Tmp);
							ActivateRecivSMS();
							showDialog(ID_DialogEnterPIN);
						}
						else
						{
							showDialog(ID_DialogEnterPhone);
						}
						Toast.makeText(FormListCreditCard.this, ShowText, Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+Integer.toString(message.arg1)+" Arg2:"+Integer.toString(message.arg2)+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}


				//Привязка PIN
				if (data.getString("ActionName").equals("ActivateClientPIN")) {
					if (message.arg2 == 10) {
						try {
							final JSONObject jsonObject = new JSONObject(data.getString("MessageText"));
							ShowText =(String)jsonObject.get("err_txt");
							result =(String)jsonObject.get("result");
							UUID_Tmp =(String)jsonObject.get("uuid");
						} catch (JSONException e) {
							Log.d("iTaxi", "JSON :"+e.getMessage());
						}
						
						if(result.equals("done"))
						{
							// The reply's uuid becomes UUID_Client. AddNewCardClick then re-reads
							// it from preferences, where commit has already put it, so it opens
							// the add-card form instead of the phone dialog.
							SaveParameter("UUID_Client",UUID_Tmp);
							AddNewCardClick();
						}
						// err_pin reopens the PIN dialog; any other result only shows err_txt.
						if(result.equals("err_pin"))
						{
							showDialog(ID_DialogEnterPIN);
						}
						Toast.makeText(FormListCreditCard.this, ShowText, Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+Integer.toString(message.arg1)+" Arg2:"+Integer.toString(message.arg2)+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	/**
	 * Runs once per id until that id is removed; showDialog afterwards reuses the built dialog, so
	 * the phone prefill below runs again only after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == ID_DialogEnterPhone) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(null);

			view = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_phone, null);
			final EditText ActivatePhoneEdit =(EditText)view.findViewById(R.id.activate_phone_text);
			final EditText region_phone =(EditText)view.findViewById(R.id.region_phone);
			final EditText name_passengers =(EditText)view.findViewById(R.id.name_passengers);

			//Проверим на какой территории используется версия приложения
			String CountryIso=getResources().getString(R.string.Country);
			// The network country code replaces the built-in country when TelephonyManager is
			// available and returns a non-empty code; e.g. "by" gives the prefix "+375". Codes
			// other than ru, by and tn leave the prefix field as laid out.
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager!=null)
				CountryIso=telephonyManager.getNetworkCountryIso();
			
			if(CountryIso.isEmpty())
			{
				CountryIso=getResources().getString(R.string.Country);
			}
			
			if(CountryIso.equals("ru"))
				region_phone.setText("+7");
			if(CountryIso.equals("by"))
				region_phone.setText("+375");
			if(CountryIso.equals("tn"))
				region_phone.setText("+216");
			
			String UserPhone="";
			try
			{
				// The line number is read only when a network country is known; a null
				// telephonyManager throws NullPointerException here, which is caught below, and no
				// number is prefilled.
				if(!telephonyManager.getNetworkCountryIso().isEmpty())
					UserPhone = telephonyManager.getLine1Number();
			}
			catch (NullPointerException ex)
			{
				UserPhone="";
				Log.e("iTaxi", ex.getMessage());
			}
			if(UserPhone == null || UserPhone.isEmpty())
				UserPhone="";
			// Numbers of five characters or fewer are ignored. Otherwise '+' is removed and the
			// leading country digits are cut off: three for "by" and "tn", one for all others, e.g.
			// "+79001234567" gives "9001234567".
			if(UserPhone.length()>5)
			{
				UserPhone = UserPhone.replace("+", "");
				//Отбрасываем код страны
				if(CountryIso.equals("by") || CountryIso.equals("tn"))
					UserPhone = UserPhone.substring(3);
				else
					UserPhone = UserPhone.substring(1);
				
				ActivatePhoneEdit.setText(UserPhone);
				//Переводим фокус на другое поле, так как здесь уже введен номер телефона
				name_passengers.requestFocus();
			}
			else
				ActivatePhoneEdit.requestFocus();
			
			adb.setView(view);
			// Both buttons share one listener, which tells them apart by which.
			adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogEnterPhoneClick);
			adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogEnterPhoneClick);
			return adb.create();
		}
		
		if (id == ID_DialogEnterPIN) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(null);
			view = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_pin, null);
			ActivatePINEdit =(EditText)view.findViewById(R.id.activate_pin_text);

			adb.setView(view);
			adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogEnterPINClick);
			adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogEnterPINClick);
			return adb.create();
		}

		if (id == ID_DialogDelCard) {
		    final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		    // Заголовок
		    adb.setTitle(R.string.TitleCreditCardDialog);
		    // Сообщение
		    adb.setMessage(R.string.LabelCreditCardDialog);
		    // Cancel has no listener and only closes the dialog.
		    adb.setNegativeButton(R.string.Button1CreditCardDialog, null);
		    adb.setPositiveButton(R.string.Button2CreditCardDialog, new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		    	  final ItemClientCard itemClientCard=DelCard;
					//Отправляем задачу на удаление кредитной карты
					TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormListCreditCard.this, handler);
					AddOrderUnit.execute("DelCreditCard", itemClientCard.UUID);
		      }
		    });
		    return adb.create();
		  }

		// Unknown ids yield no dialog.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Any request code that ends without cancel reloads the list from the server; this
			// activity starts only FormAddCreditCard for a result.
			if (resultCode == RESULT_CANCELED)
				return;

			//Получим список кредиток
			TaskOrderUnit AddOrderUnit = new TaskOrderUnit(FormListCreditCard.this, handler);
			AddOrderUnit.execute("ListCreditCard");
		}
		catch (Exception e)
		{
			// Exceptions from the superclass call or from starting the request are only logged.
			Log.e("iTaxi", e.getMessage());
		}
	}

	/**
	 * Writes one string to the default preferences with commit, which finishes the write before
	 * returning, so a read right afterwards sees the value.
	 */
	private void SaveParameter(String KEY, String Values)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor Val = sp.edit();
		Val.putString(KEY,Values);
		Val.commit();
	}
}
