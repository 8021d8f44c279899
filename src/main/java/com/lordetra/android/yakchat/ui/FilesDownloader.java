/*
 * Downloads remote files into download/yakchat on external storage and records each saved path on
 * its Media object. There are two routes. processQueue runs the download on a plain thread and
 * then drops the name from the static name queue, which queueDownload and hasDownload also use.
 * fileDownload runs the same steps in an AsyncTask that stays listed in fileDownloads under the
 * file name until it ends. Both routes reject answers other than 200 and names that resolve
 * outside the folder. A failure is only printed and leaves the Media unchanged, but the name is
 * still removed.
 */
package com.lordetra.android.yakchat.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.lordetra.android.yakchat.entity.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FilesDownloader {

	/**
	 * Keys are weak, so an entry can vanish once the caller's name string is otherwise
	 * unreachable; lookups go by equals.
	 */
	public static final WeakHashMap<String, fileDownloadAsyncTask> fileDownloads = new WeakHashMap<String, fileDownloadAsyncTask>();
	
	/**
	 * queueDownload keeps names unique; every check scans the list, and all access goes through
	 * the class-synchronized methods below.
	 */
	private static final ArrayList<String> downloadKeyQueue = new ArrayList<String>();

	public static synchronized void queueDownload(String fileName) {
		if (!downloadKeyQueue.contains(fileName)) {
			downloadKeyQueue.add(fileName);
		}
	}

	public static synchronized void dequeueDownload(String fileName) {
		if (downloadKeyQueue.contains(fileName)) {
			downloadKeyQueue.remove(fileName);
		}
	}

	public static synchronized boolean hasDownload(String fileName) {
		// The size test only short-circuits; an empty list gives false, exactly as contains would.
		return (downloadKeyQueue.size() > 0) ? downloadKeyQueue.contains(fileName) : false;
	}

	/**
	 * Does not read the queue: it starts one thread for this URL and dequeues fName when done, so
	 * queueDownload must be called separately. The declared exceptions cannot come from here,
	 * since all I/O runs on the new thread.
	 */
	public static void processQueue(final String urlStr, final String fName, final Context mContext,
			final Media mediaMessage) throws MalformedURLException, IOException {

		Thread fileThread = new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(urlStr);
				try {
					HttpResponse response = httpclient.execute(request);
					// Only a 200 answer carries the file; an error answer is not saved as the media.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("Download failed: " + response.getStatusLine());
					}
					InputStream is = response.getEntity().getContent();
					String downloadPath = Environment.getExternalStorageDirectory()	+ "/download/yakchat/";
					File downloadFolder = new File(downloadPath);
					// Checked before anything touches the disk, so a bad name throws before delete
					// or mkdirs run.
					File outputFile = resolveInFolder(downloadFolder, fName);
					// An existing file of that name is deleted, and the folder is made before the
					// stream opens it.
					outputFile.delete();
					downloadFolder.mkdirs();
					FileOutputStream fos = new FileOutputStream(outputFile);
					try {
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = is.read(buffer)) != -1) {
							fos.write(buffer, 0, bytesRead);
						}
					} finally {
						fos.close();
						is.close();
					}
					mediaMessage.setFile(outputFile.getPath());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after success or a caught protocol or I/O failure, so the name leaves
				// the queue either way.
				FilesDownloader.dequeueDownload(fName);
			}
		});

		fileThread.start();
	}

	/**
	 * Both paths are canonicalized, and the separator stops a sibling such as yakchat2 from
	 * passing the prefix test; "../x.jpg" resolves to download/x.jpg, lacks the yakchat/ prefix,
	 * and throws.
	 */
	private static File resolveInFolder(File folder, String name) throws IOException {
		File target = new File(folder, name);
		String folderPath = folder.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(folderPath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * The task is listed before it runs, so a download that ends at once is not left listed.
	 */
	public static void fileDownload(String urlString, String fName, Context mContext, Media mediaMessage)
			throws MalformedURLException, IOException {

		fileDownloadAsyncTask task = new fileDownloadAsyncTask(mContext, mediaMessage);
		fileDownloads.put(fName, task);
		// doInBackground reads the URL at index 0 and the name at index 1.
		task.execute(urlString, fName);
	}

	private static class fileDownloadAsyncTask extends AsyncTask<String, Void, String> {

		private Context mContext;
		private Media mediaMessage;

		public fileDownloadAsyncTask(Context mContext, Media mediaMessage) {
			this.mContext = mContext;
			this.mediaMessage = mediaMessage;
		}

		/**
		 * Follows the same steps as processQueue's thread, and returns fName whether or not the
		 * save worked.
		 */
		protected String doInBackground(String... params) {

			String urlString = params[0];
			String fName = params[1];
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			try {
				HttpResponse response = httpclient.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException("Download failed: " + response.getStatusLine());
				}
				InputStream is = response.getEntity().getContent();
				String downloadPath = Environment.getExternalStorageDirectory() + "/download/yakchat/";
				File downloadFolder = new File(downloadPath);
				File outputFile = resolveInFolder(downloadFolder, fName);
				outputFile.delete();
				downloadFolder.mkdirs();
				FileOutputStream fos = new FileOutputStream(outputFile);
				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = is.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesRead);
					}
				} finally {
					fos.close();
					is.close();
				}
				mediaMessage.setFile(outputFile.getPath());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Removed on the background thread after success or a caught failure.
			fileDownloads.remove(fName);
			return fName;
		}

		/**
		 * Does nothing, so the returned name is unused.
		 */
		protected void onPostExecute(String fName) {
		}
	}
}
