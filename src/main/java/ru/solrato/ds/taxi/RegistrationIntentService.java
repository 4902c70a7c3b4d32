package ru.solrato.ds.taxi;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches a GCM token, reports it to the server, subscribes to TOPICS, then sets
 * "sentTokenToServer". It runs on the IntentService worker thread.
 */
public class RegistrationIntentService extends IntentService {


    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("iTaxi");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Log.d("iTaxi","Start1");
            InstanceID instanceID = InstanceID.getInstance(this);
            Log.d("iTaxi","Start2");
            // getToken may block on network I/O, which is why this work stays off the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.d("iTaxi", "GCM Registration Token received");

            boolean sent = sendRegistrationToServer(token);

            subscribeTopics(token);

            // Set only when the server took the token; a skipped or failed upload clears it.
            sharedPreferences.edit().putBoolean("sentTokenToServer", sent).apply();
        } catch (Exception e) {
            // Any failure is only logged and leaves the flag unchanged.
            Log.d("iTaxi", "Failed to complete token refresh"+e.getMessage());
        }
    }

    /**
     * Sends the registration token to the server when the client UUID is known; true once the
     * server took it.
     *
     * @param token The new token.
     */
    private boolean sendRegistrationToServer(String token) {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String UUID_Client=sp.getString("UUID_Client","");
        // Without a stored "UUID_Client" the token is not sent at all.
        if (UUID_Client.equals("")) {
        	return false;
        } else {
        	return UpdateTokenInfo(token,UUID_Client);
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // "global" becomes "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

	  /**
	   * Posts UUID_Client, APPID and Token as a URL-encoded form. Returns true only for HTTP 200
	   * with a body that parses as a JSON array. Any other status, encoding or network failure, or
	   * unparseable body gives false.
	   */
	  private boolean UpdateTokenInfo(String token,String UUID_Client) {
		  
		   HttpClient httpclient = new DefaultHttpClient();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used.
		    
		    int REGISTRATION_TIMEOUT = 3 * 1000;
		    int WAIT_TIMEOUT = 3 * 1000;
		    
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    HttpParams httpParameters = httpclient.getParams();
		    // Both the connect and socket-read timeouts are 3000 ms.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, REGISTRATION_TIMEOUT );
		    HttpConnectionParams.setSoTimeout(httpParameters, WAIT_TIMEOUT);
		    // Also limits the wait for a connection from the connection manager to 3000 ms.
		    ConnManagerParams.setTimeout(httpParameters, 3000);
		    
			String APPID=getResources().getString(R.string.APPID);
			HttpPost httpPost = new HttpPost("https://server.example/UpdateToken/");
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    nameValuePairs.add(new BasicNameValuePair("UUID_Client", UUID_Client));
		    nameValuePairs.add(new BasicNameValuePair("APPID", APPID));
		    nameValuePairs.add(new BasicNameValuePair("Token",token));
		    Log.d("iTaxi", "Send:"+httpPost.getURI().toString());
		    try {
		      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    } catch (UnsupportedEncodingException e) {
		    	Log.d("iTaxi", "UnsupportedEncodingException:"+e.toString());
		      return false;
		    }

		    HttpResponse response;
		    try {
		      response = httpclient.execute(httpPost);
		    } catch (IOException e) {
		    	Log.d("iTaxi", "IOException:"+e.getMessage());
		      return false;
		    }
				    
		    StatusLine statusLine = response.getStatusLine();
		    if (statusLine.getStatusCode() == 200) {
		      ByteArrayOutputStream out = new ByteArrayOutputStream();
		      try {
		        // A read failure is only logged; whatever was read is still parsed below.
		        response.getEntity().writeTo(out);
		      } catch (IOException e) {
		    	Log.d("iTaxi", "IOException_getEntity:"+e.toString());		      }
		      try {
		        out.close();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }

		      //Тут все хорошо, что-то прислали мне в ответ
		      
				String MessageText = out.toString();
				Log.d("iTaxi", "MessageText:"+MessageText);
				
				// The parsed array is discarded; whether it parses alone decides the result.
				try {
					new JSONArray(MessageText);
					return true;
				} catch (JSONException e) {
			    	Log.d("iTaxi", "JSON :"+e.getMessage());
			    	return false;
				}
		      
		    } else {
		      //Closes the connection.
		      try {
		        response.getEntity().getContent().close();
		      } catch (IllegalStateException e) {
		        e.printStackTrace();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		      return false;
		    }
	  }	  

	
}
