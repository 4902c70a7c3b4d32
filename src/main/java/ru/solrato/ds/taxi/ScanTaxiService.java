/*
 * Works as a bound service that routes Messages between a location scanner, an order-status
 * refresh thread and any number of bound clients, all through IncomingHandler via mMessenger. A
 * location fix (what 1) is kept in CurrentLocation only if it is the first one or more precise,
 * and is then rebuilt and pushed to every client. A message with what 65530 adds the sender's
 * replyTo to the client list and what 65531 removes it. Every other message is copied to all
 * clients; for what 2, arg1 3 and ActionName UpdateOrderStatus, the status notification is first
 * refreshed from the order stored in DBHistoryOrder.
 */
package ru.solrato.ds.taxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class ScanTaxiService extends Service {

	ScanLocation LocationScan=null;
	TThreadRefreshOrderStatus ThreadRefreshOrderStatus=null;

	/**
	 * Best fix so far. Only a fix with a smaller Precision replaces it, and nothing here clears
	 * it.
	 */
	LbsInfo CurrentLocation=null;

	/**
	 * Messengers of bound clients. A client is dropped when a send to it throws RemoteException.
	 */
	ArrayList<Messenger> mClients=new ArrayList<Messenger>();
	final Messenger mMessenger=new Messenger(new IncomingHandler());

	NotificationManager nm=null;
	Notification notif=null;
	PendingIntent pIntent=null;
	/**
	 * Built at field initialisation with the service as its context. UpdateOrderStatus loads the
	 * current order from it.
	 */
	DBHistoryOrder HistoryOrder=new DBHistoryOrder(this);
	String LastStatusOrder="";

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			LbsInfo lbsInfo;
			Bundle MsgBundle=msg.getData();

			try {
				switch (msg.what) {
					case 1:
						if (MsgBundle != null) {
							Log.d("iTaxi", "" //Остальные данные
									+ MsgBundle.getString("Type") + " "
									+ MsgBundle.getString("Altitude") + " "
									+ MsgBundle.getString("Latitude") + " "
									+ MsgBundle.getString("Longtitude") + " "
									+ MsgBundle.getString("Precision")
							);

							//Принимаем сообщение только если нулл или точность лучше
							if (CurrentLocation==null) {
								lbsInfo = new LbsInfo();
								lbsInfo.lbsType = MsgBundle.getString("Type");//тип источника информации
								lbsInfo.lbsAltitude = MsgBundle.getString("Altitude");
								lbsInfo.lbsLatitude = MsgBundle.getString("Latitude");
								lbsInfo.lbsLongtitude = MsgBundle.getString("Longtitude");
								lbsInfo.lbsPrecision = MsgBundle.getString("Precision");
								CurrentLocation = lbsInfo;
								SendCurrentLocation();
							} else {
								// Precision strings are parsed as doubles, so a non-numeric value
								// throws and the outer catch logs it. Example: stored "50" and new
								// "20" give 50>20, so the fix is replaced and sent; a new "80" or
								// "50" keeps the old fix and sends nothing.
								Double TimeStart=new Double(CurrentLocation.lbsPrecision);
								Double TimeStartNew=new Double(MsgBundle.getString("Precision"));
								if (TimeStart>TimeStartNew) {
									lbsInfo = new LbsInfo();
									lbsInfo.lbsType = MsgBundle.getString("Type");//тип источника информации
									lbsInfo.lbsAltitude = MsgBundle.getString("Altitude");
									lbsInfo.lbsLatitude = MsgBundle.getString("Latitude");
									lbsInfo.lbsLongtitude = MsgBundle.getString("Longtitude");
									lbsInfo.lbsPrecision = MsgBundle.getString("Precision");
									CurrentLocation = lbsInfo;
									SendCurrentLocation();
								}
							}
						} else {
							Log.d("iTaxi", "Пришел пустой пакет");
						}
						// Location messages return here, so the raw packet is never forwarded.
						// Clients only get the rebuilt message from SendCurrentLocation.
						return;

					case 65530:
                        // Registers the sender, then resends the latest fix, if there is one.
                        // SendCurrentLocation goes to every client, so earlier clients get a
                        // repeat.
                        mClients.add(msg.replyTo);
                        SendCurrentLocation();
                        return ;

                    case 65531:
                        // ArrayList.remove drops only the first equal entry, so a messenger
                        // registered twice needs two unregister messages.
                        mClients.remove(msg.replyTo);
                        return ;


					case 2:
						// arg1 is tested first, so ActionName is read only when arg1 is 3. The
						// message then goes on to the broadcast below, like any what other than 1,
						// 65530 and 65531.
						if ((msg.arg1==3)&&(MsgBundle.getString("ActionName").equals("UpdateOrderStatus"))) {
							UpdateOrderStatus();
						}
						break;
					default:
						break;
				}

				//переправляем пакет всем клиентам
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						// Each client gets its own Message carrying what, arg1, arg2 and the data
						// of the incoming one. replyTo is not carried over.
						Message MsgSend = new Message();
						MsgSend.what = msg.what;
						MsgSend.arg1 = msg.arg1;
						MsgSend.arg2 = msg.arg2;
						MsgSend.setData(msg.getData());
						mClients.get(i).send(MsgSend);
					} catch (RemoteException e) {
						// The client is dead.  Remove it from the list;
						// we are going through the list from back to front
						// so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}

			} catch (Exception ex) {
				// Any exception in the switch or the broadcast, such as a missing Bundle key or an
				// unparsable precision, is logged and the message is dropped.
				Log.e("iTaxi", ex.getMessage());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach the service only by posting Messages to IncomingHandler through this
		// binder.
		return mMessenger.getBinder();
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// The scanner and the refresh thread both get mMessenger, so whatever they post arrives in
		// IncomingHandler the same way a client message does.
		LocationScan=new ScanLocation(this, mMessenger);

		ThreadRefreshOrderStatus=new TThreadRefreshOrderStatus(mMessenger,true,this);
		ThreadRefreshOrderStatus.start();

		// The registration service starts only when Play services report SUCCESS.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Log.d("iTaxi","Start IntentService to register this application with GCM.");
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}



	}
	/**
	 * Returns true only for ConnectionResult.SUCCESS and false for any other code. The "not
	 * supported" line is logged only when the error can't be resolved by the user.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!apiAvailability.isUserResolvableError(resultCode)) {
				Log.d("iTaxi", "This device is not supported.");
			}
			return false;
		}
		return true;
	}


	@Override
	public void onDestroy() {
		// Each shutdown step has its own catch, so a failure in one step does not skip the next.
		try { LocationScan.onDestroy(); } catch (Exception ex) {};
		try { ThreadRefreshOrderStatus.mIsRunning=false; ThreadRefreshOrderStatus.stop(); } catch (Exception ex) {};
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	/**
	 * Does nothing before the first fix. Otherwise it sends each client a message with what 1,
	 * arg1 3, arg2 1 and ActionName ScanLocationMsg, carrying the stored fields.
	 */
	private void SendCurrentLocation() {
		if (CurrentLocation==null) return; //если нет информации о текущем положении то выходим

		for (int i=mClients.size()-1;i>=0;i--) {
			try {
				// The Bundle and the Message are built inside the loop, so each client gets its
				// own instance.
				Bundle MsgBundle=new Bundle();
				Message MsgSend=new Message();
				MsgSend.what=1;
				MsgSend.arg1=3;
				MsgSend.arg2=1;
				MsgBundle.putString("ActionName","ScanLocationMsg");
				MsgBundle.putString("errorMessage",CurrentLocation.errorMessage);
				MsgBundle.putString("Altitude",CurrentLocation.lbsAltitude);
				MsgBundle.putString("Latitude",CurrentLocation.lbsLatitude);
				MsgBundle.putString("Longtitude",CurrentLocation.lbsLongtitude);
				MsgBundle.putString("Precision",CurrentLocation.lbsPrecision);
				MsgBundle.putString("Type",CurrentLocation.lbsType);
				MsgSend.setData(MsgBundle);

				mClients.get(i).send(MsgSend);
			} catch (RemoteException e) {
				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * An unknown status leaves the title empty. "Completed" cancels the notification and drops
	 * its object, so the next active order builds a new one.
	 */
	private void UpdateOrderStatus() {
		// Each status is mapped to a title by its own equals check. A null Status throws out to
		// the handler's catch.
		nm=(NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
		TOrder Order=HistoryOrder.LoadOrder();

		String OrderStatusText="";
		if (Order!=null) {
			if (Order.Status.equals("Published")) OrderStatusText=getString(R.string.InfoMessage2);
			if (Order.Status.equals("CarOnTheWayToPassenger")) OrderStatusText=getString(R.string.InfoMessage49);
			if (Order.Status.equals("CabWaitingForPassenger")) OrderStatusText=getString(R.string.InfoMessage50);
			if (Order.Status.equals("PassengerInCab")) OrderStatusText=getString(R.string.InfoMessage51);

			if (Order.Status.equals("Completed")) {
				nm.cancel(6468387);
				notif=null;
				return;
			}

			// The notification is built once per active order, with a PendingIntent that opens
			// MainActivity. Later updates reuse it and refresh only the time and the text.
			if (notif==null) { //создаём уведомление
				nm=(NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
				notif=new Notification(R.drawable.startgreen, getApplication().getString(R.string.app_name), System.currentTimeMillis());
				Intent intent=new Intent(this, MainActivity.class);
				pIntent=PendingIntent.getActivity(this, 0, intent, 0);
				notif.setLatestEventInfo(this, OrderStatusText,
						Html.fromHtml(Order.StatusComment), pIntent);

			} else {
				notif.when=System.currentTimeMillis();
				notif.setLatestEventInfo(this, OrderStatusText,
						Html.fromHtml(Order.StatusComment), pIntent);

				LastStatusOrder.equals(Order.Status);
			}
			LastStatusOrder=Order.Status;
			// The same id is used here and in both cancel calls, so each update replaces the
			// single notification that is shown.
			nm.notify(6468387, notif);
		} else {
			// With no stored order, the notification is cancelled only if one was built, so
			// repeated empty loads do nothing.
			if (notif!=null) {
				nm.cancel(6468387);
				notif=null;
				Log.e("iTaxi", "nm.cancel");
			}
		}
	}
}
