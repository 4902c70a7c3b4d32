/*
 * Collects the visible Wi-Fi access points and the serving GSM cell, sends them as one JSON
 * document to LocatorUrl and hands the parsed position to the listener. startCollect sets the flag
 * and starts a Wi-Fi scan. requestMyLocation does nothing before that call, and again after
 * stopCollect. The request runs on the caller's thread and can block for as long as the HTTP
 * timeouts allow. Any network or parse failure is only logged, and the listener then gets nothing.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
import org.json.JSONObject;

/**
 * Определение местоположения по сетям: видимые точки Wi-Fi и обслуживающая сота уходят в сервис
 * локатора, его ответ передаётся слушателю как LbsInfo. Тип "ip" - когда сервис нашёл место
 * только по адресу в сети, иначе "wifi" или "gsm".
 */
public class WifiAndCellCollector {
	private String LocatorUrl = "https://lbs.example/geolocation";
	private Context MainContext = null;
	private LbsLocationListener listener = null;
	private String uuid = "";
	private WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
	/**
	 * Gate for requestMyLocation: set by startCollect, cleared by stopCollect.
	 */
	private boolean isCollect = false;

	public WifiAndCellCollector(Context _MainContext, LbsLocationListener _listener, String id) {
		MainContext = _MainContext;
		listener = _listener;
		uuid = id;
		wifiManager = (WifiManager) MainContext.getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager) MainContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void startCollect() {
		isCollect = true;
		// The scan is only started here; requestMyLocation later reads whatever results the
		// WifiManager holds at that moment.
		wifiManager.startScan();
	}

	public void stopCollect() {
		isCollect = false;
	}

	/**
	 * Запрос к локатору с собранными данными. Ошибка запроса только пишется в журнал.
	 */
	public void requestMyLocation() {
		if (!isCollect) return;
		try {
			JSONObject Request = new JSONObject();
			// The uuid given to the constructor goes out with every request under "common".
			Request.put("common", new JSONObject().put("version", "1.0").put("uuid", uuid));

			JSONArray wifi_networks = new JSONArray();
			List<ScanResult> ScanResults = wifiManager.getScanResults();
			// A null scan list gives an empty wifi_networks array, not an error.
			if (ScanResults != null) {
				for (ScanResult Result : ScanResults) {
					wifi_networks.put(new JSONObject().put("mac", Result.BSSID).put("signal_strength", Result.level));
				}
			}
			Request.put("wifi_networks", wifi_networks);

			// Сота: MCC и MNC из кода оператора сети, LAC и CID из текущей соты
			JSONArray gsm_cells = new JSONArray();
			String Operator = telephonyManager.getNetworkOperator();
			// The operator string must be longer than three characters so that the part after the
			// MCC is not empty: "12345" gives countrycode "123" and operatorid "45". A non-GSM
			// cell location leaves gsm_cells empty.
			if (telephonyManager.getCellLocation() instanceof GsmCellLocation && Operator != null && Operator.length() > 3) {
				GsmCellLocation Cell = (GsmCellLocation) telephonyManager.getCellLocation();
				gsm_cells.put(new JSONObject().put("countrycode", Operator.substring(0, 3)).put("operatorid", Operator.substring(3))
						.put("lac", Cell.getLac()).put("cellid", Cell.getCid()));
			}
			Request.put("gsm_cells", gsm_cells);

			String Answer = SendRequest(Request.toString());
			// Null means SendRequest has already logged the failure.
			if (Answer == null) return;
			// A missing position or any missing one of its five fields throws JSONException, so
			// the listener only ever receives a fully filled LbsInfo; errorMessage is never set
			// here.
			JSONObject position = new JSONObject(Answer).getJSONObject("position");
			LbsInfo lbsInfo = new LbsInfo();
			lbsInfo.lbsLatitude = position.getString("latitude");
			lbsInfo.lbsLongtitude = position.getString("longitude");
			lbsInfo.lbsAltitude = position.getString("altitude");
			lbsInfo.lbsPrecision = position.getString("precision");
			lbsInfo.lbsType = position.getString("type");
			listener.onLocationChange(lbsInfo);
		} catch (JSONException e) {
			Log.d("iTaxi", "JSON :" + e.getMessage());
		}
	}

	/**
	 * POST json=запрос; тело ответа или null при любой ошибке
	 */
	private String SendRequest(String Request) {
		// A new client is built on every call, with all timeouts at 5000 ms.
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		ConnManagerParams.setTimeout(params, 5000);
		HttpPost httpPost = new HttpPost(LocatorUrl);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("json", Request));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// The body is read before the status check, but it is returned only for 200; other
			// statuses are logged and yield null.
			if (response.getStatusLine().getStatusCode() == 200) return out.toString("UTF-8");
			Log.d("iTaxi", "Локатор: " + response.getStatusLine());
		} catch (IOException e) {
			Log.d("iTaxi", "IOException:" + e.getMessage());
		}
		return null;
	}
}
