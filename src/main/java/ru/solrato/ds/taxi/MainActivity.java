/*
 * Runs the main taxi-ordering screen: it hosts a start-location fragment and an order fragment,
 * drives the phone, PIN and organisation login dialogs, and sends order actions through
 * TaskOrderUnit tasks that are given the shared handler. That handler reads each result by its
 * ActionName, parses the JSON text, stores account values in the default SharedPreferences and
 * moves the flow on, for example from a confirmed PIN to placing the order. The single Order field
 * is filled by the dialogs here, sent by SendOrder, kept in DBHistoryOrder while unfinished, and
 * replaced after a placed or cancelled order. On resume the screen binds to a local service and
 * registers mMessenger so status messages reach IncomingHandler; on pause that binding is
 * released.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Static, so both timestamps outlive one activity instance within the process. back_pressed
	 * holds the time of the last Back press or drawer close, for the two-second double-press exit;
	 * first_screen holds when Back last returned from the order fragment to the start fragment.
	 */
	private static long back_pressed=0;
	private static long  first_screen=0;
	
	
	//Order Object
	public TOrder Order=new TOrder();

	/**
	 * Ids of the managed dialogs: showDialog builds each one once in onCreateDialog and runs
	 * onPrepareDialog before every showing, while removeDialog discards it so the next showDialog
	 * builds a fresh view. ID_ShowTypePay is public and not final, unlike the rest.
	 */
	final int ID_DialogTimePodachi=1;
	final int ID_DialogEnterPhone=2;
	final int ID_DialogEnterPIN=3;
	final int ID_DialogEnterPasswordOrg=4;
	final int ID_WaitAuth=5;
	final int ID_DialogExitAuth=6;
	final int ID_WaitExitAuth=7;
	final int ID_ActivateGPS=8;
	public int ID_ShowTypePay=9;
	

	private int OnlyOrg=0;
	
	//Опеределим обработчик сообщений
	private final Handler handler = new Handler() 
	{
        // Dispatches on arg1: 3 is a task result whose Bundle carries ActionName and MessageText,
        // 4 carries SMS text for the PIN field, and 5 asks for a new price estimate. Within arg1
        // 3, arg2 equal to 10 is the case in which MessageText is parsed as JSON; for several
        // actions any other arg2 shows the raw values in a toast. The handler is created with the
        // activity on the main thread, so it may touch views and dialogs.
        public void handleMessage(Message msg) 
        {
        	JSONObject jsonObject;

        	if (msg.arg1==3)
        	{
				// Start empty so that a failed or partial JSON parse leaves result matching none
				// of the branches below; where ShowText is toasted anyway, the toast is then
				// empty.
				String	ShowText="";
				String	result="";
				String UUID_Tmp="";

				Bundle data=msg.getData();
        		if (data==null) return;
        		
        		//-------------------------------------------------------------
        		//Действие Добавить новый заказ
        		if (data.getString("ActionName").equals("AddNewOrder")==true)
        		{
        			if (msg.arg2==10)
        			{
            			try
            			{
            				// Keys are read in the order result, err_txt, uuid; a missing key ends
            				// the reads but keeps those already taken, so result can be "done"
            				// while Order.UUID_ID keeps its earlier value.
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				result=(String) jsonObject.get("result");
            				ShowText=(String) jsonObject.get("err_txt");
            				Order.UUID_ID=(String) jsonObject.get("uuid");
            				Log.e("iTaxi", "UUID:"+Order.UUID_ID);
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// On success the history record is replaced by the placed order, the
            			// tracking screen opens with request code 5, and Order becomes a fresh
            			// TOrder so the next booking starts empty while history keeps the placed
            			// one.
            			if (result.equals("done"))
            			{
            				//Заказ успешно сохранен
            				DBHistoryOrder HistoryOrder=new DBHistoryOrder(MainActivity.this);
            				HistoryOrder.DeleteOrder("");
            				HistoryOrder.SaveOrder(Order);
            				Intent intent = new Intent(MainActivity.this, CarGoesToPassenger.class);
            				startActivityForResult(intent, 5);
            				Order=new TOrder();
            			}
            			// The server does not know this client, so the phone dialog starts the
            			// phone, SMS PIN and order sequence over again.
            			if (result.equals("err_client_not_find"))
            			{
            				//Клиент не найден необходимо авторизоваться
            				showDialog(ID_DialogEnterPhone);
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            			}
            			if (result.equals("err_param"))
            			{
            				//Ошибка параметров заказа повторие попытку
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            			}

        			}
        			else
        			{
        				//Ошибка соединения с сервером
        				Toast.makeText(MainActivity.this, "Handler Arg1:" + msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show() ; 
        			}
					// An order the server did not take leaves history, where the PIN step put it
					if (!result.equals("done")) new DBHistoryOrder(MainActivity.this).DeleteOrder("");
					// Re-enabled whatever the outcome, including a connection error or an
					// unreadable reply.
					Button MainButton=(Button)findViewById(R.id.add_card_button);
					MainButton.setEnabled(true);
        		}
        		//-------------------------------------------------------------
        		//Действие Отменить заказ
        		if (data.getString("ActionName").equals("CancelOrder")==true)
        		{
        			if (msg.arg2==10)
        			{
        				// Order is reset before the reply is parsed, so the cancel takes effect
        				// locally even when the reply text cannot be read.
        				Order=new TOrder();
            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				ShowText=(String) jsonObject.get("err_txt");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
        				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
        			}
        		}

        		
        		//Запрос экипировки: ответ не обрабатывается
        		if (data.getString("ActionName").equals("GetEquip")==true)
        		{
        		}

        		//Действие Cделать предварительный расчет
        		if (data.getString("ActionName").equals("PreCalcOrder")==true)
        		{
        			if (msg.arg2==10)
        			{
            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				result=(String) jsonObject.get("result");
            				ShowText=(String) jsonObject.get("err_txt");
            				Order.UUID_ID=(String) jsonObject.get("uuid");
            				Log.e("iTaxi", "UUID:"+Order.UUID_ID);
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// The estimate text is HTML and goes to the status line only when that
            			// view is in the current layout; the uuid from the estimate has already
            			// overwritten Order.UUID_ID above.
            			if (result.equals("done"))
            			{
                			TextView Info=(TextView) findViewById(R.id.StatusInfoOrder);
                			if (Info!=null) Info.setText(Html.fromHtml(ShowText));
            			}
            			if (result.equals("err_client_not_find"))
            			{
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            			}
            			if (result.equals("err_param"))
            			{
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            			}
            			
        			}
        		}

        		//Получить информацию по моей учетной записи
        		if (data.getString("ActionName").equals("GetMyInfo")==true)
        		{
        			if (msg.arg2==10)
        			{
        				// Every field is saved below even when parsing stops early, so values not
        				// reached are stored as empty strings over the earlier ones.
        				String uuid_org="";
        				String org_name="";
                		String client_name="";
                		String client_lastname="";
                		String email="";
                		String client_phone="";
                		String client_comment="";
            			try
            			{
            				
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				uuid_org=(String) jsonObject.get("uuid_org");
            				org_name=(String) jsonObject.get("org_name");
            				client_name=(String) jsonObject.get("i");
            				client_lastname=(String) jsonObject.get("f");
            				email=(String) jsonObject.get("email");
            				client_phone=(String) jsonObject.get("phone");
            				client_comment=(String) jsonObject.get("comment");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}           			
            			SaveParameter("uuid_org",uuid_org);
            			SaveParameter("org_name",org_name);
            			SaveParameter("client_name", client_name);
            			SaveParameter("client_lastname", client_lastname);
            			SaveParameter("email", email);
            			SaveParameter("client_phone", client_phone);
            			SaveParameter("client_comment", client_comment);
        			}

        		}
        		
        		//Действие авторизации клиента
        		if (data.getString("ActionName").equals("ActivateClientPhone")==true)
        		{
        			if (msg.arg2==10)
        			{
            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				ShowText=(String) jsonObject.get("err_txt");
            				result=(String) jsonObject.get("result");
            				UUID_Tmp=(String) jsonObject.get("UUID_Tmp");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// On success the temporary id is stored, the SMS receiver is registered so
            			// an incoming PIN can fill the PIN field, and the PIN dialog is shown; any
            			// other result, including a failed parse, reopens the phone dialog.
            			if (result.equals("done"))
            			{
            				SaveParameter("UUID_Tmp",UUID_Tmp);
            				ActivateRecivSMS();
            				showDialog(ID_DialogEnterPIN);
            			}
            			else
            			{
            				showDialog(ID_DialogEnterPhone);
            			}
        				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        				//Ошибка соединения с сервером
        				Toast.makeText(MainActivity.this, "Handler Arg1:" + msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show() ; 
        			}

        		}

        		//Действие выхода из учетной записи организации
        		if (data.getString("ActionName").equals("ExitAuth")==true)
        		{
        			// The wait dialog opened by SetDialogExitAuth is removed first, whatever the
        			// reply.
        			removeDialog(ID_WaitExitAuth);
        			if (msg.arg2==10)
        			{
        				// The second read further down runs only when result is "done", which
        				// needs a parsed object, so jsonObject is set by then.
        				jsonObject=null;

            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            			    ShowText=(String) jsonObject.get("err_txt");
            			    result=(String) jsonObject.get("result");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// The reply carries the account values to keep after leaving the
            			// organisation; they replace fio, org_name and uuid_org, then the drawer,
            			// tariffs and account info are refreshed and CheckLoginClient may ask for
            			// a new organisation login.
            			if (result.equals("done"))
            			{
            				
            		        String fio = "";
            		        String org_name = "";
            		        String uuid_org="";

            		        try 
            				{
            					fio=(String) jsonObject.get("fio");
							    org_name=(String) jsonObject.get("org_name");
							    uuid_org=(String) jsonObject.get("uuid_org");
							} catch (JSONException e1) 
							{
								e1.printStackTrace();
							}
            		           
            		        
            				SaveParameter("fio",fio);
            				SaveParameter("org_name",org_name);
            				SaveParameter("uuid_org",uuid_org);
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
                    		//Обновим информацию в меню
                    		mNavigationDrawerFragment.UpdateUserInfo();
            				TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
                    		AddOrderUnit.execute("GetTarrifsInfo");
                			TaskOrderUnit GetMyInfo=new TaskOrderUnit(MainActivity.this,handler);
                			GetMyInfo.execute("GetMyInfo");
                			CheckLoginClient();

            			}
            			else
            			{
            				// Both branches show the server text and call CheckLoginClient; they
            				// differ only in the order of those two calls.
            				if (result.equals("err")) 
            				{
            					Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            					CheckLoginClient();
            					
            				}
            				else
            				{
            					CheckLoginClient();
                    			Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            				}
            			}
        			}
        			else
        			{
        				//Ошибка соединения с сервером
        				Toast.makeText(MainActivity.this, "Handler Arg1:" + msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show() ; 
        			}

        		}

        		//Действие авторизации клиента организации
        		if (data.getString("ActionName").equals("AuthOrgClient")==true)
        		{
        			// Closes the wait dialog shown by SetDialogEnterPasswordClick before the reply
        			// is handled.
        			removeDialog(ID_WaitAuth);
        			if (msg.arg2==10)
        			{

            			jsonObject=null;

            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            			    ShowText=(String) jsonObject.get("err_txt");
            			    result=(String) jsonObject.get("result");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// A successful login stores the organisation and puts the client id under
            			// UUID_Client, the same key the PIN step fills, then refreshes the drawer,
            			// the tariffs and the account info.
            			if (result.equals("done"))
            			{
            				
            		        String fio = "";
            		        String org_name = "";
            		        String uuid_org="";
            		        

            		        try 
            				{
            					fio=(String) jsonObject.get("fio");
							    org_name=(String) jsonObject.get("org_name");
							    uuid_org=(String) jsonObject.get("uuid_org");
								UUID_Tmp=(String) jsonObject.get("uuid");

							} catch (JSONException e1) 
							{
								e1.printStackTrace();
							}
            		           
            		        
            				SaveParameter("fio",fio);
            				SaveParameter("org_name",org_name);
            				SaveParameter("uuid_org",uuid_org);
            				SaveParameter("UUID_Client",UUID_Tmp);
            				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
                    		//Обновим информацию в меню
                    		mNavigationDrawerFragment.UpdateUserInfo();
                			TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
                    		AddOrderUnit.execute("GetTarrifsInfo");
                			TaskOrderUnit GetMyInfo=new TaskOrderUnit(MainActivity.this,handler);
                			GetMyInfo.execute("GetMyInfo");
                			
                            // Registration runs only when checkPlayServices reports Google Play
                            // services as available; otherwise it is skipped with no message to
                            // the user.
                            if (checkPlayServices()) 
                            {
                            	// Start IntentService to register this application with GCM.
                            	Log.d("iTaxi", "Start IntentService to register this application with GCM." );
                            	Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                            	startService(intent);
                            } 
        				}
            			else
            			{
            				if (result.equals("err")) 
            				{
            					// A rejected login reopens the login form.
            					showDialog(ID_DialogEnterPasswordOrg);
            					Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            				}
            				else
            				{
            					Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
            				}
            			}
        			}
        			else
        			{
        				//Ошибка соединения с сервером
        				Toast.makeText(MainActivity.this, "Handler Arg1:" + msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show() ; 
        			}
        		}

        		//Получить информацию по тарифам
        		if (data.getString("ActionName").equals("GetTarrifsInfo")==true)
        		{
        			if (msg.arg2==10)
        			{
           				// Stored exactly as received, without JSON parsing, under TarrifInfo.
           				String HtmlT=data.getString("MessageText");
        				SaveParameter("TarrifInfo",HtmlT);
            			
        			}
        		}
        		
        		
        		//Действие подтверждения PIN клиента
        		if (data.getString("ActionName").equals("ActivateClientPIN")==true)
        		{
        			if (msg.arg2==10)
        			{
            			try
            			{
            				jsonObject = new JSONObject(data.getString("MessageText"));
            				ShowText=(String) jsonObject.get("err_txt");
            				result=(String) jsonObject.get("result");
            				UUID_Tmp=(String) jsonObject.get("uuid");
            			}
            			catch  (JSONException e)
            			{
            				//Ошибка JSON обработчика
            				Log.d("iTaxi", "JSON :"+e.getMessage());
            			}
            			// A confirmed PIN saves the client id and sends the pending order at once,
            			// then records that order in history before the AddNewOrder reply arrives.
            			if (result.equals("done"))
            			{
            				SaveParameter("UUID_Client",UUID_Tmp);
                			AddNewOrder();
                			
                			DBHistoryOrder HistoryOrder=new DBHistoryOrder(MainActivity.this);
                			HistoryOrder.SaveOrder(Order);
                			
                            if (checkPlayServices()) 
                            {
                            	// Start IntentService to register this application with GCM.
                            	Log.d("iTaxi", "Start IntentService to register this application with GCM." );
                            	Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                            	startService(intent);
                            } 

            			}
            			// A wrong PIN reopens the PIN dialog; other failures only show the toast
            			// below.
            			if (result.equals("err_pin"))
            			{
            				showDialog(ID_DialogEnterPIN);
            			}
        				Toast.makeText(MainActivity.this, ShowText, Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        				//Ошибка соединения с сервером
        				Toast.makeText(MainActivity.this, "Handler Arg1:" + msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show() ; 
        			}

        		}


        		
        	}

        	//Текст SMS с PIN
        	if (msg.arg1==4)
        	{
        		// Exceptions here, such as a missing Bundle, are swallowed; the text reaches the
        		// PIN field only once a PIN dialog has been built and set ActivatePINEdit.
        		try
        		{
        			String SMS=msg.getData().getString("MessageText");
        			if (ActivatePINEdit!=null) ActivatePINEdit.setText(SMS);
        		}
        		catch (Exception e)
        		{
        			
        		}
        	}
        	
        	//Показать предварительную стоимость
        	if (msg.arg1==5)
        	{
        		// Recomputes the estimate for the current Order; CalcOrder first moves a past
        		// booking time forward.
        		CalcOrder();
        	}
        	
        }
	};

	/**
	 * Writes one string to the default SharedPreferences; commit writes synchronously on the
	 * calling thread, here the main thread, and its result is not checked.
	 */
	private void SaveParameter(String KEY,String Values)
	{
		
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor Val = sp.edit();
        Val.putString(KEY, Values);
        Val.commit();

		
	}
	
	
	@Override
	protected void onPause() 
	{
	      super.onPause();
	      // onResume binds anew, so this connection is released here
	      if (sConn != null) unbindService(sConn);
	 }
	

	@Override
	protected void onResume() 
	{
		super.onResume();
	    // Binding failures, such as an intent that resolves to no service, are logged and the
	    // history check below still runs.
	    try
	    {
	    	
		         // A new connection object is bound on every resume and released on pause.
		         sConn = new ServiceConnection() 
		         {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) 
					{
						// The reply target is sent as soon as the binding arrives; after that the
						// service can post status messages to IncomingHandler through mMessenger.
						mService= new Messenger(binder);
				         // зарегистрируемся
				    	 try 
				    	 {
				    	 	   Message msg = new Message();
				    	 	   msg.what=65530;
				    	 	   msg.replyTo = mMessenger;	 	   
				    		   mService.send(msg);//отправка сообщения
				    	 } 
				    	 catch (RemoteException e) 
				    	 {
								 Log.e("iTaxi", e.getMessage());
						 }			 
				    
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						
					}
		         };
		         
		         // Flags 0 means bindService does not create the service, so startService is what
		         // lets the connection be delivered; it is called only when the bind call returned
		         // true.
		         if (bindService(new Intent("ru.solrato.nataxi2.scan"), sConn, 0)) 
				 {
					  startService(new Intent("ru.solrato.nataxi2.scan"));
				 }
	    }
		catch (Exception e)
	    {
			 Log.e("iTaxi", e.getMessage());		
	    }
	    
		//Последний незавершенный заказ
		DBHistoryOrder HistoryOrder=new DBHistoryOrder(MainActivity.this);
		// Any unfinished order kept in history becomes Order and the tracking screen opens with
		// request code 5; this check runs on every resume, not only the first.
		TOrder LoadOrder=HistoryOrder.LoadOrder();
		if (LoadOrder!=null)
		{
			Order=LoadOrder;
            Intent intent = new Intent(MainActivity.this, CarGoesToPassenger.class);
            startActivityForResult(intent, 5);
		}
	    
	}

	SmsGetPIN smsReciever = null;

	/**
	 * Called after the server accepts the phone number; the receiver gets the handler so PIN text
	 * from an SMS can be passed back to it.
	 */
	public void ActivateRecivSMS()
	{
		//Активация приемника SMS
		if (smsReciever != null) unregisterReceiver(smsReciever);
		smsReciever = new SmsGetPIN(handler);
		IntentFilter filter = new IntentFilter();
		// 999 stays below SYSTEM_HIGH_PRIORITY (1000), the level application filters must not
		// reach. Each call replaces the receiver of the call before; onDestroy releases the last.
		filter.setPriority(999);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
 		registerReceiver(smsReciever, filter); //регистрация приемника
	}

	@Override
	protected void onDestroy()
	{
		if (smsReciever != null) unregisterReceiver(smsReciever);
		super.onDestroy();
	}

	
	/**
	 * Sends the whole Order with action AddNewOrder; the reply is handled in the AddNewOrder
	 * branch of handler.
	 */
	private void AddNewOrder()
	{
		SendOrder("AddNewOrder");
	}
	
	private void CalcOrder()
	{

		
		// A booking time already in the past moves to the next five-minute mark after now: at
		// 14:37 the minutes become 35 then 40, giving 14:40; at 14:57 they become 55 then 60,
		// which Date rolls over to 15:00. Seconds of the current time are kept.
		if (Order.BookingTime.before(new Date()))
		{
			   Order.BookingTime=new Date();
			   Order.BookingTime.setMinutes((Order.BookingTime.getMinutes()/5)*5);
			   Order.BookingTime.setMinutes(Order.BookingTime.getMinutes()+5);
		}
	    SendOrder("PreCalcOrder");
	}

	/**
	 * Flattens Order into strings for TaskOrderUnit; the values carry no names, so the order of
	 * the arguments is their only key.
	 */
	private void SendOrder(String TypeSend)
	{
		// Requirements are joined with a trailing separator: ["A", "B"] gives "A;B;", and an empty
		// list gives an empty string.
		String EquipList="";
		for(int i = 0; i < Order.OrderRequirements.size(); i++) 
		{
			EquipList+=Order.OrderRequirements.get(i)+";";
		}	
		Log.d("iTaxi","ADD");
		TaskOrderUnit AddOrderUnit=new TaskOrderUnit(this,handler);
		// The booking time is formatted in the device's default time zone and its space replaced
		// with T, giving the form yyyy-MM-ddTHH:mm:ss; coordinates become text through +"", and a
		// fixed "Name" fills the eighth slot.
		AddOrderUnit.execute(TypeSend, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Order.BookingTime).replace(" ","T"), Order.BookingTime_type.toString(),Order.CarClassEconom.toString(),Order.CarClassComfort.toString(),Order.CarClassBusiness.toString(),EquipList,"Name",Order.SourceCountryName,Order.SourceLocalityName,Order.SourceThoroughfareName,Order.SourcePremiseNumber,Order.SourcePorchNumber,Order.SourceLat+"",Order.SourceLon+"",Order.SourceComment,Order.DestinationCountryName,Order.DestinationLocalityName,Order.DestinationThoroughfareName,Order.DestinationPremiseNumber,Order.DestinationPorchNumber,Order.DestinationLat+"",Order.DestinationLon+"",Order.Local_id,Order.DestinationComment,Order.TypePay,Order.CardNum);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled result is dropped before super and before any forwarding.
		if (resultCode ==RESULT_CANCELED) return;

		try
		{
		 
		    super.onActivityResult(requestCode, resultCode, data);
		       // Forwards the result to the fragment named by the top back-stack entry; with an
		       // empty back stack nothing is forwarded, and any failure in the lookup or the call
		       // is only logged.
		       if (getFragmentManager().getBackStackEntryCount() > 0) 
		       {
					FragmentManager.BackStackEntry topEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
					if (topEntry != null) 
					{
						try
						{
							getFragmentManager().getFragment(null, topEntry.getName()).onActivityResult(requestCode, resultCode,data);
						}
						catch (Exception e)
						{
							Log.e("iTaxi", e.getMessage());
						}
					}
		       }
		}
		catch (Exception e)
		{
			Log.e("iTaxi", e.getMessage());
		}
	}

	/**
	 * Last dialog layout inflated by onCreateDialog; each branch overwrites it, so it refers to
	 * whichever dialog was built most recently.
	 */
	public LinearLayout view;
	
    public Boolean RunThread=true;
	

	/**
	 * Pickers of the booking-time dialog, captured when that dialog is built; SetTimePodachi uses
	 * them, so it works only after onCreateDialog has run for ID_DialogTimePodachi.
	 */
	private NumberPicker DayTimePodachi;
	private NumberPicker MinuteBookingTime;
	private NumberPicker HourTimePodachi;
	/**
	 * PIN field of the most recently built PIN dialog; a handler message with arg1 4 writes SMS
	 * text into it.
	 */
	EditText ActivatePINEdit = null;
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		//Диалог выбора времени подачи
		if (id == ID_DialogTimePodachi) 
		{
		      // Both buttons share SetBookingTimeClick, which acts only on the positive one;
		      // picker ranges and values are filled in onPrepareDialog, not here.
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
			  // заголовок
			  adb.setTitle(null);
			  view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_datetime, null);
			  DayTimePodachi=(NumberPicker)view.findViewById(R.id.DayBookingTime);
		      HourTimePodachi=(NumberPicker)view.findViewById(R.id.HourBookingTime);
		      MinuteBookingTime=(NumberPicker)view.findViewById(R.id.MinuteBookingTime);
		      TextView time_dialog_caption = (TextView) view.findViewById(R.id.time_dialog_caption);
		      time_dialog_caption.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
		      time_dialog_caption.setText(getString(R.string.SelTime));
		      time_dialog_caption = (TextView) view.findViewById(R.id.time_dialog_caption1);
		      time_dialog_caption.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
		      time_dialog_caption.setText(getString(R.string.SelTime1));
			  
			  adb.setView(view);
			  // кнопка положительного ответа
			  adb.setPositiveButton(getString(R.string.LabelButton6), SetBookingTimeClick);
			  // кнопка отрицательного ответа
			  adb.setNegativeButton(getString(R.string.LabelButton7), SetBookingTimeClick);
			  // создаем диалог
			  return adb.create();

		} 
		
		//Диалог ввода номера телефона
		if (id == ID_DialogEnterPhone) 
		{
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
		      try
		      {
				  // заголовок
				  adb.setTitle(null);
				  view = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_phone, null);
			      EditText ActivatePhoneEdit=(EditText)view.findViewById(R.id.activate_phone_text);	 
			      EditText region_phone=(EditText)view.findViewById(R.id.region_phone);	 
			      EditText name_passengers=(EditText)view.findViewById(R.id.name_passengers);	 
			      
				  // The resource country is the fallback when there is no TelephonyManager or the
				  // network reports no country; it then picks the dialing prefix, "ru" giving +7,
				  // "by" +375 and "tn" +216, while any other code leaves the field as the layout
				  // has it.
				  String CountryIso=getResources().getString(R.string.Country);
				  TelephonyManager telephonyManager = ( TelephonyManager ) this.getSystemService(Context.TELEPHONY_SERVICE);
				  if (telephonyManager!=null)
				  {
					  CountryIso=telephonyManager.getNetworkCountryIso();
				  }
				  if (CountryIso.isEmpty()) CountryIso=getResources().getString(R.string.Country);
				  
			      if (CountryIso.equals("ru"))
			      {
			    	  region_phone.setText("+7");
			      }
			      if (CountryIso.equals("by"))
			      {
			    	  region_phone.setText("+375");
			      }
			      if (CountryIso.equals("tn"))
			      {
			    	  region_phone.setText("+216");
			      }
				  
			      String UserPhone="";
				  try
				  {
					  // The line number is read only when the network reports a country; a null
					  // manager throws here, is caught, and leaves the number empty.
					  if (telephonyManager.getNetworkCountryIso().isEmpty()==false)
					  {
						  UserPhone=telephonyManager.getLine1Number(); 
					  }
				  }
				  catch (NullPointerException ex)
				  {
					  UserPhone = "";
					  Log.e("iTaxi",ex.getMessage());
				  }
 
				  if (UserPhone.isEmpty()) UserPhone = "";

				  // Longer than five characters prefills the number: "+" is removed, then the
				  // three code digits for "by" and "tn" and one otherwise, so "+7" followed by ten
				  // digits leaves the ten digits. Focus then moves to the name field.
				  if (UserPhone.length()>5)
				  {
					  UserPhone=UserPhone.replace("+","");
					  if (CountryIso.equals("by") || CountryIso.equals("tn"))
					  {
						  UserPhone=UserPhone.substring(3);
					  }
					  else
					  {
						  UserPhone=UserPhone.substring(1);
					  }
					  ActivatePhoneEdit.setText(UserPhone);
					  name_passengers.requestFocus();
					  
				  }
				  else
				  {
					 ActivatePhoneEdit.requestFocus();
				  }
			      
			  
		      }
		      catch (Exception e)
		      {
		    	  // Any other failure while prefilling is logged and the dialog is still built
		    	  // around the inflated view.
		    	  Log.e("iTaxi", "Ошибка ID_DialogEnterPhone:"+e.getMessage());	
		      }
			  adb.setView(view);
			  // кнопка положительного ответа
			  adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogEnterPhoneClick);
			  // кнопка отрицательного ответа
			  adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogEnterPhoneClick);
			  // создаем диалог
			  return adb.create();

		}

		//Диалог ввода PIN
		if (id == ID_DialogEnterPIN) 
		{
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
			  // заголовок
			  adb.setTitle(null);
			  view = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_pin, null);
		      ActivatePINEdit=(EditText)view.findViewById(R.id.activate_pin_text);	 
			  adb.setView(view);
			  // кнопка положительного ответа
			  adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogEnterPINClick);
			  // кнопка отрицательного ответа
			  adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogEnterPINClick);
			  // создаем диалог
			  return adb.create();

		}
		
		//Диалог авторизации организации
		if (id == ID_DialogEnterPasswordOrg) 
		{
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
		      // заголовок
			  adb.setTitle(getString(R.string.InfoMessage20));
			 
			 view = (LinearLayout) getLayoutInflater().inflate(R.layout.form_auth_client, null);
			 adb.setView(view);


			  // кнопка положительного ответа
			  adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogEnterPasswordClick);
			  // кнопка отрицательного ответа только если разрешен вход без организации
			  if (Integer.parseInt(getString(R.string.OnlyOrg))==1) 
			  {
				  // With OnlyOrg set to 1 the login form has no negative button and Back cannot
				  // dismiss it, so the user has to log in.
				  adb.setCancelable(false);
			  }
			  else
			  {
				  adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogEnterPasswordClick);
			  }
			  // создаем диалог
			  return adb.create();

		}
		
		//Ожидание авторизации
		if (id == ID_WaitAuth) 
		{
		      // Progress dialogs are closed by removeDialog in the AuthOrgClient and ExitAuth
		      // branches of handler.
		      ProgressDialog pd = new ProgressDialog(this);
			  pd.setMessage(getString(R.string.InfoMessage21));
			  return pd; 

		}
		
		
		//Диалог выхода из учетной записи
		if (id == ID_DialogExitAuth) 
		{
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
			  // заголовок
			  adb.setTitle(getString(R.string.InfoMessage24));
			  adb.setMessage(getString(R.string.InfoMessage25));
			  // кнопка положительного ответа
			  adb.setPositiveButton(getString(R.string.LabelButton6), SetDialogExitAuth);
			  // кнопка отрицательного ответа
			  adb.setNegativeButton(getString(R.string.LabelButton7), SetDialogExitAuth);
			  // создаем диалог
			  return adb.create();

		}

		//Ожидание выхода из учетной записи
		if (id == ID_WaitExitAuth) 
		{
			  ProgressDialog pd = new ProgressDialog(this);
			  pd.setMessage(getString(R.string.InfoMessage26));
			  return pd; 
		}

		//ID_ActivateGPS
		if (id == ID_ActivateGPS) 
		{
			
			
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
			  // заголовок
			  adb.setTitle(null);
			  view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_activate_gps, null);
 
			  adb.setView(view);
			  
			  // кнопка положительного ответа
			  adb.setCancelable(false);
			  // Location settings open, and the login check that onCreate left out in this case
			  // runs at once, without waiting for the user to turn GPS on.
			  adb.setPositiveButton(getString(R.string.InfoMessage37), new DialogInterface.OnClickListener() 
			  {
			      @Override
			      public void onClick(DialogInterface dialog, int which) 
			      {
						removeDialog(ID_ActivateGPS);
						Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(intent);
						CheckLoginClient();
			      }
			  });


			  return adb.create(); 

		}

		//Выбор типа оплаты
		if (id == ID_ShowTypePay) 
		{
		      AlertDialog.Builder adb = new AlertDialog.Builder(this);
			  // заголовок
			  adb.setTitle(R.string.MainMenuTypePay);
			  String[] ListStrdata;  
			  // The card list is reloaded from DBHistoryOrder each time the dialog is built;
			  // removeDialog in the click handler makes the next showing rebuild it.
			  ItemClientCardList.clear();
			  DBHistoryOrder HistoryOrder=new DBHistoryOrder(this);
			  HistoryOrder.LoadCreditCard(ItemClientCardList);
			  // Entry 0 is cash; with cards, entry i+1 shows card i, so two cards give three
			  // entries; with no cards, entry 1 opens card management instead.
			  if (ItemClientCardList.size()!=0)
			  {
				  ListStrdata = new String[ItemClientCardList.size()+1];
				  ListStrdata[0] = getString(R.string.TypePayCash);
				  for (int i = 0 ;i<ItemClientCardList.size();i++)
				  {
					  itemClientCard=ItemClientCardList.get(i);
					  ListStrdata[i+1] = itemClientCard.TextInfo+" ["+itemClientCard.Type+"]";
				  }
			  }
			  else
			  {
				  ListStrdata = new String[]{getString(R.string.TypePayCash),getString(R.string.AddCreditCardButton)};
			  }					  
			  adb.setItems(ListStrdata, new DialogInterface.OnClickListener() 
			  {
			      @Override
			      public void onClick(DialogInterface dialog, int which) 
			      {
						removeDialog(ID_ShowTypePay);	
						if (ItemClientCardList.size()==0)
						{
							if (which==0) 
							{
							 Order.TypePay="cash";
							 Order.TxtCardNum = "";
							 Order.CardNum="";
							}
							else
							{
							   Intent intent = new Intent(MainActivity.this, FormListCreditCard.class);
							   startActivity(intent);
							}
						}
						else
						{
							if (which==0) 
							{
							 Order.TypePay="cash";
							 Order.TxtCardNum = "";
							 Order.CardNum="";
							}
							else
							{
								// which-1 maps the list position back to the card: tapping entry 2
								// picks card index 1, whose UUID goes into Order.CardNum.
								itemClientCard=ItemClientCardList.get(which-1);
								Order.TypePay="card";
								Order.TxtCardNum = itemClientCard.TextInfo+" ["+itemClientCard.Type+"]";
								Order.CardNum=itemClientCard.UUID;
							}
						}
						// Relies on fragAddNewOrder having been set by NextOrderStep before this
						// dialog is used.
						FragmentAddNewOrder fragment=(FragmentAddNewOrder) fragAddNewOrder;
						fragment.UpdateOrderInfo();
			      }
			  });
  			  adb.setCancelable(false);
			  return adb.create();

		}

		
		return null;
	}


	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		// Fills the booking-time pickers on every showing; each range is set before its labels
		// because NumberPicker rejects a label array shorter than its range.
		if (id == ID_DialogTimePodachi) 
		{
			String[] Hour={"00","01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23"};
			String[] Minute={"00","05","10","15","20","25","30","35","40","45","50","55"};
			
			NumberPicker lvMain =(NumberPicker)dialog.getWindow().findViewById(R.id.DayBookingTime);
			lvMain.setMinValue(0);
			// Seven day entries: index 0 has a fixed label for today and 1 to 6 show the following
			// dates, each made by adding one day to Now, which Date carries across month ends.
			lvMain.setMaxValue(6);
			SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMMM");
			Date Now = new Date();
			String[] DayOrder=new String[7];
			DayOrder[0]="Сегодня";
			
			Now.setDate(Now.getDate()+1);
			DayOrder[1]=sdf.format(Now);
			Now.setDate(Now.getDate()+1);
			DayOrder[2]=sdf.format(Now);
			Now.setDate(Now.getDate()+1);
			DayOrder[3]=sdf.format(Now);
			Now.setDate(Now.getDate()+1);
			DayOrder[4]=sdf.format(Now);
			Now.setDate(Now.getDate()+1);
			DayOrder[5]=sdf.format(Now);
			Now.setDate(Now.getDate()+1);
			DayOrder[6]=sdf.format(Now);
			lvMain.setDisplayedValues(DayOrder);
			lvMain.setOnValueChangedListener(DayChangedListener);
			lvMain.setWrapSelectorWheel(false);
			lvMain.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			
			lvMain =(NumberPicker)dialog.getWindow().findViewById(R.id.HourBookingTime);
			lvMain.setMinValue(0);
			lvMain.setMaxValue(23);
			lvMain.setDisplayedValues(Hour);
			lvMain.setWrapSelectorWheel(false);
			lvMain.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			
			lvMain =(NumberPicker)dialog.getWindow().findViewById(R.id.MinuteBookingTime);
			lvMain.setMinValue(0);
			// Twelve five-minute steps, so picker value v stands for v*5 minutes.
			lvMain.setMaxValue(11);
			lvMain.setDisplayedValues(Minute);
			lvMain.setWrapSelectorWheel(false);
			lvMain.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			
			
			((CheckBox)dialog.getWindow().findViewById(R.id.NearestTime)).setChecked(Order.BookingTime_type);
			// Moves the current Order booking time into the pickers after their ranges exist.
			SetTimePodachi(Order.BookingTime);
			
		}
	}
	
	/**
	 * Attached to the day picker but does nothing on change; the picker values are read only when
	 * the positive button is pressed.
	 */
	NumberPicker.OnValueChangeListener DayChangedListener = new NumberPicker.OnValueChangeListener() 
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
		{
		}
	};
	NumberPicker.OnValueChangeListener HourChangedListener = new NumberPicker.OnValueChangeListener() 
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
		{
		}
	};
	NumberPicker.OnValueChangeListener MinuteChangedListener = new NumberPicker.OnValueChangeListener() 
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
		{
		}
	};
	
	private String GetTextBookingTime()
	{
		// Label for the booking-time button: weekday, day, month name and HH:mm in the device
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMMM HH:mm");
		return sdf.format(Order.BookingTime);		
	}
	private void SetTimePodachi(Date SetTime)
	{
		
	       Date Now=new Date();
	       
	       int CountDay=0;
	       // Counts days from today until the weekday matches, so a booking two weekdays ahead
	       // gives 2; since only weekdays are compared, the count stays within 0 to 6 and fits the
	       // seven-entry day picker.
	       while (Now.getDay()!=SetTime.getDay())
	       {
	    	   Now.setDate(Now.getDate()+1);
	    	   CountDay=CountDay+1;
	       }
	       DayTimePodachi.setValue(CountDay);
	       HourTimePodachi.setValue(SetTime.getHours());
	       // Minutes map back to a five-minute index by integer division: 37 gives 7, shown as
	       // "35".
	       MinuteBookingTime.setValue(SetTime.getMinutes()/5);
	       
	}

	/**
	 * Swaps the start-location fragment for a new order fragment tagged AddNewOrder, removing the
	 * map fragment first when present, then asks for an estimate. The transactions are committed
	 * separately and run in commit order; fragAddNewOrder set here is later cast by the
	 * booking-time and payment listeners.
	 */
	public void NextOrderStep(int NextStep)
	{
		FragmentManager fragmentManager = getFragmentManager();
		fragAddNewOrder = new FragmentAddNewOrder();
		if (fragmentManager.findFragmentById(R.id.map)!=null)
		{
			fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.map)).commit();
		}
		fragmentManager.beginTransaction().replace(R.id.container,fragAddNewOrder, "AddNewOrder").commit();
		fragmentManager.beginTransaction().remove(StartLocation).commit();
		CalcOrder();
	}

	DialogInterface.OnClickListener SetBookingTimeClick              = new DialogInterface.OnClickListener() 
	{
	      public void onClick(DialogInterface dialog, int which) 
	      {
	          switch (which)
	          {
	            // положительная кнопка
	            case Dialog.BUTTON_POSITIVE:
	            {
	               Dialog d=(Dialog)dialog;
	               NumberPicker lvMain =(NumberPicker)d.getWindow().findViewById(R.id.DayBookingTime);
	               Date Now=new Date();
	               Calendar currentDate = Calendar.getInstance();
	               // Builds the time from today plus the day offset, the picked hour and the
	               // minute step, with seconds zeroed: day 1, hour 9 and minute index 3 give
	               // tomorrow at 09:15:00.
	               Now.setDate(Now.getDate()+lvMain.getValue());
	               Now.setSeconds(0);
	                               
	               lvMain =(NumberPicker)d.getWindow().findViewById(R.id.HourBookingTime);
	               Now.setHours(new Integer(lvMain.getValue()));
	               
	               lvMain =(NumberPicker)d.getWindow().findViewById(R.id.MinuteBookingTime);
	               Now.setMinutes(new Integer(lvMain.getValue())*5);
	               
	               Order.BookingTime=Now;
	               
	               Order.BookingTime_type=((CheckBox)d.getWindow().findViewById(R.id.NearestTime)).isChecked();
	               
	   			   FragmentAddNewOrder fragment=(FragmentAddNewOrder) fragAddNewOrder;
	   			   // The third entry of the order fragment's button list shows the booking time;
	   			   // its icon follows the nearest-time check box, and the adapter is told to
	   			   // redraw before a new estimate is requested.
	   			   fragment.MainButtonList.get(2).Label=GetTextBookingTime();
	   			   if (Order.BookingTime_type) 
	   			   {
	   				fragment.MainButtonList.get(2).image=R.drawable.fastergreen;
	   			   }
	   			   else
	   			   {
	   				fragment.MainButtonList.get(2).image=R.drawable.whengreen;
	   			   }
	    	       fragment.boxAdapter.notifyDataSetChanged();
	    	   	   CalcOrder();		            
	               break;
	            }
	            case Dialog.BUTTON_NEUTRAL:
	               break;
	            case Dialog.BUTTON_NEGATIVE:
	               break;
	            }
	          }
	};
	
	DialogInterface.OnClickListener SetDialogEnterPhoneClick              = new DialogInterface.OnClickListener() 
	{
	      public void onClick(DialogInterface dialog, int which) 
	      {
	          switch (which)
	          {
	            // положительная кнопка
	            case Dialog.BUTTON_POSITIVE:
	            {
	            	Dialog d=(Dialog)dialog;
	            	EditText activate_phone_text=(EditText) d.getWindow().findViewById(R.id.activate_phone_text);
	            	EditText name_passengers=(EditText) d.getWindow().findViewById(R.id.name_passengers);
	            	EditText region_phone=(EditText) d.getWindow().findViewById(R.id.region_phone);
	      			TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
	      			// The full number is the prefix field followed by the typed digits, for
	      			// example "+375" and then the local digits, with the name as the third
	      			// argument; the PIN dialog opens at once, before the server replies.
	      			AddOrderUnit.execute("ActivateClientPhone",region_phone.getText().toString()+activate_phone_text.getText().toString(),name_passengers.getText().toString());
	      			showDialog(ID_DialogEnterPIN);
	               break;
	            }
	            case Dialog.BUTTON_NEUTRAL:
	            	removeDialog(ID_DialogEnterPhone);   
	            	break;
	            case Dialog.BUTTON_NEGATIVE:
	            	// Removing the dialog on cancel makes the next showing rebuild it and run the
	            	// number prefill again.
	            	removeDialog(ID_DialogEnterPhone);   
	               break;
	            }
	          }
	};
	
	
	DialogInterface.OnClickListener SetDialogEnterPINClick              = new DialogInterface.OnClickListener() 
	{
	      public void onClick(DialogInterface dialog, int which) 
	      {
	          switch (which)
	          {
	            // положительная кнопка
	            case Dialog.BUTTON_POSITIVE:
	            {
	            	Dialog d=(Dialog)dialog;
	            	EditText activate_pin_text=(EditText) d.getWindow().findViewById(R.id.activate_pin_text);	 
 	      			TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
	      			// Sends the typed PIN; the ActivateClientPIN branch of handler reopens this
	      			// dialog when the server answers err_pin.
	      			AddOrderUnit.execute("ActivateClientPIN",activate_pin_text.getText().toString());
	               break;
	            }
	            case Dialog.BUTTON_NEUTRAL:
	            	removeDialog(ID_DialogEnterPIN);   
	            	break;
	            case Dialog.BUTTON_NEGATIVE:
	            	removeDialog(ID_DialogEnterPIN);   
	               break;
	            }
	          }
	};

	
	//Авторизация клиента организации
	DialogInterface.OnClickListener SetDialogEnterPasswordClick              = new DialogInterface.OnClickListener() 
	{
	      public void onClick(DialogInterface dialog, int which) 
	      {
	          switch (which)
	          {
	            // положительная кнопка
	            case Dialog.BUTTON_POSITIVE:
	            {
	            	Dialog d=(Dialog)dialog;
	            	EditText login_user=(EditText) d.getWindow().findViewById(R.id.login_user);
	            	EditText password_user=(EditText) d.getWindow().findViewById(R.id.password_user);
	      			TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
	      			// The wait dialog shown here is closed by the AuthOrgClient branch of handler
	      			// when the reply arrives.
	      			AddOrderUnit.execute("AuthOrgClient",login_user.getText().toString(),password_user.getText().toString());
	      			showDialog(ID_WaitAuth);	 
	      			
	               break;
	            }
	            case Dialog.BUTTON_NEUTRAL:
	            	removeDialog(ID_DialogEnterPasswordOrg);
	               break;
	            case Dialog.BUTTON_NEGATIVE:
	            	removeDialog(ID_DialogEnterPasswordOrg);
	               break;
	            }
	          }
	};
	
	
	//Выход из учетной записи организации
	DialogInterface.OnClickListener SetDialogExitAuth              = new DialogInterface.OnClickListener() 
	{
	      public void onClick(DialogInterface dialog, int which) 
	      {
	          switch (which)
	          {
	            // положительная кнопка
	            case Dialog.BUTTON_POSITIVE:
	            {
	      			TaskOrderUnit AddOrderUnit=new TaskOrderUnit(MainActivity.this,handler);
	      			// Same pattern as login: the wait dialog stays until the ExitAuth branch of
	      			// handler removes it.
	      			AddOrderUnit.execute("ExitAuth");
	      			showDialog(ID_WaitExitAuth);	      			
	               break;
	            }
	            case Dialog.BUTTON_NEUTRAL:
	            	removeDialog(ID_DialogExitAuth);
	               break;
	            case Dialog.BUTTON_NEGATIVE:
	            	removeDialog(ID_DialogExitAuth);
	            	break;
	            }
	          }
	};
	//---------------------------------------
    
	private class IncomingHandler extends Handler 
	{
		/**
		 * Handles messages the bound service sends to mMessenger; only UpdateInternetStatus under
		 * arg1 3 is used. The HTML text goes to the status line and the map street label only when
		 * arg2 differs from the last value: starting from 1, a first message with arg2 1 changes
		 * nothing, 1 then 0 updates once, and a repeated 0 does not.
		 */
		public void handleMessage(Message msg) 
		{
	            Bundle data=msg.getData();
	            try
	            {
	        		if ((msg.arg1==3) && (data.getString("ActionName").equals("UpdateInternetStatus")==true))
	        		{    
	        			
	     				if (LastUpdateInternetStatus!=msg.arg2) 
	     				{
		    				TextView Info=(TextView) findViewById(R.id.StatusInfoOrder);
		    				if (Info!=null) Info.setText(Html.fromHtml(data.getString("MessageText")));
		    				Info=(TextView) findViewById(R.id.street_find_on_map);
		    				if (Info!=null) Info.setText(Html.fromHtml(data.getString("MessageText")));
	     				}
						// Recorded even when no view was found, so each change is acted on only
						// once.
						LastUpdateInternetStatus=msg.arg2;
	        		}
				}
				catch (Exception e)
	            {
	            	Log.e("iTaxi", e.getMessage());
	    		}
	            
	            
	        
		}
	}	
	
	
/**
 * Action-mode callback that lets a mode start but adds no items and handles no clicks.
 */
private ActionMode.Callback callback = new ActionMode.Callback()
{
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }
};

	//--------------------------------------	
	Messenger mService = null;
	ServiceConnection sConn = null;
    /**
     * Built with the activity on the main thread, so IncomingHandler runs there;
     * onServiceConnected hands it to the service as replyTo.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
	//---------------------------------------

    int btn=0;
    /**
     * Cards shown by the payment dialog, cleared and reloaded each time that dialog is built;
     * itemClientCard is the last card read from it.
     */
    public  ArrayList<ItemClientCard> ItemClientCardList = new ArrayList<ItemClientCard>();
   
    public ItemClientCard itemClientCard=null;

    /**
     * StartLocation and fragAddNewOrder hold the fragments last put into the container;
     * NextOrderStep and onBackPressed swap them.
     */
    Fragment StartLocation=null;
    int LastUpdateInternetStatus=1;
    Fragment fragAddNewOrder=null;

	 private NavigationDrawerFragment mNavigationDrawerFragment;
	 private CharSequence mTitle;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		try
		{
			setContentView(R.layout.activity_main);
		}
		catch (Exception e)
		{
			Log.e("iTaxi", e.getMessage());
		}
	 
        // The drawer fragment comes from the inflated layout, so setUp depends on setContentView
        // having succeeded.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
	
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));    
        FragmentManager fragmentManager = getFragmentManager();
        StartLocation =new FragmentStartLocation();
        fragmentManager.beginTransaction().replace(R.id.container,StartLocation, "StartLocation").commit();
        
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		
		//Активация сервиса локации

		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) 
		{
			// With GPS off, the login check is left to the GPS dialog's button; otherwise it runs
			// right away.
			showDialog(ID_ActivateGPS);
		}
		else
		{
			CheckLoginClient();
		}
		
	}

	private void CheckLoginClient()
	{
		// OnlyOrg is a string resource parsed as an integer; only the value 1 makes a stored
		// uuid_org mandatory, and an empty one brings up the login form.
		if (Integer.parseInt(getString(R.string.OnlyOrg))==1)
		{
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String uuid_org = sp.getString("uuid_org", "");
			if (uuid_org.equals(""))
			{
			    //Выведем запрос имя и пароль и авторизация 
				showDialog(ID_DialogEnterPasswordOrg);
			}
		}
	}
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		// Positions 1 to 6 open screens or the login toggle; any other position does nothing here.
		if (position==1)
		{
			//Кредитные карты
			Intent intent = new Intent(MainActivity.this, FormListCreditCard.class);
			startActivity(intent);
		}
		
		if (position==2)
		{
			//Мой профиль
			Intent intent = new Intent(MainActivity.this, FormMyProfile.class);
			startActivity(intent);
			
		}
		
		//История заказов
		if (position==3)
		{
			Intent intent = new Intent(MainActivity.this, FormHistoryOrders.class);
			startActivity(intent);
			
		}
		
		//Вход или выход из учетной записи организации
		if (position==4)
		{
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String uuid_org = sp.getString("uuid_org", "");
			// Position 4 toggles: without a stored uuid_org it offers the organisation login,
			// otherwise it asks before logging out.
			if (uuid_org.equals(""))
			{
			    //Выведем запрос имя и пароль и авторизация
				showDialog(ID_DialogEnterPasswordOrg);
			}
			else
			{
			    //Задать вопрос Вы действительно хотите :  
				showDialog(ID_DialogExitAuth);
			}

		}

		if (position==5)
		{
			Intent intent = new Intent(MainActivity.this, ConfigForm.class);
			startActivity(intent);			
		}

		if (position==6)
		{
			Intent intent = new Intent(MainActivity.this, AboutProgram.class);
			startActivity(intent);
			
		}
    	
	}

	public void onSectionAttached(int number) {
	}

	/**
	 * Shows the title captured in onCreate while the drawer is closed.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
	  // Обрабатываем выбор определенного пункта
	  int id = item.getItemId();
	 
	  if (id == R.id.tarif_info)
	  {
		  Intent intent = new Intent(MainActivity.this, FormViewTarrifs.class);
		  startActivity(intent);
		  return true;
	  }
	  return super.onOptionsItemSelected(item);
	 }
	
	final int MENU_ID = Menu.FIRST;
    
	@Override 
	public void onBackPressed()
	{
       // Closing the drawer counts as a first Back press, so another press within two seconds goes
       // on to the exit check.
       if (mNavigationDrawerFragment.isDrawerOpen())
     	{
    		mNavigationDrawerFragment.closeDrawer();
     		back_pressed = System.currentTimeMillis();
    	  	return;    
       	}
		
		
		//Возврат в окно выбора точки 
		if (first_screen+400<System.currentTimeMillis())
		{
			// Back on the order fragment returns to a new start-location fragment instead of
			// leaving; within 400 ms after such a return this step is skipped and the exit check
			// decides.
			try
			{
				if (getFragmentManager().findFragmentByTag("AddNewOrder")!=null)
				{
					FragmentManager fragmentManager=getFragmentManager();
					StartLocation =new FragmentStartLocation();
					fragmentManager.beginTransaction().replace(R.id.container,StartLocation, "StartLocation").commit();
					first_screen=System.currentTimeMillis();
					return;
				}
			}
			catch (Exception e)
			{
				Log.d("iTaxi","FName Ошибка "+e.getMessage());
			}
		}
	
		
		
    	// Two presses less than 2000 ms apart exit: presses at t and t+1500 finish the activity,
    	// while t and t+2500 show the toast again. After finishing, Order is reloaded from
    	// history, and the service is stopped and the process killed only when no unfinished order
    	// is found; otherwise neither happens.
    	if (back_pressed+2000>System.currentTimeMillis())
    	{
    	   super.onBackPressed();
	   	   DBHistoryOrder HistoryOrder=new DBHistoryOrder(this);
		   Order=HistoryOrder.LoadOrder();
			
	   	   if (Order==null)
		   {
				// Отключаем сервис
	    	   try
	    	   {
	    		   stopService(new Intent("ru.solrato.nataxi2.scan"));
	    	   }
	    	   catch (Exception e)
				{
					Log.d("iTaxi", "JSON :"+e.getMessage());
				}
			
	    	   android.os.Process.killProcess(android.os.Process.myPid());
           }
    	}
    	else
    	{
    		Toast.makeText(getBaseContext(),getString(R.string.InfoMessage1), Toast.LENGTH_SHORT).show();
    	}
		// Updated on every path that gets here, including after finishing, so the next press is
		// timed from this one.
		back_pressed = System.currentTimeMillis();
		
  }    
    
   
   /**
    * Returns true only for ConnectionResult.SUCCESS and false for any other status; for statuses
    * that are not user-resolvable a line is also logged.
    */
   private boolean checkPlayServices() 
   {
	   GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
       int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
       if (resultCode != ConnectionResult.SUCCESS) 
       {
           if (!apiAvailability.isUserResolvableError(resultCode)) 
           {
               Log.d("iTaxi", "This device is not supported.");
           }
           return false;
       }
       return true;
   }

		   

}
