/*
 * Lets the user pick a pickup point on a Google map and resolves it to a street address for
 * MainActivity's Order. The map opens on the order's source point or on a cached position. Each
 * camera move requests nearby cars (TaskOrderUnit "GetNearCar", answered to handler) and a new
 * reverse street lookup (TaskFindStreet "FindNearStreet", answered to IncomingHandler through
 * mMessenger), tagged with a fresh id so only the newest answer counts. While resumed, the
 * fragment binds a scan service and hands it mMessenger; its location fixes are cached and start
 * lookups until the map is moved. The button copies the last resolved address into the order and
 * advances the order step.
 */
package ru.solrato.ds.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStartLocation extends Fragment {
    View rootView = null;
	private GoogleMap googleMap = null;
	private MarkerOptions CurrentPers = null;
    /**
     * Added hidden at start; UserPos is the marker that follows the camera target.
     */
    private Marker GPSPos = null;
    private Marker UserPos = null;

    private CameraPosition cameraPosition = null;

	
	/**
	 * Host activity, set in onAttach and cast to MainActivity everywhere, so onAttach must run
	 * before any handler or view code here.
	 */
	Activity main = null;
	
	/**
	 * Last address resolved; on each camera move its Lat/Lon are overwritten with the camera
	 * target, and it is set to null when a lookup finds nothing.
	 */
	private TBuildingInfo FindBuildingInfo = null;
	TaskFindStreet FindStreet = null;
	/**
	 * Id of the newest street lookup; replies carrying any other id are dropped.
	 */
	String FindStreetUUID = "";
	
	GoogleMap.OnMapClickListener UserOnMapClickListener = new GoogleMap.OnMapClickListener(){

		@Override
		public void onMapClick(LatLng arg0) {
		}
		
	};

	
	/**
	 * With no resolved address the order fields are left unchanged, but NextOrderStep(0) is still
	 * called.
	 */
	View.OnClickListener CloseButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (FindBuildingInfo != null) {
				Log.d("iTaxi","FullName " + FindBuildingInfo.ThoroughfareName);
                ((MainActivity) main).Order.SourceAdminRegion = FindBuildingInfo.AdminRegion;
                ((MainActivity) main).Order.SourceCountryName = FindBuildingInfo.CountryName;
                ((MainActivity) main).Order.SourceFullName = FindBuildingInfo.FullName;
                ((MainActivity) main).Order.SourceLat = Float.parseFloat(FindBuildingInfo.Lat);
                ((MainActivity) main).Order.SourceLon = Float.parseFloat(FindBuildingInfo.Lon);
                ((MainActivity) main).Order.SourceLocalityName = FindBuildingInfo.LocalityName;
                ((MainActivity) main).Order.SourcePremiseNumber = FindBuildingInfo.PremiseNumber;
                ((MainActivity) main).Order.SourceShortName = FindBuildingInfo.ShortName;
                ((MainActivity) main).Order.SourceThoroughfareName = FindBuildingInfo.ThoroughfareName;
			}
			((MainActivity) main).NextOrderStep(0);
		}

	};
	
    Messenger mService = null;
    ServiceConnection sConn = null;
    // Set once the camera moves, so that later fixes no longer replace the chosen point
    Boolean MapMoved = false;
    /**
     * Given both to the scan service as replyTo and to each TaskFindStreet, so both kinds of reply
     * arrive at IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Dispatches on ActionName; the whole body sits in one try, so any exception, including a
	 * missing key, is logged and the message is dropped.
	 */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();

			try {
				if (msg.arg1 == 3) {

					if (data.getString("ActionName").equals("ScanLocationMsg")) {

						// IP-based fixes go to ip_lat/ip_lon and all others to last_lat/last_lon;
						// onCreateView reads last_* before ip_*.
						if (data.getString("Type").equals("ip")) {
							SaveParameter("ip_lat", data.getString("Latitude"));
							SaveParameter("ip_lon", data.getString("Longtitude"));
						} else {
							SaveParameter("last_lat", data.getString("Latitude"));
							SaveParameter("last_lon", data.getString("Longtitude"));
							
							// The automatic lookup runs only while the order has no street yet and
							// the map has not been moved, so a point the user chose is not overwritten.
							if (((MainActivity) main).Order.SourceThoroughfareName.equals("") && !MapMoved) {
								// Replacing the id makes any answer to an earlier lookup stale.
								FindStreetUUID = generateUUID();
								FindStreet = new TaskFindStreet(main, mMessenger);
								FindStreet.execute("FindNearStreet", data.getString("Latitude"), data.getString("Longtitude"), FindStreetUUID);
							}
							
						}

					} 


					if (data.getString("ActionName").equals("FindNearStreet")) {
						String JSONStr = data.getString("MessageText");
						
						// Ignore answers to outdated requests
						if (!data.getString("uuid").equals(FindStreetUUID))
							return;

						TBuildingInfo BuildingInfo = null;
						
						try {
							JSONObject jsonResponse = new JSONObject(JSONStr);
							JSONArray jsonArray = jsonResponse.getJSONArray("results");

						    // Each street_address entry builds a new BuildingInfo, so when several
						    // match, the last one in the array wins.
						    for (int i = 0; i < jsonArray.length(); i++) {
						    	JSONObject jsonItem = jsonArray.getJSONObject(i);
						        
						    	// "types" is a JSON array, so getString returns its text, such as
						    	// ["street_address"], and the substring test finds the name after
						    	// the opening bracket.
						    	if (jsonItem.getString("types").indexOf("street_address") > 0) {
						    		BuildingInfo = new TBuildingInfo();
						    		
						    		JSONArray addressArray = jsonItem.getJSONArray("address_components");
						    		for (int ComponentCount = 0; ComponentCount < addressArray.length(); ComponentCount++) {
						    			JSONObject address_components = addressArray.getJSONObject(ComponentCount);
						    			
						    			
						    			if (address_components.getString("types").indexOf("street_number") > 0)
						    				BuildingInfo.PremiseNumber = address_components.getString("short_name");
						    			if (address_components.getString("types").indexOf("route") > 0)
						    				BuildingInfo.ThoroughfareName = address_components.getString("short_name");   
						    			if (address_components.getString("types").indexOf("locality") > 0)
						    				BuildingInfo.LocalityName = address_components.getString("short_name");
						    			if (address_components.getString("types").indexOf("country") > 0)
						    				BuildingInfo.CountryName = address_components.getString("long_name");
						    			
						    		}
						    		
						            // Coordinates stay as strings here; CloseButtonClick parses
						            // them to float when it fills the order.
						            JSONObject location = jsonItem.getJSONObject("geometry").getJSONObject("location");
						            BuildingInfo.Lat = location.getString("lat");
						            BuildingInfo.Lon = location.getString("lng");
						       
						            // Country and locality are cached only when non-empty, so an
						            // answer that lacks them keeps the earlier values.
						            if (!BuildingInfo.CountryName.equals(""))
						            	SaveParameter("CountryName", BuildingInfo.CountryName);
						            
						            if (!BuildingInfo.LocalityName.equals(""))
						            	SaveParameter("LocalityName", BuildingInfo.LocalityName);
						            
						    	}
						    	
						    								    	
						    }
						    
						} catch (JSONException e) {
							Log.d("iTaxi","Ошибка "+e.getMessage());
							Log.e("iTaxi", JSONStr);
						}
						
						
						
						if (BuildingInfo != null) {
							TextView street_find_on_map = (TextView) rootView.findViewById(R.id.street_find_on_map);
							
							if (street_find_on_map != null) {
								// Html.fromHtml turns the <br> into a line break between "street
								// number" and the locality.
								street_find_on_map.setText(Html.fromHtml(BuildingInfo.ThoroughfareName + " " + BuildingInfo.PremiseNumber  + "<br>" + BuildingInfo.LocalityName));
							}
							
							FindBuildingInfo = BuildingInfo;
							
						} else {
							TextView street_find_on_map = (TextView) rootView.findViewById(R.id.street_find_on_map);
							street_find_on_map.setText(main.getResources().getString(R.string.InfoMessage12));
							// Nothing found here: the street of an earlier point does not go with it
							FindBuildingInfo = null;
						}
						
					}
					
					
					// Requests nearby cars for the current camera target again, in the same way a
					// camera move does.
					if (data.getString("ActionName").equals("UpdateInternetStatus")) {
						TaskOrderUnit GetNearCar = new TaskOrderUnit(main, handler);
						GetNearCar.execute("GetNearCar",String.valueOf(googleMap.getCameraPosition().target.latitude),String.valueOf(googleMap.getCameraPosition().target.longitude));
					}
				
				}
				
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}

		}

	}

	/**
	 * Cars now drawn, each holding its marker; SyncCarList keeps it in step with the latest
	 * GetNearCar answer.
	 */
	ArrayList<TCarOnMap> CarOnMapList = new ArrayList<TCarOnMap>();
	
	public FragmentStartLocation() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			rootView = inflater.inflate(R.layout.start_find_street,
					container, false);

			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

			Button button = (Button) rootView.findViewById(R.id.apple_street_find);
			button.setOnClickListener(CloseButtonClick);
			

			// With no map, no markers or camera listener are set up and the view is returned as
			// is.
			if (googleMap == null)
				Log.d("iTaxi", "Sorry! unable to create maps");

			else {
				googleMap.getUiSettings().setRotateGesturesEnabled(false);
				googleMap.getUiSettings().setCompassEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(true);

				googleMap.setMyLocationEnabled(true);
				
				
				// The order's source point; a latitude of 0 is treated as unset.
				double latitude = ((MainActivity) main).Order.SourceLat;
                double longitude = ((MainActivity) main).Order.SourceLon;
                
                Boolean ErrorInLat = false;
				
				// No source point yet: fall back to the last known or IP-based position
				if (ErrorInLat || (latitude == 0)) {
					
					try {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(main);
						// The last GPS fix is preferred, then the IP fix, then the fixed default;
						// if parsing throws, the values read so far are kept.
						latitude = Float.parseFloat(sp.getString("last_lat", sp.getString("ip_lat", "55"))); 
						longitude = Float.parseFloat(sp.getString("last_lon", sp.getString("ip_lon", "37"))); 
						
					} catch (Exception e) {
						Log.e("iTaxi", e.getMessage());
					}
				}
				
				CurrentPers = new MarkerOptions();
				CurrentPers.position(new LatLng(latitude, longitude));
				CurrentPers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointonmap));

				GPSPos = googleMap.addMarker(CurrentPers);
				GPSPos.setVisible(false);

				// Centres the map on the chosen start point at zoom 15.
				cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(latitude, longitude)).zoom(15.0f)
						.build();

				googleMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
				
				MarkerOptions UserPosOptions = new MarkerOptions();
				UserPosOptions.position(new LatLng(latitude, longitude));
				UserPosOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.persononmap));

                UserPos = googleMap.addMarker(UserPosOptions);
                
                
                // Latitude is still 0 only if the order had no point and the fallback failed;
                // otherwise a street lookup starts for the start point.
                if (latitude == 0) {
                	UserPos.setVisible(false);
                } else {
                	UserPos.setVisible(true);
                	
                    TaskFindStreet FindStreet = new TaskFindStreet(main, mMessenger);
                    FindStreetUUID  = generateUUID();
                    FindStreet.execute("FindNearStreet", String.valueOf(latitude), String.valueOf(longitude), FindStreetUUID);
                	
    				cameraPosition = new CameraPosition.Builder()
    						.target(new LatLng(latitude,
    								longitude)).zoom(15.0f)
    						.build();

    				googleMap.moveCamera(CameraUpdateFactory
    						.newCameraPosition(cameraPosition));	
                	
                }
                
                UserPos.setVisible(false);
                
                // Every camera move refreshes nearby cars, moves UserPos to the new target and
                // restarts the street lookup.
                googleMap.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition arg0) {
						
						TaskOrderUnit GetNearCar = new TaskOrderUnit(main, handler);
						GetNearCar.execute("GetNearCar",String.valueOf(googleMap.getCameraPosition().target.latitude),String.valueOf(googleMap.getCameraPosition().target.longitude));
						// From here on, scan-service fixes no longer start lookups (see
						// IncomingHandler).
						MapMoved = true;
						
						try {

							// The previous street stays but takes the new coordinates until the
							// new lookup answers.
							if (FindBuildingInfo != null) {
								FindBuildingInfo.Lat = String.valueOf(googleMap.getCameraPosition().target.latitude);
								FindBuildingInfo.Lon = String.valueOf(googleMap.getCameraPosition().target.longitude);
							}
							
							UserPos.setPosition(new LatLng(googleMap.getCameraPosition().target.latitude, 
									                       googleMap.getCameraPosition().target.longitude));
							
							// Cancels the running lookup; the id is also replaced below, so an
							// answer already posted by it is dropped as well.
							if (FindStreet != null) {
								FindStreet.cancel(true);
								FindStreet = null;
							} 
							
                            FindStreetUUID  = generateUUID();
							
                            FindStreet = new TaskFindStreet(main, mMessenger);
                            FindStreet.execute("FindNearStreet", String.valueOf(googleMap.getCameraPosition().target.latitude), 
                            		String.valueOf(googleMap.getCameraPosition().target.longitude), 
                            		FindStreetUUID);

							
                            TextView street_find_on_map = (TextView) rootView.findViewById(R.id.street_find_on_map);
                            // Shows the searching text while the new lookup runs.
                            street_find_on_map.setText(main.getResources().getString(R.string.InfoMessage11));
							
						}catch (Exception e) {
							Log.e("iTaxi","Ошибка " + e.getMessage());
						}
						
					}
				});
				
			}
			
		} catch (Exception e) {
			Log.d("iTaxi", "Ошибка MAP " + e.getMessage());
		}

		return rootView;
	}

	/**
	 * Binds anew on each resume. With flags 0 the bind does not create the service, so
	 * startService launches it once the bind is accepted; on connect the service gets a message
	 * with mMessenger as replyTo, through which its replies reach IncomingHandler.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			sConn = new ServiceConnection() {
			    
				public void onServiceConnected(ComponentName name, IBinder binder) {
			    	mService = new Messenger(binder);
			    	
			        try {
			            Message msg = new Message();
			            msg.what = 65530;
			            msg.replyTo = mMessenger;
			            mService.send(msg);
			        } catch (RemoteException e) {
			        	Log.e("iTaxi", e.getMessage());
			        }
			    }
			    
			    public void onServiceDisconnected(ComponentName name) {
			    	
			    }
			    
			};
			
			if (main.bindService(new Intent("ru.solrato.nataxi2.scan"), sConn, 0)) {
				main.startService(new Intent("ru.solrato.nataxi2.scan"));
			}

		} catch (Exception e) {
			Log.e("iTaxi", e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume binds anew, so this connection is released here
		if (sConn != null) main.unbindService(sConn);
		
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();

		Log.d("iTaxi","onDestroy 1");
		
		
	}

	
	/**
	 * Writes one string to default SharedPreferences; commit writes synchronously on the calling
	 * thread.
	 */
	private void SaveParameter(String KEY, String Values) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(main);
		SharedPreferences.Editor Val = sp.edit();
		Val.putString(KEY, Values);
		Val.commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		main = activity;
		((MainActivity) activity).onSectionAttached(0);
	}
	

	/**
	 * Merges the new car list into CarOnMapList by uuid: unknown cars get a marker, known ones are
	 * moved, then cars missing from the new list lose their marker. Example: drawn {A,B}, new
	 * {B,C} gives B moved, C added, A removed, leaving {B,C}.
	 */
	private void SyncCarList(ArrayList<TCarOnMap> CarOnMapListNew) {

		MarkerOptions CarMarkerOptions = new MarkerOptions();
		
		for (int i = 0; i < CarOnMapListNew.size(); i++) {
			TCarOnMap CarOnMap = GetMarkerCar(CarOnMapListNew.get(i).uuid, CarOnMapList);
			if (CarOnMap == null) {
				CarOnMap = new TCarOnMap();
				CarOnMap.uuid = CarOnMapListNew.get(i).uuid;
				CarOnMap.lat = CarOnMapListNew.get(i).lat;
				CarOnMap.lon = CarOnMapListNew.get(i).lon;

				CarMarkerOptions.position(new LatLng(CarOnMap.lat, CarOnMap.lon));
				CarMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
				
				CarOnMap.CarMarker = googleMap.addMarker(CarMarkerOptions);
				CarOnMapList.add(CarOnMap);
			} else {
				CarOnMap.CarMarker.setPosition(new LatLng(CarOnMapListNew.get(i).lat, CarOnMapListNew.get(i).lon));
				CarOnMap.lat = CarOnMapListNew.get(i).lat;
				CarOnMap.lon = CarOnMapListNew.get(i).lon;
			}
		}
		
		// Remove markers of cars that are no longer reported
		int Counter = 0;
		// Counter advances only when a car is kept, because remove shifts the next entry into the
		// same index.
		while(Counter < CarOnMapList.size()) {
			if (GetMarkerCar(CarOnMapList.get(Counter).uuid, CarOnMapListNew) == null) {
				CarOnMapList.get(Counter).CarMarker.remove();
				CarOnMapList.remove(Counter);
			} else {
				Counter++;	
			}
			
		}
		
	}
	
	
	 /**
	  * Random UUID with its four hyphens removed, giving 32 hex characters; the loop stops when
	  * indexOf returns -1.
	  */
	 public String generateUUID() {
		  UUID uuid = UUID.randomUUID();
		  StringBuilder str = new StringBuilder(uuid.toString());
		  
		  int index = str.indexOf("-");
		  
		  
		  while (index > 0) {
			  str.deleteCharAt(index);
			  index = str.indexOf("-");
		  }
		  return str.toString();
	  }
	 
     /**
      * Linear search returning the first entry with an equal uuid, or null when there is none.
      */
     private TCarOnMap GetMarkerCar(String UUID, ArrayList<TCarOnMap> CarOnMapListNew) {
		 
		 TCarOnMap result = null;
		 
		 for (int i = 0; i < CarOnMapListNew.size(); i++) {
			 if (CarOnMapListNew.get(i).uuid.equals(UUID)) {
				 result = CarOnMapListNew.get(i);
			     break;
			 }
		 }
		 
		 return result;
	 }
     

	/**
	 * Handles GetNearCar answers: it parses list_car, redraws the cars and shows the smallest
	 * time_n, ignoring -1. Example: times 7, -1, 4 give 4.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.arg1 == 3) {
				Bundle data = msg.getData();
				if (data == null)
					return;
				if (data.getString("ActionName").equals("GetNearCar")) {
					try {

						JSONObject jsonResponse = new JSONObject(
								data.getString("MessageText"));
					    JSONArray list_car = jsonResponse.getJSONArray("list_car");
						ArrayList<TCarOnMap> CarOnMapListNew = new ArrayList<TCarOnMap>();

						 int TimeN = -1; 

					    for (int i = 0; i < list_car.length(); i++) {
					        TCarOnMap CarOnMap = new TCarOnMap();
					        CarOnMap.uuid = list_car.getJSONObject(i).getString("uuid");
					        CarOnMap.lat = (float) list_car.getJSONObject(i).getDouble("lat");
					        CarOnMap.lon = (float) list_car.getJSONObject(i).getDouble("lon");
					        
					        if (list_car.getJSONObject(i).getInt("time_n") != -1) { 
						    	if ((TimeN == -1) || (TimeN > list_car.getJSONObject(i).getInt("time_n"))) {
						    		TimeN = list_car.getJSONObject(i).getInt("time_n");
						    	}
					        }
					        
					        CarOnMapListNew.add(CarOnMap);
					    }
					    
					    SyncCarList(CarOnMapListNew);
					    
					    TextView time_near_car = (TextView) rootView.findViewById(R.id.time_near_car);
					    TextView time_min = (TextView) rootView.findViewById(R.id.time_min);
					    
					    // With no cars, or with every time_n at -1, the time is cleared and the
					    // minutes label hidden.
					    if ((CarOnMapListNew.size() == 0) || (TimeN == -1)) {
					    	time_near_car.setText(""); 
					        time_min.setVisibility(View.INVISIBLE);
					    } else {
					    	time_near_car.setText(String.valueOf(TimeN));
					        time_min.setVisibility(View.VISIBLE);
					    }

					} catch (JSONException e) {
						Log.d("iTaxi","JSON :"+e.getMessage());
					}
					
				}

			}
		}
	};
}
