/*
 * Checks the order history screen against the stub server. One test creates and completes an order
 * through the server's own endpoints, then opens the history list and the details screen from a
 * row. The other seeds a cached reply in shared preferences and holds the background request on a
 * paused executor, so the cached entry shows first. It then releases the request so the server's
 * empty reply replaces the list. The Host rule starts the stubs and the bound service before each
 * test and stops them after it.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * История заказов и подробности одного заказа
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Starts the stubs and the service binding before each test and tears them down after it, so
	 * every test begins with a fresh ScanTaxiService.
	 */
	@Rule
	public Host.Running host = new Host.Running();

	/**
	 * Заказ клиента от Пятницкой 12 до Мясницкой 20, выполненный на сервере
	 */
	private void completedOrder(String client) throws Exception {
		// Places the order directly on the server for the given client. The two dispatch calls
		// that follow move the server's latest order to on-the-way and then to completed, so this
		// order must be the last one created before them.
		Host.get(Host.TAXI + "AddNewOrder/?UUID_Client=" + client + "&Param1=2026-12-15T14:35:00&Param4=false&Param5=false"
				+ "&Param10=Pyatnitskaya+Street&Param11=12&Param13=55.743&Param14=37.6289"
				+ "&Param18=Myasnitskaya+Street&Param19=20&Param21=55.7617&Param22=37.638&Param25=cash");
		Host.dispatch("CarOnTheWayToPassenger");
		Host.dispatch("Completed");
	}

	@Test
	public void historyListsServerOrdersAndOpensDetails() throws Exception {
		completedOrder(Host.register(Host.newPhone()));
		FormHistoryOrders history = Robolectric.buildActivity(FormHistoryOrders.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		// The list is filled from a background reply, so the test polls until exactly one order
		// has arrived before it reads the header.
		Host.waitFor("история", () -> history.HistoryListOrders.size() == 1);
		assertEquals("Заказов: 1", Host.text(history, R.id.header_info_load_text));
		// Ответ сохранён и покажется сразу при следующем открытии
		assertTrue(PreferenceManager.getDefaultSharedPreferences(history).getString("HistroyListOrders", "").contains("Pyatnitskaya"));
		Host.waitFor("строка заказа", () -> Host.screen(list).contains("Skoda Octavia"));

		// Clicks child and position 1, the row that holds the completed order. The click is
		// expected to start the details screen, and its intent is replayed into a new activity
		// below.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent details = shadowOf(history).getNextStartedActivity();
		FormDetailOrderInfo info = Robolectric.buildActivity(FormDetailOrderInfo.class, details).setup().get();
		assertEquals("Pyatnitskaya Street, 12", Host.text(info, R.id.start));
		assertEquals("Myasnitskaya Street, 20", Host.text(info, R.id.stop));
		assertEquals("Сергей Иванов", Host.text(info, R.id.pname));
		assertEquals("Skoda", Host.text(info, R.id.marka));
		assertEquals("Octavia", Host.text(info, R.id.model));
		assertEquals("А101АА77", Host.text(info, R.id.dci));
		ImageView route = (ImageView) info.findViewById(R.id.route_map);
		// The route map and the driver photo load in the background; each wait passes once its
		// ImageView holds a bitmap.
		Host.waitFor("карта маршрута", () -> route.getDrawable() instanceof BitmapDrawable);
		ImageView photo = (ImageView) info.findViewById(R.id.driver_photo);
		Host.waitFor("фото водителя", () -> photo.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void cachedHistoryShowsUntilTheReplyReplacesIt() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("HistroyListOrders",
				"[{\"tp\":\"2026-12-01 10:00\",\"money\":\"150 руб.\",\"os\":\"Completed\",\"typepay\":\"Наличными\",\"start\":\"A\",\"stop\":\"B\","
				+ "\"numzakaz\":\"1\",\"dist\":\"1 км\",\"puuid\":\"d1\",\"pname\":\"П\",\"tmodel\":\"M\",\"tmarka\":\"T\",\"tuuid\":\"c1\",\"route\":\"\",\"dci\":\"X\"}]").commit();
		// The paused executor keeps the history request from running, so the size check just below
		// sees only the cached entry; runAll later lets the request go.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		FormHistoryOrders history = Robolectric.buildActivity(FormHistoryOrders.class).setup().get();
		assertEquals(1, history.HistoryListOrders.size());
		// Клиент без регистрации: сервер отвечает пустым списком
		requests.runAll();
		// The reply replaces the cached entry rather than adding to it: the list goes from one
		// order to none.
		Host.waitFor("ответ сервера", () -> history.HistoryListOrders.isEmpty());
		assertEquals("Заказов: 0", Host.text(history, R.id.header_info_load_text));
	}
}
