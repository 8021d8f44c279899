/*
 * Sends one local file as the raw body of a POST to the server's upload script, naming it in query
 * parameters together with the device and user, and reports the outcome as a boolean. The shown
 * failure paths return false instead of throwing.
 */
package com.lordetra.android.yakchat.media;

import android.content.Context;

import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationContext;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Uploads media files to the app's HTTP server, which stores them as "name.ext".
 */
public class HttpHelper {

	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int RESPONSE_TIMEOUT = 30000;

	private final Context mContext;

	public HttpHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * POSTs the bytes of the local file as the request body to
	 * {base}/{uploadType}.php?ref={remoteName}&ext={ext}&deviceID={device id}&email={my Yak ID},
	 * where uploadType is "photo-upload" or "profile-upload". True when the server answers 200.
	 */
	public boolean sendMedia(String localFilePath, String ext, String remoteName, String uploadType) {
		// Without a logged-in user there is no Yak ID for the email parameter, so the upload is
		// refused before any network work.
		AuthenticationContext auth = AuthenticationUtils.getAuthenticationContext();
		if (localFilePath == null || auth == null) {
			return false;
		}
		File file = new File(localFilePath);
		if (!file.isFile()) {
			Logger.e("upload: no such file", localFilePath);
			return false;
		}

		// Ten seconds to connect and thirty of silence on the socket before an IOException ends
		// the attempt.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, RESPONSE_TIMEOUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		try {
			String url = ApplicationUtils.getEnvironmentProperty("APPLICATION_URL_BASE", mContext)
					+ "/" + uploadType + ".php"
					+ "?ref=" + encode(remoteName)
					+ "&ext=" + encode(ext)
					+ "&deviceID=" + encode(ApplicationUtils.getDeviceId(mContext))
					+ "&email=" + encode(auth.userYakId);
			HttpPost post = new HttpPost(url);
			// The content type comes from the extension alone: "jpg" maps to image/jpeg, and an
			// extension with no known type falls back to application/octet-stream.
			String mimeType = URLConnection.guessContentTypeFromName("file." + ext);
			post.setEntity(new FileEntity(file, mimeType == null
					? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(mimeType)));

			HttpResponse response = httpClient.execute(post);
			int sc = response.getStatusLine().getStatusCode();
			// Draining the body lets the connection be released; the response text itself is not
			// used.
			EntityUtils.consumeQuietly(response.getEntity());
			Logger.i("upload", remoteName + "." + ext, "status", sc);
			return sc == ProtocolConstants.SUCCESSFULL_HTTP_RESPONSE_CODE;
		} catch (IOException e) {
			Logger.e(e, "upload failed", localFilePath);
			return false;
		} finally {
			// The client is created per call, so its connection manager is shut down on each exit
			// path: success, false or exception.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A null value becomes an empty parameter instead of failing; UTF-8 is a charset Java must
	 * support, so the declared IOException is not expected from this call.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
