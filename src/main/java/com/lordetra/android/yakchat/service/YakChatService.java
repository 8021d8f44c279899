/*
 * Keeps a connection state and one worker object that stores outgoing chat messages and media in
 * the local database, sends them to the server through YakServerClient and HttpHelper, and reports
 * each outcome to a UI Handler. start() must run first: it creates the worker and sets
 * STATE_CONNECTED, and every public write, resend and redownload call returns silently unless the
 * state is connected. Each public entry point copies the worker reference under the object lock
 * and then does the network work outside it, so a slow upload does not block getState() or stop().
 * The worker's methods run on the caller's thread; only warningRefresh starts a new thread.
 */
package com.lordetra.android.yakchat.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.api.constants.MediaConstants;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.db.MessagePeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.media.HttpHelper;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.ui.FilesDownloader;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * This class does all the work for sending the messages of a chat
 * 
 */
public class YakChatService {
	// Member fields
	private int mState;
	/**
	 * Receives every state change, write confirmation, not-sent report and toast; results reach
	 * the UI only through this Handler.
	 */
	private final Handler mHandler;
	/**
	 * Set by start() and cleared by stop(); public calls read it only while holding the object
	 * lock.
	 */
	private ConnectedThread mConnectedThread;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTING = 1; // now initiating a
													// connection

	public static final int STATE_CONNECTED = 2; // now connected

	/**
	 * Constructor. Prepares a new chat session.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public YakChatService(Context context, Handler handler) {
		// Starts disconnected, so every write is ignored until start() has run.
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Set the current state of the chat connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		Log.v("YakChat", "setState() " + mState + " -> " + state);
		// The new state travels in arg1 of a MESSAGE_STATE_CHANGE message, which the Handler
		// delivers on its own looper after this method returns.
		mState = state;
		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(ProtocolConstants.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Start the chat service. Replaces any running ConnectedThread with a new
	 * one and marks the service as connected.
	 */
	public synchronized void start(Context context) {
		Log.v("YakChat", "connected");
		// Cancel the thread that completed the connection
		if (mConnectedThread != null) {
			// Replacing the reference sends later writes to the new worker; a call that already
			// copied the old reference finishes on it.
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(context);
		// The thread is started, but the write methods below call the worker's methods directly on
		// the caller's thread.
		mConnectedThread.start();

		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(ProtocolConstants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		// The device name is a fixed string, not read from any connection.
		bundle.putString("device_name", "SERVERNAME");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Because start() holds the lock, writes stay rejected until it returns with the worker
		// set and the state connected.
		setState(STATE_CONNECTED);
		Log.v("YakChat",
				"YakChatService:start: YakChatService" + this.getState());
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		Log.v("YakChat", "stop");
		if (mConnectedThread != null) {
			// Only the reference is dropped; setting STATE_NONE is what makes later calls return
			// early.
			mConnectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @see ConnectedThread#write(ChatSession, String, int, String, String,
	 *      String)
	 */
	public void write(ChatSession chat, String message, int messageType,
			String mediaFile, String selectedMediaExt, String text) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// State and worker are read in one synchronized block; start() and stop() change both
			// under the same lock, so a connected state always comes with a non-null worker.
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(chat, message, messageType, mediaFile, selectedMediaExt, text);
	}

	/**
	 * Plain message overload: stores the message, reusing the oldest row when the chat is full,
	 * and sends it without media.
	 */
	public void write(ChatSession chat, String message, int messageType) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(chat, message, messageType);
	}

	/**
	 * Passes a raw string to sendMediaMessage only; nothing is stored in the database.
	 */
	public void write(String message) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(message);
	}

	/**
	 * Resends a message stored earlier. The final copy r lets the background thread use the worker
	 * current at call time, even if start() replaces it later.
	 */
	public void warningRefresh(
			final com.lordetra.android.yakchat.entity.Message message,
			final int type, final ChatSession chatSession) {
		// Create temporary object
		final ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (r != null)
					r.warningRefresh(message, type, chatSession);
			}
		}).start();

	}

	/**
	 * Runs on the caller's thread and blocks until the download finishes.
	 */
	public void reDownloadMedia(
			com.lordetra.android.yakchat.entity.Message message, int type,
			ChatSession chatSession) throws AuthenticationRequiredException {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.reDownloadMedia(message, type, chatSession);
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		setState(STATE_NONE);
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(ProtocolConstants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost() {
		setState(STATE_NONE);
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(ProtocolConstants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * This thread sends messages and media to the server and stores them in
	 * the local database.
	 */
	private class ConnectedThread extends Thread {
		private Context mContext;
		private YakServerClient yClient;

		public ConnectedThread(Context context) {
			Log.v("YakChat", "create ConnectedThread");
			mContext = context;
			// One client is made per worker and shared by the write methods.
			yClient = new YakServerClient(mContext);
		}

		public void warningRefresh(
				com.lordetra.android.yakchat.entity.Message message,
				int type, ChatSession chatSession) {

			// This local client shadows the field, so each resend uses a fresh client.
			YakServerClient yClient = new YakServerClient(mContext);
			boolean isSuc;
			MediaPeer mPeer;

			// A normal message needs only the send call; every other type first makes sure its
			// media is on the server.
			if (type == ProtocolConstants.MESSAGE_TYPE_NORMAL) {
				try {
					isSuc = yClient.sendMessage(chatSession, message.getText(),
							ProtocolConstants.MESSAGE_TYPE_NORMAL, null);

					// Only on success is the row marked sent with a new timestamp; on a false
					// return or exception the row is left unchanged.
					if (isSuc) {
						message.setIssend(ProtocolConstants.CHAT_MESSAGE_WAS_SEND);
						message.setTimestamp(String.valueOf(System
								.currentTimeMillis()));
						message.update(mContext);
						// The Handler receives the message entity here, whereas the write methods
						// post the plain String.
						mHandler.obtainMessage(ProtocolConstants.MESSAGE_WRITE,
								-1, -1, message).sendToTarget();

					}

				} catch (APIException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (AuthenticationRequiredException e) {
					e.printStackTrace();
				}

			} else {

				mPeer = new MediaPeer(mContext);
				// Looks up the media row linked to this message id, as stored by write().
				Media media = mPeer.getMediaByMessageId(message.getId());

				try {
					// The server is asked about the stored file name; only when it reports
					// MEDIA_EXIST_ON_SERVER is the upload skipped.
					if ((ProtocolConstants.MEDIA_EXIST_ON_SERVER == yClient.sendMediaMessage(media.getName()))) {

						isSuc = yClient.sendMessage(chatSession,
								message.getText(), type, null);

						if (isSuc) {
							message.setIssend(ProtocolConstants.CHAT_MESSAGE_WAS_SEND);
							message.setTimestamp(String.valueOf(System
									.currentTimeMillis()));
							message.update(mContext);
							mHandler.obtainMessage(
									ProtocolConstants.MESSAGE_WRITE, -1, -1,
									message).sendToTarget();
						}

					} else {
						// The stored name is split at dots; for example "abc.jpg" gives the remote
						// name "abc" and the extension "jpg".
						String[] tmp = media.getName().split("\\.");

						String generatedMediaFilename = tmp[0];
						String selectedMediaExt = tmp[1];
						HttpHelper httpHelper = new HttpHelper(mContext);
						// The upload uses the file stored in the media row and the "photo-upload"
						// target for every media type; the message is sent only after the upload
						// succeeds.
						isSuc = httpHelper.sendMedia(media.getFile(),
								selectedMediaExt, generatedMediaFilename,
								"photo-upload");

						if (isSuc) {

							isSuc = yClient.sendMessage(chatSession,
									message.getText(), type, null);
							if (isSuc) {
								message.setIssend(ProtocolConstants.CHAT_MESSAGE_WAS_SEND);
								message.setTimestamp(String.valueOf(System
										.currentTimeMillis()));
								message.update(mContext);
								mHandler.obtainMessage(
										ProtocolConstants.MESSAGE_WRITE, -1, -1,
										message).sendToTarget();
							}

						}
					}
				} catch (APIException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (AuthenticationRequiredException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * Marks the media as not downloaded, downloads it again, flags the message broken if the
		 * local file is too small, then marks the media downloaded and refreshes the UI.
		 */
		public void reDownloadMedia(
				com.lordetra.android.yakchat.entity.Message message,
				int type, ChatSession chatSession)
				throws AuthenticationRequiredException {
			String fileName = null;
			Media mediaMessage;
			message.getText().trim().split(";");
			DataManager dataManager = new DataManager(mContext);
			// setMediaNotDownloaded returns the media row that is marked downloaded again at the
			// end.
			mediaMessage = dataManager.setMediaNotDownloaded(message.getId());
			// Only MESSAGE_TYPE_VIDEO has a download case.
			switch (type) {

			case ProtocolConstants.MESSAGE_TYPE_VIDEO:
				try {
					// The trimmed message text is the media name and the local file adds ".3gp";
					// for example text " clip7 " becomes "clip7.3gp".
					FilesDownloader.fileDownload(TextUtils
							.getChatVideoRequest(message.getText().trim(),
									mContext),
							message.getText().trim() + ".3gp", mContext,
							mediaMessage);
					fileName = message.getText().trim() + ".3gp";

					// Wait until the download has finished
					while (FilesDownloader.fileDownloads
							.containsKey(message.getText().trim() + ".3gp")) {
						// Spins on this thread until the key passed to fileDownload leaves
						// FilesDownloader.fileDownloads, so the size check below sees the finished
						// file.
						;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			}

			// Reads the downloaded file from external storage under download/yakchat/ by the same
			// name.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/download/yakchat/" + fileName);

			// Files below 100 KB are treated as broken
			if (file.length() < 102400L) {
				// Example: a 50,000-byte file is under 102,400, so the message is flagged broken;
				// a missing file has length 0 and is flagged too.
				message.setIsbroken(1);
				message.update(mContext);
			}

			// The media is marked downloaded even when the message was flagged broken.
			mediaMessage.setDownloaded(MediaConstants.MEDIA_DOWNLOADED);
			mediaMessage.update(mContext);

			mHandler.obtainMessage(ProtocolConstants.MESSAGE_WRITE, -1, -1,
					message).sendToTarget();
		}

		/**
		 * Stores the message (and its media) in the database, uploads the
		 * media if the server doesn't have it yet and sends the message.
		 */
		public void write(ChatSession chat, String message, int messageType,
				String mediaFile, String selectedMediaExt, String text) {
			DataManager dataManager = new DataManager(mContext);
			com.lordetra.android.yakchat.entity.Message messageHandle;
			Log.v("YakChat", getClass().getName() + " " + "chat.id= "
					+ chat.getId() + " message=" + message + " mediaFile="
					+ mediaFile + " MediaExt=" + selectedMediaExt + " text="
					+ text);

			// When text is given it is joined to the message with ";", so message "m1" with text
			// "hello" is stored as "m1;hello".
			if (text == null) {
				messageHandle = dataManager.insertReadMessage(chat.getId(),
						message,
						AuthenticationUtils.getAuthenticationContext().userYakId,
						messageType, 1);
				Log.v("YakChat", "text=null added to db in table message");
			} else {
				messageHandle = dataManager
						.insertReadMessage(
								chat.getId(),
								message + ";" + text,
								AuthenticationUtils.getAuthenticationContext().userYakId,
								messageType, 1);
				Log.v("YakChat", " added to db in table message");
			}

			// The media row is linked to the new message id and keeps both the bare file name and
			// the full path, which warningRefresh reads back by message id.
			if (mediaFile != null) {
				dataManager.insertMedia(messageHandle.getId(),
						MediaFunctions.getFileWithoutPath(mediaFile), mediaFile);
				Log.v("YakChat", " added to db in table media");
			}

			// Photos are not reported here; other types notify the UI at once, before any network
			// call, with the message string.
			if (messageType != ProtocolConstants.MESSAGE_TYPE_PHOTO) {
				mHandler.obtainMessage(ProtocolConstants.MESSAGE_WRITE, -1, -1,
						message).sendToTarget();
			}
			HttpHelper httpHelper = new HttpHelper(mContext);

			try {
				// The server is asked whether "message.extension" exists, e.g. "m1" and "jpg" give
				// "m1.jpg"; if it does, the upload is skipped and only the message is sent.
				if ((ProtocolConstants.MEDIA_EXIST_ON_SERVER == yClient.sendMediaMessage(message + "."
						+ selectedMediaExt))) {

					try {
						// Location messages send the joined "message;text" string; all other types
						// send only the message.
						if (messageType == ProtocolConstants.MESSAGE_TYPE_LOCATION) {
							if (!yClient.sendMessage(chat,
									message + ";" + text, messageType,
									mediaFile)) {
								messageNotSendNotification(dataManager,
										messageHandle, message);
							}

						} else {
							if (!yClient.sendMessage(chat, message,
									messageType, mediaFile)) {

								messageNotSendNotification(dataManager,
										messageHandle, message);

							}

						}
					} catch (APIException e) {
						// Every failure path, a false return or any of the three exceptions, marks
						// the stored row not sent and posts MESSAGE_NOT_SEND.
						messageNotSendNotification(dataManager, messageHandle,
								message);
						e.printStackTrace();
					} catch (HttpException e) {
						messageNotSendNotification(dataManager, messageHandle,
								message);
						e.printStackTrace();
					} catch (AuthenticationRequiredException e) {
						messageNotSendNotification(dataManager, messageHandle,
								message);
						e.printStackTrace();
					}
				} else {
					// The upload uses message as the remote file name, the same name checked on
					// the server above.
					if (!httpHelper.sendMedia(mediaFile, selectedMediaExt,
							message,
							"photo-upload")) {

						messageNotSendNotification(dataManager, messageHandle,
								message);
					} else {
						try {

							if (messageType == ProtocolConstants.MESSAGE_TYPE_LOCATION) {
								if (!yClient.sendMessage(chat, message + ";"
										+ text, messageType, mediaFile)) {
									messageNotSendNotification(dataManager,
											messageHandle, message);
								}

							} else {
								if (!yClient.sendMessage(chat, message,
										messageType, mediaFile)) {

									messageNotSendNotification(dataManager,
											messageHandle, message);
								}
							}
						} catch (APIException e) {
							messageNotSendNotification(dataManager,
									messageHandle, message);
							e.printStackTrace();
						} catch (HttpException e) {
							messageNotSendNotification(dataManager,
									messageHandle, message);
							e.printStackTrace();
						} catch (AuthenticationRequiredException e) {
							messageNotSendNotification(dataManager,
									messageHandle, message);
							e.printStackTrace();
						}
					}
				}
			} catch (APIException e) {
				// These catches cover the existence check and anything else not caught by the
				// inner blocks around sending.
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			} catch (HttpException e) {
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			}
		}

		public void write(ChatSession chat, String message, int messageType) {

			DataManager dataManager = new DataManager(mContext);
			com.lordetra.android.yakchat.entity.Message messageHandle;
			MessagePeer messagePeer = new MessagePeer(mContext);

			// Above 600 messages the oldest one is overwritten
			if (messagePeer.getCountMessages(chat.getId()) > Constants.MAX_MESSAGES_IN_CHAT) {
				// Example: with limit L, a chat holding L+1 rows gets its first row replaced; at
				// exactly L a row is still inserted, because the test is greater-than.
				messageHandle = dataManager.updateFirstReadMessage(
						chat.getId(),
						message,
						AuthenticationUtils.getAuthenticationContext().userYakId,
						messageType, 1);

			} else {

				messageHandle = dataManager
						.insertReadMessage(
								chat.getId(),
								message,
								AuthenticationUtils.getAuthenticationContext().userYakId,
								messageType, 1);
			}

			// The UI is told before sending, so the message shows at once; a later failure is
			// reported separately with MESSAGE_NOT_SEND.
			mHandler.obtainMessage(ProtocolConstants.MESSAGE_WRITE, -1, -1,
					message).sendToTarget();

			try {
				if (!yClient.sendMessage(chat, message, messageType, null)) {

					messageNotSendNotification(dataManager, messageHandle,
							message);

				}

			} catch (APIException e) {
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			} catch (HttpException e) {
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				messageNotSendNotification(dataManager, messageHandle, message);
				e.printStackTrace();
			}
		}

		/**
		 * Marks the stored row not sent and posts the message string under MESSAGE_NOT_SEND.
		 */
		private void messageNotSendNotification(DataManager dataManager,
				com.lordetra.android.yakchat.entity.Message messageHandle,
				String message) {
			dataManager.changeMessageNotSend(messageHandle);
			mHandler.obtainMessage(ProtocolConstants.MESSAGE_NOT_SEND, -1, -1,
					message).sendToTarget();

		}

		/**
		 * Posts to the UI first, then passes the string to sendMediaMessage and ignores its
		 * result; failures are only logged and no not-sent state is recorded.
		 */
		public void write(String message) {
			mHandler.obtainMessage(ProtocolConstants.MESSAGE_WRITE, -1, -1,
					message).sendToTarget();

			try {
				Log.v("YakChat", "YakChatService: write message=" + message);
				yClient.sendMediaMessage(message);
			} catch (APIException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				e.printStackTrace();
			}

		}

		public void cancel() {
		}
	}
}
