/*
 * Turns location fixes into messages for a Messenger. GPS and network fixes are converted to
 * LbsInfo by an anonymous LocationListener. Collector results come in through onLocationChange,
 * the LbsLocationListener callback handed to the collector. Both paths end in SendLocationMsg. A
 * background thread asks the collector for a location every 10 seconds until onDestroy interrupts
 * it.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

/**
 * Merges fixes from GPS, the network provider and WifiAndCellCollector, and sends each to
 * mMessenger. Everything starts in the constructor; onDestroy stops the providers, the
 * collector and the thread that polls it.
 */
public class ScanLocation implements LbsLocationListener {

	private Context MainContext = null;
	Messenger mMessenger = null;
	StringBuilder sbGPS = new StringBuilder();
	StringBuilder sbNet = new StringBuilder();
	private LocationManager locationManager;
	private LocationListener locationListener;
	private WifiAndCellCollector wifiAndCellCollector;
	/**
	 * Polling thread. Its isRun flag is reachable only from inside run, so onDestroy stops it by
	 * interrupting it.
	 */
	private Thread FindYandexGPS;

	public ScanLocation(Context _MainContext, Messenger _Messenger) {
		MainContext = _MainContext;
		mMessenger = _Messenger;

		// The collector is given a 32-character id with no hyphens, made by generateUUID.
		final String id = generateUUID();
		wifiAndCellCollector = new WifiAndCellCollector(MainContext, this,id);

		locationManager = (LocationManager) MainContext.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {

					// Numbers become strings by concatenation; for example, an accuracy of 12.5f
					// gives "12.5". errorMessage is empty for these fixes, and lbsType holds the
					// provider name, "gps" or "network".
					LbsInfo cLbsInfo=new LbsInfo();
					cLbsInfo.errorMessage="";
					cLbsInfo.lbsAltitude=""+location.getAltitude();
					cLbsInfo.lbsLatitude=""+location.getLatitude();
					cLbsInfo.lbsLongtitude=""+location.getLongitude();
					cLbsInfo.lbsPrecision=""+location.getAccuracy();
					cLbsInfo.lbsType=location.getProvider();

					SendLocationMsg(cLbsInfo);

					}
			}

			@Override
			public void onProviderDisabled(String provider) {
				checkEnabled();
			}

			@Override
			public void onProviderEnabled(String provider) {
				checkEnabled();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
				} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				}
			}
		};

		try {
			// Updates come at most every 1000 ms and only after 100 m of movement. Both providers
			// share one listener, so lbsType tells them apart. If the GPS request throws, the
			// network request is still made; errors are only logged.
			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 100, locationListener);
			} catch (Exception e) {
				Log.e("iTaxi", "Ошибка " + e.getMessage());
			}
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 100,
					locationListener);
		} catch (Exception e) {
			Log.e("iTaxi",e.getMessage());
		}

		wifiAndCellCollector.startCollect();

		FindYandexGPS = new Thread() {
			public boolean isRun = true;

			public void run() {
				// Only the interrupt caught around sleep clears isRun. A failed collector request
				// is logged and tried again 10 seconds later.
				while (isRun) {

					try {
						wifiAndCellCollector.requestMyLocation();
					} 
					catch (Exception e) {
						Log.e("iTaxi",e.getMessage());
					}
					
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// Interrupted by onDestroy: the loop ends
						isRun = false;
					}
					
				}
			
			}
		};
		FindYandexGPS.start();
		
	
	}

	/**
	 * Strips every hyphen from a random UUID, turning the 36-character 8-4-4-4-12 form into 32 hex
	 * characters. The loop stops when indexOf returns -1; a UUID string never starts with a
	 * hyphen, so the i > 0 test skips none.
	 */
	public String generateUUID() {
		UUID uuid = UUID.randomUUID();
		StringBuilder uuidString = new StringBuilder(uuid.toString());
		int i = uuidString.indexOf("-");
		while (i > 0) {
			uuidString.deleteCharAt(i);
			i = uuidString.indexOf("-");
		}
		return uuidString.toString();
	}

	public void onDestroy() {
		// One removeUpdates call covers both providers, since they were registered with the same
		// listener.
		locationManager.removeUpdates(locationListener);

		wifiAndCellCollector.stopCollect();
		// The interrupt wakes the polling thread from sleep, which ends its loop.
		FindYandexGPS.interrupt();
	}

	@Override
	public void onLocationChange(LbsInfo lbs) {
		// A null from the collector is ignored, so SendLocationMsg never reads from a null
		// LbsInfo.
		if (lbs == null)
			return;
		SendLocationMsg(lbs);
	}

	private void checkEnabled() {
	}

	/**
	 * Packs the fix into a message with what, arg1 and arg2 all 1. The receiver must read the same
	 * bundle keys, including the spelling Longtitude. A new Message is built on each call, and any
	 * exception is only logged.
	 */
	private void SendLocationMsg(LbsInfo lbsInfo) {
		try {
			Bundle MsgBundle = new Bundle();
			MsgBundle.putString("ActionName", "ScanLocationMsg");
			MsgBundle.putString("errorMessage", lbsInfo.errorMessage);
			MsgBundle.putString("Altitude", lbsInfo.lbsAltitude);

			MsgBundle.putString("Latitude", lbsInfo.lbsLatitude);
			MsgBundle.putString("Longtitude", lbsInfo.lbsLongtitude);
			MsgBundle.putString("Precision", lbsInfo.lbsPrecision);
			MsgBundle.putString("Type", lbsInfo.lbsType);

			final Message MsgSend = new Message();
			MsgSend.what = 1;
			MsgSend.arg1 = 1;
			MsgSend.arg2 = 1;
			MsgSend.setData(MsgBundle);
			try {
				mMessenger.send(MsgSend);
			} catch (RemoteException e) {
				Log.e("iTaxi","Ошибка "+e.getMessage());
			}
		} catch (Exception e) {
			Log.e("iTaxi",e.getMessage());
		}

	}

}
