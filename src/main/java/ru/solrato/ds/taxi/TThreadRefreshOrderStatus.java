/*
 * Polls a server from a background thread for the status of a stored taxi order and reports to a
 * screen through a Messenger. Each pass stops an alert sound that has played long enough and loads
 * an order from DBHistoryOrder. It then posts the order's UUID to ChkOrder/ and parses the JSON
 * reply. From the reply it stores the new values, alerts when the status changed, or deletes the
 * order if the server answers err_not_find. Each pass then reports network state and sleeps two
 * seconds. Clearing mIsRunning ends the loop after the current pass.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TThreadRefreshOrderStatus  extends Thread {
	
	//Класс обрабатывающий заказы в фоновом режиме
	
	public boolean mIsRunning = true;
	/**
	 * Because the field is static, every instance shares it. It holds the
	 * System.currentTimeMillis() value at which the last alert sound started, and is 0 before any.
	 */
	private static long play_start = 0;

    private Context MainContext=null;

    private Messenger  outMessenger = null;
    private String RetContent = "";
    private String HttpBaseUrl="https://taxi-server.example/";
    
    private String UUID_Client="";
    private String IMEA = "";
    
    
    Ringtone PlayRingtone = null;
	
    /**
     * State becomes mIsRunning, so passing false makes run return at once. The device id is read
     * once here and sent with every request.
     */
    public TThreadRefreshOrderStatus(Messenger Msg, boolean State,Context Cont)
    {
      MainContext = Cont;
      mIsRunning  = State;
      outMessenger = Msg;
      
      TelephonyManager mTelephonyMgr = (TelephonyManager)MainContext.getSystemService(Context.TELEPHONY_SERVICE);
      IMEA = mTelephonyMgr.getDeviceId();
    }
	

    /**
     * RUN
     */
    public void run() {
    	
      String dist="";
      String time="";
      TOrder Order;	
      
      //Запускаем таблицу на работу с заказами
      DBHistoryOrder HistoryOrder = new DBHistoryOrder(MainContext);
    	
      while(mIsRunning)
      {
        //Проверяем нужно ли выключить проигрыватель звука
        if (play_start+2000<System.currentTimeMillis()){
          // The 2000 ms check runs once per pass, which includes the sleep and a request that may
          // wait for its timeouts. A sound started at 0 ms is therefore stopped at the first pass
          // after 2000 ms, often later.
          if (PlayRingtone!=null) {
        	Log.e("iTaxi","StopPlay");
            PlayRingtone.stop();
            PlayRingtone = null;
          }
        }
    	
        //Находим в таблице заказ
        Order = HistoryOrder.LoadOrder();    	
    	
        //Если заказ найден шлем запрос на сервер
        if (Order!=null) {
          // An empty string stands for every request failure, so a failed pass sends no order
          // status message.
          RetContent = RefreshOrderLists(Order.UUID_ID);
          if (!RetContent.equals("")) {
        	try
        	{ 
              //Получаем RetContent и работаем с ним
   	          JSONObject json = new JSONObject(RetContent);
   	        	  
              //Получаем результат запроса
              String result = (String) json.get("result");
              String Status="";


              //Разбираем результат запроса
              if (result.equals("done"))
              {
            	//Заказ нашли получаем параметры
            	Status        = (String) json.get("status");

            	// json.get throws JSONException when a key is missing. A done reply lacking any of
            	// these fields is dropped whole: nothing is stored and no message is sent.
            	String StatusComment = (String) json.get("statuscomment");
            	String Extra         = (String) json.get("extra");
            	String Lat           = (String) json.get("lat");
            	String Long          = (String) json.get("lon");
            	
            	int    beforecloseorder     = json.getInt("beforecloseorder");
            	// This value is stored as text, so 150.5f gives "150.5" and 150f gives "150.0".
            	float  beforemoney     = (float)json.getDouble("beforemoney");
            	String URLWebMoney  = json.getString("urlwebmoney");
            	  
                String puuid    = (String) json.get("puuid");
                String dci      = (String) json.get("dci");
                String route    = (String) json.get("route");
                String numzakaz = (String) json.get("numzakaz");
                String pname    = (String) json.get("pname");
                String tmodel   = (String) json.get("tmodel");
                String tmarka   = (String) json.get("tmarka");
                
                //Значения могут не прийти (на случай что вернется другой статус)
                try
                {
                 // dist and time are declared outside the loop. A missing key leaves the value
                 // from an earlier reply, or "" before any.
                 dist = (String) json.get("dist");
                 time = (String) json.get("time");
                } catch(Exception e) {
                }
                
                //Обновляем данные по статусу заказа
            	HistoryOrder.UpdateOrderStatus(Order.UUID_ID, 
                  Status, 
                  StatusComment, 
                  Extra,
                  Lat,
                  Long,
                  beforecloseorder,
                  beforemoney+"",
                  URLWebMoney,
                  puuid,
                  dci,
                  route,
                  numzakaz,
                  pname,
                  tmodel,
                  tmarka,
                  dist,
                  time
                );

            	// Order.Status was loaded before the update, so the alert fires only when the
            	// server's status differs from the stored one.
            	if (!Order.Status.equals(Status)) AlarmOrderStatusChange();
              } //Конец result=Done
              
              if (result.equals("err_not_find"))
              {
                Log.e("iTaxi","Заказа не найдено нужно удалить");	
            	//Заказа не найдено удаляем это заказ, очень странно что такое произвошло
            	HistoryOrder.DeleteOrder(Order.UUID_ID);
              }

              // This runs for every parsed reply. For err_not_find or any other result, Status is
              // still "", so the screen receives an empty status.
              SendMessageMainForm(3, "UpdateOrderStatus", Status);
              
             } //Конец Try и блок обработки  JSon всех ошибок 
              catch (JSONException e) 
             {
  	          Log.d("iTaxi", "JSON :"+e.getMessage());
             }

          } //Конец обработки разбора от не пустого JSON
        	
        }  //Конец обработки если заказ найден
        // Заказа нет: сервис снимает уведомление о статусе
        else SendMessageMainForm(3, "UpdateOrderStatus", "");
        
        //Проверяем есть ли связь с интернетом
        IsDeviceConnected();
    	
        //Засыпаем на Х сек
        Sleep(2000);    	
    	
      } //Конец основного цикла

    }


    //Методы обработки основного цикла и запрос на сервер
	private void Sleep(int SecondSleep)
	{
	  // Thread.sleep takes milliseconds, so run's 2000 means two seconds. An interrupt is caught
	  // and printed, which clears the flag, and polling goes on; only mIsRunning stops it.
	  try {
	    Thread.sleep(SecondSleep);
 	  }
	  catch (InterruptedException e) {
        e.printStackTrace();
	  }
	}	    	

    
	//Запрос состояния заказа
	private String RefreshOrderLists(String OrderUUID)
	{
	  // Create a new HttpClient and Post Header
      HttpClient httpclient = new DefaultHttpClient();
      // A new client is made for each request, so no connection is reused between passes.
      httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
	
	  
      
      //Получаем UUID Клиента
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainContext);
      // The client id is read on every call, so a value saved later is used on the next pass.
      UUID_Client = sp.getString("UUID_Client", "");
      
      int TimeOutConnect=5000;
      int TimeOutRead=5000;
      HttpParams params = httpclient.getParams();
      // Connecting, each socket read and waiting for a pooled connection all time out after 5000
      // ms. A timeout ends in the IOException branch, which returns "".
      HttpConnectionParams.setConnectionTimeout(params, TimeOutConnect);
      HttpConnectionParams.setSoTimeout(params, TimeOutRead);
      ConnManagerParams.setTimeout(params, TimeOutConnect);
      
      //Формируем xml строку для отправки
      String XMLOrder ="<Request><UUID>"+OrderUUID+"</UUID></Request>";
      
      //Определяем язык клиента
      String lang = PreferenceManager.getDefaultSharedPreferences(MainContext).getString("lang", "RU");
      HttpResponse response = null;
      HttpPost httpPost = new HttpPost(HttpBaseUrl+"ChkOrder/");
	  // The list is sized for the five fields added below and sent form-encoded as UTF-8. lang
	  // defaults to "RU" when unset, and a stored "default" is sent as it is.
	  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
      nameValuePairs.add(new BasicNameValuePair("UUID_Client", UUID_Client));
      nameValuePairs.add(new BasicNameValuePair("IMEA", IMEA));
      nameValuePairs.add(new BasicNameValuePair("APPID", MainContext.getResources().getString(R.string.APPID)));
      nameValuePairs.add(new BasicNameValuePair("lang", lang));
      nameValuePairs.add(new BasicNameValuePair("XMLOrder", XMLOrder));

		
      try {
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
  		Log.d("iTaxi","UnsupportedEncodingException:"+e.toString());
  		return "";
   	  }
	
      try {
        // Execute HTTP Post Request
        response = httpclient.execute(httpPost);
	  }
      catch (ClientProtocolException e) 
      {
   	    Log.d("iTaxi","ClientProtocolException:"+e.toString());
   	    return "";
      }
      catch (IOException e) 
      {
        Log.d("iTaxi","IOException:"+e.getMessage());
   	    return "";
       }
	        
      StatusLine statusLine = response.getStatusLine();
      // Only status 200 yields a body. The entity is buffered whole and decoded with the platform
      // default charset.
      if(statusLine.getStatusCode() == 200){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
    	  response.getEntity().writeTo(out);
	    }
        catch (IOException e) {
      	  Log.d("iTaxi","IOException_getEntity:"+e.toString());
      	  return "";
	    }
        try {
		  out.close();
	    }
	    catch (IOException e) {
            e.printStackTrace();
            return "";
        }    
	
        //Возвращаем результат выполнения HTTP запроса
        return out.toString();
      } 
      else {
        //Closes the connection.
        try {
          // For any other status, the content stream is closed to release the connection, and the
          // method falls through to the final return of "".
          response.getEntity().getContent().close();
        
        } catch (IllegalStateException e) {
    	  Log.e("iTaxi",e.getMessage());
          e.printStackTrace();
          return "";
	    } catch (IOException e) {
    	    Log.e("iTaxi",e.getMessage());
            e.printStackTrace();
             return "";
        }
      }    
       

      return "";
	}

//Функции Send Message

    /**
     * Функция отправляет в основное окно новость
     * @param TypeMessage - Тип сообщения
     * @param ActionName - Название действия в Активити
     * @param MessageText - Текст сообщения
     */

    protected void SendMessageMainForm(int TypeMessage, String ActionName, String MessageText)
    {
	  // what is always 2 and arg1 always 3; only arg2 varies. run passes 3 for order status, and
	  // IsDeviceConnected passes 1 with a network and 2 without.
	  Message msg;
	  msg = new Message();
		              
	  Bundle bundle;
	  msg.what = 2;
	  msg.arg1 = 3;
	  msg.arg2 = TypeMessage;
		              
      bundle = new Bundle();
	  bundle.putString("MessageText", MessageText);
	  bundle.putString("ActionName", ActionName);
		              
      msg.setData(bundle);
	  try {
        	  
  	    // A RemoteException is only printed, so a receiver that has gone away does not stop
  	    // polling.
  	    outMessenger.send(msg);
      } 
      catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    //Включает Alarm когда меняется статус заказа

    private void AlarmOrderStatusChange()
    {
   	  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainContext);
      // Defaults are vibration on and sound "Silent"; the picker's silent row stores "". Any other value is parsed as a ringtone URI.
      Boolean AlarmVibro = sp.getBoolean("AlarmVibro", true);
   	  String AlarmSound = sp.getString("AlarmSound", "Silent");
   	  //Включаем вибро
      if (AlarmVibro==true)
      {
     	// устанавливаем вибро
	    Vibrator mVibrator;
	    mVibrator = (Vibrator)MainContext.getSystemService(Context.VIBRATOR_SERVICE);
	    mVibrator.vibrate(200);
      }
      Log.e("iTaxi","AlarmSound:"+AlarmSound);
      if (!AlarmSound.equals("Silent") && !AlarmSound.equals("")) {
     	
     	//Останавливаем предыдущий звук     	
        if (PlayRingtone!=null) PlayRingtone.stop();
    	// Any sound still playing is stopped first, so alerts never overlap. play_start is then
    	// set so that run stops this sound about two seconds later.
    	PlayRingtone = RingtoneManager.getRingtone(MainContext, Uri.parse(AlarmSound));
        PlayRingtone.play();
        
        play_start =  System.currentTimeMillis();
        Log.e("iTaxi","StartPlay");
      }
    }

	

    //функция проверки на наличие связи с интеренетом
    public Boolean IsDeviceConnected()
    {
      /* Check Internet Connection */
   	  ConnectivityManager connectivity = (ConnectivityManager) MainContext.getSystemService(Context.CONNECTIVITY_SERVICE); 

	  // Any non-null active network counts as present. Each call sends one of the two messages, so
	  // the screen gets a network update every pass.
	  NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
	  if(networkInfo != null)
		{
		   SendMessageMainForm(1,"UpdateInternetStatus","...");
		}else 
		{
		  SendMessageMainForm(2,"UpdateInternetStatus",MainContext.getResources().getString(R.string.InfoMessage38));
		}
	
	
      // Both branches return true, and run ignores the result.
      return true;
   };

}
