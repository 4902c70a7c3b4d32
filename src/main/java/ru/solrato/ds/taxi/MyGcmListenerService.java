/*
 * Handles incoming push messages. For the "order_status" command it saves the new status to the
 * local order history and relays it to a bound service; a push whose status matches the stored one
 * is dropped at that point. Every other push, and every order push that gets past that check, ends
 * in a notification whose title is picked from the status. The relay binds on demand and parks the
 * status in PushStatus until onServiceConnected runs. That callback then sends a message with
 * mMessenger as replyTo, sends the status through SendMessageMainForm and unbinds. Tapping a
 * notification reopens MainActivity.
 */
package ru.solrato.ds.taxi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

	Messenger mService = null;
	String PushStatus = "";
	final int MENU_ID = Menu.FIRST;
	/**
	 * Reply target handed to the bound service; messages sent to it are handled by
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		String title = data.getString("title");
		String command = data.getString("command");
		// The id extra must hold a decimal integer string, or parseInt throws. It keys both the
		// notification and its pending intent.
		int id = Integer.parseInt(data.getString("id"));
		String result = data.getString("result");
		// Pushes other than "order_status" carry no status
		String Status=data.getString("status", "");
        String StatusComment=data.getString("statuscomment");
		String NotifComment=data.getString("notifcomment");
		String Extra=data.getString("extra");
		String Lat=data.getString("lat");
		String Long=data.getString("lon");
		String uuid=data.getString("uuid");
		String puuid=data.getString("puuid");
		String dci=data.getString("dci");
		String route=data.getString("route");
		String numzakaz=data.getString("numzakaz");
		String pname=data.getString("pname");
		String tmodel=data.getString("tmodel");
		String tmarka=data.getString("tmarka");
		String dist="";
		String time="";
		try{
			dist=data.getString("dist");
			time=data.getString("time");
		} catch (Exception e){

		}
		// Bundle.getInt gives 0 when the key is absent or holds another type.
		int beforecloseorder=data.getInt("beforecloseorder");
		// Never changed, so the history update always receives the string "0.0".
		float beforemoney=0;
		String URLWebMoney=data.getString("urlwebmoney");

		if (command.equals("order_status")){
			DBHistoryOrder HistoryOrder = new DBHistoryOrder(this);
			TOrder curr = HistoryOrder.LoadOrder();
			if (curr != null) {//Если статус не изменился, нахуя его апдейтить
				   // A repeat of the stored status ends handling here: no update, no relay and no
				   // notification.
				   if (curr.Status.equals(Status)) {
					   return;
				   }
				   // Reached only when an order is stored. With none, nothing is saved, but the
				   // status is still relayed and notified.
				   HistoryOrder.UpdateOrderStatus(uuid, Status,StatusComment, Extra, Lat,Long, beforecloseorder,beforemoney+"",URLWebMoney,puuid,dci,route,numzakaz,pname,tmodel,tmarka,dist,time);
			   }
				// The status goes to the main form once onServiceConnected has set mService.
				try {
					PushStatus=Status;
					// PushStatus has to be set before binding, because the connection callback
					// reads it when it fires, not when bind is called.
					BindMessageService();

				} catch (Exception e) {
					Log.e("iTaxi", e.getMessage());
				}
        }

		Log.d("iTaxi", "From: " + from);
		Log.d("iTaxi", "Message: " + message);
		Log.d("iTaxi","SizeBundle: "+data.size());
		String TitleMessage="";
		// Status defaults to "", so pushes with no status, or with one not listed here, get an
		// empty title. The checks compare against distinct strings, so at most one matches.
		if (Status.equals("Published")) {
			TitleMessage=getString(R.string.InfoMessage48);
		}
		if (Status.equals("CarOnTheWayToPassenger")) {
			TitleMessage=getString(R.string.InfoMessage49);
		}
		if (Status.equals("CabWaitingForPassenger")) {
			TitleMessage=getString(R.string.InfoMessage50);
		}
		if (Status.equals("PassengerInCab")) {
			TitleMessage=getString(R.string.InfoMessage51);
		}
		if (Status.equals("Completed")) {
			TitleMessage=getString(R.string.InfoMessage52);
		}
		if (Status.equals("CanceledByUser")) {
			   // Both cancel statuses share one literal title, while the earlier statuses take
			   // theirs from string resources.
			   TitleMessage="Снять";
		}
		if (Status.equals("CanceledByTaxistation")) {
			   TitleMessage="Снять";
		}
		if (Status.equals("Expired")) {
			   TitleMessage="Срыв заказа";
		}

		sendNotification(id,TitleMessage,NotifComment);
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param message GCM message received.
	 */
	private void sendNotification(int id,String Title,String message) {
		Log.e("iTaxi", "Сообщение "+message);

		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings back an existing MainActivity by removing the activities above it in
		// the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With FLAG_ONE_SHOT the pending intent can be sent only once, so each notification id has
		// its own.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The message text is parsed as HTML, so markup in notifcomment is rendered rather than
		// shown as tags.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(Title)
				.setContentText(Html.fromHtml(message))
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
				
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting with an id that is already showing replaces that notification instead of adding
		// a second one.
		notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
	}

	/**
	 * Binds with flags 0, so the service behind this action is not created by the bind.
	 * onServiceConnected fires only while that service is running, and any exception is logged.
	 */
	private void BindMessageService() {
		Log.e("iTaxi","onResume");
		try {
			  ServiceConnection sConn = new ServiceConnection() {
				    public void onServiceConnected(ComponentName name,
					  IBinder binder) {

					Log.e("iTaxi","onResume2");
					mService = new Messenger(binder);
					   try {
				             Message msg = new Message();
				             // Sent first, with replyTo set to mMessenger, so the service has a
				             // Messenger it can answer on.
				             msg.what = 65530;
				             msg.replyTo = mMessenger;
				             mService.send(msg);
				          } catch (RemoteException e) {
				        	  Log.e("iTaxi", e.getMessage());
				          }              
					   // Type 3 travels in arg2; the status string itself travels in the bundle
					   // under MessageText.
					   SendMessageMainForm(3, "UpdateOrderStatus", PushStatus);
					   // One status per binding: it is released once sent
					   unbindService(this);
				    }
				    public void onServiceDisconnected(ComponentName name) {}
				  };

					  
					  bindService(new Intent("ru.solrato.nataxi2.scan"), 
					    sConn , 0);
			 }catch (Exception e) {
					Log.e("iTaxi", e.getMessage());
			}
	}
	
	   /**
	    * Builds a message with what=2 and arg1=3, puts TypeMessage in arg2 and adds a bundle
	    * carrying MessageText and ActionName. With no connected mService the message is dropped
	    * silently, and a RemoteException is only printed.
	    */
	   protected void SendMessageMainForm(int TypeMessage,String ActionName,String MessageText) {

			Message message = new Message();
			message.what = 2;
			message.arg1 = 3;
			message.arg2 = TypeMessage;
					
					
			Bundle bundle = new Bundle();
			bundle.putString("MessageText", MessageText);
			bundle.putString("ActionName", ActionName);
			message.setData(bundle);
			  try {
				  if (mService != null)
			          mService.send(message);
			        } catch (RemoteException e) {
			          e.printStackTrace();
			        }
	  }			


	
	/**
	 * Handles messages arriving on mMessenger. It only logs them, and for arg1 3 it reads the
	 * bundle's ActionName.
	 */
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message message) {
	    	
			Log.e("iTaxi","Входящий what"+message.what+" arg1"+message.arg1);
			
			if (message.arg1 == 3) {
				Log.d("iTaxi","Вх...");
				  Bundle data= message.getData();
				  if (data==null) {
					  return;
				  }
				  
				  if (data.getString("ActionName").equals("UpdateOrderStatus"))  {
				  }
			}
	    }
	}		
	
}
