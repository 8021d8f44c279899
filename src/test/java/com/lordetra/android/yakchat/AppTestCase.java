package com.lordetra.android.yakchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Runs the app under Robolectric against the replacement server, started in this JVM.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	protected ChatServer server;

	@Before
	public void startServer() throws Exception {
		server = ChatServer.startShared();
		server.reset();
		// Each test has a new application and database; the app keeps its helper in a static.
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The screen a previous test left on top listened on that test's application.
		Field visible = globalActivityManager.class.getDeclaredField("visibleActivity");
		visible.setAccessible(true);
		visible.set(null, null);
	}

	/**
	 * Lets the app's background tasks finish in this test, not in the next one.
	 */
	@After
	public void finishBackgroundWork() throws Exception {
		CountDownLatch tasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		tasksDone.await(20, TimeUnit.SECONDS);
		idle();
		globalActivityManager.stopChatStateServer();
	}

	/**
	 * Logs in (or registers) through the app's own login path.
	 */
	protected static void login(String yakId, String password) throws Exception {
		AuthenticationUtils.performLogin(yakId, password, yakId + " name", yakId + "@example.org");
	}

	/**
	 * Sends one transaction to the server as another client of it would, and returns the answer.
	 */
	protected static String sendAsOtherClient(Transaction request) throws IOException {
		try (Socket socket = new Socket("android.yakapp.com", 9040)) {
			socket.getOutputStream().write(request.toString().getBytes("UTF-8"));
			socket.getOutputStream().flush();
			return new String(socket.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work that background threads post.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The texts a person sees on the screen, one line each.
	 */
	protected static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
				if (shown != null && shown.length() > 0) {
					out.append(shown).append('\n');
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					out.append(screenText(group.getChildAt(i)));
				}
			}
		}
		return out.toString();
	}
}
