/*
 * Runs TaskOrderUnit against server.StubServer, started before each test, and checks the Message
 * it sends to a handler on the main looper. reply executes the task with a request whose first
 * element is the action name, waits for the first reply and checks that arg1 is 3 and ActionName
 * matches. Each test then checks arg2 and MessageText. A known action gives 10 and a JSON car
 * list, and an unknown one gives 404. An unreachable server gives something other than 10, with a
 * connection error in the text.
 */
package ru.solrato.ds.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ответ сервера такси и его ошибки доходят до обработчика формы
 */
@RunWith(RobolectricTestRunner.class)
public class TaskOrderUnitTest {
	/**
	 * A fresh list for every test, since JUnit creates a new instance for each test method.
	 */
	ArrayList<Message> replies = new ArrayList<Message>();
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is stored because the looper recycles the original message once handleMessage
			// returns.
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		server.StubServer.start();
	}

	private Message reply(TaskOrderUnit task, String... request) {
		task.execute(request);
		// The task runs in the background, and its message reaches the main looper later, so the
		// reply is waited for.
		Host.waitFor("ответ " + request[0], () -> !replies.isEmpty());
		Message msg = replies.get(0);
		assertEquals(3, msg.arg1);
		assertEquals(request[0], msg.getData().getString("ActionName"));
		return msg;
	}

	@Test
	public void goodReplyReachesTheHandler() {
		Message msg = reply(new TaskOrderUnit(RuntimeEnvironment.getApplication(), handler), "GetNearCar", "55.7597", "37.6106");
		assertEquals(10, msg.arg2);
		assertTrue(msg.getData().getString("MessageText").startsWith("{\"list_car\":[{\"uuid\":\"c1\""));
	}

	@Test
	public void otherStatusTakesTheErrorBranch() {
		Message msg = reply(new TaskOrderUnit(RuntimeEnvironment.getApplication(), handler), "NoSuchAction");
		assertEquals(404, msg.arg2);
		assertTrue(msg.getData().getString("MessageText").contains("404"));
	}

	@Test
	public void failedConnectionTakesTheErrorBranch() {
		TaskOrderUnit task = new TaskOrderUnit(RuntimeEnvironment.getApplication(), handler);
		// Сервер недоступен
		ReflectionHelpers.setField(task, "HttpBaseUrl", "https://localhost:9/");
		Message msg = reply(task, "GetTarrifsInfo");
		assertTrue(msg.arg2 != 10);
		assertTrue(msg.getData().getString("MessageText"), msg.getData().getString("MessageText").contains("Connect"));
	}
}
