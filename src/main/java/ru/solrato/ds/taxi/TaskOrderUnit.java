/*
 * AsyncTask that reads client identifiers from shared preferences and the device when it is built.
 * Each execute call then makes one form POST in doInBackground and reports the outcome through
 * SendMessageMainForm. The first execute argument names the action and is echoed back as
 * ActionName, so one handler can tell replies to different actions apart. The whole response body
 * is buffered before the status is checked. Codes in arg2 never collide: 1 means a transport
 * failure, 10 means success, and anything else is a three-digit HTTP status.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

/**
 * Фоновая задача: отправляет действие на сервер такси и возвращает ответ в обработчик формы.
 * execute(Действие, Параметр1, Параметр2, ...) - POST на HttpBaseUrl+Действие+"/" с полями
 * UUID_Client, IMEA, APPID, lang, UUID_Tmp и Param1..ParamN по порядку.
 * Ответ 200 приходит в обработчик как arg1=3, arg2=10, "ActionName" - действие, "MessageText" -
 * тело ответа; любая другая развязка - arg2 с кодом ошибки и её текстом в "MessageText".
 */
public class TaskOrderUnit extends AsyncTask<String, Void, String> {
	private Context ThisContext = null;
	private Handler handler = null;
	private String HttpBaseUrl = "https://taxi-server.example/";
	private String APPID = "";
	private String UUID_Client = "";
	private String UUID_Tmp = "";
	private String IMEA = "";
	private String lang = "";

	/**
	 * Обработчик может быть null: запрос уходит, ответ никто не ждёт
	 */
	public TaskOrderUnit(Context Context, Handler Handler) {
		ThisContext = Context;
		handler = Handler;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisContext);
		// Values are read once here, so preference changes made after construction do not reach
		// this request.
		UUID_Client = sp.getString("UUID_Client", "");
		// Временный идентификатор шага с телефоном, по нему сервер узнаёт PIN
		UUID_Tmp = sp.getString("UUID_Tmp", "");
		lang = sp.getString("lang", "RU");
		TelephonyManager mTelephonyMgr = (TelephonyManager) ThisContext.getSystemService(Context.TELEPHONY_SERVICE);
		IMEA = mTelephonyMgr.getDeviceId();
		APPID = ThisContext.getResources().getString(R.string.APPID);
	}

	@Override
	protected String doInBackground(String... Parametr) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		HttpParams params = httpclient.getParams();
		// All three limits are 5000 ms: connecting, waiting for data on the socket, and waiting
		// for a pooled connection.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		ConnManagerParams.setTimeout(params, 5000);

		HttpPost httpPost = new HttpPost(HttpBaseUrl + Parametr[0] + "/");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UUID_Client", UUID_Client));
		nameValuePairs.add(new BasicNameValuePair("IMEA", IMEA));
		nameValuePairs.add(new BasicNameValuePair("APPID", APPID));
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		nameValuePairs.add(new BasicNameValuePair("UUID_Tmp", UUID_Tmp));
		// Extra arguments are numbered from 1: execute("A", "x", "y") sends Param1=x and Param2=y
		// after the five fixed fields.
		for (int i = 1; i < Parametr.length; i++) {
			nameValuePairs.add(new BasicNameValuePair("Param" + i, Parametr[i]));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			if (statusLine.getStatusCode() == 200) {
				SendMessageMainForm(10, Parametr[0], out.toString("UTF-8"));
			} else {
				// A non-200 reply passes the status line text as MessageText, not the body.
				SendMessageMainForm(statusLine.getStatusCode(), Parametr[0], statusLine.toString());
			}
		} catch (IOException e) {
			Log.d("iTaxi", "IOException:" + e.toString());
			// Нет связи с сервером
			SendMessageMainForm(1, Parametr[0], e.toString());
		}
		return "";
	}

	/**
	 * Отправка результата в обработчик формы
	 */
	protected void SendMessageMainForm(int MessageID, String ActionName, String MessageText) {
		if (handler == null) return;
		Message msg = new Message();
		// what is always 2 and arg1 always 3; receivers tell outcomes apart only by arg2 and
		// ActionName.
		msg.what = 2;
		msg.arg1 = 3;
		msg.arg2 = MessageID;
		Bundle bundle = new Bundle();
		bundle.putString("MessageText", MessageText);
		bundle.putString("ActionName", ActionName);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
