// Заглушка серверов, до которых приложению здесь не добраться: сервер такси (действия
// TaskOrderUnit, ChkOrder, UpdateToken), поиск адресов (FindNearStreet и геокодер), картинка
// маршрута, фото водителей и локатор по сетям. Один HTTPS-сервер на 127.0.0.1:443 для всех имён
// хостов (их направляет сюда -Djdk.net.hosts.file). Состояние хранится в памяти, ответы считаются
// из запроса и stubs/data.json. Диспетчер двигает заказ: /Dispatch/?status=...; SMS с PIN
// "отправляется" в /SmsOutbox/?phone=... и в стандартный вывод.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static boolean started = false;

	private final JSONObject data;
	private final Random random = new Random();
	// Клиенты по UUID_Client, ожидающие PIN - по UUID_Tmp
	private final Map<String, JSONObject> clients = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Map<String, String> busyCars = new HashMap<String, String>();
	private int orderNumber = 1000;

	StubServer(JSONObject data) {
		this.data = data;
	}

	/**
	 * Запускает сервер один раз на процесс; если порт уже занят заглушкой, пользуется ею.
	 * Ключ - -Dstubs.keystore (PKCS12, пароль changeit), данные - -Dstubs.data.
	 */
	public static synchronized void start() throws Exception {
		if (started) return;
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data", "stubs/data.json"))), StandardCharsets.UTF_8));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		final StubServer stub = new StubServer(data);
		try {
			final ServerSocket server = context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
			final ExecutorService pool = Executors.newCachedThreadPool();
			Thread accept = new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						pool.execute(() -> stub.serve(socket));
					} catch (IOException e) {
						System.out.println("stubs: " + e);
					}
				}
			}, "stubs");
			accept.setDaemon(true);
			accept.start();
		} catch (BindException e) {
			System.out.println("stubs: 443 уже занят, работает уже запущенная заглушка");
		}
		started = true;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stubs: сервер на https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	/**
	 * Один запрос на соединение. Свой разбор HTTP: в адресе картинки маршрута есть "|", который
	 * java.net.URI не принимает.
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = line(in).split(" ");
			int length = 0;
			// Only Content-Length sizes the body here, so a body sent with chunked transfer
			// encoding, which HTTP/1.1 servers must accept, is not read and its form fields are
			// lost.
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
				// HttpClient ждёт разрешения, прежде чем слать тело формы
				if (header.equalsIgnoreCase("expect: 100-continue")) s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			}
			byte[] content = new byte[length];
			for (int read = 0; read < length; ) read += in.read(content, read, length - read);
			int q = request[1].indexOf('?');
			String path = q < 0 ? request[1] : request[1].substring(0, q);
			Map<String, String> form = parse(q < 0 ? null : request[1].substring(q + 1));
			form.putAll(parse(new String(content, StandardCharsets.UTF_8)));

			byte[] body;
			String type = "application/json; charset=utf-8";
			String status = "200 OK";
			try {
				Object answer;
				synchronized (this) {
					answer = answer(path, form, s.getInetAddress().getHostAddress());
				}
				if (answer instanceof byte[]) {
					body = (byte[]) answer;
					type = "image/png";
				} else if (answer != null) {
					body = answer.toString().getBytes(StandardCharsets.UTF_8);
					if (answer instanceof StringBuilder) type = "text/html; charset=utf-8";
				} else {
					status = "404 Not Found";
					body = status.getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				status = "500 Internal Server Error";
				body = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			System.out.println("stubs: " + e);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r') line.write(c);
		return line.toString("UTF-8");
	}

	private Object answer(String path, Map<String, String> form, String ip) throws Exception {
		// Reads only the size parameter as WIDTHxHEIGHT and returns a PNG of that size in one flat
		// colour; the real Google Static Maps API draws the map, markers and path from the other
		// parameters, which are ignored here.
		if (path.equals("/maps/api/staticmap")) {
			String[] size = form.get("size").split("x");
			return png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0xE0, 0xE8, 0xD8));
		}
		if (path.equals("/GetPhotoDriver/")) {
			JSONObject car = find(data.getJSONArray("cars"), "driver", form.get("UUID"));
			return car == null ? null : png(96, 96, Color.decode(car.getString("color")));
		}
		if (path.equals("/FindNearStreet/")) {
			String[] latlng = form.get("latlng").split(",");
			return nearStreet(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), form.get("language"));
		}
		if (path.equals("/maps/api/geocode/json")) return geocode(form.get("address"), form.get("language"));
		if (path.equals("/geolocation")) return locate(new JSONObject(form.get("json")), ip);
		return action(path.replace("/", ""), form);
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (query == null || query.isEmpty()) return form;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	// ===== Сервер такси =====

	private Object action(String action, Map<String, String> form) throws JSONException {
		JSONObject client = clients.get(form.get("UUID_Client"));
		switch (action) {
			case "PreCalcOrder":
			case "AddNewOrder":
				return addOrder(action, form, client);
			case "ChkOrder": {
				String xml = form.get("XMLOrder");
				JSONObject order = orders.get(xml.substring(xml.indexOf("<UUID>") + 6, xml.indexOf("</UUID>")));
				if (order == null) return new JSONObject().put("result", "err_not_find");
				return new JSONObject(order.toString()).put("result", "done");
			}
			case "CancelOrder":
			case "ConfOrder": {
				JSONObject order = orders.get(form.get("Param1"));
				if (order == null) return result("err", "Заказ не найден");
				if (action.equals("ConfOrder")) {
					order.put("statuscomment", "Водитель знает, что вы выходите");
					return result("done", "");
				}
				setStatus(order, "CanceledByUser");
				return result("done", "Заказ отменён");
			}
			case "Dispatch": {
				JSONObject order = orders.get(form.get("order"));
				if (order == null && !orders.isEmpty()) order = new ArrayList<JSONObject>(orders.values()).get(orders.size() - 1);
				if (order == null) return null;
				setStatus(order, form.get("status"));
				return order;
			}
			case "GetEquip": {
				JSONArray list = new JSONArray();
				JSONArray extras = data.getJSONArray("extras");
				for (int i = 0; i < extras.length(); i++) {
					JSONObject extra = extras.getJSONObject(i);
					String classes = extra.getJSONArray("classes").toString();
					if ((form.get("Param1").equalsIgnoreCase("true") && classes.contains("econom"))
							|| (form.get("Param2").equalsIgnoreCase("true") && classes.contains("comfort"))
							|| (form.get("Param3").equalsIgnoreCase("true") && classes.contains("business")))
						list.put(new JSONObject(extra, new String[] { "ID", "Ext_ID", "Name", "SysName" }));
				}
				return list;
			}
			case "GetTarrifsInfo": {
				JSONObject tariff = data.getJSONObject("tariff");
				StringBuilder html = new StringBuilder("<html><body><h3>Тарифы</h3><table>");
				for (String name : new String[] { "econom", "comfort", "business" }) {
					JSONObject t = tariff.getJSONObject(name);
					html.append("<tr><td>").append(t.getString("name")).append("</td><td>подача ").append(t.getInt("start"))
							.append(" руб.</td><td>").append(t.getInt("km")).append(" руб./км</td></tr>");
				}
				return html.append("</table></body></html>");
			}
			case "GetNearCar": {
				double lat = Double.parseDouble(form.get("Param1")), lon = Double.parseDouble(form.get("Param2"));
				JSONArray list = new JSONArray();
				JSONArray cars = data.getJSONArray("cars");
				for (int i = 0; i < cars.length(); i++) {
					JSONObject car = cars.getJSONObject(i);
					double km = km(lat, lon, car.getDouble("lat"), car.getDouble("lon"));
					if (!busyCars.containsKey(car.getString("uuid")) && km <= data.getJSONObject("tariff").getDouble("near_km"))
						list.put(new JSONObject().put("uuid", car.getString("uuid")).put("lat", car.getDouble("lat"))
								.put("lon", car.getDouble("lon")).put("time_n", minutes(km)));
				}
				return new JSONObject().put("list_car", list);
			}
			case "ActivateClientPhone": {
				String phone = form.get("Param1");
				if (!phone.matches("\\+?[0-9]{10,15}"))
					return result("err", "Неверный номер телефона").put("UUID_Tmp", "");
				String pin = String.valueOf(1000 + random.nextInt(9000));
				String tmp = UUID.randomUUID().toString();
				pending.put(tmp, new JSONObject().put("pin", pin).put("phone", phone).put("name", form.get("Param2")));
				sms.put(phone, "Ваш PIN: " + pin);
				System.out.println("stubs: SMS на " + phone + ": Ваш PIN: " + pin);
				return result("done", "PIN отправлен на " + phone).put("UUID_Tmp", tmp);
			}
			case "ActivateClientPIN": {
				JSONObject wait = pending.get(form.get("UUID_Tmp"));
				if (wait == null || !wait.getString("pin").equals(form.get("Param1")))
					return result("err_pin", "Неверный PIN").put("uuid", "");
				pending.remove(form.get("UUID_Tmp"));
				String uuid = UUID.randomUUID().toString();
				clients.put(uuid, newClient(wait.getString("name"), wait.getString("phone")));
				return result("done", "Телефон подтверждён").put("uuid", uuid);
			}
			case "SmsOutbox":
				return sms.get(form.get("phone"));
			case "AuthOrgClient": {
				JSONObject org = data.getJSONObject("organisation");
				if (!org.getString("login").equals(form.get("Param1")) || !org.getString("password").equals(form.get("Param2")))
					return result("err", "Неверный логин или пароль").put("fio", "").put("org_name", "").put("uuid_org", "").put("uuid", "");
				String uuid = "org-" + org.getString("login");
				if (!clients.containsKey(uuid)) clients.put(uuid, newClient(org.getString("fio"), ""));
				clients.get(uuid).put("uuid_org", org.getString("uuid_org")).put("org_name", org.getString("org_name"));
				return result("done", "Добро пожаловать").put("fio", org.getString("fio")).put("org_name", org.getString("org_name"))
						.put("uuid_org", org.getString("uuid_org")).put("uuid", uuid);
			}
			case "ExitAuth":
				if (client == null) return result("err", "Вход не выполнен").put("fio", "").put("org_name", "").put("uuid_org", "");
				client.put("uuid_org", "").put("org_name", "");
				return result("done", "Вы вышли из организации").put("fio", "").put("org_name", "").put("uuid_org", "");
			case "GetMyInfo": {
				JSONObject me = client == null ? newClient("", "") : client;
				String[] name = me.getString("name").split(" ", 2);
				return new JSONObject().put("uuid_org", me.getString("uuid_org")).put("org_name", me.getString("org_name"))
						.put("i", name.length > 1 ? name[1] : name[0]).put("f", name.length > 1 ? name[0] : "")
						.put("email", "").put("phone", me.getString("phone")).put("comment", "");
			}
			case "ListCreditCard": {
				if (client == null) return result("error_client", "Нужна регистрация по телефону").put("list_card", new JSONArray());
				return result("done", "").put("list_card", client.getJSONArray("cards"));
			}
			case "AddCreditCard": {
				if (client == null) return result("error_client", "Нужна регистрация по телефону");
				String number = form.get("Param1"), expiry = form.get("Param3");
				if (!number.matches("[0-9]{16}") || !luhn(number)) return result("err", "Неверный номер карты");
				if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}")) return result("err", "Неверный срок действия");
				if (!form.get("Param4").matches("[0-9]{3}")) return result("err", "Неверный CVV");
				String cardType = number.startsWith("4") ? "VISA" : number.matches("5[1-5].*") ? "MASTERCARD" : "OTHER";
				client.getJSONArray("cards").put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("type", cardType)
						.put("txt_info", "**** " + number.substring(12) + " " + expiry));
				return result("done", "Карта добавлена");
			}
			case "DelCreditCard": {
				if (client == null) return result("error_client", "Нужна регистрация по телефону");
				JSONArray cards = client.getJSONArray("cards");
				for (int i = 0; i < cards.length(); i++)
					if (cards.getJSONObject(i).getString("uuid").equals(form.get("Param1"))) {
						cards.remove(i);
						return result("done", "Карта удалена");
					}
				return result("err", "Карта не найдена");
			}
			case "GetHistoryOrdersN1":
				return client == null ? new JSONArray() : client.getJSONArray("history");
			case "FeedBackOrder": {
				JSONObject order = orders.get(form.get("Param1"));
				if (order == null) return result("err", "Заказ не найден");
				order.put("feedback", form.get("Param2") + " " + form.get("Param3"));
				return result("done", "Спасибо за отзыв");
			}
			case "PushToken":
				return client == null ? null : client.optString("token", null);
			case "UpdateToken":
				if (client != null) client.put("token", form.get("Token"));
				return new JSONArray().put(result(client == null ? "err" : "done", ""));
		}
		return null;
	}

	private JSONObject newClient(String name, String phone) throws JSONException {
		return new JSONObject().put("name", name).put("phone", phone).put("uuid_org", "").put("org_name", "")
				.put("cards", new JSONArray()).put("history", new JSONArray());
	}

	private static JSONObject result(String result, String text) throws JSONException {
		return new JSONObject().put("result", result).put("err_txt", text);
	}

	/**
	 * Расчёт и новый заказ. Параметры по порядку - как их шлёт SendOrder приложения.
	 */
	private Object addOrder(String action, Map<String, String> form, JSONObject client) throws JSONException {
		if (client == null && action.equals("AddNewOrder"))
			return result("err_client_not_find", "Подтвердите номер телефона").put("uuid", "");
		double fromLat = Double.parseDouble(form.get("Param13")), fromLon = Double.parseDouble(form.get("Param14"));
		if (form.get("Param10").isEmpty() || fromLat == 0)
			return result("err_param", "Укажите адрес подачи").put("uuid", "");
		String carClass = form.get("Param5").equals("true") ? "business" : form.get("Param4").equals("true") ? "comfort" : "econom";
		double toLat = Double.parseDouble(form.get("Param21")), toLon = Double.parseDouble(form.get("Param22"));
		double km = toLat == 0 ? 0 : km(fromLat, fromLon, toLat, toLon);
		int price = price(carClass, km);
		if (action.equals("PreCalcOrder"))
			return result("done", data.getJSONObject("tariff").getJSONObject(carClass).getString("name") + ": от <b>" + price + "</b> руб.").put("uuid", "");

		String uuid = UUID.randomUUID().toString();
		JSONObject order = new JSONObject().put("uuid", uuid).put("client", form.get("UUID_Client")).put("class", carClass)
				.put("from", form.get("Param10") + ", " + form.get("Param11")).put("fromLat", fromLat).put("fromLon", fromLon)
				.put("to", form.get("Param18") + ", " + form.get("Param19")).put("toLat", toLat).put("toLon", toLon)
				.put("tp", form.get("Param1").replace("T", " ").substring(0, 16)).put("typepay", form.get("Param25"))
				.put("numzakaz", String.valueOf(++orderNumber));
		orders.put(uuid, order);
		setStatus(order, "Published");
		return result("done", "Заказ " + order.getString("numzakaz") + " принят").put("uuid", uuid);
	}

	/**
	 * Диспетчер: новый статус заказа и всё, что ChkOrder отдаёт для него (строками, кроме
	 * beforecloseorder и beforemoney)
	 */
	private void setStatus(JSONObject order, String status) throws JSONException {
		double fromLat = order.getDouble("fromLat"), fromLon = order.getDouble("fromLon");
		double toLat = order.getDouble("toLat"), toLon = order.getDouble("toLon");
		if (!order.has("status")) {
			for (String key : new String[] { "extra", "lat", "lon", "urlwebmoney", "puuid", "dci", "route", "pname", "tmodel", "tmarka", "dist", "time" })
				order.put(key, "");
			order.put("beforecloseorder", 0).put("beforemoney", 0);
		}
		JSONObject car = find(data.getJSONArray("cars"), "uuid", order.optString("car"));
		if (car == null && status.equals("CarOnTheWayToPassenger")) {
			// Ближайшая свободная машина класса заказа
			JSONArray cars = data.getJSONArray("cars");
			double best = Double.MAX_VALUE;
			for (int i = 0; i < cars.length(); i++) {
				JSONObject c = cars.getJSONObject(i);
				double km = km(fromLat, fromLon, c.getDouble("lat"), c.getDouble("lon"));
				if (c.getString("class").equals(order.getString("class")) && !busyCars.containsKey(c.getString("uuid")) && km < best) {
					best = km;
					car = c;
				}
			}
			if (car == null) throw new JSONException("нет свободной машины класса " + order.getString("class"));
			busyCars.put(car.getString("uuid"), order.getString("uuid"));
			order.put("car", car.getString("uuid")).put("puuid", car.getString("driver")).put("pname", car.getString("pname"))
					.put("tmarka", car.getString("marka")).put("tmodel", car.getString("model")).put("dci", car.getString("number"));
		}
		order.put("status", status);
		String carText = car == null ? "" : car.getString("marka") + " " + car.getString("model") + ", " + car.getString("number");
		switch (status) {
			case "Published":
				order.put("statuscomment", "Ищем машину по адресу " + order.getString("from"));
				break;
			case "CarOnTheWayToPassenger": {
				double km = km(car.getDouble("lat"), car.getDouble("lon"), fromLat, fromLon);
				order.put("lat", car.getString("lat")).put("lon", car.getString("lon")).put("dist", String.valueOf(Math.round(km * 1000)))
						.put("time", String.valueOf(minutes(km))).put("statuscomment", "К вам едет " + carText);
				break;
			}
			case "CabWaitingForPassenger":
				order.put("lat", String.valueOf(fromLat)).put("lon", String.valueOf(fromLon)).put("time", "0")
						.put("statuscomment", carText + " ждёт вас: " + order.getString("from"));
				break;
			case "PassengerInCab":
				order.put("statuscomment", "Едем: " + order.getString("to"));
				break;
			case "Completed": {
				if (toLat == 0) {
					toLat = fromLat;
					toLon = fromLon;
				}
				double km = km(fromLat, fromLon, toLat, toLon);
				int price = price(order.getString("class"), km);
				StringBuilder route = new StringBuilder();
				for (int i = 0; i <= 4; i++)
					route.append("|").append(fromLat + (toLat - fromLat) * i / 4).append(",").append(fromLon + (toLon - fromLon) * i / 4);
				order.put("lat", String.valueOf(toLat)).put("lon", String.valueOf(toLon)).put("route", route.toString())
						.put("dist", String.valueOf(Math.round(km * 1000))).put("beforemoney", price).put("extra", price + " руб.")
						.put("statuscomment", "Поездка окончена, к оплате " + price + " руб.");
				if (order.getString("typepay").equals("card"))
					order.put("urlwebmoney", "https://taxi-server.example/Pay/?order=" + order.getString("uuid"));
				JSONObject client = clients.get(order.getString("client"));
				if (client != null)
					client.getJSONArray("history").put(new JSONObject().put("tp", order.getString("tp")).put("money", price + " руб.")
							.put("os", status).put("typepay", order.getString("typepay").equals("card") ? "Картой" : "Наличными")
							.put("start", order.getString("from")).put("stop", order.getString("to"))
							.put("numzakaz", order.getString("numzakaz")).put("dist", String.format("%.1f км", km))
							.put("puuid", order.getString("puuid")).put("pname", order.getString("pname")).put("tmodel", order.getString("tmodel"))
							.put("tmarka", order.getString("tmarka")).put("tuuid", order.getString("car")).put("route", route.toString())
							.put("dci", order.getString("dci")));
				busyCars.remove(order.optString("car"));
				break;
			}
			case "CanceledByUser":
			case "CanceledByTaxistation":
			case "Expired":
				order.put("statuscomment", status.equals("Expired") ? "Машина не найдена" : "Заказ отменён");
				busyCars.remove(order.optString("car"));
				break;
			default:
				throw new JSONException("неизвестный статус " + status);
		}
	}

	private int price(String carClass, double km) throws JSONException {
		JSONObject tariff = data.getJSONObject("tariff").getJSONObject(carClass);
		return (int) Math.round(tariff.getInt("start") + tariff.getInt("km") * km);
	}

	private int minutes(double km) throws JSONException {
		return Math.max(1, (int) Math.ceil(km / data.getJSONObject("tariff").getDouble("speed_kmh") * 60));
	}

	// Расстояние по сфере в км
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
		return null;
	}

	// ===== Адреса =====

	/**
	 * Ближайший дом не дальше 500 м
	 */
	private JSONObject nearStreet(double lat, double lon, String language) throws JSONException {
		JSONArray results = new JSONArray();
		JSONArray streets = data.getJSONArray("streets");
		JSONObject bestStreet = null;
		JSONArray bestHouse = null;
		double best = 0.5;
		for (int i = 0; i < streets.length(); i++) {
			JSONArray houses = streets.getJSONObject(i).getJSONArray("houses");
			for (int j = 0; j < houses.length(); j++) {
				double km = km(lat, lon, houses.getJSONArray(j).getDouble(1), houses.getJSONArray(j).getDouble(2));
				if (km < best) {
					best = km;
					bestStreet = streets.getJSONObject(i);
					bestHouse = houses.getJSONArray(j);
				}
			}
		}
		// Как у геокодера: от самого точного места к самому широкому - дом, затем город
		if (bestStreet != null) results.put(address(bestStreet, bestHouse, language)).put(locality(bestStreet, bestHouse, language));
		return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
	}

	private static JSONObject locality(JSONObject street, JSONArray house, String language) throws JSONException {
		String lang = language != null && language.equalsIgnoreCase("en") ? "en" : "ru";
		String locality = street.getJSONObject("locality").getString(lang), country = street.getJSONObject("country").getString(lang);
		JSONArray components = new JSONArray().put(component(locality, locality, "locality", "political"))
				.put(component(country, street.getString("country_code"), "country", "political"));
		return new JSONObject().put("types", new JSONArray().put("locality").put("political"))
				.put("formatted_address", locality + ", " + country).put("address_components", components)
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", house.getDouble(1)).put("lng", house.getDouble(2))));
	}

	/**
	 * "СТРАНА ГОРОД УЛИЦА ДОМ": улица - по первому слову её названия, дом - последнее слово;
	 * без номера дома - все дома улицы
	 */
	private JSONObject geocode(String address, String language) throws JSONException {
		// A street matches when the lower-cased address merely contains the first word of its
		// Russian or English name, and only streets in data.json can match; the real Google
		// Geocoding API parses the whole address against its own data.
		String query = address.toLowerCase();
		String[] words = query.trim().split("\\s+");
		String house = words[words.length - 1];
		JSONArray results = new JSONArray();
		JSONArray streets = data.getJSONArray("streets");
		for (int i = 0; i < streets.length(); i++) {
			JSONObject street = streets.getJSONObject(i);
			JSONObject name = street.getJSONObject("name");
			if (!query.contains(name.getString("ru").split(" ")[0].toLowerCase()) && !query.contains(name.getString("en").split(" ")[0].toLowerCase()))
				continue;
			JSONArray houses = street.getJSONArray("houses");
			// If the last word does not start with a digit, as when only a street is typed, every
			// house of each matched street is returned; the real geocoder would return the street
			// itself as one result.
			boolean numbered = house.matches("[0-9].*");
			for (int j = 0; j < houses.length(); j++)
				if (!numbered || houses.getJSONArray(j).getString(0).equalsIgnoreCase(house))
					results.put(address(street, houses.getJSONArray(j), language));
		}
		return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
	}

	private static JSONObject address(JSONObject street, JSONArray house, String language) throws JSONException {
		// Any language other than en falls back to Russian names; the real geocoder answers in
		// many languages.
		String lang = language != null && language.equalsIgnoreCase("en") ? "en" : "ru";
		String name = street.getJSONObject("name").getString(lang), locality = street.getJSONObject("locality").getString(lang);
		String country = street.getJSONObject("country").getString(lang);
		JSONArray components = new JSONArray()
				.put(component(house.getString(0), house.getString(0), "street_number"))
				.put(component(name, name, "route"))
				.put(component(locality, locality, "locality", "political"))
				.put(component(country, street.getString("country_code"), "country", "political"));
		// Only types, formatted_address, address_components and geometry.location are filled; real
		// Geocoding API results also carry place_id and a viewport in geometry.
		return new JSONObject().put("types", new JSONArray().put("street_address"))
				.put("formatted_address", name + ", " + house.getString(0) + ", " + locality + ", " + country)
				.put("address_components", components)
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", house.getDouble(1)).put("lng", house.getDouble(2))));
	}

	private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
		JSONArray list = new JSONArray();
		for (String type : types) list.put(type);
		return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", list);
	}

	// ===== Локатор =====

	/**
	 * Известные точки Wi-Fi, иначе известная сота, иначе адрес в сети (тип "ip")
	 */
	private JSONObject locate(JSONObject request, String ip) throws JSONException {
		JSONArray wifi = request.getJSONArray("wifi_networks");
		double lat = 0, lon = 0;
		int found = 0;
		for (int i = 0; i < wifi.length(); i++) {
			JSONObject known = find(data.getJSONArray("wifi"), "mac", wifi.getJSONObject(i).getString("mac"));
			if (known != null) {
				lat += known.getDouble("lat");
				lon += known.getDouble("lon");
				found++;
			}
		}
		if (found > 0) return position(lat / found, lon / found, 50, "wifi");
		JSONArray cells = request.getJSONArray("gsm_cells");
		JSONArray knownCells = data.getJSONArray("cells");
		for (int i = 0; i < cells.length(); i++)
			for (int j = 0; j < knownCells.length(); j++) {
				JSONObject cell = cells.getJSONObject(i), known = knownCells.getJSONObject(j);
				if (cell.getString("countrycode").equals(known.getString("mcc")) && cell.getString("operatorid").equals(known.getString("mnc"))
						&& cell.getInt("lac") == known.getInt("lac") && cell.getInt("cellid") == known.getInt("cid"))
					return position(known.getDouble("lat"), known.getDouble("lon"), 500, "gsm");
			}
		JSONArray byIp = data.getJSONObject("ip").optJSONArray(ip);
		return byIp == null ? null : position(byIp.getDouble(0), byIp.getDouble(1), 20000, "ip");
	}

	private static JSONObject position(double lat, double lon, int precision, String type) throws JSONException {
		return new JSONObject().put("position", new JSONObject().put("latitude", lat).put("longitude", lon)
				.put("altitude", 0).put("precision", precision).put("type", type));
	}

	// ===== Картинки =====

	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}
}
