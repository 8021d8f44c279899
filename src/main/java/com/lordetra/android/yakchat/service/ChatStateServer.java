package com.lordetra.android.yakchat.service;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.view.ChatActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Thread that keeps a line-based connection to the chat state server. It retries the connection
 * every 5 seconds and reads pipe-delimited lines. It updates the contacts table and refreshes open
 * screens. Outgoing lines go through a separate writer thread.
 */
public class ChatStateServer extends Thread {
	//Member variables
	private Socket client = null;
	private int userID = 0;
	private String password = null;
	private boolean connected = false;
	private String fromServer = null;
	private boolean endNow = false;
	private chatStateServerWrite writeThread = null;

	//Temp/Global locals
	byte[] inBuffer = new byte[4096];
	byte[] tempData = new byte[4097];
	InputStream inStream = null;
	BufferedReader inReader = null;
	int readLen = 0;

	//Count of processed messages
	private static int counter = 0;

	//======================================================================
	// run()
	//======================================================================
	public void run() {

		// endNow is checked only between steps, so a blocked readLine keeps the thread running
		// until a line arrives, the stream closes or it errors.
		while (!endNow) {
			//ATTEMPT TO RECONNECT		
			while (!endNow) {
				//TODO: Look for no internet connection before trying to reconnect?			

				//Attempt to connect.  If fails, sleep 5 seconds and try again.
				if (connectToServer()) break;
				try {
					// An interrupt during the sleep only logs and retries; it does not end the
					// loop.
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					Log.d("YakChat","Attempting to reconnect to chatState Server");
				}
			}


			//READ FROM SOCKET
			try {
				Log.d("YakChat","Waiting for next line from CHAT STATE Server");

				if(inReader != null){		
					//Read line
					fromServer = inReader.readLine();		

					//Print
					Log.d("YakChat","RECEIVED: ["+fromServer+"]");

					if(fromServer != null){
						//Split on pipe "|" characters
						String[] parts = fromServer.split("\\|");
						Log.d("YakChat","Split parts has :"+parts.length);

						//Parse
						processServerData(parts);
					}
				}else{
					// A null line is treated below as a lost connection.
					fromServer = null;
				}
			}
			catch (IOException e) {
				Log.d("YakChat","READLINE got an IOException");
				e.printStackTrace();
				closeSocket();
				// closeSocket has already cleared connected, so the loop reconnects without the
				// null check below.
				continue;
			}

			//Any errors, null out objects so we can reconnect
			if(fromServer == null){
				//Try to close
				closeSocket();
				connected = false;
				//There is no break statement, so we continue at top of while (!endNow) loop
			}

		} //Main loop												

		Log.d("YakChat","ChatStateServer Thread: DONE");
	}
	//======================================================================



	//==============================================================
	//	processServerData
	//==============================================================
	private void processServerData(String[] parts){
		boolean updateFriendsScreen = false;
		boolean updateChatScreen = false;

		//Check for data
		if(parts != null){
			// An empty line splits to one empty part and is skipped. counter counts every
			// non-empty line, recognised or not.
			if(parts[0].length() > 0){
				counter++;
				int theirUserID = 0;

				//Is valid message?
				Log.d("YakChat","Parts ZERO is :"+parts[0]);

				// The first character of the first field picks the message kind: O signed in, X
				// signed out, T typing, S sending, U server refresh. The second field is the user
				// ID. Other kinds are only logged and counted.
				if(parts[0].charAt(0) == 'O' && parts.length > 1){

					//User signed in
					updateFriendsScreen = true;
					updateChatScreen = true;
					//TODO: ONLY update friends and chats screens if userID is friend or chat subscriber
					theirUserID = TextUtils.toInteger(parts[1]);

					DBHelper dbh = DBHelper.getInstance(MyApplication.getAppContext()); 
					SQLiteDatabase db = dbh.getWritableDatabase();

					db.execSQL("UPDATE contacts SET online = 1 WHERE userID = "+theirUserID);

				}else if(parts[0].charAt(0) == 'X' && parts.length > 1){

					//User signed out
					updateFriendsScreen = true;
					updateChatScreen = true;
					//TODO: ONLY update friends and chats screens if userID is friend or chat subscriber
					theirUserID = TextUtils.toInteger(parts[1]);

					DBHelper dbh = DBHelper.getInstance(MyApplication.getAppContext()); 
					SQLiteDatabase db = dbh.getWritableDatabase();

					// lastLogin gets the current Unix time in seconds from SQLite.
					db.execSQL("UPDATE contacts SET online = 0, typing = 0, lastLogin = strftime('%s', 'now') WHERE userID = "+theirUserID);

				}else if( (parts[0].charAt(0) == 'T' || parts[0].charAt(0) == 'S') && parts.length > 2){

					//Is typing or Is sending
					//TODO: ONLY update friends and chats screens if userID is friend or chat subscriber
					int isTyping = 0;
					if(parts[0].charAt(0) == 'T') isTyping = 1; 
					updateFriendsScreen = true;
					updateChatScreen = true;
					theirUserID = TextUtils.toInteger(parts[1]);

					DBHelper dbh = DBHelper.getInstance(MyApplication.getAppContext()); 
					SQLiteDatabase db = dbh.getWritableDatabase();

					// The third field, the chat ID, is bound as a parameter. 'S' stores typing 0
					// but still marks the user online.
					String sqlStr = "UPDATE contacts SET online = 1, typing = "+isTyping+	",current_chatid = ?  WHERE userID = "+theirUserID;

					Log.d("YakChat","Running SQL: "+sqlStr);

					db.execSQL(sqlStr, new Object[]{parts[2]});

				}else if(parts[0].charAt(0) == 'U'){
					Log.d("YakChat","Server invoked refresh...");
					//Server had sent a refresh update
					UserActions.sendDownloadMessageRequestWrapper(MyApplication.getAppContext());
				}

				//Find out if the chat_activity is open
				ChatActivity chatActivity = ChatActivity.getInstance();
				// Screens refresh only for O, X, T and S. A U message leaves them as they are.
				if(chatActivity != null && updateChatScreen){
					//Trigger UI update
					chatActivity.updateStatusViewFromAnotherThread();
				}

				//Find out if the user is on the contacts screen				
				ContactsActivity contactsActivity = ContactsActivity.getInstance();
				if(contactsActivity != null && updateFriendsScreen){
					//Refresh view(friends and contact status info)
					contactsActivity.updateCurrentViewFromAnotherThread();
				}
			}
		}
	}

	//==============================================================
	//	setEndNow
	//==============================================================
	public void setEndNow(boolean val){
		endNow = val;
	}

	//==============================================================
	//	setUserID
	//==============================================================
	public void setUserID(int inUserID){
		userID = inUserID;
	}

	//==============================================================
	//	setPassword
	//==============================================================
	public void setPassword(String inPassword){
		password = inPassword;
	}

	//==============================================================
	//	connectToServer
	//==============================================================
	private boolean connectToServer(){

		boolean rc = false;
		String str = "";
		//Connect to socket
		if(connected){
			rc = connected; //Do nothing
		}else{


			try {
				//TODO: Timeout on connect and connect read? (Socket: Connection refused?)
				client = new Socket("chatstate.messenger.example", ProtocolConstants.YAK_CHATSERVICE_PORT);
				inStream = client.getInputStream();
				inReader = new BufferedReader(new InputStreamReader(inStream));

			} catch (Exception e) {				
				connected = false;
				return rc;
			}		


			//Check for write thread
			if (writeThread != null){
				if(writeThread.isAlive()){
					writeThread.setEndNow(true);
					writeThread.interrupt();
				}
				writeThread = null;
			}

			Log.d("YakChat","Connected to chat state server" );
			connected = true;		

			//Start writer thread
			writeThread = new chatStateServerWrite(client);
			writeThread.setPriority(Thread.MIN_PRIORITY);
			writeThread.start();

			//Send online status
			str += userID+"|ONLINE_STATUS|O|"+password;

			//Write to the server
			if (!writeThread.write(str)){
				// If the login write fails, closeSocket clears connected, so this returns false
				// and run() retries.
				closeSocket();
			}

			Log.d("YakChat","Wrote: [" + userID + "|ONLINE_STATUS|O]" );

			rc = connected;
		}

		return rc;
	}


	//==============================================================
	//	alterState 
	//  - Accepts 2 strings and creates PIPE delimited string and writes to server
	//==============================================================
	public boolean alterState(final String chatID, final String state){

		new Thread(
				new Runnable(){
					@Override
					public void run() {
						int attempts = 0;
						String str = "";

						//Wait for writeThread
						while (writeThread == null){
							Log.d("YakChat","Waiting for WriteThread to be created....");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {

							}
							attempts++;
							if(attempts > 20) return;
						}

						//Build string
						str += userID+"|"+chatID+"|"+state;

						//Write to the server
						if (!writeThread.write(str)){
							closeSocket();
						}
					}
				}).start();

		return true;
	}




	//==============================================================
	//	write 
	//==============================================================
	public boolean write(String str){
		// Call only after a connection exists, because writeThread is null before the first
		// connect and after closeSocket.
		if (!writeThread.write(str)){
			closeSocket();
			return false;
		}else{
			return true;
		}
	}

	//==============================================================
	//	closeSocket 
	//==============================================================
	public boolean closeSocket(){
		// Clearing connected first makes the next connectToServer open a fresh socket.
		connected = false;

		//Check for write thread
		if (writeThread != null){
			if(writeThread.isAlive()){
				writeThread.interrupt();
			}
			writeThread = null;
		}

		//Try to close
		try {
			if (client != null){
				client.close();
				client = null;
			}
		} catch (IOException e1) {
			// On failure, client keeps its old reference and this returns false.
			return false;
		}

		return true;
	}
}
