package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordetra.android.yakchat.api.DE_Record;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.api.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The record framing the replacement server rests on, with requests built by the app's own record
 * classes. Runs under Robolectric only to share the in-process server with the app's tests.
 */
public class FramingTest extends AppTestCase {

	private static final String PASSWORD = "p".repeat(20); // YA password field: 20 bytes
	private static final String EMAIL = "e".repeat(88) + "@example.org"; // EM text field: 100 bytes

	@Test
	public void fieldsFilledToTheirWidthAreReadWhole() throws Exception {
		assertTrue(sendAsOtherClient(login("alice", PASSWORD, EMAIL)).startsWith("SJ"));
		// The registered password is the whole 20-byte field: one byte less is another password.
		assertTrue(sendAsOtherClient(login("alice", PASSWORD, EMAIL)).startsWith("SJ"));
		assertTrue(sendAsOtherClient(login("alice", PASSWORD.substring(1), EMAIL)).startsWith("ER"));
	}

	@Test
	public void theMtCountIncludesTheMtItself() throws Exception {
		String answer = sendAsOtherClient(login("alice", "secret", ""));
		assertEquals(35 + 7, answer.length());
		assertTrue(answer, answer.endsWith("MTP002*"));
	}

	@Test
	public void stickyAnswersEndWithTheTerminatorAndKeepTheConnection() throws Exception {
		sendAsOtherClient(login("alice", "secret", ""));
		Transaction download = tr(ya("O", "alice", "secret"));
		try (Socket socket = new Socket("android.yakapp.com", 9041)) {
			socket.setSoTimeout(10000);
			for (int i = 0; i < 2; i++) {
				socket.getOutputStream().write(("STICKY*" + download).getBytes(StandardCharsets.UTF_8));
				assertEquals("MTP001*", readToTerminator(socket.getInputStream()));
			}
		}
	}

	private static Transaction login(String yakId, String password, String email) {
		return tr(ya("X", yakId, password), new DE_Record("Nexus One", "2.3.3", "480x800"), new EM_Record(email));
	}

	/**
	 * Reads as the app reads a sticky answer: until the bytes so far end with MTP, three digits, '*'.
	 */
	private static String readToTerminator(InputStream in) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		while (!got.toString("UTF-8").matches("(?s).*MTP\\d{3}\\*")) {
			int b = in.read();
			if (b < 0) {
				throw new AssertionError("connection closed after " + got);
			}
			got.write(b);
		}
		return got.toString("UTF-8");
	}
}
