/*
 * Resolves addresses in the background in one of two directions: coordinates to the nearest
 * street, through the taxi service server, or a country, city, street and house to coordinates,
 * through the Google Geocoding API. The constructor caches identifiers from preferences, telephony
 * and resources. doInBackground picks the lookup by its first parameter and retries it up to three
 * times. Each lookup builds its own HTTP client with 4-second timeouts and sends the raw JSON
 * reply to the supplied Messenger through SendMessageMainForm. doInBackground returns a status
 * string.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task
 */
public class TaskFindStreet extends AsyncTask<String, Void, String> {
	private Context ThisContext=null;
	private Messenger mMessenger;
	private final HttpClient httpclient = new DefaultHttpClient();
	final HttpParams params = httpclient.getParams();
	/**
	 * Application id from resources. It is appended as the APPID query parameter of every
	 * nearest-street request.
	 */
	private String APPID="";
	/**
	 * Read from the default preferences key "UUID_Client" and empty when that key is unset.
	 */
	private String UUID_Client="";
	private String IMEA="";
	
	
	/**
	 * Constructor
	 * @param Context
	 * @param Messenger
	 */	
	public TaskFindStreet(Context Context,Messenger Messenger)  { 
		mMessenger=Messenger;
		ThisContext=Context;
		// Preferences, the device id and the app id are read once here, on the thread that creates
		// the task, before execution starts.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisContext);
		UUID_Client=sp.getString("UUID_Client", "");
		TelephonyManager mTelephonyMgr = (TelephonyManager) ThisContext.getSystemService(Context.TELEPHONY_SERVICE);
		IMEA=mTelephonyMgr.getDeviceId();
		APPID=ThisContext.getResources().getString(R.string.APPID);
		}	

	@Override
	protected void onPreExecute() { 
	}
	
	
	
	/**
	 * Load parametrs
	 * 
	 * FindLatLongStreetNum - load latitude  longitude street number
	 * Параметры CountryName
	 * 			CityName
	 * 			Street
	 * 			House
	 * 
	 * FindNearStreet - load the nearest
	 * Параметры Latitude
	 * 			 Longitude
	 * 	uuid - идентификатор для ответного сообщения
	 * 
	 */
	@Override
	protected String doInBackground(String... Parametr) {
		// Gives three attempts. For example, if all fail, the loop runs with Counter 3, 2 and 1,
		// then drops out to the error string.
		int Counter=3;
		if (Parametr[0].equals("FindNearStreet"))
		{	
		while (Counter>0)
		{
		// A fourth parameter is the reply uuid. Without it the reply carries an empty uuid.
		if (Parametr.length==4)
		{
		if (FindNearStreet(Parametr[1],Parametr[2],Parametr[3])) return "OK";
		}
		else
		if (FindNearStreet(Parametr[1],Parametr[2],"")) return "OK";
		Counter-=1;
		// Pauses one second after every failed attempt, including the last one, so a fully failed
		// search costs three requests plus about three seconds of sleep.
		try {
				Thread.sleep(1000);
				} catch (InterruptedException e) {e.printStackTrace();}
		}
		return "Ошибка поиска";
		}
		else
		if (Parametr[0].equals("FindLatLongStreetNum"))
		{
		while (Counter>0)
		{	    		    
		// Expects Parametr[1] to Parametr[4] to be the country, city, street and house, in that
		// order.
		if (FindLatLongStreetNum(Parametr[1],Parametr[2],Parametr[3],Parametr[4])) return "OK регистрация";
		Counter-=1;
		try {
			Thread.sleep(1000);
			} catch (InterruptedException e) {e.printStackTrace();}
		}
		return "Ошибка регистрации";
		}
		// An unrecognised action returns an empty string without any network call.
		return "";
	}
	


	
	
	/**
	 * Search the nearest address
	 */
	private Boolean FindNearStreet(String Latitude, String Longitude, String uuid)
	{
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		HttpParams params = httpclient.getParams();
		// Connect, socket-read and connection-manager waits are each capped at 4000 ms, so a
		// single attempt cannot block the retry loop indefinitely.
		HttpConnectionParams.setConnectionTimeout(params, 4000);
		HttpConnectionParams.setSoTimeout(params, 4000);
		ConnManagerParams.setTimeout(params, 4000);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisContext);
		// The language comes from the "lang_street" preference and defaults to "RU".
		String lang=sp.getString("lang_street", "RU");
		// Coordinates are inserted exactly as passed, for example latlng=55.75,37.61.
		HttpGet httpGet = new HttpGet("https://server2.taxi-service.example/FindNearStreet/?latlng="+Latitude+","+Longitude+"&sensor=true&language="+lang+"&APPID="+APPID);
		HttpResponse response;
		try {
				response = httpclient.execute(httpGet);
		}
		catch (ClientProtocolException e) 
		{
		    Log.e("iTaxi", "ClientProtocolException:" + e.toString());
		    return false;
		} catch (IOException e) 
		{
		    Log.e("iTaxi", "IOException:" + e.getMessage());
		    return false;		    
		}			    
		StatusLine statusLine = response.getStatusLine();
		// Any status other than 200 goes to the else branch and counts as a failed attempt.
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) 
		{
		    ByteArrayOutputStream out = new ByteArrayOutputStream();	
			try {
				response.getEntity().writeTo(out);
				} catch (IOException e) {
					Log.e("iTaxi", "IOException_getEntity:" + e.toString());
					return false;
				}
		    try {
				out.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
					}
		    // ByteArrayOutputStream.toString() decodes the body with the platform default charset.
		    String JSONStr=out.toString();
		    // The reply is forwarded unparsed with message id 2, along with the caller's uuid so
		    // the receiver can match it to its request.
		    SendMessageMainForm(2,"FindNearStreet",JSONStr, uuid);
		    return true;
		} 
		else 
		{
			Log.e("iTaxi", "Closes the connection:"+statusLine.getReasonPhrase());
			try {
				// Closing the content stream releases the connection. The method still returns
				// false, so doInBackground retries.
				response.getEntity().getContent().close();
				} 
			catch (IllegalStateException e1) 
			{
				e1.printStackTrace();
				return false;
				}
			catch (IOException e1) 
			{
				e1.printStackTrace();
				return false;
				}
		}
		return false;
	}
	
	
	
	/**
	 * Search latitude and longitude of an address
	 */
	private Boolean FindLatLongStreetNum(String SourceCountry, String SourceCity,String SourceStreet,String SourceHome)
	{
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 4000);
		HttpConnectionParams.setSoTimeout(params, 4000);
		ConnManagerParams.setTimeout(params, 4000);
		// The parts are joined with spaces and then URL-encoded. For example, "Russia Moscow
		// Tverskaya 1" becomes "Russia+Moscow+Tverskaya+1".
		String FindParam=SourceCountry+" "+SourceCity+" "+SourceStreet+" "+SourceHome;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisContext);
		String lang=sp.getString("lang_street", "RU");
			try {
				FindParam=URLEncoder.encode(FindParam,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					Log.d("iTaxi", "Ошибка "+e1.getMessage());			
					return false;
					}
			String HttpBaseUrl="https://maps.googleapis.com/maps/api/geocode/json?address="+FindParam+"&sensor=true&language="+lang;
			Log.d("iTaxi", "Поиск координат "+HttpBaseUrl);			
			HttpGet httpGet = new HttpGet(HttpBaseUrl);
			HttpResponse response = null;
			try {
					response = httpclient.execute(httpGet);	// Get the response from the google
			}
			catch (ClientProtocolException e) 
			{
			    Log.e("iTaxi", "ClientProtocolException:" + e.toString());
			    return false;
			}
			catch (IOException e) 
			{
			    Log.e("iTaxi", "IOException:" + e.getMessage());
			    return false;		    
			}			    
		  StatusLine statusLine = response.getStatusLine();
		  TBuildingInfo BuildingInfo=null;
		  if (statusLine.getStatusCode() == HttpStatus.SC_OK) 
		  {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();	
			try {
				response.getEntity().writeTo(out);
			} catch (IOException e) {
				return false;
			}
		    try {
				out.close();
			} catch (IOException e) {
				return false;
			}
		    String JSONStr=out.toString();
		    try {
		    	JSONObject jsonObject = new JSONObject(JSONStr);
			    JSONArray addressArray = jsonObject.getJSONArray("results");
			    // Each result whose types contain street_address replaces BuildingInfo, so the
			    // last matching result is the one kept.
			    for (int ArrayCount = 0; ArrayCount < addressArray.length(); ArrayCount++) {
			    	JSONObject results = addressArray.getJSONObject(ArrayCount);
			    		// getString on the types array yields its JSON text, such as
			    		// ["street_address"]. A match there starts at index 2 or later, because of
			    		// the leading bracket and quote.
			    		if(results.getString("types").indexOf("street_address")>0)
			    		{
			    		BuildingInfo=new TBuildingInfo();
			    		JSONArray address_componentsArray = results.getJSONArray("address_components");
			    		for (int ComponentCount = 0; ComponentCount < address_componentsArray.length(); ComponentCount++) {
			    			JSONObject address_components = address_componentsArray.getJSONObject(ComponentCount);
			    			// Each component fills the TBuildingInfo field that matches its type,
			    			// using the component's short_name.
			    			if (address_components.getString("types").indexOf("street_number")>0)
			    			{
			    				BuildingInfo.PremiseNumber=address_components.getString("short_name");
			    			}
			    			if (address_components.getString("types").indexOf("route")>0)
			    			{
			    				BuildingInfo.ThoroughfareName=address_components.getString("short_name");
			    			}
			    			if (address_components.getString("types").indexOf("locality")>0)
			    			{
			    				BuildingInfo.LocalityName=address_components.getString("short_name");
			    			}
			    			if (address_components.getString("types").indexOf("country")>0)
			    			{
			    				BuildingInfo.CountryName=address_components.getString("short_name");
			    			}
			    		}
			    		JSONObject geometry = results.getJSONObject("geometry");
			    		JSONObject location = geometry.getJSONObject("location");
			    		// Latitude and longitude are stored as strings, not parsed into numbers.
			    		BuildingInfo.Lat=location.getString("lat");
			    		BuildingInfo.Lon=location.getString("lng");
			    		Log.d("iTaxi", ArrayCount+" "+results.getString("types")+" "+results.getString("formatted_address")+" "+location.getString("lat")+" "+location.getString("lng"));			    		
			    		}	
			    	
				} 
			} catch (JSONException e) {
				Log.d("iTaxi", "Ошибка "+e.getMessage());
				Log.e("iTaxi", JSONStr);
				return false;
			}
			// BuildingInfo is only logged here. It does not affect what is sent or returned.
			if (BuildingInfo!=null)
			{
				Log.d("iTaxi", BuildingInfo.Lat+" "+BuildingInfo.Lon);			
			}
			else
			{
			    Log.d("iTaxi", "Ошибка");			    	
			}
		    // The raw JSON is sent with message id 10 and an empty uuid whether or not any street
		    // address matched.
		    SendMessageMainForm(10,"FindLatLongStreetNum",JSONStr);
		    return true;
		  }
		  else 
		  {
			try {
				response.getEntity().getContent().close();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		  }
		  return false;
	}	




	/**
	 * Send message to the main form
	 */
	protected void SendMessageMainForm(int MessageID, String ActionType, String strage)
	{
		SendMessageMainForm(MessageID, ActionType, strage,"");
	}
	protected void SendMessageMainForm(int MessageID, String ActionType, String strage,String uuid)
	{
		Message msg = new Message();
		// what and arg1 are fixed for every message from this task. Only arg2 tells the lookups
		// apart: 2 for the nearest street, 10 for coordinates.
		msg.what = 2;
		msg.arg1 = 3;
		msg.arg2 = MessageID;
		Bundle bundle = new Bundle();
		bundle.putString("MessageText", strage);
		bundle.putString("ActionName", ActionType);
		bundle.putString("uuid", uuid);
		msg.setData(bundle);
		try {
			mMessenger.send(msg);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	
}
