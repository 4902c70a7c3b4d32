/*
 * Shows an active taxi order on a map and keeps the screen in step with the order's status until
 * the order ends. The order is loaded from DBHistoryOrder in onCreate. A service bound in onResume
 * and released in onPause sends messages to IncomingHandler, which rereads the stored order and
 * passes it to UpdateScreenInfo. UpdateScreenInfo moves the passenger and car markers and fills
 * the status texts; on final statuses it deletes the stored order and closes the screen. Server
 * requests run through TaskOrderUnit, and their replies reach the handler field, which either
 * completes a cancellation or refreshes the nearby-car markers via SyncCarList.
 */
package ru.solrato.ds.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarGoesToPassenger extends Activity{
	
    /**
     * Time of the last Back press, in milliseconds; it is static, so every instance of this screen
     * in the process shares it.
     */
    private static long back_pressed = 0L;
	private GoogleMap googleMap;
    /**
     * Markers for nearby free cars, matched by uuid in SyncCarList; the list is filled only while
     * the order is Published.
     */
    ArrayList<TCarOnMap> CarOnMapList=new ArrayList<TCarOnMap>();

    /**
     * Messenger to the bound service; it stays null until onServiceConnected runs.
     */
    Messenger mService = null;
    ServiceConnection sConn = null;
	final int MENU_ID = 1;
	/**
	 * Sent as replyTo in every message to the service, so the service's messages arrive at
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Current order state; UpdateScreenInfo replaces it with each newer TOrder, and the dialogs,
	 * listeners and photo task all read it.
	 */
	private TOrder Order=null;

	private DBHistoryOrder HistoryOrder=new DBHistoryOrder(this);	
	/**
	 * WaitPerson marks the pickup point and later the destination; MoveCar marks the assigned car
	 * and stays hidden until a status carries the car's position.
	 */
	private MarkerOptions CurrentPers=null;
	private Marker WaitPerson=null;
	private Marker MoveCar=null;
	private CameraPosition cameraPosition=null;
	final int ID_ConfOrder=1;
	final int ID_CancelOrder=2;
	DialogInterface.OnClickListener	ConfOrderClick,CancelOrderClick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.form_car_to_passenger);
        setTitle(R.string.InfoMessage59);

        // Everything below reads fields of Order, so this screen expects a stored order to exist
        // when it is created.
        Order=HistoryOrder.LoadOrder();

		// Both dialog listeners act only on the positive button; any other button just lets the
		// dialog close.
		ConfOrderClick=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        TaskOrderUnit ConfOrder=new TaskOrderUnit(CarGoesToPassenger.this,handler);
                        // The result of this request arrives at the handler field, not at this
                        // listener.
                        ConfOrder.execute("ConfOrder",Order.UUID_ID);
                        break;
                    default:
                        break;
                }
            }
        };
        
		CancelOrderClick=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        TaskOrderUnit ConfOrder=new TaskOrderUnit(CarGoesToPassenger.this,handler);
                        ConfOrder.execute("CancelOrder",Order.UUID_ID);
                        break;
                    default:
                        break;
                }
            }
        };      

        
        // Loading map

        if (googleMap == null) {
        	// getMap can return null, and then no markers are created; each later marker use in
        	// UpdateScreenInfo is guarded by googleMap != null.
        	googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
 
        	// check if map is created successfully or not
        	if (googleMap == null) {
        		Toast.makeText(getApplicationContext(),"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        	} else {
        		googleMap.getUiSettings().setRotateGesturesEnabled(false);
        		googleMap.getUiSettings().setCompassEnabled(false);
            	googleMap.getUiSettings().setZoomControlsEnabled(false);

                double latitude=Order.SourceLat;
                double longitude=Order.SourceLon;

                CurrentPers = new MarkerOptions(); 
                CurrentPers.position(new LatLng(latitude, longitude)); 
                CurrentPers.icon(BitmapDescriptorFactory.fromResource(R.drawable.persononmap));                
                WaitPerson=googleMap.addMarker(CurrentPers);
                // Example: a booking time of 14:05 gives a title ending in "14:05".
                String InfoHTMLOrder="По времени, на "+(new SimpleDateFormat("HH:mm")).format(Order.BookingTime);
                WaitPerson.setTitle(InfoHTMLOrder);
                WaitPerson.setSnippet("По адресу "+Order.SourceThoroughfareName+", "+Order.SourcePremiseNumber);                
                
                cameraPosition = new CameraPosition.Builder().target(new LatLng(new Double(Order.SourceLat), new Double(Order.SourceLon))).zoom(15).build();               
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));                

                MarkerOptions CarMarkerOptions; 
                CarMarkerOptions = new MarkerOptions(); 
                CarMarkerOptions.position(new LatLng(latitude, longitude)); 
                CarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxigreen));
                
                // The car marker starts hidden at the pickup point; UpdateScreenInfo shows it and
                // moves it once a status reports the car.
                MoveCar=googleMap.addMarker(CarMarkerOptions);
                MoveCar.setVisible(false);
                
                // Asks the server for free cars near the pickup point; the handler field parses
                // the reply and SyncCarList turns it into markers.
                TaskOrderUnit GetNearCar=new TaskOrderUnit(this,handler);
                GetNearCar.execute("GetNearCar",""+Order.SourceLat,""+Order.SourceLon);
        	}
        }
        
		// Passing Order itself makes the old and new status equal, so the first display causes no
		// toast, camera move or confirmation dialog.
		UpdateScreenInfo(Order);
		Button button = (Button) findViewById(R.id.add_card_button);
        button.setTag(1);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                showDialog(ID_CancelOrder);
			}
		});
	}

	@Override
	protected void onPause() {
		Log.d("iTaxi","onPause");		
		try	{
			if (mService != null)	{
				Message msg = new Message();
				// Tells the service, by this message code, that the screen is pausing, before the
				// connection is dropped below.
				msg.what = 65531;
				msg.replyTo = mMessenger;
				mService.send(msg);	
			}
		} catch (RemoteException e) {
			Log.e("iTaxi",e.getMessage());
		}
		// onResume binds anew, so this connection is released here
		if (sConn != null) unbindService(sConn);
		super.onPause();	
	}

	@Override
	protected void onResume()	{
		try	{
			// A fresh ServiceConnection is made on each resume, to pair with the unbind in
			// onPause.
			BindMessageService();
			super.onResume();
		}	catch (Exception e)	{ 	
			Log.e("iTaxi",e.getMessage());
		}
	}
	
	private void BindMessageService()	{
		Log.e("iTaxi", "onResume");
		try	{
			sConn = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {}

				public void onServiceConnected(ComponentName name, IBinder binder) {
					Log.e("iTaxi","onResume2");
					mService = new Messenger(binder);
					try	{
						Message msg = new Message();
						// Registers with the service by this message code, giving mMessenger as
						// the address for the service's later messages.
						msg.what = 65530;
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
						Log.e("iTaxi",e.getMessage());
					}
				};
	};
			// With flags 0, binding does not create the service, so startService is called to
			// start it; this happens only when the bind request was accepted.
			if (bindService(new Intent("ru.solrato.nataxi2.scan"), sConn, 0)) {
				startService(new Intent("ru.solrato.nataxi2.scan"));
			}
		}	catch (Exception e)		{
			Log.e("iTaxi",e.getMessage());
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_ID,0,R.string.call_taxi).setIcon(android.R.drawable.ic_menu_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		int id = item.getItemId();
        if (id == MENU_ID){
        	// The number comes from a string resource; ACTION_VIEW on a tel: URI opens the dialer
        	// with the number filled in rather than placing the call.
        	String PhoneDial=String.format("tel:"+getResources().getString(R.string.PhoneDial));
        	Uri UriPhone = Uri.parse(PhoneDial);
        	Intent DialPhoneIntent = new Intent(Intent.ACTION_VIEW, UriPhone);
        	startActivity(DialPhoneIntent);
        }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Managed dialogs are built once per id and then reused by showDialog. Because onPrepareDialog
	 * only calls super, the confirmation text is the StatusComment of Order at the moment the
	 * dialog is first built.
	 */
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	      case ID_ConfOrder:
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.InfoMessage46));

                LinearLayout view=(LinearLayout)getLayoutInflater().inflate(R.layout.item_conf_order,null);
                TextView text_conf_order=(TextView)view.findViewById(R.id.text_conf_order);
                // StatusComment holds HTML; converting it to a plain string drops the markup in
                // the dialog.
                String TXT_StatusComment=Html.fromHtml(Order.StatusComment).toString();
                text_conf_order.setText(TXT_StatusComment);
                adb.setView(view);

				adb.setPositiveButton(getString(R.string.InfoMessage47), ConfOrderClick);
				return adb.create();	      
	      case ID_CancelOrder:
                adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.LabelButton3);

                view=(LinearLayout)getLayoutInflater().inflate(R.layout.item_conf_order,null);
                text_conf_order=(TextView)view.findViewById(R.id.text_conf_order);
                text_conf_order.setText(R.string.ConfCancelOrder);
                adb.setView(view);

                adb.setPositiveButton(R.string.Button3CreditCardDialog, CancelOrderClick);
                // Both buttons share one listener, which acts only on the positive button, so the
                // negative button just dismisses the dialog.
                adb.setNegativeButton(R.string.Button1CreditCardDialog, CancelOrderClick);
                return adb.create();
		}
		return null;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Applies a newly loaded order state to the screen. The status checks are separate ifs on
	 * exact strings, so each Status value matches at most one of them, and the beforecloseorder
	 * check runs in addition. A status that differs from the current Order sets is_show_toast,
	 * which drives camera moves, the confirmation dialog and the final toast.
	 */
	private void UpdateScreenInfo(TOrder NewOrderStatus){
		Boolean is_show_toast=false;
		if (!Order.Status.equals(NewOrderStatus.Status)) is_show_toast=true;
		// Hands over to mFinishOrder and calls finish, but the method keeps running, so the status
		// branches below are still applied.
		if (NewOrderStatus.beforecloseorder==1){
			Intent intent = new Intent(this,mFinishOrder.class);
			intent.putExtra("StatusComment",NewOrderStatus.StatusComment);
			intent.putExtra("UUID_ID",Order.UUID_ID);
			intent.putExtra("URLWebMoney",Order.URLWebMoney);
			startActivityForResult(intent,4);
			finish();
		}

		ImageView driver_photo=(ImageView)findViewById(R.id.driver_photo);

		TextView StatusInfoOrder = (TextView) findViewById(R.id.StatusInfoOrder);
        TextView time_info_order=(TextView)findViewById(R.id.time_info_order);
		// Published: no car is assigned yet, so the wait time is hidden and only the pickup marker
		// is placed.
		if (NewOrderStatus.Status.equals("Published")){
            time_info_order.setVisibility(View.INVISIBLE);
			setTitle(getString(R.string.InfoMessage48));
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
            // Without a map (see onCreate) there are no markers to move
            if (googleMap != null) WaitPerson.setPosition(new LatLng(NewOrderStatus.SourceLat,NewOrderStatus.SourceLon));            
        }
		if (NewOrderStatus.Status.equals("CarOnTheWayToPassenger")){
            // The photo is fetched only while none is cached; the end of this method copies the
            // cache into each new order object, so the photo is downloaded once per screen.
            if (Order.DriverPhoto==null)
                new DownloadDriverPhotoTask(driver_photo,this).execute("https://server2.taxi-service.example/GetPhotoDriver/?APPID="+getResources().getString(R.string.APPID)+"&UUID="+NewOrderStatus.puuid);
            // A time of -1 hides the estimate; any other value replaces the @P1 placeholder, e.g.
            // 7 turns "@P1" into "7".
            if (NewOrderStatus.time!=-1) {
                String TimeWaitDriver=getResources().getString(R.string.TimeWaitDriver);
                TimeWaitDriver=TimeWaitDriver.replace("@P1",NewOrderStatus.time+"");
                Log.d("iTaxi", "TXT:"+TimeWaitDriver+" time:"+NewOrderStatus.time);
                time_info_order.setVisibility(View.VISIBLE);
                time_info_order.setText(TimeWaitDriver);
            }else{
                time_info_order.setVisibility(View.INVISIBLE);
            }
			setTitle(getString(R.string.InfoMessage49));
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
            if (googleMap != null) {
            WaitPerson.setPosition(new LatLng(NewOrderStatus.SourceLat,NewOrderStatus.SourceLon));
            MoveCar.setVisible(true);
            MoveCar.setPosition(new LatLng(NewOrderStatus.CarLat,NewOrderStatus.CarLon));
            }            
        	// The camera is reframed only when the status changes, so updates within the same
        	// status do not move the view.
        	if (is_show_toast) CameraUpdateFactory(NewOrderStatus.SourceLat,NewOrderStatus.SourceLon,NewOrderStatus.CarLat,NewOrderStatus.CarLon);	                 
		}
		if (NewOrderStatus.Status.equals("CabWaitingForPassenger")){
            if (Order.DriverPhoto==null)
                new DownloadDriverPhotoTask(driver_photo,this).execute("https://server2.taxi-service.example/GetPhotoDriver/?APPID="+getResources().getString(R.string.APPID)+"&UUID="+NewOrderStatus.puuid);
            time_info_order.setVisibility(View.INVISIBLE);
			setTitle(getString(R.string.InfoMessage50));
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
            if (googleMap != null) {
            WaitPerson.setPosition(new LatLng(NewOrderStatus.SourceLat,NewOrderStatus.SourceLon));
            MoveCar.setVisible(true);
            MoveCar.setPosition(new LatLng(NewOrderStatus.CarLat,NewOrderStatus.CarLon));
            }
        	// Order is set before showDialog, so a dialog built now shows the new comment; the
        	// flag is cleared, so no toast repeats the text.
        	if (is_show_toast) {
        		CameraUpdateFactory(NewOrderStatus.SourceLat,NewOrderStatus.SourceLon,NewOrderStatus.CarLat,NewOrderStatus.CarLon);
        		Order=NewOrderStatus;
        		showDialog(ID_ConfOrder);
        		is_show_toast=false;
        	}             
		}
		if (NewOrderStatus.Status.equals("PassengerInCab")){
            if (Order.DriverPhoto==null)
                new DownloadDriverPhotoTask(driver_photo,this).execute("https://server2.taxi-service.example/GetPhotoDriver/?APPID="+getResources().getString(R.string.APPID)+"&UUID="+NewOrderStatus.puuid);
            time_info_order.setVisibility(View.INVISIBLE);
			setTitle(getString(R.string.InfoMessage51));
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
            if (googleMap != null) {
            // From PassengerInCab onward, the person marker shows the destination instead of the
            // pickup point.
            WaitPerson.setPosition(new LatLng(NewOrderStatus.DestinationLat,NewOrderStatus.DestinationLon));
            MoveCar.setVisible(true);
            MoveCar.setPosition(new LatLng(NewOrderStatus.CarLat,NewOrderStatus.CarLon));
            }            
        	if (is_show_toast) CameraUpdateFactory(NewOrderStatus.DestinationLat,NewOrderStatus.DestinationLon,NewOrderStatus.CarLat,NewOrderStatus.CarLon);	            
		}
		if (NewOrderStatus.Status.equals("Completed")){
			setTitle(getString(R.string.InfoMessage52));
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
            if (googleMap != null) {
            WaitPerson.setPosition(new LatLng(NewOrderStatus.DestinationLat,NewOrderStatus.DestinationLon));            
            MoveCar.setVisible(true);
            MoveCar.setPosition(new LatLng(NewOrderStatus.CarLat,NewOrderStatus.CarLon));
            }
			// Removes the stored order; the finish screen gets what it shows through the intent
			// extras below.
			HistoryOrder.DeleteOrder(Order.UUID_ID);
        	if (is_show_toast) CameraUpdateFactory(NewOrderStatus.DestinationLat,NewOrderStatus.DestinationLon,NewOrderStatus.CarLat,NewOrderStatus.CarLon);	            

			Intent intent = new Intent(this,mFinishOrder.class);
			intent.putExtra("StatusComment",NewOrderStatus.StatusComment);
			intent.putExtra("puuid",NewOrderStatus.puuid);
			intent.putExtra("dci",NewOrderStatus.dci);
			intent.putExtra("route",NewOrderStatus.route);
			intent.putExtra("pname",NewOrderStatus.pname);
			intent.putExtra("tmodel",NewOrderStatus.tmodel);
			intent.putExtra("tmarka",NewOrderStatus.tmarka);
			intent.putExtra("numzakaz",NewOrderStatus.numzakaz);
			intent.putExtra("extra",NewOrderStatus.Extra);
			intent.putExtra("URLWebMoney",NewOrderStatus.URLWebMoney);
			intent.putExtra("UUID_ID",Order.UUID_ID);
			startActivityForResult(intent,4);
			finish();				
			is_show_toast=false;
		}		
		// Cancellation and expiry each remove the stored order and close the screen without
		// opening the finish screen.
		if (NewOrderStatus.Status.equals("CanceledByUser")){
			setTitle("Снять");
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
			HistoryOrder.DeleteOrder(Order.UUID_ID);
			finish();			
		}
		if (NewOrderStatus.Status.equals("CanceledByTaxistation")){
			setTitle("Снять");
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
			HistoryOrder.DeleteOrder(Order.UUID_ID);
			finish();			
		}
		if (NewOrderStatus.Status.equals("Expired")){
			setTitle("Срыв заказа");
			StatusInfoOrder.setText(Html.fromHtml(NewOrderStatus.StatusComment));
			HistoryOrder.DeleteOrder(Order.UUID_ID);
			finish();			
		}
		// Shown on any status change unless the CabWaitingForPassenger or Completed branch cleared
		// the flag.
		if (is_show_toast) Toast.makeText(this,StatusInfoOrder.getText().toString(),Toast.LENGTH_LONG).show();
        // An order reread from storage carries no cached photo, so the current one is copied
        // across before the new object becomes Order.
        NewOrderStatus.DriverPhoto=Order.DriverPhoto;
		Order=NewOrderStatus;
	}

	@Override
	public void onBackPressed() {
		// Exits only on a second press within 2000 ms of the previous one: presses at 10000 and
		// 11500 ms exit, while a lone press only shows a hint. The time is stored on every press.
		if (back_pressed + 2000 > System.currentTimeMillis()){
			super.onBackPressed();
			moveTaskToBack(true);
		}	else Toast.makeText(getBaseContext(), getString(R.string.InfoMessage1), Toast.LENGTH_SHORT).show();
		back_pressed = System.currentTimeMillis();
	}


	
	
	/**
	 * Frames the camera on two points and treats a latitude of exactly 0 as a missing point. With
	 * both points present, it fits a bounds box with 100 px padding; with one present, it centres
	 * on that point at zoom 15; with neither, the camera stays put. Marker visibility follows the
	 * same test.
	 */
	private void CameraUpdateFactory(float Lat1,float Lon1,float Lat2,float Lon2){
	   CameraUpdate cameraUpdate=null; 
	   Boolean Incorrect=false;	   
	   if (googleMap == null) return;
	   if (Lat1==0) WaitPerson.setVisible(false); else WaitPerson.setVisible(true);
	   if (Lat2==0) MoveCar.setVisible(false); else MoveCar.setVisible(true);	   
	   
	   if ((Lat1==0)&&(Lat2==0)) return;
	   if ((Lat1!=0)&&(Lat2!=0)){		   
		   float TmpFloat;
		   // The swaps make the first corner southwest and the second northeast, as LatLngBounds
		   // requires; e.g. (55.80, 37.60) and (55.75, 37.65) become corners (55.75, 37.60) and
		   // (55.80, 37.65).
		   if (Lat1>Lat2) {TmpFloat=Lat2;Lat2=Lat1;Lat1=TmpFloat;}
		   if (Lon1>Lon2) {TmpFloat=Lon2;Lon2=Lon1;Lon1=TmpFloat;} 
		   		   
			// If building the update fails, cameraUpdate stays null and the animate call below
			// fails into its own catch, so the camera does not move.
			try	{
		    	cameraUpdate=CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(Lat1,Lon1),new LatLng(Lat2,Lon2)), 100);
			} catch (Exception e) {
		     	Log.d("iTaxi","JSON :" +e.getMessage());
		    	  Incorrect=true;
			}
			try	{
		    	googleMap.animateCamera(cameraUpdate);
			} catch (Exception e) {
		     	Log.d("iTaxi","JSON :" +e.getMessage());
			}			
	   }else{
		   if (Lat1==0) {
			    cameraPosition = new CameraPosition.Builder().target(new LatLng(new Double(Lat2), new Double(Lon2))).zoom(15).build();               
			    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));			   
		   }else{
			    cameraPosition = new CameraPosition.Builder().target(new LatLng(new Double(Lat1), new Double(Lon1))).zoom(15).build();               
			    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));			   
		   }
	   }	      
	}
	/**
	 * Loads the driver's photo off the main thread, shows it in the given ImageView and caches it
	 * in Order.
	 */
	private class DownloadDriverPhotoTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;	    
	    String	APPID="";
	    
	    public DownloadDriverPhotoTask(ImageView bmImage,Context ctx) {
	        this.bmImage = bmImage;
	        APPID=ctx.getResources().getString(R.string.APPID);
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay=urls[0];
	        Bitmap bitmap = null;
	        	try {
	        		// Only spaces are escaped before the URL is opened.
	        		urldisplay=urldisplay.replace(" ", "%20");
	        		Log.d("iTaxi","StartLoad: "+urldisplay);
	        		InputStream in = new URL(urldisplay).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	            if (bitmap!=null) Log.d("iTaxi","FinishLoad: "+urldisplay); else Log.d("iTaxi","FinishLoad ERROR ");
	        	} catch (Exception e) {
				Log.e("iTaxi",e.getMessage());
	        	}
	        // Null when the request or the decoding fails; onPostExecute then leaves the view
	        // unchanged.
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
			try	{
		        if (result!=null) {
		            bmImage.setImageBitmap(result);
		            // Stored on whichever Order is current when the download ends;
		            // UpdateScreenInfo carries it forward from there.
		            Order.DriverPhoto=result;
		        }
			} catch (Exception e) {
		     	Log.e("iTaxi",e.getMessage());
			}
	    }
	}	
	
		/**
		 * Handles messages the bound service sends to mMessenger; only messages with arg1 equal to
		 * 3 are read, as a Bundle naming an action.
		 */
		class IncomingHandler extends Handler	{
			@Override
			public void handleMessage(Message message)	{
				Bundle data;
		           Log.e("iTaxi","Входящий what"+message.what+" arg1"+message.arg1);		
			if (message.arg1==3){
				Log.d("iTaxi","Вх...");
		       	data=message.getData();
		    	   if (data==null) return;
		    	   // The new status is not taken from the message; instead the order is reread
		    	   // from storage.
		    	   if (data.getString("ActionName").equals("UpdateOrderStatus")){
		    		   Log.e("iTaxi",data.getString("MessageText"));
		    		   TOrder NewOrder=HistoryOrder.LoadOrder();
		    		   if (NewOrder!=null) {
		    			    // The comment is wrapped in black font markup before Html.fromHtml
		    			    // renders it.
		    			    NewOrder.StatusComment="<font color='black'>"+NewOrder.StatusComment+"</font>";
		    			    UpdateScreenInfo(NewOrder);
		    		   }else{
		    			   // No stored order is left, so the screen closes.
		    			   finish();
		    		   }
		    	   }
		    	   if (data.getString("ActionName").equals("UpdateInternetStatus")){
		    		   // After a connectivity change, nearby cars are fetched again, but only
		    		   // while the order is still Published and there is a map to show them.
		    		   if (Order.Status.equals("Published") && googleMap != null){
		    			    TaskOrderUnit GetNearCar=new TaskOrderUnit(CarGoesToPassenger.this,handler);
		    			    GetNearCar.execute("GetNearCar",""+Order.SourceLat,""+Order.SourceLon);		    			   
		    		   }
		    	   }		    	   
			}
		}
	}	
		
		/**
		 * Brings the nearby-car markers in line with a fresh server list, matched by uuid: new
		 * cars get a marker, known cars are moved, and cars missing from the list lose theirs.
		 * Outside the Published status, all markers are removed.
		 */
		private void SyncCarList(ArrayList<TCarOnMap> CarOnMapListNew){
			TCarOnMap CarOnMap;
			if (Order.Status.equals("Published")){
				// One options object is reused; its position is set again before each addMarker.
				MarkerOptions CarMarkerOptions = new MarkerOptions();				
				for (int i=0;i<CarOnMapListNew.size();i++){
					CarOnMap=GetMarkerCar(CarOnMapListNew.get(i).uuid,CarOnMapList);
					if (CarOnMap==null){
						CarOnMap=new TCarOnMap();
						CarOnMap.uuid=CarOnMapListNew.get(i).uuid;
						CarOnMap.lat=CarOnMapListNew.get(i).lat;
						CarOnMap.lon=CarOnMapListNew.get(i).lon;
						CarMarkerOptions.position(new LatLng(CarOnMap.lat,CarOnMap.lon)); 
						CarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
						CarOnMap.CarMarker=googleMap.addMarker(CarMarkerOptions);
						CarOnMapList.add(CarOnMap);
					}else{						
						CarOnMap.CarMarker.setPosition(new LatLng(CarOnMapListNew.get(i).lat,CarOnMapListNew.get(i).lon));
						CarOnMap.lat=CarOnMapListNew.get(i).lat;
						CarOnMap.lon=CarOnMapListNew.get(i).lon;						
					}
				}
				//Удаляем						
				int Counter=0;
				// The index advances only when a car is kept, because remove shifts the next entry
				// into the current slot.
				while (Counter<CarOnMapList.size()){
					if (GetMarkerCar(CarOnMapList.get(Counter).uuid,CarOnMapListNew)==null){
						CarOnMapList.get(Counter).CarMarker.remove();
						CarOnMapList.remove(Counter);
					}else Counter++;
				}				
				
			}else{
				while (CarOnMapList.size()>0){
					CarOnMap=CarOnMapList.get(0);
					CarOnMap.CarMarker.remove();
					CarOnMapList.remove(0);
				}				
			}
		}		
		/**
		 * Linear search returning the first entry with the given uuid, or null if none matches.
		 */
		private TCarOnMap GetMarkerCar(String UUID,ArrayList<TCarOnMap> CarOnMapListNew){
			for (int i=0;i<CarOnMapListNew.size();i++){
				if (CarOnMapListNew.get(i).uuid.equals(UUID)){					
					return CarOnMapListNew.get(i);
				}
			}
			return null;
		}		
		/**
		 * Receives the replies to TaskOrderUnit requests started on this screen; only messages
		 * with arg1 equal to 3 are read, as a Bundle naming the action.
		 */
		Handler handler=new Handler(){
			public void handleMessage(Message msg){
				JSONArray list_car;				
				if (msg.arg1==3){
					Log.d("iTaxi","Вх...CarGoesToPassenger");
					Bundle data;
					JSONObject jsonObject;
					String ShowText="";
			       	data=msg.getData();
			       	if (data==null) return;					
					Log.e("iTaxi","=>"+data.getString("ActionName"));
					if (data.getString("ActionName").equals("CancelOrder")){
						// Only replies with arg2 equal to 10 delete the order and close the
						// screen; any other reply shows its raw values in a toast.
						if (msg.arg2==10){
							try	{
						       	 jsonObject = new JSONObject(data.getString("MessageText"));
						       	 ShowText= (String) jsonObject.get("err_txt");
						       	 String result= (String) jsonObject.get("result");
					       	} catch (JSONException e) {
					       		Log.d("iTaxi","JSON :" +e.getMessage());
					       	}				           				           			    	      			       		
							// The order is deleted and the screen closed even if the reply failed
							// to parse, in which case the toast shows ShowText as initialised.
							HistoryOrder.DeleteOrder(Order.UUID_ID);							
							finish();						
				       		Toast.makeText(CarGoesToPassenger.this,ShowText, Toast.LENGTH_LONG).show();				           		
						}else{
							Toast.makeText(CarGoesToPassenger.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
						}
					}
					// Builds the list from the uuid, lat and lon of each list_car entry; a JSON
					// error in any entry skips the whole sync and leaves the markers as they were.
					if (data.getString("ActionName").equals("GetNearCar")){
						try { 
							jsonObject=new JSONObject(data.getString("MessageText"));
							list_car=jsonObject.getJSONArray("list_car");
		                    ArrayList<TCarOnMap> CarOnMapListNew=new ArrayList<TCarOnMap>();					
							for (int i=0;i<list_car.length();i++){
								TCarOnMap CarOnMap=new TCarOnMap();								
								CarOnMap.uuid=list_car.getJSONObject(i).getString("uuid");
								// Coordinates are narrowed to float, the type TCarOnMap stores
								// them in.
								CarOnMap.lat=(float)list_car.getJSONObject(i).getDouble("lat");
								CarOnMap.lon=(float)list_car.getJSONObject(i).getDouble("lon");
								CarOnMapListNew.add(CarOnMap);
							}
							SyncCarList(CarOnMapListNew);
						}catch (JSONException e1){
							Log.d("iTaxi","JSON :" +e1.getMessage());
						}
					}					
				}
			}
		};	
}
