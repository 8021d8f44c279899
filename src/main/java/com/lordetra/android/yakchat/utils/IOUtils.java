package com.lordetra.android.yakchat.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOUtils {

	private static final int BUFFER_SIZE = 4096;

	private IOUtils() {
	}

	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		// A close failure is swallowed so a finally block cannot replace the exception already in
		// flight.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies all bytes from in to out; closes neither. Returns the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		// read blocks until data or end of stream; only -1 ends the loop. A long count allows
		// copies over 2 GB.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
