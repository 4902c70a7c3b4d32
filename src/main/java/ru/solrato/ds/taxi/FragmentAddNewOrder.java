/*
 * Builds the taxi order form: a five-row list (pickup, destination, time, car class with extras,
 * payment) plus a submit button. Every row reads and writes the shared Order object held by the
 * hosting MainActivity. Row taps open address and equipment pickers, and onActivityResult copies
 * their results into that Order before refreshing the labels and requesting a price estimate.
 * Replies for submitting, estimating, cancelling and the phone and PIN confirmation steps arrive
 * at one handler, keyed by an ActionName string. onAttach must run first, because every path casts
 * the stored activity to MainActivity.
 */
package ru.solrato.ds.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAddNewOrder extends Fragment {
		/**
		 * Hosting activity, set in onAttach; every use casts it to MainActivity to reach the
		 * shared Order.
		 */
		Activity main;
		View rootView = null;
		/**
		 * Row models in fixed positions 0 to 4; the click listener and UpdateOrderInfo both
		 * address rows by these indexes, so any reordering of the adds in onCreateView must be
		 * mirrored there.
		 */
		public ArrayList<MainButtonInfo> MainButtonList = new ArrayList<MainButtonInfo>();
		public mMainMenuButton boxAdapter;
		
		///Обработчик сообщений
		private final Handler handler = new Handler()
		{
			// The no-argument Handler binds to the looper of the thread that creates the fragment,
			// so replies are handled there. arg1 3 carries a bundle with ActionName and
			// MessageText, and arg2 10 means MessageText holds a JSON reply; arg1 5 only triggers
			// a new estimate.
			@Override
			public void handleMessage(Message msg) 
			{
				if (msg.arg1 == 3)
				{
					JSONObject jsonObject;
					String ShowText = "";
					// Stays empty when parsing fails before result is read, so none of the result
					// branches fire.
					String result = "";
					String UUID_Tmp = "";					
					Bundle bundle = msg.getData();
					if(bundle == null) 
					       return;	
					
					if ( bundle.getString("ActionName").equals("AddNewOrder") )
					{
						if (msg.arg2 == 10)
						{

							try 
							{
								// JSONObject.get throws on a missing key, so fields read before
								// the failing one keep their values: a reply with result and
								// err_txt but no uuid still reaches the done branch.
								jsonObject = new JSONObject(bundle.getString("MessageText"));
								 result = (String) jsonObject.get("result");
								 ShowText = (String) jsonObject.get("err_txt");
								 ((MainActivity) main).Order.UUID_ID = (String) jsonObject.get("uuid");
								 Log.e("iTaxi","UUID:"+((MainActivity) main).Order.UUID_ID);								 	
							 }
						    catch (JSONException e) 
							 {
						    	 Log.d("iTaxi", "JSON :" + e.getMessage());
							 }
	    				if (result.equals("done"))
		    			{
							// On success the stored history is replaced by this order and the
							// tracking screen opens with request 5. A fresh TOrder is installed
							// right away; since the launch is asynchronous, the reset happens
							// before that screen returns.
							DBHistoryOrder HistoryOrder = new DBHistoryOrder(main);
							HistoryOrder.DeleteOrder("");
							HistoryOrder.SaveOrder(((MainActivity) main).Order);
		    				Intent intent = new Intent(main, CarGoesToPassenger.class);
		    				startActivityForResult(intent, 5);
		    				((MainActivity) main).Order = new TOrder();
		    			}
						if (result.equals("err_client_not_find"))
		    			{
							// Unknown client: the activity shows the phone dialog, and the
							// ActivateClientPhone and ActivateClientPIN replies below carry this
							// flow on until the order is resubmitted.
							main.showDialog(ID_DialogEnterPhone);
							Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();							
		    			}
						if (result.equals("err_param"))
		    			{
							Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();							
		    			}						
						}
					else
					{
						// Not a JSON reply: the raw handler values are shown for diagnosis.
						Toast.makeText(main, 
								"Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
					// Re-enables the submit button disabled in its click listener, whatever the
					// reply was, so a failed submission can be retried.
					Button Btn = (Button) rootView.findViewById(R.id.add_card_button);
					Btn.setEnabled(true);
				}
				//Отмена заказа
				if ( bundle.getString("ActionName").equals("CancelOrder") )
				{
					if (msg.arg2 == 10)
					{

						((MainActivity) main).Order = new TOrder();
						// The order was already reset above, so it is discarded even when err_txt
						// is missing, in which case the toast is empty.
						try 
						{
							jsonObject = new JSONObject(bundle.getString("MessageText"));
							 ShowText = (String) jsonObject.get("err_txt");
						 }
					    catch (JSONException e) 
						 {
					    	 Log.d("iTaxi", "JSON :" + e.getMessage());
						 }
					    Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();
						}					
				}
				//Получим список доступного оборудования
				if ( bundle.getString("ActionName").equals("GetEquip") )
				{
					if (msg.arg2 == 10)
					{
						int i=0;
						}
				}
				//PreCalcOrder
				if ( bundle.getString("ActionName").equals("PreCalcOrder") )
				{
					if (msg.arg2 == 10)
					{
						
						try 
						{
							// Estimates also overwrite the order's UUID_ID with the server value.
							jsonObject = new JSONObject(bundle.getString("MessageText"));
							 result = (String) jsonObject.get("result");
							 ShowText = (String) jsonObject.get("err_txt");
							 ((MainActivity) main).Order.UUID_ID= (String) jsonObject.get("uuid");
							 Log.e("iTaxi","UUID:"+((MainActivity) main).Order.UUID_ID);
						 }
					    catch (JSONException e) 
						 {
					    	 Log.d("iTaxi", "JSON :" + e.getMessage());
						 }
    				if (result.equals("done"))
	    			{
	    				TextView StatusInfo = (TextView) rootView.findViewById(R.id.StatusInfoOrder);
	    				// err_txt is rendered as HTML into the status line; the failure branches
	    				// below only toast and leave the previous status text in place.
	    				StatusInfo.setText(Html.fromHtml(ShowText));
	    			}
					if (result.equals("err_client_not_find"))
	    			{
						Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();							
	    			}					
					if (result.equals("err_param"))
	    			{
						Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();							
	    			}						
					}
				}	
				//ActivateClientPhone
				if ( bundle.getString("ActionName").equals("ActivateClientPhone") )
				{
					
					if (msg.arg2 == 10)
					{
						try 
						{
							// Here err_txt is read before result, so a reply missing err_txt
							// leaves result empty and only an empty toast follows.
							jsonObject = new JSONObject(bundle.getString("MessageText"));								
							 ShowText = (String) jsonObject.get("err_txt");
							 result = (String) jsonObject.get("result");
							 UUID_Tmp = (String) jsonObject.get("UUID_Tmp");
						 }
					    catch (JSONException e) 
						 {
					    	 Log.d("iTaxi", "JSON :" + e.getMessage());
						 }
						if (result.equals("done"))
		    			{
							// The temporary id is stored in default preferences under UUID_Tmp
							// before SMS receiving is switched on and the PIN dialog is opened.
							SaveParameter("UUID_Tmp", UUID_Tmp);
							((MainActivity) main).ActivateRecivSMS();
							((MainActivity) main).showDialog(ID_DialogEnterPIN);
		    			}
						Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();
						}
					
					else
					{
						Toast.makeText(main, 
								"Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}
				
				if ( bundle.getString("ActionName").equals("ActivateClientPIN") )
				{	
					if (msg.arg2 == 10)
					{
						try 
						{
							jsonObject = new JSONObject(bundle.getString("MessageText"));								
							 ShowText = (String) jsonObject.get("err_txt");
							 result = (String) jsonObject.get("result");
							 // The PIN reply's uuid becomes the stored client id.
							 UUID_Tmp = (String) jsonObject.get("uuid");							 
						 }
					    catch (JSONException e) 
						 {
					    	 Log.d("iTaxi", "JSON :" + e.getMessage());
						 }
						if (result.equals("done"))
		    			{
							SaveParameter("UUID_Client", UUID_Tmp);
							// Resubmits the current order now that the client is known; the
							// history save below runs at once, before that submission's reply
							// arrives.
							AddNewOrder();
							DBHistoryOrder HistoryOrder = new DBHistoryOrder(main);
							HistoryOrder.SaveOrder(((MainActivity) main).Order);
		    			}
						if (result.equals("err_pin"))
		    			{
							// A wrong PIN reopens the PIN dialog; the toast below still shows the
							// server text.
							main.showDialog(ID_DialogEnterPIN);							
		    			}
						Toast.makeText(main, ShowText, Toast.LENGTH_LONG).show();
						}
					
					else
					{
						Toast.makeText(main, 
								"Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}				
				
			}
			if (msg.arg1 == 5)
			{
				// This path reads no bundle and simply requests a fresh estimate.
				CalcOrder();	
			}
		}
} ;			
		
		/**
		 * Dialog ids passed to the hosting activity's showDialog: 1 for the time row, 2 after an
		 * unknown-client reply, 3 for PIN entry.
		 */
		final int ID_DialogTimePodachi = 1;
		final int ID_DialogEnterPhone  = 2;
		final int ID_DialogEnterPIN    = 3;
		EditText ActivatePINEdit = null;
		
		 
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.main_form_menu,
					container, false);
			// Rows are appended in the order that indexes 0 to 4 assume; the time row's text is
			// computed only here, because UpdateOrderInfo never touches row 2.
			MainButtonList.add(new MainButtonInfo(main.getResources().getString(R.string.InfoMessage13),main.getResources().getString(R.string.NotSelect), R.drawable.fromgreen,false));
			MainButtonList.add(new MainButtonInfo(main.getResources().getString(R.string.InfoMessage14),main.getResources().getString(R.string.NotSelect), R.drawable.togreen,false));
			MainButtonList.add(new MainButtonInfo(main.getResources().getString(R.string.InfoMessage15),GetTextBookingTime(), R.drawable.whengreen,false));
			MainButtonList.add(new MainButtonInfo(main.getResources().getString(R.string.InfoMessage16),"Эконом или комфорт", R.drawable.wishgreen,false));
			MainButtonList.add(new MainButtonInfo(main.getResources().getString(R.string.MainMenuTypePay),main.getResources().getString(R.string.TypePayCash), R.drawable.card_pay_off,false));
			
			// The adapter must exist before UpdateOrderInfo runs at the end, since that method
			// calls notifyDataSetChanged on it.
			boxAdapter = new mMainMenuButton(main, MainButtonList);
						
			ListView lvMain = (ListView) rootView.findViewById(R.id.lvMain);			
			lvMain.setAdapter(boxAdapter);	
			lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   			@Override
	   			public void onItemClick(AdapterView<?> parent, View view,
	   					int position, long id) 
	   			{
	   				if (position == 0)
	   				{
	   					// Pickup picker, with TypeAddress 2 and request 2; coordinates travel as
	   					// strings and are parsed back with Float.parseFloat in onActivityResult.
	   					Intent intent = new Intent(main, mFindAddr.class);	
	   					intent.putExtra("TypeAddress",2);
	   					intent.putExtra("AdminRegion",((MainActivity) main).Order.SourceAdminRegion);
	   					intent.putExtra("CountryName",((MainActivity) main).Order.SourceCountryName);
	   					intent.putExtra("CountryFullName",((MainActivity) main).Order.SourceFullName);
	   					intent.putExtra("Lat",((MainActivity) main).Order.SourceLat+"");	
	   					intent.putExtra("Lon",((MainActivity) main).Order.SourceLon+"");
	   					intent.putExtra("LocalityName",((MainActivity) main).Order.SourceLocalityName);
	   					intent.putExtra("PremiseNumber",((MainActivity) main).Order.SourcePremiseNumber);
	   					intent.putExtra("ShortName",((MainActivity) main).Order.SourceShortName);
	   					intent.putExtra("ThoroughfareName",((MainActivity) main).Order.SourceThoroughfareName);
	   					intent.putExtra("Porch",((MainActivity) main).Order.SourcePorchNumber);
	   					intent.putExtra("Comment",((MainActivity) main).Order.SourceComment);
	  					startActivityForResult(intent, 2);
	   				}
	   				if (position == 1)
	   				{
	   					// Destination picker mirrors the pickup one with the Destination fields,
	   					// TypeAddress 3 and request 3.
	   					Intent intent = new Intent(main, mFindAddr.class);	
	   					intent.putExtra("AdminRegion",((MainActivity) main).Order.DestinationAdminRegion);
	   					intent.putExtra("CountryName",((MainActivity) main).Order.DestinationCountryName);
	   					intent.putExtra("CountryFullName",((MainActivity) main).Order.DestinationFullName);
	   					intent.putExtra("Lat",((MainActivity) main).Order.DestinationLat+"");	
	   					intent.putExtra("Lon",((MainActivity) main).Order.DestinationLon+"");
	   					intent.putExtra("LocalityName",((MainActivity) main).Order.DestinationLocalityName);
	   					intent.putExtra("PremiseNumber",((MainActivity) main).Order.DestinationPremiseNumber);
	   					intent.putExtra("ShortName",((MainActivity) main).Order.DestinationShortName);
	   					intent.putExtra("ThoroughfareName",((MainActivity) main).Order.DestinationThoroughfareName);
	   					intent.putExtra("Porch",((MainActivity) main).Order.DestinationPorchNumber);
	   					intent.putExtra("Comment",((MainActivity) main).Order.DestinationComment);	   					
	   					intent.putExtra("TypeAddress",3);
	  					startActivityForResult(intent, 3);
	   				}		   											

					if (position == 2)
					 {												 
						 // The booking time is chosen in a dialog the activity manages, not in
						 // this fragment.
						 main.showDialog(ID_DialogTimePodachi);
					 }						

					if (position == 3)	// выбор дополнительного оборудования
					{
						// Request 4 returns the chosen car classes and the requirement list.
						Intent intent = new Intent(main, mAddOptEquip.class);
						intent.putExtra("CarClassEconom", ((MainActivity) main).Order.CarClassEconom);
						intent.putExtra("CarClassComfort", ((MainActivity) main).Order.CarClassComfort);
						intent.putExtra("CarClassBusiness", ((MainActivity) main).Order.CarClassBusiness);
						intent.putExtra("Requirements", ((MainActivity) main).Order.OrderRequirements);						
	     				startActivityForResult(intent, 4);
					}
					
					if (position == 4) //Выбор типа оплаты
					{
						// Payment type uses the activity's own dialog id.
						main.showDialog(((MainActivity)main).ID_ShowTypePay);
					}
	   					
	   			}
				
	   		});				

			Button AddNewOrder = (Button) rootView.findViewById(R.id.add_card_button);
			AddNewOrder.setTag( Integer.valueOf(1));
			AddNewOrder.setOnClickListener(new View.OnClickListener() 
			 {
	   			@Override
	   			public void onClick(View v)
	   			{
	   				Button Btn = (Button) rootView.findViewById(R.id.add_card_button);
	   				// Disabled before sending, so repeated taps cannot submit the same order
	   				// twice; the handler re-enables it when an AddNewOrder reply arrives.
	   				Btn.setEnabled(false);
	   				AddNewOrder();
	   			}
	   		});			
			UpdateOrderInfo();
			return rootView;
		}

		@Override
		public void onResume() { 
			super.onResume(); 
		}
		@Override
		public void onPause() { 
			super.onPause(); 
		}

		private String GetTextBookingTime()
		{
		
		 // Formats the booking time for the time row in the default locale: abbreviated weekday,
		 // two-digit day, full month name, then 24-hour hours and minutes.
		 SimpleDateFormat sdf  = new SimpleDateFormat("EE dd MMMM HH:mm");
		return sdf.format(((MainActivity) main).Order.BookingTime);
		}
		
		@Override
	    public void onDestroy() {
	          
	          // Clears all children of the container that holds rootView; this relies on
	          // onCreateView having set rootView.
	          ViewGroup parent = (ViewGroup) rootView.getParent();
	          if(parent != null) {
	        	  parent.removeAllViews();
	          }

	        super.onDestroy();        
	    }
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Stored before any other callback uses it; hosting this fragment in an activity other
			// than MainActivity throws ClassCastException on the next line.
			main = activity;                        
			((MainActivity) activity).onSectionAttached(0);

		}				

		//New order
		private void AddNewOrder()
		{
			// Submits the current order; the reply arrives tagged AddNewOrder.
			SendOrder("AddNewOrder");
		}
		
		//Расчет заказв
		private void CalcOrder()
		{
			// Asks for a price estimate; the reply arrives tagged PreCalcOrder and fills the
			// status line.
			SendOrder("PreCalcOrder");
		}
		
		private void SendOrder(String TypeSend)
		{
			// Each requirement is followed by a semicolon: ["a", "b"] becomes "a;b;", and an empty
			// list gives an empty string.
			String EquipList = "";			
			for (int i=0;i<((MainActivity) main).Order.OrderRequirements.size();i++)
			{
				EquipList+=((MainActivity) main).Order.OrderRequirements.get(i)+";";
				}							
			TaskOrderUnit AddOrderUnit = new TaskOrderUnit(main, handler);
			// Arguments are positional after the action name: booking time in yyyy-MM-ddTHH:mm:ss
			// form (the space replaced by T), time type, three car-class flags, requirements, the
			// literal Name, pickup fields, then destination fields with Local_id between the
			// coordinates and the comment, and finally payment type and card number.
			AddOrderUnit.execute(TypeSend,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((MainActivity) main).Order.BookingTime).replace(" ", "T"),
					((MainActivity) main).Order.BookingTime_type.toString(),					
					((MainActivity) main).Order.CarClassEconom.toString(),
					((MainActivity) main).Order.CarClassComfort.toString(),
					((MainActivity) main).Order.CarClassBusiness.toString(),
					EquipList,
					"Name",
					((MainActivity) main).Order.SourceCountryName,
					((MainActivity) main).Order.SourceLocalityName,	
					((MainActivity) main).Order.SourceThoroughfareName,	
					((MainActivity) main).Order.SourcePremiseNumber,	
					((MainActivity) main).Order.SourcePorchNumber,
					((MainActivity) main).Order.SourceLat+"",	
					((MainActivity) main).Order.SourceLon+"",	
					((MainActivity) main).Order.SourceComment,				
					((MainActivity) main).Order.DestinationCountryName,
					((MainActivity) main).Order.DestinationLocalityName,	
					((MainActivity) main).Order.DestinationThoroughfareName,	
					((MainActivity) main).Order.DestinationPremiseNumber,	
					((MainActivity) main).Order.DestinationPorchNumber,
					((MainActivity) main).Order.DestinationLat+"",	
					((MainActivity) main).Order.DestinationLon+"",	
					((MainActivity) main).Order.Local_id,
					((MainActivity) main).Order.DestinationComment,
					((MainActivity) main).Order.TypePay,
					((MainActivity) main).Order.CardNum
					);
		}
		//Сохранить данные 
		private void SaveParameter(String KEY, String Values)
		{
			// Writes to the default shared preferences; commit is synchronous, so the value is
			// stored before the caller goes on.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
			SharedPreferences.Editor Val = sp.edit();
			Val.putString(KEY, Values);
			Val.commit();
		}
		
		
		//Возвр Значение 
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		   super.onActivityResult(requestCode, resultCode, data);
		   // A cancelled picker changes nothing. This also means request 5 resets the order
		   // only on a non-cancelled return.
		   if (resultCode == Activity.RESULT_CANCELED)
		   {
			   return;
			   };
		   if (requestCode==2 && data!=null) //Выбираем точку Отправления
		   {							   

			   // Any failure, such as missing extras or an unparsable coordinate, is logged, and
			   // the fields assigned before it keep their new values; the refresh and estimate
			   // below run either way.
			   try
			   {						   							   
				((MainActivity) main).Order.SourceCountryName = data.getExtras().getString("CountryName");
				((MainActivity) main).Order.SourceLocalityName = data.getExtras().getString("LocalityName");
				((MainActivity) main).Order.SourceThoroughfareName = data.getExtras().getString("ThoroughfareName");
				((MainActivity) main).Order.SourcePremiseNumber = data.getExtras().getString("PremiseNumber");
				((MainActivity) main).Order.SourcePorchNumber = data.getExtras().getString("Porch");
				((MainActivity) main).Order.SourceComment = data.getExtras().getString("Comment");
				((MainActivity) main).Order.SourceLat = Float.parseFloat(data.getExtras().getString("Lat"));
				((MainActivity) main).Order.SourceLon = Float.parseFloat(data.getExtras().getString("Lon"));
								
			   }
			   catch (Exception e) 
			   {
					Log.e("iTaxi","Ошибка " + e.getMessage()); 
									   
				}
			   UpdateOrderInfo();
			   CalcOrder();
	       	}
			
		   //Выбираем пункт назначения
		   if (requestCode==3 && data!=null)
		   {	
			   // Same partial-update behavior as the pickup branch.
			   try
			   {						   							   
				((MainActivity) main).Order.DestinationCountryName = data.getExtras().getString("CountryName");
				((MainActivity) main).Order.DestinationLocalityName = data.getExtras().getString("LocalityName");
				((MainActivity) main).Order.DestinationThoroughfareName = data.getExtras().getString("ThoroughfareName");
				((MainActivity) main).Order.DestinationPremiseNumber = data.getExtras().getString("PremiseNumber");
				((MainActivity) main).Order.DestinationPorchNumber = data.getExtras().getString("Porch");
				((MainActivity) main).Order.DestinationComment = data.getExtras().getString("Comment");
				((MainActivity) main).Order.DestinationLat = Float.parseFloat(data.getExtras().getString("Lat"));
				((MainActivity) main).Order.DestinationLon = Float.parseFloat(data.getExtras().getString("Lon"));
			   }
			   catch (Exception e) 
			   {
					Log.e("iTaxi","Ошибка " + e.getMessage()); 
									   
				}
			   UpdateOrderInfo();
			   CalcOrder();
	       	}

		   //Обновляем список доп услуг
		   if (requestCode==4 && data!=null) //выбираем опции оборудования
		   {
			   	((MainActivity) main).Order.CarClassEconom    = data.getExtras().getBoolean("CarClassEconom");
				((MainActivity) main).Order.CarClassComfort   = data.getExtras().getBoolean("CarClassComfort");
				((MainActivity) main).Order.CarClassBusiness  = data.getExtras().getBoolean("CarClassBusiness");
				((MainActivity) main).Order.OrderRequirements = data.getExtras().getStringArrayList("Requirements");
				// Refreshes labels, asks for equipment with the three class flags sent as
				// true/false strings, then requests an estimate.
				UpdateOrderInfo();				
				TaskOrderUnit AddOrderUnit = new TaskOrderUnit(main, handler);
				AddOrderUnit.execute("GetEquip",
						""+((MainActivity) main).Order.CarClassEconom,
						""+((MainActivity) main).Order.CarClassComfort,
						""+((MainActivity) main).Order.CarClassBusiness
						);
				CalcOrder();
	       	}
		   if (requestCode==5 )
		   {
			   			  ((MainActivity) main).Order = new TOrder(); 
						  UpdateOrderInfo();
			   				   	
	       	}				
		   	
		   
		}			
		//Обновить информацию по заявке
		public 	void UpdateOrderInfo()
		{
			//Откуда заказывают
			MainButtonList.get(0).Label = getString(R.string.NotSelect);
			// Pickup label is the street, then ",premise" and ",porch" when present: street Main,
			// premise 5 and an empty porch give "Main,5". An empty street shows NotSelect even
			// when the other parts are set, and these fields must be non-null for equals to work.
			if (!((MainActivity) main).Order.SourceThoroughfareName.equals(""))
			{
				MainButtonList.get(0).Label = ((MainActivity) main).Order.SourceThoroughfareName;
				if (!((MainActivity) main).Order.SourcePremiseNumber.equals(""))
				{
					MainButtonList.get(0).Label += ","+((MainActivity) main).Order.SourcePremiseNumber;	
				}
				if (!((MainActivity) main).Order.SourcePorchNumber.equals(""))
				{
					MainButtonList.get(0).Label += ","+((MainActivity) main).Order.SourcePorchNumber;	
				}
			}
			
			//Куда заказывают
			MainButtonList.get(1).Label = getString(R.string.NotSelect);
			// Destination label follows the same rule.
			if (!((MainActivity) main).Order.DestinationThoroughfareName.equals(""))
			{
				MainButtonList.get(1).Label = ((MainActivity) main).Order.DestinationThoroughfareName;
				if (!((MainActivity) main).Order.DestinationPremiseNumber.equals(""))
				{
					MainButtonList.get(1).Label += ","+((MainActivity) main).Order.DestinationPremiseNumber;	
				}
				if (!((MainActivity) main).Order.DestinationPorchNumber.equals(""))
				{
					MainButtonList.get(1).Label += ","+((MainActivity) main).Order.DestinationPorchNumber;	
				}			
				}
			
			//Что заказывают
			MainButtonList.get(3).Label = "";
			// All three classes read as any; otherwise the selected names are chained, so econom
			// plus business gives the Econom string followed by " или бизнес".
			if (((MainActivity) main).Order.CarClassEconom & ((MainActivity) main).Order.CarClassComfort  & ((MainActivity) main).Order.CarClassBusiness ) 
			{
				MainButtonList.get(3).Label = "Любой" ;
			} else
			{
				if (((MainActivity) main).Order.CarClassEconom)
				{
					MainButtonList.get(3).Label = main.getResources().getString(R.string.Econom);
				}
				if (((MainActivity) main).Order.CarClassComfort)
				{
					if (MainButtonList.get(3).Label.equals(""))
					{
						MainButtonList.get(3).Label =  main.getResources().getString(R.string.Comphort);	
					} else {
						MainButtonList.get(3).Label += " или комфорт";
					}
							
				}
				if (((MainActivity) main).Order.CarClassBusiness)
				{
					if (MainButtonList.get(3).Label.equals(""))
					{
						MainButtonList.get(3).Label =  main.getResources().getString(R.string.Bussenes);	
					} else {
						MainButtonList.get(3).Label += " или бизнес";
					}
				}

			}			
			// Extras only add a suffix after the class text: econom with one requirement gives the
			// Econom string plus ", есть доп. услуги.".
			if (((MainActivity) main).Order.OrderRequirements.size() > 0)
			{
				MainButtonList.get(3).Label += ", есть доп. услуги.";
			}
			//Форма оплаты
			
			if (((MainActivity) main).Order.TypePay.equals("cash"))
			{
				MainButtonList.get(4).image = R.drawable.card_pay_off;
				MainButtonList.get(4).Label = main.getResources().getString(R.string.TypePayCash);									
			} else 
			{
				// The card icon is picked by substring of TxtCardNum, with MASTER checked before
				// VISA; anything else gets the generic card.
				if (((MainActivity) main).Order.TxtCardNum.indexOf("MASTER")>=0)
				{
					MainButtonList.get(4).image = R.drawable.mastercard_big;
				}
				else if (((MainActivity) main).Order.TxtCardNum.indexOf("VISA")>=0)
				{
					MainButtonList.get(4).image = R.drawable.visa_big;
				}
				else{
				MainButtonList.get(4).image = R.drawable.other_card;
				}
				String NumCard = "";
				// The label is the text before the first "["; with no "[", or one at position 0,
				// it stays empty. For example, "VISA 1234 [x]" gives "VISA 1234 ".
				if (((MainActivity) main).Order.TxtCardNum.indexOf("[")>0)
				{
					
				    NumCard = ((MainActivity) main).Order.TxtCardNum.substring(0,((MainActivity) main).Order.TxtCardNum.indexOf("["));
				} 
				
				MainButtonList.get(4).Label = NumCard;
			}
			// Pushes the changed labels and icons to the list.
			boxAdapter.notifyDataSetChanged();
			
		}					
}
