/*
 * Address picker activity. Launch extras prefill the text fields and Addr. The address can then be
 * replaced by a geocoder search, a saved pickup address or a point on the map, and all three paths
 * end in SetAddr. The search runs in TaskFindStreet and comes back through mMessenger to handler,
 * which also takes delete requests from the saved-address rows. When the address is returned,
 * street, house, porch and comment are read from the fields, while country, city and coordinates
 * come from Addr.
 */
package ru.solrato.ds.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Адрес строки "Откуда" (TypeAddress 2) или "Куда" (3) формы заказа: улица и дом ищутся через
 * TaskFindStreet, для подачи показываются прежние адреса, точку можно взять на карте. Кнопка
 * возвращает адрес с координатами; ни одно поле результата не null.
 */
public class mFindAddr extends Activity {

	// Страна, город и координаты выбранного адреса; улица, дом, подъезд и комментарий - в полях
	TBuildingInfo Addr = new TBuildingInfo();
	// Найденные или прежние адреса, все TBuildingInfo
	ArrayList<Object> ListAddr = new ArrayList<Object>();
	ListView lvMain = null;
	/**
	 * 2 means pickup and 3 destination; only 2 loads saved addresses and gets the pickup title.
	 */
	int TypeAddress = 2;
	final int ID_DialogDelAddr = 1;
	/**
	 * Position of the row whose deletion was requested; it is read only when the dialog is
	 * confirmed.
	 */
	int DelAddrPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_find_addr);

		Bundle ParamLaunch = getIntent().getExtras();
		// Any value other than 2 gets the destination title.
		TypeAddress = ParamLaunch.getInt("TypeAddress", 2);
		setTitle(TypeAddress == 2 ? R.string.InfoMessage13 : R.string.InfoMessage14);

		// Страна и город, если их ещё нет в заказе, - последние найденные на стартовом экране
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Addr.CountryName = ParamLaunch.getString("CountryName", "");
		if (Addr.CountryName.equals("")) Addr.CountryName = sp.getString("CountryName", "");
		Addr.LocalityName = ParamLaunch.getString("LocalityName", "");
		if (Addr.LocalityName.equals("")) Addr.LocalityName = sp.getString("LocalityName", "");
		// Coordinates are kept as strings, with "0" when the caller passes none.
		Addr.Lat = ParamLaunch.getString("Lat", "0");
		Addr.Lon = ParamLaunch.getString("Lon", "0");
		((EditText) findViewById(R.id.find_street_text)).setText(ParamLaunch.getString("ThoroughfareName", ""));
		((EditText) findViewById(R.id.find_house_text)).setText(ParamLaunch.getString("PremiseNumber", ""));
		((EditText) findViewById(R.id.find_porch_text)).setText(ParamLaunch.getString("Porch", ""));
		((EditText) findViewById(R.id.find_comment_text)).setText(ParamLaunch.getString("Comment", ""));

		lvMain = (ListView) findViewById(R.id.list_street_db);
		// ListAddr holds the same rows the adapter shows, so the clicked position indexes it
		// directly.
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SetAddr((TBuildingInfo) ListAddr.get(position));
			}
		});

		// Поиск улицы и дома
		findViewById(R.id.find_street_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskFindStreet FindStreet = new TaskFindStreet(mFindAddr.this, mMessenger);
				// Arguments go in the order country, city, street, house; the house text is sent
				// as typed, possibly empty.
				FindStreet.execute("FindLatLongStreetNum", Addr.CountryName, Addr.LocalityName,
						((EditText) findViewById(R.id.find_street_text)).getText().toString(),
						((EditText) findViewById(R.id.find_house_text)).getText().toString());
			}
		});

		// Точка на карте
		findViewById(R.id.find_on_map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mFindAddr.this, AddressOnMap.class);
				intent.putExtra("Lat", Addr.Lat);
				intent.putExtra("Lon", Addr.Lon);
				// Request code 1 is the only one onActivityResult accepts.
				startActivityForResult(intent, 1);
			}
		});

		// Вернуть адрес в заказ
		findViewById(R.id.apple_street_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.putExtra("CountryName", Addr.CountryName);
				mIntent.putExtra("LocalityName", Addr.LocalityName);
				mIntent.putExtra("ThoroughfareName", ((EditText) findViewById(R.id.find_street_text)).getText().toString());
				mIntent.putExtra("PremiseNumber", ((EditText) findViewById(R.id.find_house_text)).getText().toString());
				mIntent.putExtra("Porch", ((EditText) findViewById(R.id.find_porch_text)).getText().toString());
				mIntent.putExtra("Comment", ((EditText) findViewById(R.id.find_comment_text)).getText().toString());
				mIntent.putExtra("Lat", Addr.Lat);
				mIntent.putExtra("Lon", Addr.Lon);
				// Coordinates are returned from Addr as they stand: editing the street by hand
				// does not change them, and only a search, saved or map choice does.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		// Прежние адреса есть только у подачи
		if (TypeAddress == 2) LoadSourceAdr();
	}

	private void LoadSourceAdr() {
		ListAddr.clear();
		// The list is emptied before DBHistoryOrder fills it, so a reload after a delete does not
		// keep old rows; the adapter gets handler so that its rows can post delete requests.
		new DBHistoryOrder(this).LoadSourceAdr(ListAddr);
		lvMain.setAdapter(new TAdapterHistoryAddres(this, ListAddr, handler));
	}

	/**
	 * Выбранный адрес: улица и дом в поля, страна, город и координаты в Addr
	 */
	private void SetAddr(TBuildingInfo BuildingInfo) {
		((EditText) findViewById(R.id.find_street_text)).setText(BuildingInfo.ThoroughfareName);
		((EditText) findViewById(R.id.find_house_text)).setText(BuildingInfo.PremiseNumber);
		// An empty comment keeps what the user typed, and an empty country or city keeps the
		// current one, but the coordinates are always replaced.
		if (!BuildingInfo.Comment.equals(""))
			((EditText) findViewById(R.id.find_comment_text)).setText(BuildingInfo.Comment);
		if (!BuildingInfo.CountryName.equals("")) Addr.CountryName = BuildingInfo.CountryName;
		if (!BuildingInfo.LocalityName.equals("")) Addr.LocalityName = BuildingInfo.LocalityName;
		Addr.Lat = BuildingInfo.Lat;
		Addr.Lon = BuildingInfo.Lon;
	}

	/**
	 * Ответ AddressOnMap (код 1); пустой набор - на карте ничего не нашли
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 1 with a non-null Lat counts; anything else leaves the form unchanged.
		if (requestCode != 1 || resultCode != 1 || data == null || data.getExtras().getString("Lat") == null) return;
		Bundle OnMap = data.getExtras();
		TBuildingInfo BuildingInfo = new TBuildingInfo();
		BuildingInfo.CountryName = OnMap.getString("CountryName");
		BuildingInfo.LocalityName = OnMap.getString("LocalityName");
		BuildingInfo.ThoroughfareName = OnMap.getString("ThoroughfareName");
		BuildingInfo.PremiseNumber = OnMap.getString("PremiseNumber");
		BuildingInfo.Lat = OnMap.getString("Lat");
		BuildingInfo.Lon = OnMap.getString("Lon");
		SetAddr(BuildingInfo);
	}

	/**
	 * arg1 2 - значок правки прежнего адреса (arg2 - позиция), arg1 3 - ответ TaskFindStreet
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 2) {
				DelAddrPos = msg.arg2;
				// showDialog builds the dialog once per id and then reuses it; the confirm
				// listener reads DelAddrPos at click time, so it always acts on the latest row
				// asked for.
				showDialog(ID_DialogDelAddr);
			}
			// Only a successful reply (arg2 10) to FindLatLongStreetNum is handled; error replies
			// leave the list as it was.
			if (msg.arg1 == 3 && msg.arg2 == 10 && msg.getData().getString("ActionName").equals("FindLatLongStreetNum")) {
				ListAddr.clear();
				try {
					// If parsing fails partway, the rows added before the error stay and are still
					// shown.
					JSONArray results = new JSONObject(msg.getData().getString("MessageText")).getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						// Только адреса с номером дома
						if (results.getJSONObject(i).getString("types").indexOf("street_address") > 0)
							ListAddr.add(GetBuildingInfo(results.getJSONObject(i)));
					}
				} catch (JSONException e) {
					Log.d("iTaxi", "JSON :" + e.getMessage());
				}
				// Search results replace the saved addresses in the list, so after a search a tap
				// picks a geocoder result.
				lvMain.setAdapter(new TAdapterFindStreet(mFindAddr.this, ListAddr));
			}
		}
	};
	/**
	 * Declared after handler, so that field is already set when the Messenger wraps it.
	 */
	final Messenger mMessenger = new Messenger(handler);

	/**
	 * Один результат геокодера: части адреса по их типу и координаты
	 */
	private TBuildingInfo GetBuildingInfo(JSONObject Result) throws JSONException {
		TBuildingInfo BuildingInfo = new TBuildingInfo();
		JSONArray Components = Result.getJSONArray("address_components");
		for (int i = 0; i < Components.length(); i++) {
			JSONObject Component = Components.getJSONObject(i);
			// types is read as the text of its JSON array, so contains matches a type name
			// anywhere in it; a later component of the same type overwrites an earlier one.
			String Types = Component.getString("types");
			if (Types.contains("street_number")) BuildingInfo.PremiseNumber = Component.getString("short_name");
			if (Types.contains("route")) BuildingInfo.ThoroughfareName = Component.getString("short_name");
			if (Types.contains("locality")) BuildingInfo.LocalityName = Component.getString("short_name");
			if (Types.contains("country")) BuildingInfo.CountryName = Component.getString("short_name");
		}
		// A missing geometry or location key throws, and the exception ends the whole result loop
		// in handler.
		JSONObject location = Result.getJSONObject("geometry").getJSONObject("location");
		BuildingInfo.Lat = location.getString("lat");
		BuildingInfo.Lon = location.getString("lng");
		return BuildingInfo;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == ID_DialogDelAddr) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.LabelDelAddrDialog);
			adb.setNegativeButton(R.string.Button1CreditCardDialog, null);
			adb.setPositiveButton(R.string.Button2CreditCardDialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by the ID of the row at DelAddrPos, then reloads from the database
					// so that positions match the list again.
					new DBHistoryOrder(mFindAddr.this).DelSourceAdr(((TBuildingInfo) ListAddr.get(DelAddrPos)).ID);
					LoadSourceAdr();
				}
			});
			return adb.create();
		}
		return null;
	}
}
