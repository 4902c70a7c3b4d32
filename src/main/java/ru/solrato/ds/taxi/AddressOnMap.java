package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address picker. The marker follows the camera centre, each camera change starts a street lookup,
 * and the button returns the last found building with result code 1.
 */
public class AddressOnMap extends Activity {

	private GoogleMap googleMap = null;
	private MarkerOptions CurrentPers = null;
	private Marker GPSPos = null;
	private Marker UserPos = null;
	private CameraPosition cameraPosition = null;
	private TBuildingInfo FindBuildingInfo = null;
	/**
	 * Task of the latest camera-driven lookup. It is cancelled on the next camera change, so at
	 * most one such task runs at a time.
	 */
	TaskFindStreet FindStreet = null;
	/**
	 * Regenerated for every camera-driven lookup and passed as the fourth task argument.
	 */
	String FindStreetUUID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addrr_on_map);

		// Получим привязанный к форме котекст
		Intent intent = getIntent();
		// и параметры
		Bundle ParamLaunch = intent.getExtras();

		// Удачная ли загрузка
		if (googleMap == null) {
			// getMap may return null. In that case only a toast is shown, and no markers or camera
			// listener are set.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

			// Если ошибка ...
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Успешно загрузили карту

				Log.d("iTaxi", "Карта проинициализированна");

				// Вращать карту нельзя
				googleMap.getUiSettings().setRotateGesturesEnabled(false);
				// Компасс нам не нужен он штатный
				googleMap.getUiSettings().setCompassEnabled(false);
				// Кнопки зума тоже не нужны
				googleMap.getUiSettings().setZoomControlsEnabled(false);

				// Покажем код текущей позиции
				googleMap.setMyLocationEnabled(true);

				// 0 means "no coordinates". Values go through Float.parseFloat, so only float
				// precision is kept.
				double Lat = 0;
				double Lon = 0;
				Boolean ErrorInLat = false;
				// ParamLaunch may be null or lack "Lat" or "Lon". Any exception here falls through
				// to the stored coordinates.
				try {
					// Получим координаты
					Lat = Float.parseFloat(ParamLaunch.getString("Lat"));
					Lon = Float.parseFloat(ParamLaunch.getString("Lon")); 
				} catch (Exception e1) {
					Log.e("iTaxi", "Ошибка " + e1.getMessage());
					ErrorInLat = true;
				}
				
				// Falls back when parsing failed or Lat is 0. It reads "ip_lat"/"ip_lon", which
				// default to 55 and 37.
				if(ErrorInLat | Lat==0)
				{
					// Попробуем получить
					try {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
						
						// If parsing fails here, Lat and Lon keep whatever values they already
						// had, possibly 0.
						Lat = Float.parseFloat(sp.getString("ip_lat", "55")); 
						Lon = Float.parseFloat(sp.getString("ip_lon", "37"));					
					} catch (Exception e1) {
						Log.e("iTaxi", e1.getMessage());
					}
				} 
					
				
				
				// GPSPos is added at the start point but stays hidden.
				CurrentPers = new MarkerOptions();
				// Задаем координаты
				CurrentPers.position(new LatLng(Lat, Lon));
				CurrentPers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointonmap));
				// Добавляем
				GPSPos = googleMap.addMarker(CurrentPers);
				// Убираем видимость!
				GPSPos.setVisible(false);

				MarkerOptions UserPosOptions = new MarkerOptions();
				// Задаем координаты
				UserPosOptions.position(new LatLng(Lat, Lon));
				UserPosOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.persononmap));
				// Добавляем
				UserPos = googleMap.addMarker(UserPosOptions);
				// With Lat 0 the camera does not move and no first lookup starts.
				if(Lat==0)
				{
					// Убираем видимость!
					UserPos.setVisible(false);
				} else 
				{
					// Показываем маркер
					UserPos.setVisible(true);
					
					// Теперь узнаем рядом расположеные улицы как только определено координаты 
					// И определим ближайшие объекты
					TaskFindStreet FindStreet = new TaskFindStreet(this, mMessenger);
					// This local task shadows the field, so a later camera change cannot cancel
					// it. It is started without a request id, so its reply counts until the camera moves.
					FindStreet.execute("FindNearStreet", Lat + "", Lon + "");
					
					// Сместим камеру на координаты
					cameraPosition = new CameraPosition.Builder().target(new LatLng(Lat, Lon))
							.zoom(15).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
				
				// Убираем видимость!
				UserPos.setVisible(false);

				// Обрабатываем событие окончания перемещения камеры
				// и на следующей форме кнопку подтвреждения
				googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition arg0) {
						try {

							// Начитываем координаты под всякий случай
							if (FindBuildingInfo != null) {
								// Copies the camera target into the last found building, so the
								// returned Lat/Lon follow the map centre even before the new reply
								// arrives.
								FindBuildingInfo.Lat = googleMap.getCameraPosition().target.latitude + "";
								FindBuildingInfo.Lon = googleMap.getCameraPosition().target.longitude + "";
							}

							// Сдвигаем маркер в центр
							UserPos.setPosition(new LatLng(googleMap.getCameraPosition().target.latitude,
									googleMap.getCameraPosition().target.longitude));

							// Если уже идет чтение очередного свдвига карты гасим
							if (FindStreet != null) {
								FindStreet.cancel(true);
								FindStreet = null;
							}

							// Генерируем UUID запроса
							FindStreetUUID = generateUUID();
							
							// Теперь попробуем узнать название улицы если она указанна
							FindStreet = new TaskFindStreet(AddressOnMap.this, mMessenger);
							FindStreet.execute("FindNearStreet", googleMap.getCameraPosition().target.latitude + "", 
									googleMap.getCameraPosition().target.longitude + "", FindStreetUUID);
							 
							TextView street_find_on_map = (TextView) findViewById(R.id.street_find_on_map);
							// Placeholder text shown until a reply replaces it.
							street_find_on_map.setText(getResources().getString(R.string.InfoMessage11));
							
							
						} catch (Exception e) {
							// Any failure in the listener is only logged.
							Log.e("iTaxi", "Ошибка "+e.getMessage());
						}
					}
				});

			}
		}

		// Навесим на кнопку обработчик
		Button button = (Button) findViewById(R.id.apple_street_find);
		button.setOnClickListener(CloseButtonClick);
	}

	/**
	 * If the last lookup found nothing, the returned bundle is empty.
	 */
	View.OnClickListener CloseButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent();
			Bundle mBundle = new Bundle();
			if (FindBuildingInfo != null) {
				mBundle.putString("AdminRegion", FindBuildingInfo.AdminRegion);
				mBundle.putString("CountryName", FindBuildingInfo.CountryName);
				mBundle.putString("FullName", FindBuildingInfo.FullName);
				mBundle.putString("Lat", FindBuildingInfo.Lat);
				mBundle.putString("Lon", FindBuildingInfo.Lon);
				mBundle.putString("LocalityName", FindBuildingInfo.LocalityName);
				mBundle.putString("PremiseNumber", FindBuildingInfo.PremiseNumber);
				mBundle.putString("ShortName", FindBuildingInfo.ShortName);
				mBundle.putString("ThoroughfareName", FindBuildingInfo.ThoroughfareName);
			}

			mIntent.putExtras(mBundle);
			setResult(1, mIntent);
			finish();

		}
	};

	// Обработчик нажатия на карту (ничего не делает)
	GoogleMap.OnMapClickListener UserOnMapClickListener = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng point) {
		}
	};

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);

		// Показываем кнопу "Назад"
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	// Функция нужна для создания UUID на Android платформе
	public String generateUUID()
	{
		// Returns 32 hex characters: the 36-character UUID string with its four dashes removed.
		// The loop also stops at index 0, which is safe because the first dash is at index 8.
		java.util.UUID uuid = java.util.UUID.randomUUID();
		StringBuilder str = new StringBuilder(uuid.toString());
		
		int index = str.indexOf("-");
		while (index>0) {
			str.deleteCharAt(index);
		    index = str.indexOf("-");
		}
	    return str.toString();
	}

	// обработка ответов, приходящих по соединению
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
 			// Only replies with arg1 == 3 and ActionName "FindNearStreet" are handled. ActionName
 			// must be present, or equals throws.
 			Bundle data = msg.getData();

 			// =======================================
 			// Пришел ответ от запроса координат
			if (msg.arg1 == 3 && data.getString("ActionName").equals("FindNearStreet")) {
				Log.d("iTaxi", "Пришел ответ по ближайшим объектам");
				
				String JSONStr = data.getString("MessageText");  

				// Ignore answers to outdated requests; the first lookup and its reply carry ""
				if (!data.getString("uuid").equals(FindStreetUUID))
					return;

				// Stays null when "results" is empty or parsing fails before the first entry.
				TBuildingInfo BuildingInfo = null;

				try {
					// Это корневой объект
					JSONObject jRoot = new JSONObject(JSONStr);
					// Это все данные с разом что в блоке предложений
					JSONArray jFeatureMember = jRoot.getJSONArray("results");

					JSONArray ComponentAddr;
					
					// Results go from the most to the least specific, so only the first is read.
					for (int i = 0; i < jFeatureMember.length() && BuildingInfo == null; i++) {

						// Получим данные одного предложения
						JSONObject jFeatureMemberItem = jFeatureMember.getJSONObject(i);
						BuildingInfo = new TBuildingInfo();
						// Получим именно данные
						ComponentAddr = jFeatureMemberItem.getJSONArray("address_components");
						
						for (int i2 = 0; i2 < ComponentAddr.length(); i2++) {
							JSONObject ComponentAddrItem = ComponentAddr.getJSONObject(i2);
 
							// "types" is read as the array text, e.g. ["route"], so a quoted name
							// never starts at 0. The test is by substring: any type containing the
							// word matches, and the last matching component wins.
							if (ComponentAddrItem.getString("types").indexOf("street_number")>0) {
								// Получим номер дома
								BuildingInfo.PremiseNumber = ComponentAddrItem.getString("short_name");
							} 
							
							if (ComponentAddrItem.getString("types").indexOf("route")>0) {
								// Получим название улицы
								BuildingInfo.ThoroughfareName = ComponentAddrItem.getString("short_name"); 
							}  
							
							if (ComponentAddrItem.getString("types").indexOf("locality")>0) {
								BuildingInfo.LocalityName = ComponentAddrItem.getString("short_name");
							}
							
							if (ComponentAddrItem.getString("types").indexOf("country")>0) {
								BuildingInfo.CountryName = ComponentAddrItem.getString("short_name");
							} 
						}
						
						// Теперь получим данные локации
						JSONObject geometry = jFeatureMemberItem.getJSONObject("geometry").getJSONObject("location");

						// И взованчем из них дополнительные данные
						BuildingInfo.Lat = geometry.getString("lat");
						// lat/lng are kept as the strings found in the JSON.
						BuildingInfo.Lon = geometry.getString("lng");
						
						Log.d("iTaxi", i + " " + jFeatureMemberItem.getString("types")+ " "+
								jFeatureMemberItem.getString("formatted_address") + " " + 
								geometry.getString("lat") + " " + 
								geometry.getString("lng")
										);

					}

				} catch (JSONException e) {
					// On a parse error, BuildingInfo keeps whatever was filled in before the
					// failure.
					Log.d("iTaxi", "Ошибка "+e.getMessage());
					Log.e("iTaxi", JSONStr);
				}

				// Выведем данные о найденных объектах
				if (BuildingInfo!=null) {

					TextView street_find_on_map = (TextView) findViewById(R.id.street_find_on_map);
					// Улица и номер дома
					street_find_on_map.setText(BuildingInfo.ThoroughfareName+" "+BuildingInfo.PremiseNumber);
					
					FindBuildingInfo = BuildingInfo;

				} else {
					TextView street_find_on_map = (TextView) findViewById(R.id.street_find_on_map);
					street_find_on_map.setText(R.string.InfoMessage58);
					// Nothing found here: the street of an earlier point does not go with it
					FindBuildingInfo = null;
				}

			}

			// =======================================
		}

	}

	// Это наш общий обработчик
	final Messenger mMessenger = new Messenger(new IncomingHandler());

}
