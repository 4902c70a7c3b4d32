/*
 * Robolectric tests of the pickup point on the start screen. Each test prepares a Wi-Fi scan or
 * cell location when it needs one, starts Host, builds MainActivity and then waits through
 * Host.waitFor until the preferences or the address label show the expected value. Location
 * results are read back from the default preferences in sp: ip_lat holds the network-address fix,
 * and last_lat holds fixes from GPS, Wi-Fi or cell. pan moves the map camera directly, and the
 * test then checks the street label, the cars in the start fragment and, after a click, the
 * order's pickup fields. tearDown stops Host after every test, so each test begins with Host
 * stopped.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Точка подачи: определения места от ScanTaxiService, адрес под картой, машины рядом
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {
	/**
	 * Built anew in each test after Host.start. pan and the waits read it, so it must be set
	 * before they run.
	 */
	MainActivity main;
	/**
	 * Default preferences of the Robolectric application. Values are read as strings, so they are
	 * compared as text.
	 */
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Centres the map at zoom 15 with moveCamera, so the camera jumps at once. The test then
	 * expects the street and the cars for the new centre.
	 */
	private void pan(double lat, double lon) {
		GoogleMap map = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), 15)));
	}

	@Test
	public void pickupFollowsFixesAndTheMap() throws Exception {
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Без Wi-Fi и соты локатор находит место только по адресу в сети: оно хранится отдельно
		Host.waitFor("место по адресу в сети", () -> sp.getString("ip_lat", "").equals("55.7558"));
		// The network-address fix is kept only under ip_lat and does not fill last_lat, which
		// stays empty until a real fix arrives.
		assertEquals("", sp.getString("last_lat", ""));

		Host.fix(55.7597, 37.6106);
		Host.waitFor("адрес по GPS", () -> Host.text(main, R.id.street_find_on_map).equals("Tverskaya Street 7\nMoscow"));

		FragmentStartLocation start = (FragmentStartLocation) main.getFragmentManager().findFragmentByTag("StartLocation");
		pan(55.7430, 37.6289);
		Host.waitFor("адрес под картой", () -> Host.text(main, R.id.street_find_on_map).startsWith("Pyatnitskaya Street 12"));
		// Three cars are near the Pyatnitskaya point. time_near_car then reads 1 and the minutes
		// label is visible.
		Host.waitFor("машины рядом", () -> start.CarOnMapList.size() == 3);
		assertEquals("1", Host.text(main, R.id.time_near_car));
		assertEquals(View.VISIBLE, main.findViewById(R.id.time_min).getVisibility());

		// Машины, которых больше нет рядом, уходят с карты, новые появляются
		pan(55.8300, 37.5000);
		// Only c4 remains at the far point, so the earlier markers must have been removed rather
		// than added to.
		Host.waitFor("другие машины", () -> start.CarOnMapList.size() == 1 && start.CarOnMapList.get(0).uuid.equals("c4"));
		Host.waitFor("адреса нет", () -> Host.text(main, R.id.street_find_on_map).equals(main.getString(R.string.InfoMessage12)));
		// After the map returns to the first point, both the three-car list and the address must
		// appear again.
		pan(55.7430, 37.6289);
		Host.waitFor("машины рядом", () -> start.CarOnMapList.size() == 3);
		Host.waitFor("адрес под картой", () -> Host.text(main, R.id.street_find_on_map).startsWith("Pyatnitskaya Street 12"));
		// Новое определение места не сбивает точку, выбранную на карте
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.fix(55.7620, 37.6106, 5);
		// The fix is 55.7620 but is stored as text without the trailing zero, hence 55.762.
		Host.waitFor("место по GPS", () -> sp.getString("last_lat", "").equals("55.762"));
		// Nothing signals that the label stayed unchanged, so waitFor serves as a one-second pause
		// in which a street reply for the new fix could arrive.
		long until = System.currentTimeMillis() + 1000;
		Host.waitFor("ответ на поиск улицы", () -> System.currentTimeMillis() > until);
		assertTrue(Host.text(main, R.id.street_find_on_map).startsWith("Pyatnitskaya Street 12"));

		// The pickup comes from the map point, not the newer fix. Street and house number are
		// split from the label, and the latitude is 55.7430 rather than 55.762.
		main.findViewById(R.id.apple_street_find).performClick();
		Host.waitFor("форма заказа", () -> main.getFragmentManager().findFragmentByTag("AddNewOrder") != null);
		assertEquals("Pyatnitskaya Street", main.Order.SourceThoroughfareName);
		assertEquals("12", main.Order.SourcePremiseNumber);
		assertEquals(55.7430f, main.Order.SourceLat, 0.0001);
	}

	@Test
	public void wifiLocatorFixReachesTheStartScreen() throws Exception {
		// A single access point is set before Host.start, so the locator's first Wi-Fi scan
		// already returns it.
		ScanResult known = new ScanResult();
		known.BSSID = "00:11:22:33:44:55";
		known.level = -60;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(known));
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor("место по Wi-Fi", () -> sp.getString("last_lat", "").equals("55.76"));
		Host.waitFor("адрес", () -> Host.text(main, R.id.street_find_on_map).startsWith("Tverskaya Street 7"));
		// Там, где адреса нет, прежняя улица с новой точкой в заказ не уходит
		pan(55.8300, 37.5000);
		Host.waitFor("адреса нет", () -> Host.text(main, R.id.street_find_on_map).equals(main.getString(R.string.InfoMessage12)));
		// The order is checked right after the click with no wait, so the street must already be
		// cleared when performClick returns.
		main.findViewById(R.id.apple_street_find).performClick();
		assertEquals("", main.Order.SourceThoroughfareName);
	}

	@Test
	public void cellLocatorFixReachesTheStartScreen() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// Cell with LAC 7701 and CID 12345. The operator string is the MCC followed by the MNC, as
		// TelephonyManager reports it.
		cell.setLacAndCid(7701, 12345);
		shadowOf(phone).setCellLocation(cell);
		shadowOf(phone).setNetworkOperator("25001");
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor("место по соте", () -> sp.getString("last_lat", "").equals("55.745"));
		Host.waitFor("адрес", () -> Host.text(main, R.id.street_find_on_map).startsWith("Pyatnitskaya Street 3"));
		// Со службой останавливается и опрос локатора
		Host.stop();
		// Matching on the class-name prefix also catches nested and anonymous classes such as
		// ScanLocation$1. No thread of that kind may stay alive after stop.
		Host.waitFor("опрос локатора остановлен", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().startsWith(ScanLocation.class.getName())));
	}
}
