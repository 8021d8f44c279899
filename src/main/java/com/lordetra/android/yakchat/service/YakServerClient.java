/*
 * Talks to the chat server over its record protocol. Each public method builds a Transaction that
 * starts with a YA record: it holds the login, a token, the device id and a one-letter transaction
 * type, and more typed records follow. The method hands the Transaction to sendRequest, which
 * writes it to a TCP socket and turns the reply bytes into records through parseByteResponse.
 * Callers consume the reply records from the front of the vector in a fixed order. An ER record
 * makes them broadcast a SERVER_ERROR intent and throw APIException, and other records update
 * local contacts, chat sessions, messages, media and preferences. Most requests open a new socket
 * on a rotating port, while message downloads reuse one socket in sticky mode, and the static
 * flags sendSyncMessageRunning and downloadMessageRunning are checked before a poll or a download
 * starts.
 */
package com.lordetra.android.yakchat.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.AD_Record;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.api.CI_Record;
import com.lordetra.android.yakchat.api.CM_Record;
import com.lordetra.android.yakchat.api.CN_Record;
import com.lordetra.android.yakchat.api.CU_Record;
import com.lordetra.android.yakchat.api.DE_Record;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.api.ER_Record;
import com.lordetra.android.yakchat.api.FL_Record;
import com.lordetra.android.yakchat.api.FQ_Record;
import com.lordetra.android.yakchat.api.ME_Record;
import com.lordetra.android.yakchat.api.MT_Record;
import com.lordetra.android.yakchat.api.RJ_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.api.RecordType;
import com.lordetra.android.yakchat.api.SJ_Record;
import com.lordetra.android.yakchat.api.TT_Record;
import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.api.TransactionResult;
import com.lordetra.android.yakchat.api.YA_Record;
import com.lordetra.android.yakchat.api.YC_Record;
import com.lordetra.android.yakchat.api.YU_Record;
import com.lordetra.android.yakchat.api.constants.MediaConstants;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.db.MessagePeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.entity.Message;
import com.lordetra.android.yakchat.ui.FilesDownloader;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.NotificationMgr;
import com.lordetra.android.yakchat.utils.ServerAnswerException;
import com.lordetra.android.yakchat.utils.TTPMessageDialog;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ContactsActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class YakServerClient {

	private static final Object	lockObject	= new Object();
	
    /**
     * Static, so every client instance shares it. sendSyncMessage and sendDownloadMessageRequest
     * read it before opening their download socket, and they skip the download while it is true.
     * Both methods are synchronized only on their own instance, so this flag is the only state the
     * two download paths share across instances.
     */
    static boolean downloadMessageRunning = false;
    /**
     * Static guard for sendSyncMessage. The method sets it on entry and its outer finally clears
     * it, so a call that arrives while it is true, on any instance, returns true at once without
     * contacting the server.
     */
    static boolean sendSyncMessageRunning = false;
    private String TAG = YakServerClient.class.getSimpleName();

    /**
     * Used for broadcasts, the device id, preferences and the database peers. getPort treats a
     * null context as a special case and then uses the minimum port without storing anything.
     */
    private Context mContext;

    /** Handler **/
    private Handler mHandler;

    public YakServerClient(Context ctx, Handler handler) {
        mContext = ctx;
        mHandler = handler;
    }

    public YakServerClient(Context ctx) {
        mContext = ctx;
    }

    /**
     * Sends one transaction and returns the parsed reply. In normal mode it opens a new socket on
     * the port from getPort, reads until the server ends the stream, and closes the socket in the
     * finally block. In sticky mode it writes to and reads from the caller's altIS and altOS
     * streams. It stops reading at the MTP terminator and closes nothing, because sock stays null.
     * Connect failures broadcast SERVER_ERROR with a distinct code each (101, 102 or 103) before
     * they throw.
     */
    private TransactionResult sendRequest(Transaction request, boolean stickySocket,
    		Socket altSock, InputStream altIS, OutputStream altOS)
            throws APIException, IOException, HttpException {

        // open a streaming connection to the server
		long start;
    	long duration;
    	
    	start=System.currentTimeMillis();
    
        InputStream mmInStream;
        OutputStream mmOutStream;
        // Stays null in sticky mode. That null is what keeps the finally block from closing the
        // connection the caller still owns and will reuse for the next page.
        Socket sock = null;
        try {
        if(stickySocket) {
        	mmInStream  = altIS;
        	mmOutStream = altOS; 
        	
        } else {
        	sock = new Socket(); 
	        try {
	            // The name lookup and the connection are repeated for every non-sticky request,
	            // and each request uses the next port in the rotation kept by getPort.
	            InetAddress addr = InetAddress.getByName("android.yakapp.com");
	            SocketAddress sockaddr = new InetSocketAddress(addr, getPort());
	
	            sock.connect(sockaddr);
	        }catch(UnknownHostException e) {
	            Log.e("YakChat", "UnknownHostException", e);
	            Intent ih = new Intent("SERVER_ERROR");
	            ih.putExtra("SERVER_ERROR", 101);
	            mContext.sendBroadcast(ih);
	            // Only an unknown host surfaces as HttpException. A timeout or any other connect
	            // error surfaces as APIException, so callers get two exception types for
	            // connection problems.
	            throw new HttpException(e);
	        } catch (SocketTimeoutException e) {
	            Log.e("YakChat", "SocketTimeoutException", e);
	            Intent ih = new Intent("SERVER_ERROR");
	            ih.putExtra("SERVER_ERROR", 102);
	            mContext.sendBroadcast(ih);
	            throw new APIException("SocketTimeoutException."+e.getMessage());
	        } catch (IOException e) {
	            Log.e("YakChat", "IOException", e);
	            Intent ih = new Intent("SERVER_ERROR");
	            ih.putExtra("SERVER_ERROR", 103);
	            mContext.sendBroadcast(ih);
	            throw new APIException("IOException."+e.getMessage());
	        }

	        // Get the input and output streams of the socket
	        try {
	            InputStream tmpIn = sock.getInputStream();
	            OutputStream tmpOut = sock.getOutputStream();
	            mmInStream =  tmpIn;
	            mmOutStream = tmpOut;
	        } catch (IOException e) {
	            Log.e("YakChat", "temp sockets not created", e);
	            throw new APIException("temp sockets not created"+e.getMessage());
	        }
        }
        
        // The request is always encoded as UTF-8, whatever the platform default is. The writer is
        // flushed but never closed: closing it would close the socket's output stream, and in Java
        // that closes the socket the reply is read from.
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(mmOutStream, "UTF8"));
        char[] buffer = request.toString().toCharArray();
        try {
        	if(stickySocket) {
        		// A sticky request carries the literal prefix STICKY* directly ahead of the
        		// serialized transaction, on the same stream and with no separator.
        		char[] stickyBuffer = "STICKY*".toCharArray(); 
        		wr.write(stickyBuffer);
        	}
            wr.write(buffer);
            wr.flush();
        } catch (IOException e) {
            Log.e("YakChat", "write to socket fail", e);
            throw new APIException("write to socket fail"+e.getMessage());
        }

        // Read response
		byte[] inputByteArray = new byte[0];
		
		int len; 
		// The reply grows by allocating a new array for each read and copying the old bytes plus
		// the new ones into it. For example, reads that return 1024, 1024 and 952 bytes grow it to
		// 1024, 2048 and 3000 bytes before -1 ends the loop.
		byte[] running = new byte[1024];
		do {
			len=mmInStream.read(running, 0, running.length);
			// In normal mode only the end of the stream stops reading. The server closing its side
			// is therefore what marks the end of a non-sticky reply.
			if(len==-1) break; // end of stream
			
			int newlen = inputByteArray.length+len;
			byte[] tmp = new byte[newlen];
			System.arraycopy( inputByteArray, 0,    tmp, 0,              inputByteArray.length);
			System.arraycopy( running,        0,    tmp, inputByteArray.length, len);
			inputByteArray = tmp;
			
			// a sticky response ends with "MTP", three digits and '*'
			if(stickySocket && newlen >=7 && 
					inputByteArray[newlen-7] == 'M' &&
					inputByteArray[newlen-6] == 'T' &&
					inputByteArray[newlen-5] == 'P' &&
					Character.isDigit(inputByteArray[newlen-4]) &&
					Character.isDigit(inputByteArray[newlen-3]) &&
					Character.isDigit(inputByteArray[newlen-2]) &&
					inputByteArray[newlen-1] == '*') {
				// In sticky mode reading stops as soon as the last seven bytes received form MTP,
				// three digits and '*'. A buffer ending in ...MTP004* stops here. A terminator
				// split across two reads is still found, because the whole grown array is checked
				// again after every read.
				break;
			}
			
		} while(true);
        
    	duration=System.currentTimeMillis()-start;
    	
    	// duration/1000 is integer division, so the log shows whole seconds: a 1500 ms exchange
    	// logs 1 and anything under a second logs 0.
    	Log.v("YakChat",this.getClass().getSimpleName()+"SEND REQUEST duration="+duration/1000);

    	start=System.currentTimeMillis();
    	
        // Parsing starts only after every byte is in memory, so the record constructors read from
        // a byte array and never wait on the network.
        TransactionResult result = parseByteResponse(inputByteArray);

    	duration=System.currentTimeMillis()-start;
    	
    	Log.v("YakChat",this.getClass().getSimpleName()+"PARSE RESPONSE duration="+duration/1000);
    	
    	return result;
        } finally {
        	if (sock != null) sock.close();
        }
    }

    /**
     * Returns a new array one byte longer than A, with B in the last slot; A itself is not
     * changed. For example, {1,2} and 3 give {1,2,3}.
     */
    private byte[] concat(byte[] A, byte B) {
        int aLen = A.length;
        byte[] C= new byte[aLen+1];
        System.arraycopy(A, 0, C, 0, A.length);
        C[A.length] = B;          
        return C;
    }

    private TransactionResult parseByteResponse(byte[] response) throws IOException,
            APIException {
        TransactionResult result = new TransactionResult();
        ByteArrayInputStream bis = new ByteArrayInputStream(response);
        byte[] recType = new byte[2];

        // Each pass reads a two-byte type code and passes the same stream to that record's
        // constructor, which consumes the rest of the record so the next pass starts at the next
        // code. An empty reply gives a result with no records, and the callers' firstElement or
        // lastElement then throws NoSuchElementException.
        while (bis.read(recType, 0, 2) != -1) {
            // The two code bytes are decoded with the platform default charset before RecordType
            // looks them up.
            String rectype = new String(recType);
            RecordType rt = RecordType.getByType(rectype);
            if (rt == null) {
                Log.v("YakChat", this.getClass().getSimpleName()
                        +" Parser Error:("+rectype+"):"+ bis.toString());
                throw new APIException("Parse Response Error");
            }
            // Looks the type up a second time instead of reusing rt. Both lookups use the same two
            // bytes, so they always agree, and an unknown code has already thrown above.
            switch (RecordType.getByType(new String(recType)).getTypeCode()) {
                case RecordType.REC_TYPE_AD:
                    throw new APIException("NOT IMPLEMENTED");
                case RecordType.REC_TYPE_CI:
                    result.addRecord(new CI_Record(bis));
                    break;
                case RecordType.REC_TYPE_CN:
                    result.addRecord(new CN_Record(bis));
                    break;
                case RecordType.REC_TYPE_EM:
                    result.addRecord(new EM_Record(bis));
                    break;
                case RecordType.REC_TYPE_ER:
                    result.addRecord(new ER_Record(bis));
                    break;
                case RecordType.REC_TYPE_FL:
                    result.addRecord(new FL_Record(bis));
                    break;
                case RecordType.REC_TYPE_FQ:
                    result.addRecord(new FQ_Record(bis));
                    break;
                case RecordType.REC_TYPE_ME:
                    result.addRecord(new ME_Record(bis));
                    break;
                case RecordType.REC_TYPE_MT:
                    result.addRecord(new MT_Record(bis));
                    break;
                case RecordType.REC_TYPE_RJ:
                    result.addRecord(new RJ_Record(bis));
                    break;
                case RecordType.REC_TYPE_SJ:
                    result.addRecord(new SJ_Record(bis));
                    break;
                case RecordType.REC_TYPE_TT:
                    result.addRecord(new TT_Record(bis));
                    break;
                case RecordType.REC_TYPE_YA:
                    throw new APIException("NOT IMPLEMENTED");
                case RecordType.REC_TYPE_YC:
                    result.addRecord(new YC_Record(bis));
                    break;
                case RecordType.REC_TYPE_YU:
                    result.addRecord(new YU_Record(bis));
                    break;
                case RecordType.REC_TYPE_CC:
                    result.addRecord(new CC_Record(bis));
                    break;
                case RecordType.REC_TYPE_CM:
                    result.addRecord(new CM_Record(bis));
                    break;
                case RecordType.REC_TYPE_CU:
                    result.addRecord(new CU_Record(bis));
                    break;
            }
        }
        bis.close();

        return result;
    }

    /**
     * Character-based twin of parseByteResponse over a StringReader, with the same
     * read-code-then-construct loop. Here TT records end the parse with NOT IMPLEMENTED, like AD
     * and YA do, and the reader is closed before the result is returned.
     */
    private TransactionResult parseResponse(StringReader response) throws IOException,
            APIException {
        TransactionResult result = new TransactionResult();
        char[] recType = new char[2];

        while (response.read(recType, 0, 2) != -1) {
            RecordType rt = RecordType.getByType(new String(recType));
            if (rt == null) {
                Log.v("YakChat", this.getClass().getSimpleName()
                        + " Parser Error:" + recType.toString()+":"+response.toString());
                throw new APIException("Parse Response Error");
            }
            switch (RecordType.getByType(new String(recType)).getTypeCode()) {
                case RecordType.REC_TYPE_AD:
                    throw new APIException("NOT IMPLEMENTED");
                case RecordType.REC_TYPE_CI:
                    result.addRecord(new CI_Record(response));
                    break;
                case RecordType.REC_TYPE_CN:
                    result.addRecord(new CN_Record(response));
                    break;
                case RecordType.REC_TYPE_EM:
                    result.addRecord(new EM_Record(response));
                    break;
                case RecordType.REC_TYPE_ER:
                    result.addRecord(new ER_Record(response));
                    break;
                case RecordType.REC_TYPE_FL:
                    result.addRecord(new FL_Record(response));
                    break;
                case RecordType.REC_TYPE_FQ:
                    result.addRecord(new FQ_Record(response));
                    break;
                case RecordType.REC_TYPE_ME:
                    result.addRecord(new ME_Record(response));
                    break;
                case RecordType.REC_TYPE_MT:
                    result.addRecord(new MT_Record(response));
                    break;
                case RecordType.REC_TYPE_RJ:
                    result.addRecord(new RJ_Record(response));
                    break;
                case RecordType.REC_TYPE_SJ:
                    result.addRecord(new SJ_Record(response));
                    break;
                case RecordType.REC_TYPE_TT:
                    throw new APIException("NOT IMPLEMENTED");
                case RecordType.REC_TYPE_YA:
                    throw new APIException("NOT IMPLEMENTED");
                case RecordType.REC_TYPE_YC:
                    result.addRecord(new YC_Record(response));
                    break;
                case RecordType.REC_TYPE_CC:
                    result.addRecord(new YU_Record(response));
                    break;
                case RecordType.REC_TYPE_CM:
                    result.addRecord(new CM_Record(response));
                    break;
                case RecordType.REC_TYPE_CU:
                    result.addRecord(new CU_Record(response));
                    break;
            }
        }
        response.close();

        return result;
    }

    /**
     * Rotates through the server's port range. It reads last_used_yak_port, adds one, resets to
     * YAK_SERVER_PORT_MIN when the result falls outside [MIN, MAX], and stores the result. If the
     * stored value equals MAX, the next call returns MIN. With nothing stored, the default MIN is
     * incremented, so the first call returns MIN+1. The long is cast to int on return.
     */
    private int getPort() {
        long port; 
    	if(mContext == null) {
        	port=ProtocolConstants.YAK_SERVER_PORT_MIN;
        } else {
	        long defVal = ProtocolConstants.YAK_SERVER_PORT_MIN;
	        port      = yakSharedPreferences.getLong("prefs", "last_used_yak_port", defVal);
	        port++;
	        if((port < ProtocolConstants.YAK_SERVER_PORT_MIN) || (port > ProtocolConstants.YAK_SERVER_PORT_MAX)) port=ProtocolConstants.YAK_SERVER_PORT_MIN;
	        
	        // Stored so that the next request, including the socket opened for a message download,
	        // continues from this port.
	        ApplicationUtils.setPrefProperty("last_used_yak_port",port);
	        Log.v("YakChat", "Using port:"+port);
        }
        return (int) port;
    }

    /**
     * Checks a login and password with the server. The request is a type-X YA record, a DE record
     * describing the device (name, OS version, screen resolution), and an EM record for any
     * non-null email, including an empty one. If the reply starts with an SJ record, its trimmed
     * text becomes authToken and the login, password and email are copied into the response. An ER
     * first record broadcasts its code and throws with the raw fail code. Any other first record
     * returns a response with no fields set.
     */
    public AuthenticationUtils.AuthenticationResponse validateUser(String login, String password, String email) throws APIException,
            HttpException {
        AuthenticationUtils.AuthenticationResponse response = new AuthenticationUtils.AuthenticationResponse();

        YA_Record ya = new YA_Record(login, password, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("X");

        String osVersion     = ApplicationUtils.getDeviceOsVersion();
        String resolution    = ApplicationUtils.getDeviceResolution(mContext);
        String deviceName    = ApplicationUtils.getDeviceName();
        
        DE_Record de = new DE_Record(deviceName, osVersion, resolution);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(de);
        if(email!=null && email.length()>=0) {
            EM_Record em = new EM_Record(email);
            tr.addRecord(em);
        }

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
        	
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        // Every reply handled in this method must end with an MT record; anything else ends the
        // call with APIException before any record is applied.
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof SJ_Record) {
            response.authToken = ((SJ_Record)vr.firstElement()).getText().trim();
            response.yakId = login;
            response.password = password;
            response.email = email;
        }

        // ER handling repeated across most methods here. When a fail code is present, it is parsed
        // with TextUtils.toInteger and sent as the int extra of a SERVER_ERROR broadcast, and then
        // the call throws. This method puts the fail code itself in the exception message.
        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException(er.getFailCode());
        }

        return response;
    }

    /**
     * Sends only a type-M YA record, with the login and an empty password. A successful exchange
     * returns an AuthenticationResponse with no fields set. Only an ER first record changes the
     * outcome: its code is broadcast and the call throws.
     */
    public AuthenticationUtils.AuthenticationResponse getPasswordEmailed(String login) throws APIException,
    HttpException {
        AuthenticationUtils.AuthenticationResponse response = new AuthenticationUtils.AuthenticationResponse();

        Log.d("YakChat", "GetPasswordEmailed has been valled with ["+login+"]");
        
        YA_Record ya = new YA_Record(login, "", ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("M");

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException(er.getFailCode());
        }

        return response;
    }

    /**
     * Requires a logged-in user and sends a type-I YA record plus a YC record for the friend,
     * marked status S and not blocked. When the reply starts with a CC record, that record is
     * returned. Unless the friend is the user, the local contact row for friendId is also
     * rewritten from the CC fields and the auto-sync preference. Any other reply returns a new
     * empty CC_Record, unless an ER causes a throw.
     */
    public CC_Record addFriend(String friendYakId, String friendYakName, String friendId)
            throws APIException, HttpException, AuthenticationRequiredException {
        CC_Record response = new CC_Record();

        if(!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        // The password field of the authentication context is what goes into the token slot of
        // every YA record built from the logged-in state in this class.
        String authToken = AuthenticationUtils.getAuthenticationContext().password;

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("I");

        YC_Record yc = new YC_Record(friendYakId, friendYakName);
        yc.setRecFormat("D");
        yc.setStatus("S");
        yc.setBlocked("N");
        yc.setContactID(friendId);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(yc);

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {

            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof CC_Record) {
            response = (CC_Record) vr.firstElement();

            // Comparing against the user's own Yak id keeps the logged-in account from being
            // written into the contacts table as one of its own friends.
            if(!friendYakId.equals(AuthenticationUtils.getAuthenticationContext().userYakId)){
                boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
                ContactPeer fp = new ContactPeer(mContext);
                Contact contact = new Contact();
                contact.setId(TextUtils.toInteger(friendId));
                contact.setLastLogin(response.getLastLogin());
                contact.setBlocked(response.getBlocked());
                contact.setDeleted(0);
                contact.setStatus(response.getStatus());
                contact.setName(friendYakName);
                contact.setYid(friendYakId);
                // The auto-sync value is 1 or 0 from AutoSyncContactsCheckBoxPref, which counts as
                // on when it was never set.
                contact.setAutoSync((syncContactsPref==true?1:0));
                contact.setUserID(TextUtils.toInteger(response.getUserID()));

                fp.update(contact);
            }
        }
        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return response;
    }


    /**
     * Same exchange as addFriend, except that the YC record actually sent carries
     * newFriendYakName. The first YC record is replaced before anything is added to the
     * transaction. On a CC reply the local row is rewritten from the server fields, and it keeps
     * the profile picture already stored for friendYakId.
     */
    public CC_Record renameFriend(String friendYakId, String friendYakName, String friendId, String newFriendYakName)
    throws APIException, HttpException, AuthenticationRequiredException {

        CC_Record response = new CC_Record();
        if(!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("I");

        YC_Record yc = new YC_Record(friendYakId,friendYakName);
        yc.setRecFormat("D");
        yc.setStatus("S");
        yc.setBlocked("N");
        yc.setContactID(friendId);

        // Only this second YC record is added to the transaction; the one built just above is
        // discarded.
        yc = new YC_Record(friendYakId,newFriendYakName);
        yc.setRecFormat("D");
        yc.setStatus("S");
        yc.setBlocked("N");
        yc.setContactID(friendId);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(yc);


        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {

            e.printStackTrace();    
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof CC_Record) {
            response = (CC_Record) vr.firstElement();

            if(!friendYakId.equals(AuthenticationUtils.getAuthenticationContext().userYakId)){
                boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
                ContactPeer fp = new ContactPeer(mContext);
                Contact contact = new Contact();
                contact.setId(TextUtils.toInteger(friendId));
                contact.setLastLogin(response.getLastLogin());
                contact.setBlocked(response.getBlocked());
                contact.setDeleted(0);
                // Read from the stored contact before the write, so the update does not lose the
                // picture. getContactByYID has to find the contact here, because its result is
                // dereferenced directly.
                contact.setProfileImage(fp.getContactByYID(friendYakId).getProfilePic());
                contact.setStatus(response.getStatus());
                contact.setName(friendYakName);
                contact.setYid(friendYakId);
                contact.setAutoSync((syncContactsPref==true?1:0));
                contact.setUserID(TextUtils.toInteger(response.getUserID()));

                fp.update(contact);
            }
        }
        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return response;
    }

    /**
     * Sends a type-J YA record with a YC record for the friend, and only checks the reply for an
     * MT ending and an ER. The local contact is not touched here. The YC_Record returned is a new
     * empty one, not anything taken from the server's reply.
     */
    public YC_Record deleteFriend(String friendYakId, String friendYakName, String friendId) throws APIException,
            HttpException, AuthenticationRequiredException {
        YC_Record response = new YC_Record();

        Log.v("SendContacts", "Deleteing contact(Transaction J): contactYakID= "+friendYakId);
        if(!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("J");

        YC_Record yc = new YC_Record(friendYakId, friendYakName);
        yc.setRecFormat("D");  
        yc.setStatus("S");
        yc.setBlocked("N");
        yc.setContactID(friendId);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(yc);

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Log.v("SendContacts", "transaction J was sended");

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException(er.getFailCode());
        }

        return response;
    }

    /**
     * Sends one chat message as a type-S transaction. FL carries messageType and the read-receipt
     * flag, and CI carries the chat's SID. Then come an EM record for the sender and one for each
     * stored chat friend, and finally the text split into TT records. After the server answers,
     * the method rebuilds chat membership from the CM records in the reply, and it saves the chat
     * with messagesDownloaded set to 0. It returns true or throws.
     */
    public boolean sendMessage(ChatSession chat, String text, int messageType, String mediaFile) throws APIException,
    HttpException, AuthenticationRequiredException {
        
        boolean sent=true;
        
        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("S");
        ya.setName(userName);

        FL_Record fl = new FL_Record(messageType);
        // Flag2 is Y when ReadReceiptsCheckBoxPref is on and N otherwise; the preference counts as
        // off when never set.
        if(yakSharedPreferences.getBoolean("prefs", "ReadReceiptsCheckBoxPref",false)){
            fl.setFlag2("Y");
        } else {
            fl.setFlag2("N");
        }
        fl.setRecFormat("D");

        CI_Record ci = new CI_Record();
        ci.setRecFormat("D");
        ci.setText(chat.getSId());


        EM_Record em = new EM_Record();
        em.setRecFormat("D");
        // The sender's own login is the first EM record, ahead of the friends added below.
        em.setText(login);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(fl);
        tr.addRecord(ci);
        tr.addRecord(em);

        ChatSessionsPeer cp = new ChatSessionsPeer(mContext);
        // Recipients are the contacts stored for this chat in ChatSessionsPeer. A chat with no
        // stored friends sends only the sender's EM record.
        List<Contact> chatFriends = cp.getFriendsOfChat(chat.getId());
        for(Contact contact : chatFriends){
            EM_Record em1 = new EM_Record();
            em1.setRecFormat("D");
            em1.setText(contact.getYid());
            tr.addRecord(em1);
        }

        try {
            //doing CharByte Input Stream from text and get text length in bytes

            ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes("UTF8"));
            // Here arr is sized by the text's byte count in the default charset. The read fills
            // all but its last slot, which stays zero. The decoded copy is used only to compare
            // its char count with that byte count.
            byte[] arr = new byte[text.getBytes().length]; 
            if((bis.read(arr, 0, text.getBytes().length-1)) != -1){
                //creating string from bytes to ckeck number of characters in string
                String str = new String(arr,"UTF8");
                // For example, a 10-char ASCII text gives 10 bytes and decodes back to 10 chars
                // (the zero slot becomes a NUL char), so it takes the fixed-chunk branch. A text
                // whose decoded copy has fewer chars than bytes takes the word branch.
                char[] c = str.toCharArray();

                //if there are fewer characters than bytes, the message
                //has 2 and more byte symbols in it
                if(c.length < text.getBytes().length){

                    //dividing message into words for simplified dividing on chunks length of 120 bytes symbols 
                    //for one TT record
                    String[] words = text.split(" ");
                    // The word branch. Each word is appended after a space, so the first chunk
                    // also starts with a space. When a word pushes the buffer past 120 bytes,
                    // everything before that word's space becomes a TT record and the word starts
                    // the next buffer. For example, a buffer of 110 bytes plus " word" of 15 bytes
                    // makes 125 bytes: the 110-byte buffer is sent and the buffer restarts as
                    // "word".
                    String textToSend="";

                    //in this cycle we accumulate some amount of word that their length is less then 120 bytes

                    for(String word : words){
                        textToSend += " "+word;

                        //if number of bytes more then 120, we get index of the last space between words for
                        //getting full words that will have length equal to 119 or els 120 bytes length
                        if(textToSend.getBytes().length > 120){
                            // The last space is the one just added before the current word, so the
                            // cut always falls on a word boundary and leaves the current word for
                            // the next record.
                            int lastSpace=textToSend.lastIndexOf(' ');

                            //getting text from start index to last space character index   
                            String chunk_of_text =  textToSend.substring(0, lastSpace);
                            TT_Record tt = new TT_Record();
                            tt.setRecFormat("D");
                            tt.setText(chunk_of_text);
                            tr.addRecord(tt);

                            //if message is ended here
                            if(lastSpace == 119){
                                textToSend="";
                            } else {//geting last word that needs be included in next record
                                textToSend = word;
                            }
                        }
                    }

                    //sending the rest of the words
                    if(textToSend.length() > 0){
                        TT_Record tt = new TT_Record();
                        tt.setRecFormat("D");
                        tt.setText(textToSend);
                        tr.addRecord(tt);
                    }

                } else {
                    //processing cases when only one byte symbols are used to make message
                    // that will be divided into chunks with length of 120 symbols

                    CharArrayReader charReader = new CharArrayReader(text.toCharArray());
                    char[] cArr = new char[120];

                    try {
                        while ((charReader.read(cArr, 0, 120)) != -1) {
                            String chunk_of_text = new String(cArr);

                            TT_Record tt = new TT_Record();
                            tt.setRecFormat("D");
                            tt.setText(chunk_of_text);
                            tr.addRecord(tt);
                            cArr = new char[120];
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The sent tone plays before the request goes out, and only while the app is in the
        // foreground. The tone therefore does not depend on whether the exchange that follows
        // succeeds.
        NotificationMgr nm = new NotificationMgr();

        // If the app is on top, notify that the msg has been sent
        if(ApplicationUtils.isApplicationOnTop(mContext)){
            nm.doTone(mContext, "MessSentRingtonePref");
        }

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();

        // Here the ER check runs before the MT check, so a server error is reported and broadcast
        // even when the reply does not end with an MT record.
        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }


        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        // Each CM record names a chat member. The sender's own entry is dropped. A member already
        // among chatFriends is only recorded as a participant. A member stored as a contact is
        // also inserted into the chat. An unknown member is first created as a contact with the
        // auto-sync preference and then inserted. Every branch removes its CM record, so the loop
        // stops at the first record that is not a CM; at the latest that is the trailing MT
        // checked above.
        ContactPeer contactPeer = new ContactPeer(mContext);
        ChatSession chatSession = new ChatSession();
        ArrayList<Contact> participants = new ArrayList<Contact>();
        boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);

        // CM Record processing
        while (vr.firstElement() instanceof CM_Record) {
            CM_Record cmp = (CM_Record) vr.firstElement();
            Log.v("YakChat", this.getClass().getSimpleName()
                    +"CM:"+ cmp.toString());

            String friendYakID=cmp.getYakID().trim();

            if(!login.equals(friendYakID)){

                // check if a friend is in chat, if true - go to removing a record in vector CMRecord
                boolean contactInChat=false;
                for(Contact contact : chatFriends){
                    if(friendYakID.equals(contact.getYid().trim())) {
                        // The participant added is read again from ContactPeer by YID, rather than
                        // taken from the chatFriends list that matched.
                        participants.add(contactPeer.getContactByYID(friendYakID));
                        contactInChat=true;
                        break;
                    }
                }

                if(contactInChat==true) { 
                    vr.remove(cmp);
                    continue;
                }

                boolean contactInFriends=false;

                Contact contact = contactPeer.getContactByYID(friendYakID);
                if(contact!=null) {
                    participants.add(contact);
                    contactInFriends=true;
                    chatSession.insertFriendInChatbyChatId(mContext, chat.getId(), contact.getId(), contact.getUserID(), contact.getYid());
                }

                if(contactInFriends==true)  {
                    vr.remove(cmp);
                    continue;
                }
                // addContact is given the CM record itself, the auto-sync value and false, and the
                // contact it returns supplies the ids used for the chat membership row.
                Contact addNewContact = contactPeer.addContact(cmp,(syncContactsPref==true?1:0),false);
                chatSession.insertFriendInChatbyChatId(mContext, chat.getId(), addNewContact.getId(), addNewContact.getUserID(), addNewContact.getYid());
                participants.add(addNewContact);
            }
            
            vr.remove(cmp);
        }

        // Pruning runs only when the reply named at least one other member. Then every stored chat
        // friend that List.contains cannot find among participants is deleted from the chat. An
        // empty participant list leaves membership as it was.
        if(!participants.isEmpty()){
            for(Contact contact : chatFriends){
                if(!participants.contains(contact)){
                    cp.deleteFriendInChat(String.valueOf(chat.getId()), contact.getId());
                }
            }
        }
        // The chat row is saved through ChatSessionsPeer.update with messagesDownloaded set to 0
        // after every send that got this far.
        chat.setMessagesDownloaded(0);
        cp.update(chat);

        return sent;
    }

    /**
     * Sends a type-V YA record with the given text in a single TT record. It returns the message
     * type from an FL record at the front of the reply, or 0 when there is none. The ER check
     * comes first, and the FL record is removed before the trailing MT is checked.
     */
    public int sendMediaMessage(String text) throws APIException,
    HttpException, AuthenticationRequiredException {

        int mediaExist = 0;
        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("V");
        ya.setName(userName);


        TT_Record tt = new TT_Record();
        tt.setRecFormat("D");
        tt.setText(text);
        Transaction tr = new Transaction();
        tr.addRecord(ya);
        tr.addRecord(tt);

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }
        if (vr.firstElement() instanceof FL_Record) {
            FL_Record flp = (FL_Record) vr.firstElement();
            mediaExist = flp.getMessageType();
            Log.v("YakChat", this.getClass().getSimpleName()
                    +"FL:"+ flp.toString());
            vr.remove(flp);
        }

        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        mt.getRecCount();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        return mediaExist; 
    }


    /**
     * Sends a bare type-Z YA record. It returns true unless the exchange throws, and no records
     * from the reply are applied locally.
     */
    public boolean rejoinAllGroupChats() throws APIException,
    HttpException, AuthenticationRequiredException {
        boolean result=true;
        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("Z");
        ya.setName(userName);


        Transaction tr = new Transaction();
        tr.addRecord(ya);

        TransactionResult result1;
        try {
            result1 = sendRequest(tr, false, null, null, null);
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result1.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        mt.getRecCount();
        if (mt.getIntRecCount() == vr.size() - 1 ) {
            throw new APIException("Response size incorrect");
        }


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return result; 
    }

    /**
     * Sends a type-P YA record with an FL record built from the two flag strings exactly as given.
     * A successful reply changes no local state.
     */
    public void allowAccessOrNo(String allow_or_not, String hide_last_seen) throws AuthenticationRequiredException,
    APIException, HttpException{

        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        Transaction tr = new Transaction();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("P");
        ya.setName(userName);
        tr.addRecord(ya);

        FL_Record fl = new FL_Record(allow_or_not, hide_last_seen);
        fl.setRecFormat("D");
        tr.addRecord(fl);

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        if (mt.getIntRecCount() == vr.size() - 1 ) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

    }



    public void sendAddressBookToServer(String int_number, String home_number, String base_email,
            String alternative_email, ArrayList<String> all_data) 
    throws AuthenticationRequiredException,
    APIException, HttpException{

        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }
        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        Transaction tr = new Transaction();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");
        ya.setTransType("H");
        ya.setName(userName);
        tr.addRecord(ya);

        RJ_Record rj = new RJ_Record();
        rj.setRecFormat("D");
        rj.setRecTransType("I");
        rj.setText(int_number);
        tr.addRecord(rj);

        RJ_Record rj1 = new RJ_Record();
        rj1.setRecFormat("D");
        rj1.setRecTransType("L");
        rj1.setText(home_number);
        tr.addRecord(rj1);

        if(!base_email.equals("")){
            RJ_Record rj2 = new RJ_Record();
            rj2.setRecFormat("D");
            rj2.setRecTransType("E");
            rj2.setText(base_email);
            tr.addRecord(rj2);
        }

        if(!alternative_email.equals("")){
            RJ_Record rj2 = new RJ_Record();
            rj2.setRecFormat("D");
            rj2.setRecTransType("A");
            rj2.setText(alternative_email);
            tr.addRecord(rj2);
        }

        String text="";

        // Items of all_data are joined until the running text passes 100 chars. Then the text from
        // before the last item goes out as an EM record and that item starts the next group. With
        // 40-char items, the text holds 40 and then 80 chars, the third item makes 120, so the
        // 80-char text is sent and the group restarts with the third item. An item over 100 chars
        // on its own sends whatever came before it, which is empty when it is the first item.
        for(String data : all_data){
            String text_send = text;

            text += data;
            if(text.length()> 100){
                EM_Record em = new EM_Record();
                em.setRecFormat("D");
                em.setText(text_send);
                tr.addRecord(em);
                text = data;
            }
        }

        // The remainder is always sent, so an empty all_data still produces one EM record with
        // empty text.
        EM_Record em = new EM_Record();
        em.setRecFormat("D");
        em.setText(text);
        tr.addRecord(em);

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        if (mt.getIntRecCount() == vr.size() - 1 ) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }

            throw new APIException("ERROR NO: ");
        }

    }


    /**
     * Sends either a status update or a rename, chosen by whether statusText is null. With a
     * status text, a type-Y YA record carries a YU record with that text and fixed fields: last
     * login 0, not blocked, a default picture name, status S. With a null status, a type-I YA
     * record carries the new name. name must not be null, because it is trimmed for the log line.
     */
    public boolean updateYakContact(String statusText, String name) throws APIException, HttpException,
    AuthenticationRequiredException, ServerAnswerException {
        boolean response = true;

        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String username = AuthenticationUtils.getAuthenticationContext().username;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;

        Log.d("YakChat","updateYakContact: Name:["+name.trim()+"] Status:"+statusText+" DBName:["+username.trim()+"] DBID:"+login);

        // This YA constructor also takes the stored username, unlike the three-argument form used
        // by the other requests.
        YA_Record ya = new YA_Record(username, login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        if(statusText!=null){
            ya.setTransType("Y");
        } else {
            ya.setTransType("I");
            // The local name changes before the request is sent. If the server then rejects it,
            // the name stays changed locally.
            AuthenticationUtils.changeName(name);
            ya.setName(name);
        }
        Transaction tr = new Transaction();
        tr.addRecord(ya);

        if(statusText!=null){
            YU_Record yu = new YU_Record();
            // The status text is sent as given, and the contact name in the YU record is the name
            // argument, which may be null in this branch only if the log line above has not
            // already thrown.
            yu.setStatusText(statusText);
            yu.setLastLogin("0");
            yu.setBlocked("N");
            yu.setProfilePic("yak_useravatar.png");
            yu.setStatus("S");
            yu.setContactName(name);

            yu.setYakID(login);
            yu.setRecFormat("D");

            tr.addRecord(yu);
        }

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        if (mt.getIntRecCount() == vr.size() - 1 ) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return response;
    }


    /**
     * Sends a type-X YA record with the new name and, when the email is not empty, an EM record.
     * Both values are changed locally through AuthenticationUtils before the request goes out, so
     * a failed exchange leaves them updated on the device. name must not be null, because of the
     * log line.
     */
    public boolean updateYakUser(String name, String email) throws APIException, HttpException,
    AuthenticationRequiredException, ServerAnswerException {
        boolean response = true;

        if (!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String username = AuthenticationUtils.getAuthenticationContext().username;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;

        Log.d("YakChat","updateYakUser: Name:["+name.trim()+"] DBName:["+username.trim()+"] DBID:"+login);

        YA_Record ya = new YA_Record(username, login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        ya.setTransType("X");
        AuthenticationUtils.changeName(name);
        ya.setName(name);

        Transaction tr = new Transaction();
        tr.addRecord(ya);

        if(email!=null && email.length()>0){
            EM_Record em = new EM_Record(email);
            AuthenticationUtils.changeEmail(email);

            tr.addRecord(em);
        }

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();
        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();

        if (mt.getIntRecCount() == vr.size() - 1 ) {
            throw new APIException("Response size incorrect");
        }

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return response;
    }


    /**
     * One poll cycle. It repeatedly sends type-C (app in background) or type-N (app in foreground)
     * YA records with the push id and, after the first page, the FQ more value. It consumes each
     * reply in the order ER, CI, CU, CN, TT, FQ, and stops once a reply has carried a CI record.
     * Then it acknowledges any CU contacts, downloads messages when CN's second count was set,
     * syncs contacts using the first and third counts, and shows joined TT text. It returns true
     * at once when a poll is already running.
     */
    public synchronized boolean sendSyncMessage(boolean fromService) throws APIException, HttpException,
            AuthenticationRequiredException, ServerAnswerException {
        
        boolean messageReceived=false;
        // -1 means no FQ record has arrived yet, so the first poll page carries no FQ record.
        int more = -1;
        boolean allDataLoaded = false; boolean yupRecReceived=false;
        // Filled from the CN record, trimmed. A non-empty CNP1 triggers the contact download, a
        // non-empty CNP2 triggers the message download, and CNP3 is compared with the local
        // contact count. All three stay empty when no CN record arrives.
        String CNP1="";
        String CNP2="";
        String CNP3="";
        // Text of the last CI record received. It is echoed back in the acknowledgment that
        // follows CU records.
        String CIP="";
        String systemMessage="";
        
        Log.v("YakChat","*** RUNNING sendSyncMessage N or C poll");
        
        if(!sendSyncMessageRunning) {
        	sendSyncMessageRunning=true;
        	try {
        	
	        if(!AuthenticationUtils.isLoggedIn()) {
	        	sendSyncMessageRunning=false;
	            throw new AuthenticationRequiredException();
	        }
	
	        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
	        String authToken = AuthenticationUtils.getAuthenticationContext().password;
	        String userName = AuthenticationUtils.getLoggedinUserName();
	        boolean needsToLoadContactsFromServer = yakSharedPreferences.getBoolean("LOGIN", "needsToLoadContactsFromServer", false);
	        // Settings are reloaded only on polls that come from the service, and only while the
	        // LOGIN flag is set. An APIException from the load keeps the flag true so a later
	        // service poll tries again, and success clears it. Any other exception from the load
	        // leaves the stored flag untouched, because the write below is never reached.
	        if(needsToLoadContactsFromServer && fromService) {
	            Log.d("YakChat", "Loading settings from the server");
	            needsToLoadContactsFromServer=true;
	
	            try {
	                UserActions.loadSettingsFromServer(mContext);
	                needsToLoadContactsFromServer = false;
	
	            } catch (APIException e) {
	                needsToLoadContactsFromServer = true;
	            }
	            Log.d("YakChat", "Done settings from the server");
	        }
	        // Writes back the current value on every poll, so a poll that is not from the service
	        // leaves a pending reload pending.
	        yakSharedPreferences.setBoolean("LOGIN", "needsToLoadContactsFromServer", needsToLoadContactsFromServer);
	
	        boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
	        
	        while(true) {
	            // A new transaction is built for every page, so the YA record, the optional AD
	            // record and the FQ value are rebuilt from the current state each time.
	            Transaction tr = new Transaction();
	
	            YA_Record ya;
	            ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
	            ya.setRecFormat("D");
	
	            // C is chosen while the app is in the background and N while it is on top. The
	            // acknowledgment after the loop makes the same choice again at that moment.
	            if (!ApplicationUtils.isApplicationOnTop(mContext)) { 
	            	Log.v("TransTypes","App is backGround, transtype: C");
	                ya.setTransType("C");
	            } else {
	            	Log.v("TransTypes","App is on Top, transtype: N");
	                ya.setTransType("N");
	            }
	            ya.setName(userName);
	            tr.addRecord(ya);
	
	            // add push id to transaction.
	            String pushId = C2DMessaging.getRegistrationId(mContext);
	
	            // The push registration id goes out on every poll page whenever one exists, not
	            // just on the first.
	            if (pushId != null && !"".equals(pushId)) {
	                Log.d("YakChat", "Sending PUSH to server in poll message: " + pushId);
	                AD_Record ad = new AD_Record();
	                ad.setRecFormat("D");
	                ad.setToken(pushId);
	                tr.addRecord(ad);
	            }
	
	
	            if(more != -1) {
	                FQ_Record fq = new FQ_Record();
	                fq.setRecFormat("D");
	                fq.setMore(more);
	                tr.addRecord(fq);
	            }
	
	            TransactionResult result;
	            try {
	            	result = sendRequest(tr, false, null, null, null);
	            } catch (IOException e) {
	            	sendSyncMessageRunning=false;
	                e.printStackTrace();
	                throw new APIException("IOException "+e.getMessage());
	            }
	
	            Vector<Record> vr = result.getRecords();
	            
	            // Records are consumed from the front in a fixed order. A record that arrives out
	            // of that order is not reached by the later checks and stays in the vector.
	            if (vr.firstElement() instanceof ER_Record) {
	                ER_Record er = (ER_Record) vr.firstElement();
	                if (er.getFailCode() != null && er.getFailCode() != "") {
	
	                    // The fail code is trimmed before parsing here, unlike in the other ER
	                    // handlers of this class.
	                    int errCode = TextUtils.toInteger(er.getFailCode().trim());
	                    Intent ih = new Intent("SERVER_ERROR");
	                    ih.putExtra("SERVER_ERROR", errCode);
	                    mContext.sendBroadcast(ih);
	                }
	                sendSyncMessageRunning=false;
	                vr.remove(er);
	                throw new APIException("ERROR NO: ");
	            }
	            // A CI record both ends the paging loop below, through allDataLoaded, and supplies
	            // the text echoed back later.
	            if (vr.firstElement() instanceof CI_Record) {
	                CI_Record   cip = (CI_Record) vr.firstElement();
	                CIP = cip.getText().trim();
	                vr.remove(cip);
	                Log.v("YakChat", this.getClass().getSimpleName()
	                        +"CIP: "+ cip);
	                Log.v("CIP_LOG", "CIP: "+cip);
	                allDataLoaded = true; // the CI record marks that all of the data is loaded
	            }
	
	
	            // Each CU record goes to ContactPeer.addContact with the auto-sync value and
	            // false. Seeing any CU record means an acknowledgment will be sent after the loop.
	            while (vr.firstElement() instanceof CU_Record) {
	                yupRecReceived=true; // we received a YUP Record
	                CU_Record cup = (CU_Record) vr.firstElement();
	                ContactPeer fp = new ContactPeer(mContext);
	                fp.addContact(cup,(syncContactsPref==true?1:0), false);
	                vr.remove(cup);
	            }
	
	
	            if (vr.firstElement() instanceof CN_Record) {
	                CN_Record  cnp = (CN_Record) vr.firstElement();
	
	                // The CN record's first three counts are kept for the steps after the loop.
	                // Count4 is trimmed but its value is not stored.
	                CNP1 = cnp.getCount1().trim();
	                CNP2 = cnp.getCount2().trim();
	                CNP3 = cnp.getCount3().trim();
	                cnp.getCount4().trim();
	                String strBackgroundPollingTime = cnp.getCount7().trim();
	                String strForegroundPollingTime = cnp.getCount8().trim();
	
	                // Both intervals are multiplied by 1000 before they are compared with the
	                // stored values, so "30" becomes 30000. A non-numeric value throws
	                // NumberFormatException, which ends the poll.
	                long backgroundPollingTime = Long.parseLong(strBackgroundPollingTime)*1000;
	                long foregroundPollingTime = Long.parseLong(strForegroundPollingTime)*1000;
	                String enableChatState = cnp.getCount9().trim();
	                Log.v("YakChat", "enableChatState: " + enableChatState);
	
	                // if the server suggested polling times changed from what we are using, then we log the new times
	                // and restart the polling with the new times
	                if((yakSharedPreferences.getLong("POLLING_TIME", "backgroundPollingTime", Constants.BACKGROUND_UPDATE_INTERVAL) !=  backgroundPollingTime)
	                        ||
	                        (yakSharedPreferences.getLong("POLLING_TIME", "foregroundPollingTime", Constants.FOREGROUND_UPDATE_INTERVAL) != foregroundPollingTime)) {
	                    // New values are stored only when either interval differs from what is
	                    // saved. Then the update service is restarted with the interval that
	                    // matches the app's state at this moment; an interval of 0 stops it
	                    // without a restart.
	                    yakSharedPreferences.setLong("POLLING_TIME", "backgroundPollingTime",backgroundPollingTime);
	                    yakSharedPreferences.setLong("POLLING_TIME", "foregroundPollingTime",foregroundPollingTime);
	
	                    if(!ApplicationUtils.isApplicationOnTop(mContext)){
	                        if(backgroundPollingTime == 0){
	                        	ApplicationUtils.stopUpdateService(mContext);
	                        } else{
	                        	ApplicationUtils.stopUpdateService(mContext);
	                        	ApplicationUtils.startUpdateService(mContext,backgroundPollingTime);
	                        }
	                    } else {
	                        if(foregroundPollingTime == 0)
	                        	ApplicationUtils.stopUpdateService(mContext);
	                        else {
	                        	ApplicationUtils.stopUpdateService(mContext);
	                        	ApplicationUtils.startUpdateService(mContext,foregroundPollingTime);
	                        }
	                    }
	                }
	
	                // N turns chat state off only when it was on, and Y turns it back on only when
	                // it was off. The chat-state server is therefore stopped or started once per
	                // change, and any other value leaves it alone.
	                if(enableChatState.compareTo("N")==0)
	                {
	                	if(yakSharedPreferences.getBoolean("prefs", "disableChatState", false)==false){
	                		Log.v("YakChat", "disableChatState was FALSE, Disabling it now....");
	                		yakSharedPreferences.setBoolean("prefs","disableChatState", true);
		                    globalActivityManager.stopChatStateServer();
	                	}
	                }
	                else if(enableChatState.compareTo("Y")==0)
	                {
	                    // If was disabled - enable it
	                    if(yakSharedPreferences.getBoolean("prefs", "disableChatState", false)==true){
	                        Log.v("YakChat", "disableChatState was TRUE, Enabling it now....");
	                        yakSharedPreferences.setBoolean("prefs","disableChatState", false);
	                        globalActivityManager.startChatStateServer(MyApplication.getAppContext());
	                    }
	                }
	
	                vr.remove(cnp);
	            }
	
	
	            // Consecutive TT texts are trimmed and joined with no separator, across all pages
	            // of this poll, into the text shown after the contact sync.
	            while(vr.firstElement() instanceof TT_Record) {
	
	                TT_Record tt = (TT_Record) vr.firstElement();
	
	                systemMessage += tt.getText().trim();
	                vr.remove(tt);
	            }
	
	            if (vr.firstElement() instanceof FQ_Record) {
	                FQ_Record fqp = (FQ_Record) vr.firstElement();
	                Log.v("YakChat", this.getClass().getSimpleName()
	                        +"FQ:"+ fqp.getMore());
	                // Sent back in the FQ record of the next page request.
	                more = fqp.getIntMore();
	                vr.remove(fqp);
	            }
	
	            if (!(vr.lastElement() instanceof MT_Record)) {
	            	sendSyncMessageRunning=false;
	                throw new APIException("Not last MT Record ");
	            }
	            MT_Record mt = (MT_Record) vr.lastElement();
	            mt.getRecCount();
	
	            if (mt.getIntRecCount() == vr.size() - 1) {
	            	sendSyncMessageRunning=false;
	                throw new APIException("Response size incorrect");
	            }
	
	            // Only a CI record ends the loop. A reply without one makes the next pass poll
	            // again with the latest more value.
	            if (allDataLoaded) {
	            	break;
	            }
	        }
	        
	        // answer with the received CI after contact updates
	        if(yupRecReceived) {
	            // The acknowledgment makes the same C or N choice as the poll and echoes CIP as a
	            // CI record when one was received. Its reply is checked for an ER and for its
	            // size, but its records are not otherwise applied.
	            YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
	            ya.setRecFormat("D");
	            if (!ApplicationUtils.isApplicationOnTop(mContext)) { 
	            	Log.v("TransTypes","App is backGround, (send CID) transtype: C");
	                ya.setTransType("C");
	            } else {
	            	Log.v("TransTypes","App is on Top, (send CID) transtype: N");
	                ya.setTransType("N");
	            }
	            ya.setName(userName);
	            Transaction tr = new Transaction();
	            tr.addRecord(ya);
	            if(!CIP.equals("")) {
                	CI_Record ci = new CI_Record();
                    ci.setRecFormat("D");
                    ci.setText(CIP);
                    Log.v("CIP_LOG","Send answer: "+ci);
                    tr.addRecord(ci);
                }

	            TransactionResult result;
	            try {
	            	result = sendRequest(tr, false, null, null, null);
	            } catch (IOException e) {
	            	sendSyncMessageRunning=false;
	                e.printStackTrace();
	                throw new APIException("IOException "+e.getMessage());
	            }
	            Vector<Record> vr = result.getRecords();
	            if (vr.firstElement() instanceof ER_Record) {
	                ER_Record er = (ER_Record) vr.firstElement();
	                if (er.getFailCode() != null && er.getFailCode() != "") {
	                    int errCode = TextUtils.toInteger(er.getFailCode());
	                    Intent ih = new Intent("SERVER_ERROR");
	                    ih.putExtra("SERVER_ERROR", errCode);
	                    mContext.sendBroadcast(ih);
	                }
	                Log.v("YakChat", this.getClass().getSimpleName()
	                        +" Error:"+ er.toString());
	                sendSyncMessageRunning=false;
	                throw new APIException("ERROR NO: ");
	            }
	            // Here the size check runs only when the last record is an MT. A reply without a
	            // trailing MT passes without an exception.
	            if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
	                Log.v("YakChat", this.getClass().getSimpleName()
	                        +" Response size incorrect");
	                sendSyncMessageRunning=false;
	                throw new APIException("Response size incorrect");
	            }
	        }
	        
        	// The download runs only when the CN record's second count was non-empty and
        	// downloadMessageRunning is false. It opens one socket of its own, and every
        	// downloadMessage call then reuses that socket in sticky mode.
        	if (!downloadMessageRunning && !TextUtils.isEmpty(CNP2)) {
            	Log.v("YakChat","*** RUNNING message download (From sendSyncMessage)");
            	downloadMessageRunning=true;
            	
            	// Connect errors on this socket are thrown without the SERVER_ERROR broadcast that
            	// sendRequest sends for the same failures.
            	Socket sock = new Socket();
            	try {
            		try {
        		        InetAddress addr = InetAddress.getByName("android.yakapp.com");
        		        SocketAddress sockaddr = new InetSocketAddress(addr, getPort());
        		
        		        sock.connect(sockaddr);
        		       
        		    }catch(UnknownHostException e) {
        		        Log.e("YakChat", "UnknownHostException", e);
        		        throw new HttpException(e);
        		    } catch (SocketTimeoutException e) {
        		        Log.e("YakChat", "SocketTimeoutException", e);
        		        throw new APIException("SocketTimeoutException."+e.getMessage());
        		    } catch (IOException e) {
        		        Log.e("YakChat", "IOException", e);
        		        throw new APIException("IOException."+e.getMessage());
        		    } finally {
        		    	sendSyncMessageRunning=false;
        		    	downloadMessageRunning=false;
        		    }
        		    
        		    InputStream tmpIn;
        		    OutputStream tmpOut;
        		    try {
        		        tmpIn = sock.getInputStream();
        		        tmpOut = sock.getOutputStream();
                    
        		    } catch (IOException e) {
        		        Log.e("YakChat", "temp sockets not created", e);
        		        throw new APIException("temp sockets not created"+e.getMessage());
        		    } finally {
        		    	sendSyncMessageRunning=false;
        		    	downloadMessageRunning=false;
        		    }
	            
	                if (!ApplicationUtils.isApplicationOnTop(mContext)) {
	                	Log.v("YakChat","App is backGround, downloadMessages transtype: K");
	                    // downloadMessage returns the positive more count from the server, 0 after
	                    // a page with messages and nothing more, or -1 when the page held neither.
	                    // The loop repeats only on positive values, using K in the background and
	                    // O on top.
	                    do {
	                        more = downloadMessage(login,authToken,ApplicationUtils.getDeviceId(mContext),userName, "K", true, sock, tmpIn, tmpOut);
	                    } while(more>0);
	                } else {
	                	Log.v("YakChat","App is on Top, downloadMessages transtype: O");
	                    do {
	                        more = downloadMessage(login,authToken,ApplicationUtils.getDeviceId(mContext),userName, "O", true, sock, tmpIn, tmpOut);
	                    } while(more>0);
	                }
            	} finally {
            		sendSyncMessageRunning=false;
            		downloadMessageRunning=false;
            		try {
            			// Closed in the finally block, so the download socket is released both
            			// after the last page and when any page throws.
            			sock.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            	// A final value of 0 means the last page held messages, which is what the method
            	// reports as true.
            	if(more==0) messageReceived=true;
                downloadMessageRunning=false;
            } else if(downloadMessageRunning==true) {
            		Log.v("YakChat","*** BAIING! Message Download Already Running! (From sendSyncMessage) "+CNP2);
            }
	
            ContactPeer cp = new ContactPeer(mContext);
            {
                // The local contact list is read before the download below. The count compared
                // with CNP3 therefore does not include contacts that the download adds.
                List<Contact> allContacts = cp.getAllContacts(null);


                Log.v("YakChat","COUNT OF CONTACTS TO DOWNLOAD: "+CNP1);
                // Runs only when CNP1 is non-empty and auto-sync is on. Each page with more to
                // come broadcasts RECEIVED_MESSAGE_UPDATE_CONTACTS, and the next request carries
                // the previous page's more value, starting from 0.
                if(!TextUtils.isEmpty(CNP1) && syncContactsPref) {
                    // if the servers says there are contacts to download,
                    // then download them and loop if there are more contacts to download

                    int moreContacts = 0;

                    Log.v("YakChat","DOWNLOADING MISSING CONTACTS.");
                    do
                    {
                        moreContacts = downloadContacts(login, authToken,ApplicationUtils.getDeviceId(mContext), userName, moreContacts);
                        if (moreContacts > 0)
                        {
                            Log.v("YakChat",this.getClass().getSimpleName() + " Loading more contacts...");
                            Intent ih = new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS");
                            mContext.sendBroadcast(ih);
                        }
                    } while(moreContacts > 0);
                }
                // A missing count is treated as 0 contacts on the server. For example, 3 on the
                // server against 5 on the device sends the whole local list through
                // sendContactsToServer. Equal counts send nothing.
                if(CNP3.equals("")) CNP3="0";
                Log.v("YakChat","CNP1(contactsToDownload)= "+CNP1+" CNP3(numberOfContactsOnServer)= "+CNP3+" count of contacts on device= "+allContacts.size());
                if(TextUtils.toInteger(CNP3) != allContacts.size()){
                    sendContactsToServer(login,authToken,ApplicationUtils.getDeviceId(mContext),userName,allContacts);
                }

            }

	    	sendSyncMessageRunning=false;
	        if(!systemMessage.equals("")){
	
	            final String sysMessage = systemMessage;
	            // run() is called directly on the Runnable, so the dialog activity is started on
	            // the current thread before this method returns, not on a new thread.
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    Intent intent = new Intent(mContext,TTPMessageDialog.class);
	                    intent.putExtra("TTPMessage", sysMessage.trim());
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    yakContextActivity.startYakActivity(mContext, intent);
	                    Log.v(TAG, "sending system message to TTPMessageDialog");
	                }
	            }).run();
	        }
	        return messageReceived;
        	} finally {
        		sendSyncMessageRunning=false;
        	}
        }
        // Reached only when sendSyncMessageRunning was already true; true is returned without any
        // request.
        Log.v("YakChat","*** Already running, bailing....");
        return true;
    }

    /**
     * Message download on its own. A login is required. When downloadMessageRunning is false, it
     * opens one socket and pages through downloadMessage in sticky mode with K or O, like
     * sendSyncMessage does, and returns true when the last page returned 0. When the flag is set,
     * it logs and returns false without contacting the server.
     */
    public synchronized boolean sendDownloadMessageRequest() throws APIException, HttpException,
            AuthenticationRequiredException, ServerAnswerException {
        
    	boolean messageReceived=false;
        
        if(!AuthenticationUtils.isLoggedIn()) throw new AuthenticationRequiredException();

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();

        if(!downloadMessageRunning) {

        	Log.v("YakChat","*** RUNNING message download (From sendDownloadMessageRequest)");
        	downloadMessageRunning=true;
        	int more;
        	Socket sock = new Socket();
        	try {
        		try {
    		        InetAddress addr = InetAddress.getByName("android.yakapp.com");
    		        SocketAddress sockaddr = new InetSocketAddress(addr, getPort());
    		
    		        sock.connect(sockaddr);
    		       
    		    }catch(UnknownHostException e) {
    		        Log.e("YakChat", "UnknownHostException", e);
    		        throw new HttpException(e);
    		    } catch (SocketTimeoutException e) {
    		        Log.e("YakChat", "SocketTimeoutException", e);
    		        throw new APIException("SocketTimeoutException."+e.getMessage());
    		    } catch (IOException e) {
    		        Log.e("YakChat", "IOException", e);
    		        throw new APIException("IOException."+e.getMessage());
    		    }finally {
            		downloadMessageRunning=false;
                }
    		    
    		    InputStream tmpIn;
    		    OutputStream tmpOut;
    		    try {
    		    	tmpIn = sock.getInputStream();
    		    	tmpOut = sock.getOutputStream();
                
    		    } catch (IOException e) {
    		        Log.e("YakChat", "temp sockets not created", e);
    		        throw new APIException("temp sockets not created"+e.getMessage());
    		    }finally {
            		downloadMessageRunning=false;
                }
            	
                // The K or O choice is made once, before paging starts, so every page of this
                // download uses the same type even if the app changes state partway through.
                if (!ApplicationUtils.isApplicationOnTop(mContext)) {
                	Log.v("YakChat", "App is backGround, direct downloadMessages transtype: K");
                    do {
                        more = downloadMessage(login,authToken,ApplicationUtils.getDeviceId(mContext),userName, "K", true, sock, tmpIn, tmpOut);
                    } while(more>0);
                } else {
                	Log.v("YakChat", "App is on Top, direct downloadMessages transtype: O");
                    do {
                        more = downloadMessage(login,authToken,ApplicationUtils.getDeviceId(mContext),userName, "O", true, sock, tmpIn, tmpOut);
                    } while(more>0);
                }
        	} finally {
        		downloadMessageRunning=false;
        		try {
        			sock.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	if(more==0) messageReceived=true;
	        downloadMessageRunning=false;
        }else {        
            Log.v("YakChat","*** BAILNG! Message Download Already Running! (From sendDownloadMessageRequest)");
            
        }
        
        return messageReceived;
    }


    /**
     * Uploads contacts as YC records in batches of 20. The first batch goes out with YA type R and
     * later batches with type E, because the same YA record is switched to E after each send. Each
     * reply may return a CI text and CC records, which are added as contacts. A closing type-E
     * transaction then echoes the last CI text. With 45 contacts the batches hold 20, 20 and 5;
     * with none, only the closing transaction is sent.
     */
    public void sendContactsToServer(String userYakId, String password, String device_id, String userName, List<Contact> allContacts) throws APIException, HttpException {
        
        Log.v("SendContacts","Sending Contacts To Server...(Transaction R)");
        
        Transaction tr = null;
        int count=0,contactsLeft=allContacts.size();
        String CIP="";

        tr = new Transaction();

        YA_Record ya = new YA_Record(userYakId, password, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        ya.setTransType("R");
        ya.setName(userName);

        tr.addRecord(ya);

        boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
        ContactPeer fp = new ContactPeer(mContext);

        for(Contact contact : allContacts){
                        
            YC_Record yc = new YC_Record();
            yc.setRecFormat("D");

            yc.setName(contact.getName());
            yc.setYakID(contact.getYid());
            yc.setBlocked("N");
            yc.setContactID(String.valueOf(contact.getId()));
            yc.setStatus(contact.getStatus());

            tr.addRecord(yc);

            // send the contacts in batches of 20
            count++; contactsLeft--;
            // A batch is sent when it holds 20 records or when the last contact has been added,
            // whichever happens first.
            if(count<20 && contactsLeft != 0) continue;

            TransactionResult result;
            try {
                result = sendRequest(tr, false, null, null, null);
            } catch (IOException e) {
                e.printStackTrace();
                throw new APIException("IOException "+e.getMessage());
            }


            Vector<Record> vr = result.getRecords();

            if (vr.firstElement() instanceof ER_Record) {
                ER_Record er = (ER_Record) vr.firstElement();
                if (er.getFailCode() != null && er.getFailCode() != "") {

                    int errCode = TextUtils.toInteger(er.getFailCode());
                    Intent ih = new Intent("SERVER_ERROR");
                    ih.putExtra("SERVER_ERROR", errCode);
                    mContext.sendBroadcast(ih);
                }

                er.getFailCode();
                throw new APIException("ERROR NO: ");
            }

            // Each batch reply may replace CIP; only the value from the last reply that carried
            // one is echoed in the closing transaction.
            if (vr.firstElement() instanceof CI_Record) {
                CI_Record   cip = (CI_Record) vr.firstElement();
                CIP = cip.getText().trim();
                vr.remove(cip);
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"CIP: "+ cip);

            }

            while (vr.firstElement() instanceof CC_Record) {
                CC_Record ccp = (CC_Record) vr.firstElement();
                // CC records from the server are stored with the auto-sync preference. The third
                // argument is true here, unlike on the poll and message paths.
                fp.addContact(ccp,(syncContactsPref==true?1:0), true);
                vr.remove(ccp);
            }

            // As in the poll acknowledgment, the size check applies only when the reply ends with
            // an MT record.
            if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
                Log.v("YakChat", this.getClass().getSimpleName()
                        +" Response size incorrect");
                throw new APIException("Response size incorrect");
            }

            // The YA object already sent is switched to E and reused as the header of the next
            // batch, and the batch counter starts again at 0.
            ya.setTransType("E");
            tr = new Transaction();
            tr.addRecord(ya);
            count=0;
        }

        ya.setTransType("E");
        tr = new Transaction();
        tr.addRecord(ya);
        if(!CIP.equals("")) {
            CI_Record ci = new CI_Record();
            ci.setRecFormat("D");
            ci.setText(CIP);
            tr.addRecord(ci);
        }

        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Vector<Record> vr = result.getRecords();

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            Log.v("YakChat", this.getClass().getSimpleName()
                    +" Error:"+ er.toString());
            throw new APIException("ERROR NO: ");
        }

        if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
            Log.v("YakChat", this.getClass().getSimpleName()
                    +" Response size incorrect");
            throw new APIException("Response size incorrect");
        }
    }


    public void downloadNewProfileImages(String login, String password, String device_id, String userName) throws APIException, HttpException {
    }

    /**
     * Pages through a type-W lookup built from the two numbers and the non-empty emails. Every CC
     * record whose trimmed Yak id is not yet a local contact is collected as a one-entry map from
     * that id to its name. more starts at 0, so even the first request carries an FQ record, and
     * the loop repeats while the FQ in a reply is positive.
     */
    public ArrayList<HashMap<String, String>>
			loadAddressBookFromServer(String int_number, String home_number,
				                      String base_email, String alternative_email)
    throws AuthenticationRequiredException,APIException,HttpException {
    	
    	Log.v("YakChat","Called loadAddressBookFromServer");
    	
        if(!AuthenticationUtils.isLoggedIn())
            throw new AuthenticationRequiredException();

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();
        // collect the Yak users that match the phone address book data
        // and are not yet in the local address book

        ArrayList<HashMap<String, String>> addressbookMatches = new ArrayList<HashMap<String, String>>();

        int more = 0;
        do
        {
            Log.v("YakChat",this.getClass().getSimpleName() + " Loading more contacts...");

            Transaction tr = new Transaction();
            YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
            ya.setRecFormat("D");
            ya.setTransType("W");
            ya.setName(userName);
            tr.addRecord(ya);

            RJ_Record rj = new RJ_Record();
            rj.setRecFormat("D");
            rj.setRecTransType("I");
            rj.setText(int_number);
            tr.addRecord(rj);

            RJ_Record rj1 = new RJ_Record();
            rj1.setRecFormat("D");
            rj1.setRecTransType("L");
            rj1.setText(home_number);
            tr.addRecord(rj1);

            // Emails are tested with TextUtils.isEmpty here rather than equals(""), as the upload
            // method does.
            if(!TextUtils.isEmpty(base_email)){
                RJ_Record rj2 = new RJ_Record();
                rj2.setRecFormat("D");
                rj2.setRecTransType("E");
                rj2.setText(base_email);
                tr.addRecord(rj2);
            }

            if(!TextUtils.isEmpty(alternative_email)){
                RJ_Record rj2 = new RJ_Record();
                rj2.setRecFormat("D");
                rj2.setRecTransType("A");
                rj2.setText(alternative_email);
                tr.addRecord(rj2);
            }

            if(more != -1)
            {
                FQ_Record fq = new FQ_Record();
                fq.setRecFormat("D");
                fq.setMore(more);
                fq.setTransType("R");
                tr.addRecord(fq);
            }

            TransactionResult result;
            try {
            	result = sendRequest(tr, false, null, null, null);
            } catch (IOException e) {
            	e.printStackTrace();
            	throw new APIException("IOException "+e.getMessage());
            }
            Vector<Record> vr = result.getRecords();

            if (vr.firstElement() instanceof ER_Record) {
                ER_Record er = (ER_Record) vr.firstElement();
                if (er.getFailCode() != null && er.getFailCode() != "") {
                    int errCode = TextUtils.toInteger(er.getFailCode());
                    Intent ih = new Intent("SERVER_ERROR");
                    ih.putExtra("SERVER_ERROR", errCode);
                    mContext.sendBroadcast(ih);
                }
                throw new APIException("ERROR NO: ");
            }

            if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
                throw new APIException("Response size incorrect");
            }

            // When the reply's first record is an MT with count 1, nothing comes before it to
            // consume, so paging ends with more set to 0.
            if (!(vr.firstElement() instanceof MT_Record) || ((MT_Record) vr.firstElement()).getIntRecCount() != 1) {
                while (vr.firstElement() instanceof CC_Record) {
                    CC_Record ccp = (CC_Record) vr.firstElement();
                    ContactPeer cp = new ContactPeer(mContext);
                    String id = ccp.getYakID().trim();

                    // if the user's Yak id does not already exist in our local address book, then
                    // add that user to the list of matches for the user to confirm adding.
                    if (cp.getContactByYID(id) == null) {
                        // Each match becomes its own single-entry map, so an id returned on two
                        // pages appears twice in the list.
                        HashMap<String, String> temp = new HashMap<String, String>();
                        String name = ccp.getName();
                        temp.put(id, name);
                        addressbookMatches.add(temp);
                    }
                    vr.remove(ccp);
                }

                if (vr.firstElement() instanceof FQ_Record) {
                    FQ_Record fqp = (FQ_Record) vr.firstElement();
                    Log.v("YakChat", this.getClass().getSimpleName()
                            +"FQ:"+ fqp.getMore());
                    more = fqp.getIntMore();
                    vr.remove(fqp);
                }
            } else {
                more = 0;
            }

        } while (more > 0);

        Log.v("YakChat","Done loadAddressBookFromServer");
        return addressbookMatches;
    }


    /**
     * Single page of the type-W lookup, with the credentials passed in by the caller. Matches not
     * yet stored locally go into the caller's map, so an id seen again overwrites its name rather
     * than adding a second entry. It returns the FQ more value, or 0 when the reply has no FQ
     * record. The email arguments must not be null.
     */
    public int downloadContactsFromAddressBook(HashMap<String, String> addressbookMatches, String int_number, String home_number, String base_email, String alternative_email, String login, String password, String device_id, String userName, int more) throws APIException, HttpException {
    	
        int result	  = 0;

        Transaction tr = new Transaction();
        YA_Record ya = new YA_Record(login, password, device_id);
        ya.setRecFormat("D");
        ya.setTransType("W");
        ya.setName(userName);
        tr.addRecord(ya);

        RJ_Record rj = new RJ_Record();
        rj.setRecFormat("D");
        rj.setRecTransType("I");
        rj.setText(int_number);
        tr.addRecord(rj);

        RJ_Record rj1 = new RJ_Record();
        rj1.setRecFormat("D");
        rj1.setRecTransType("L");
        rj1.setText(home_number);
        tr.addRecord(rj1);

        if(!base_email.equals("")){
            RJ_Record rj2 = new RJ_Record();
            rj2.setRecFormat("D");
            rj2.setRecTransType("E");
            rj2.setText(base_email);
            tr.addRecord(rj2);
        }

        if(!alternative_email.equals("")){
            RJ_Record rj2 = new RJ_Record();
            rj2.setRecFormat("D");
            rj2.setRecTransType("A");
            rj2.setText(alternative_email);
            tr.addRecord(rj2);
        }

        if(more != -1)
        {
            FQ_Record fq = new FQ_Record();
            fq.setRecFormat("D");
            fq.setMore(more);
            fq.setTransType("R");
            tr.addRecord(fq);
        }

        TransactionResult r;
        try {
            r = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Vector<Record> vr = r.getRecords();


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (!(vr.firstElement() instanceof MT_Record) || ((MT_Record) vr.firstElement()).getIntRecCount() != 1) {
            while (vr.firstElement() instanceof CC_Record) {
                CC_Record ccp = (CC_Record) vr.firstElement();
                ContactPeer cp = new ContactPeer(mContext);
                String id = ccp.getYakID().trim();
                // if the user's Yak id does not already exist in our local address book, then
                // add that user to the list of matches for the user to confirm adding.
                if (cp.getContactByYID(id) == null) {
                    String name = ccp.getName();
                    addressbookMatches.put(id, name);
                }
                vr.remove(ccp);
            }

            if (vr.firstElement() instanceof FQ_Record) {
                FQ_Record fqp = (FQ_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"FQ:"+ fqp.getMore());
                result = fqp.getIntMore();
                vr.remove(fqp);
            }

        }

        return result;
    }


    /**
     * Replaces the local contact list with the server's. It first deletes every row of the
     * contacts table, then pages through downloadAllContacts until more is 0 or less, broadcasting
     * RECEIVED_MESSAGE_UPDATE_CONTACTS between pages. If a page throws, the table keeps only the
     * contacts loaded so far.
     */
    public void loadSettingsFromServer() throws AuthenticationRequiredException,APIException,HttpException {
        Log.v("YakChat","Called loadSettingsFromServer");
        
        if(!AuthenticationUtils.isLoggedIn())
            throw new AuthenticationRequiredException();

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        String userName = AuthenticationUtils.getLoggedinUserName();
        int more = 0;

        // replace the local contacts with all contacts from the Yak server
        DBHelper dbh = DBHelper.getInstance(mContext);
        dbh.getWritableDatabase().execSQL("DELETE FROM contacts");

        do
        {
            // more starts at 0, so the first page request already carries an FQ record with 0, and
            // each later request carries the value the previous page returned.
            more = downloadAllContacts(login, authToken,ApplicationUtils.getDeviceId(mContext), userName, more);

            if (more > 0)
            {
                // The activity instance is used only in the log line.
                ContactsActivity ca = ContactsActivity.getInstance();
                Log.v("YakChat",this.getClass().getSimpleName() + " Loading more contacts..."+ca);
                Intent ih = new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS");
                mContext.sendBroadcast(ih);

            }

        } while (more > 0);

        Log.v("YakChat","Done loadSettingsFromServer");

    }


    /**
     * One page of a type-G download. Each CU record becomes a new Contact row built from its
     * fields when getContactByYID finds no contact with that id, passed without trimming; existing
     * rows are left as they are. It returns the FQ more value, or 0 when the reply has none or
     * holds only its MT.
     */
    public int downloadAllContacts(String login, String password, String device_id, String userName, int more) throws APIException, HttpException {
        
    	int result = 0;

        YA_Record ya = new YA_Record(login, password, device_id);
        ya.setRecFormat("D");
        ya.setTransType("G");
        ya.setName(userName);

        Transaction tr = new Transaction();
        tr.addRecord(ya);

        if(more != -1)
        {
            FQ_Record fq = new FQ_Record();
            fq.setRecFormat("D");
            fq.setMore(more);
            fq.setTransType("R");
            tr.addRecord(fq);
        }

        // send the transaction
        TransactionResult r;
        try {
            r = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Vector<Record> vr = r.getRecords();


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (!(vr.firstElement() instanceof MT_Record) || ((MT_Record) vr.firstElement()).getIntRecCount() != 1) {
            ContactPeer fp = new ContactPeer(mContext);
            while (vr.firstElement() instanceof CU_Record) {
                CU_Record cup = (CU_Record) vr.firstElement();
                if (fp.getContactByYID(cup.getYakID()) == null) {
                        fp.insert(new Contact(
                                cup.getContactName(), cup.getYakID(), cup.getLastLogin(),
                                cup.getProfilePic(), cup.getStatusText(), cup.getStatus(),
                                cup.getBlocked(), 0, cup.getUserID()));

                }
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"CU:"+ cup);
                vr.remove(cup);
            }

            if (vr.firstElement() instanceof FQ_Record) {
                FQ_Record fqp = (FQ_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"FQ:"+ fqp.getMore());
                result = fqp.getIntMore();
                vr.remove(fqp);
            }
        }

        return result;
    }


    /**
     * One page of a type-F download, used by sendSyncMessage. Every CC record goes to
     * ContactPeer.addContact with auto-sync fixed at 1, whatever the preference says. It returns
     * the FQ more value, or 0.
     */
    public int downloadContacts(String login, String password, String device_id, String userName, int more) throws APIException, HttpException {
        Log.v("SendContacts","downloadContacts From Server...(Transaction F)");
        
        int result = 0;

        YA_Record ya = new YA_Record(login, password, device_id);
        ya.setRecFormat("D");
        ya.setTransType("F");
        ya.setName(userName);

        Transaction tr = new Transaction();
        tr.addRecord(ya);
        if(more != -1)
        {
            FQ_Record fq = new FQ_Record();
            fq.setRecFormat("D");
            fq.setMore(more);
            fq.setTransType("R");
            tr.addRecord(fq);
        }

        // send the transaction
        TransactionResult r;
        try {
            r = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Vector<Record> vr = r.getRecords();

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        if (!(vr.firstElement() instanceof MT_Record) || ((MT_Record) vr.firstElement()).getIntRecCount() != 1) {
            ContactPeer fp = new ContactPeer(mContext);
            while (vr.firstElement() instanceof CC_Record) {
                CC_Record ccp = (CC_Record) vr.firstElement();
                fp.addContact(ccp,1, false);
                vr.remove(ccp);
            }

            if (vr.firstElement() instanceof FQ_Record) {
                FQ_Record fqp = (FQ_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"FQ:"+ fqp.getMore());
                result = fqp.getIntMore();
                vr.remove(fqp);
            }
        }

        return result;
    }


    /**
     * Fetches one page of messages over the caller's socket and stores it. The reply is consumed
     * as FL (type), CI (chat SID), CM (members), ME (message parts) and FQ. Unknown members become
     * contacts. The session is found by SID, then by member ids, or created, and its participants
     * are reset. Text parts are joined into one message, media parts are stored and downloaded,
     * and receipts mark the chat read by the sender. It returns the positive FQ more value, 0
     * after a page with messages, or -1.
     */
    public int downloadMessage(String login, String password, String device_id, String userName, String transType, boolean sticky, Socket altSock, InputStream altIS, OutputStream altOS) throws APIException, HttpException, AuthenticationRequiredException {
        Log.v("YakChat","Method downloadMessages transtype: "+transType);
    	int result=-1;
        String fileName = null;
        Message message=null;
        ArrayList<Contact> participants=new ArrayList<Contact>();
        boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
        Media mediaMessage=null;

        YA_Record ya = new YA_Record(login, password, device_id);
        ya.setRecFormat("D");
        ya.setTransType(transType);
        ya.setName(userName);

        Transaction tr = new Transaction();
        tr.addRecord(ya);


        TransactionResult result1;
        try {
            // Sticky mode: the request reuses altIS and altOS, and the socket stays open for the
            // next page.
            result1 = sendRequest(tr, true, altSock, altIS, altOS);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result1.getRecords();

        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            
            // Unlike the other handlers, the parsed code, or 0 when absent, is included in the
            // exception message.
            int errCode = 0;
            if (er.getFailCode() != null && er.getFailCode() != "") {

                errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: "+errCode);
        }

        if (vr.lastElement() instanceof MT_Record && ((MT_Record) vr.lastElement()).getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }

        // When the reply's first record is an MT with count 1, the page holds no message data and
        // result stays -1.
        if (!(vr.firstElement() instanceof MT_Record) || ((MT_Record) vr.firstElement()).getIntRecCount() != 1) {
            int messageType=0;
        	if (vr.firstElement() instanceof FL_Record) {
                FL_Record   flp = (FL_Record) vr.firstElement();
                messageType = flp.getMessageType();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"FL:"+ flp.toString());
                vr.remove(flp);

            }

            // Stays empty when no CI record leads this part of the reply. The session lookup below
            // then depends on the member ids.
            String chatSID="";
            if (vr.firstElement() instanceof CI_Record) {
                CI_Record cip = (CI_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"CI:"+ cip.toString());
                chatSID=cip.getText().trim();
                vr.remove(cip);
            }
            Log.v("YakChat", this.getClass().getSimpleName()
                    + " ChatSession:"+ chatSID);

            ContactPeer fp = new ContactPeer(mContext);
            ArrayList<Integer> participantsIds=new ArrayList<Integer>();
            String userYakId = AuthenticationUtils.getAuthenticationContext().userYakId;
            // The authToken field of the authentication context holds the user id that is compared
            // with the user's own CM entry below. The password field is the token sent in YA
            // records.
            String userUserId = AuthenticationUtils.getAuthenticationContext().authToken;
            Boolean createFriend = false;
            while (vr.firstElement() instanceof CM_Record) {
	                CM_Record cmp = (CM_Record) vr.firstElement();
	                Log.v("YakChat", this.getClass().getSimpleName()
	                        +" downloadMessage -> CM:" + cmp.toString());
	
	                String friendYakID=cmp.getYakID().trim();
	                // Here the comparison with the user's own Yak id ignores case, unlike the
	                // exact match in sendMessage.
	                if(userYakId.toLowerCase().equals(friendYakID.toLowerCase())==false){
	                	Log.d("YakChat","Checking to see if we need to add this friend: " + cmp.getYakID());
	                	// This block checks to see if we need to add this friend, than add it
	                	Contact c = fp.getContactByYID(friendYakID);
	                	if(c==null) {
	                		Log.d("YakChat","This friend does not exist in our list" + cmp.getYakID());
	                		// createFriend is never reset inside the loop. Once an unknown member
	                		// appears with auto-sync on, every later member in the same reply is
	                		// also passed to UserActions.addFriend.
	                		if(syncContactsPref)
	                			createFriend = true;
	                        c = fp.addContact(cmp, syncContactsPref?1:0,false);
	                    } 
	                	participants.add(c);
	                	participantsIds.add(c.getId());
	                	
	                	if(createFriend == true) {
		                	UserActions.addFriend(friendYakID, cmp.getName().trim(),String.valueOf(c.getId()),mContext);
		                }
	                	
	                } else { // This block checks to see if our own user id changed on the server

	                	String myUserId = cmp.getUserID().trim();
                		Log.d("YakChat","Making sure the servers idea of the UserID is the same as ours! (" + myUserId+ ") vs (" + userUserId + ")");
	                	// When the server reports a different user id for the user's own CM entry,
	                	// the auth_token preference is overwritten with the server's value.
	                	if(myUserId.compareTo(userUserId)!=0) {
		                	// reset
		                	Log.d("YakChat", "Resetting our version of our own userID - somehow it's changed to " + myUserId);
		                	yakSharedPreferences.setString("prefs", "auth_token", myUserId);
	                	}
                	}
                	
                vr.remove(cmp);
            }

            ChatSession cs;

            DataManager dataManager = new DataManager(mContext);
            MessagePeer messagePeer = new MessagePeer(mContext);

            // Lookup order is by SID, then by the set of member ids, and a session is created
            // under the received SID only when both fail. A session that is found replaces chatSID
            // with its stored SID, so later writes use that one.
            cs= ((MyApplication)mContext.getApplicationContext()).getChatSessionBySID(chatSID);
            Log.d("YakChat","Got this from getChatSessionBySID:"+cs);

            if(cs==null) {
                cs=((MyApplication)mContext.getApplicationContext()).getChatSessionByUsers(participantsIds);
                Log.d("YakChat","None found, so calling getChatSessionByUsers got:"+cs);
            }
            if(cs==null) {
            	Log.d("YakChat","Chat session still not found, looking again at getChatSessionBySID");
            	dataManager.createChatSID(chatSID);
                Log.v("YakChat","Create chatSession in YakServerClient:  Created ChatSession:"+chatSID);
            } else {
            	chatSID=cs.getSId();
            	Log.v("YakChat","Existing chatSession in YakServerClient:  Created ChatSession:"+chatSID);
            }
            
            dataManager.setChatSIDParticipants(chatSID,participants);

            // Read again after createChatSID and setChatSIDParticipants, so cs refers to the
            // stored session, including one just created.
            cs= ((MyApplication)mContext.getApplicationContext()).getChatSessionBySID(chatSID);
            cs.setParticipants(participants);
            
            byte[] completeMessage=new byte[0];
            String senderId="-1";
            ME_Record mep = null;
            while (vr.firstElement() instanceof ME_Record) {
                mep = (ME_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"ME:"+  mep.toString());

		        // Handled separately for each ME record. Receipts update the sender's downloaded
		        // state in the session. Text and system parts are appended as raw bytes for a
		        // single insert after the loop. All other types insert one message per record.
		        if(messageType==ProtocolConstants.MESSAGE_TYPE_RECEIPT) {
		                // read receipt
		                ContactPeer cpeer = new ContactPeer(mContext);
		                Contact sender= cpeer.getContactByYID(mep.getSenderId());
		                // The timestamp is trimmed. Nothing happens when the sender's Yak id
		                // matches no stored contact.
		                if(cs!=null && mep!=null && cpeer!=null && sender!=null) cs.setChatDownloaded(mContext,sender.getId(),mep.getTimeStamp().trim());
		        }  else if(messageType==ProtocolConstants.MESSAGE_TYPE_NORMAL || messageType==ProtocolConstants.MESSAGE_TYPE_SYSTEM_OR_SERVER) {
                    // text messages are concatenated from all ME records
                    completeMessage=concat(completeMessage,mep.getText());
                    // The sender of the last text part is the one stored with the joined message.
                    senderId=mep.getSenderId();
		        } else {
		                message = dataManager.insertMessage(cs.getId(), new String(mep.getText()),mep.getSenderId(),messageType);

		                if(messageType==ProtocolConstants.MESSAGE_TYPE_PHOTO 
		                        ||  messageType==ProtocolConstants.MESSAGE_TYPE_VIDEO
		                        ||  messageType==ProtocolConstants.MESSAGE_TYPE_AUDIO
		                        ||  messageType==ProtocolConstants.MESSAGE_TYPE_LOCATION) {
		                    // media messages
		                    String  mediaFileName=message.getText().trim();
		                    // The message text is split on ';' and its first field is stored as
		                    // the media entry, marked as not downloaded. For example, the text
		                    // "abc;def" stores media "abc".
		                    String[] tmp=mediaFileName.split(";");
		                    mediaMessage=dataManager.insertMedia(message.getId(),tmp[0],"",MediaConstants.MEDIA_NOT_DOWNLOADED);
		
		                    // Location messages are checked by that first field and other media by
		                    // the whole text. A name that resolves outside the download folder is
		                    // logged and not downloaded, while its message and media rows stay.
		                    String mediaName = (messageType == ProtocolConstants.MESSAGE_TYPE_LOCATION) ? tmp[0] : message.getText().trim();
		                    if (!isInDownloadFolder(mediaName)) {
		                        Log.w("YakChat", "Media file name outside download folder: " + mediaName);
		                    } else switch(messageType) {
		                        case ProtocolConstants.MESSAGE_TYPE_PHOTO:
		                            try {
		                                fileName=message.getText().trim()+".jpg";
		                                // Each media type queues its file under its own extension
		                                // and then loops until FilesDownloader no longer lists it,
		                                // so this thread is held for the whole download.
		                                FilesDownloader.queueDownload(fileName);
		                                FilesDownloader.processQueue(TextUtils.getChatPhotoRequest(message.getText().trim(),mContext.getApplicationContext()),message.getText().trim()+".jpg",mContext,mediaMessage);
		                                // Wait until the download is complete
		                                while(FilesDownloader.hasDownload(message.getText().trim()+".jpg"))
		                                    ;
		                            } catch (MalformedURLException e) {
		                                e.printStackTrace();
		                            } catch (IOException e) {
		                                e.printStackTrace();
		                            }
		                            break;
		                        case ProtocolConstants.MESSAGE_TYPE_VIDEO:
		                            try {
		                                fileName=message.getText().trim()+".3gp";
		                                FilesDownloader.queueDownload(fileName);
		                                FilesDownloader.processQueue(TextUtils.getChatVideoRequest(message.getText().trim(),mContext.getApplicationContext()),message.getText().trim()+".3gp",mContext,mediaMessage);
		                                // Wait until the download is complete
		                                while(FilesDownloader.hasDownload(message.getText().trim()+".3gp"))
		                                    ;
		                            } catch (MalformedURLException e1) {
		                                e1.printStackTrace();
		                            } catch (IOException e1) {
		                                e1.printStackTrace();
		                            }
		                            break;
		                        case ProtocolConstants.MESSAGE_TYPE_AUDIO:
		                            try {
		                                fileName=message.getText().trim()+".3pg";
		                                FilesDownloader.queueDownload(fileName);
		                                FilesDownloader.processQueue(TextUtils.getChatAudioRequest(message.getText().trim(),mContext.getApplicationContext()),message.getText().trim()+".3pg",mContext,mediaMessage);
		                                // Wait until the download is complete
		                                while(FilesDownloader.hasDownload(message.getText().trim()+".3pg"))
		                                    ;
		                            } catch (MalformedURLException e) {
		                                e.printStackTrace();
		                            } catch (IOException e) {
		                                e.printStackTrace();
		                            }
		
		                            break;
		                        case ProtocolConstants.MESSAGE_TYPE_LOCATION:
		                            try {
		                                fileName=tmp[0]+".jpg";
		                                FilesDownloader.queueDownload(fileName);
		                                FilesDownloader.processQueue(TextUtils
		                                        .getChatLocationRequest(message.getText().trim(), mContext.getApplicationContext()),
		                                        tmp[0] + ".jpg", mContext, mediaMessage);
		                                // Wait until the download is complete
		                                while(FilesDownloader.hasDownload(tmp[0]+".jpg"))
		                                    ;
		                            } catch (MalformedURLException e) {
		                                e.printStackTrace();
		                            } catch (IOException e) {
		                                e.printStackTrace();
		                            }
		                            break;
		                    }
		                }
		        }

                // A leaving-chat message has already been stored as a message above. It also
                // removes the sender from the chat when the sender is a stored contact.
                if(messageType==ProtocolConstants.MESSAGE_TYPE_LEAVING_CHAT) {
                	switch(messageType) {
                    	case ProtocolConstants.MESSAGE_TYPE_LEAVING_CHAT:
                    		// the sender left the chat
                    		ChatSessionsPeer csp = new ChatSessionsPeer(mContext);
                            ContactPeer cp = new ContactPeer(mContext);
                            int senderFriendID = cp.getIdByYakId(mep.getSenderId().trim());
                            if(senderFriendID>0) csp.deleteFriendInChat(csp.getChatIdByCID(chatSID.trim()), senderFriendID);
                            break;
                	}
                }
                
                // Any ME record sets result to 0; a positive FQ value later replaces it.
                result=0;
                vr.remove(mep);
            }
            // The joined bytes are decoded as UTF-8 only after all ME parts are collected, so a
            // multi-byte char split across two records decodes as one. Above MAX_MESSAGES_IN_CHAT
            // the first message is updated in place instead of a row being added.
            if(cs!=null && (messageType==ProtocolConstants.MESSAGE_TYPE_NORMAL || messageType==ProtocolConstants.MESSAGE_TYPE_SYSTEM_OR_SERVER) ) {
                try {
                    if(messagePeer.getCountMessages(cs.getId())>Constants.MAX_MESSAGES_IN_CHAT){
                        dataManager.updateFirstMessage(cs.getId(), new String(completeMessage, "UTF8"), senderId, messageType);
                    } else {
                        dataManager.insertMessage(cs.getId(), new String(completeMessage, "UTF8"), senderId, messageType);
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            // FQ Record processing
            if (vr.firstElement() instanceof FQ_Record) {
                FQ_Record fqp = (FQ_Record) vr.firstElement();
                Log.v("YakChat", this.getClass().getSimpleName()
                        +"FQ:"+ fqp.getMore());
                // Only a positive more replaces result; 0 or a negative value leaves the 0 or -1
                // already set.
                int more=fqp.getIntMore();
                if(more>0)result=more;
                vr.remove(fqp);
            }

            // Different notifications depending on the type of message that was received.
            if((mep!=null && result<=0 )
                    || (mep!=null && result==1 
                                  && (messageType==ProtocolConstants.MESSAGE_TYPE_AUDIO || messageType==ProtocolConstants.MESSAGE_TYPE_VIDEO || messageType==ProtocolConstants.MESSAGE_TYPE_PHOTO || messageType==ProtocolConstants.MESSAGE_TYPE_LOCATION))) {
				// Reached when the page had ME records and either nothing more is pending, or
				// exactly one more is pending for a media type. In the second case the new-message
				// tone below is held back.
				Message msg = cs.getLastMessageInChat(mContext, "timestamp DESC");
				
				NotificationMgr nm = new NotificationMgr();
				
                if((messageType==ProtocolConstants.MESSAGE_TYPE_AUDIO || messageType==ProtocolConstants.MESSAGE_TYPE_VIDEO || messageType==ProtocolConstants.MESSAGE_TYPE_PHOTO || messageType==ProtocolConstants.MESSAGE_TYPE_LOCATION) && mediaMessage != null) {

                    if(ApplicationUtils.isApplicationOnTop(mContext) && result != 1){
                        nm.doTone(mContext, "NewMessRingtonePref");
                    }

	                // A video or audio file under 102400 bytes is marked broken. File.length
	                // returns 0 for a missing file, so a download that produced no file is marked
	                // broken too.
	                File f =new File(Environment.getExternalStorageDirectory()+"/download/yakchat/"+fileName);
	                if (f.length()<10240*10&&(messageType==ProtocolConstants.MESSAGE_TYPE_VIDEO||messageType==ProtocolConstants.MESSAGE_TYPE_AUDIO)){
	                    message.setIsbroken(1);
	                    message.update(mContext);
	                }

                    mediaMessage.setDownloaded(MediaConstants.MEDIA_DOWNLOADED);
                    mediaMessage.update(mContext);
                }

                // A receipt marks the latest message in the chat as receipted and read, but only
                // when read receipts are enabled and the message was not yet receipted. The
                // receipt tone then plays if the app is in the foreground.
                if(messageType==ProtocolConstants.MESSAGE_TYPE_RECEIPT) {
                    if( yakSharedPreferences.getBoolean("prefs", "ReadReceiptsCheckBoxPref",false) == true){
                        if(msg.getIsreceipt() == ProtocolConstants.CHAT_MESSAGE_NOT_RECEIPT){
                            msg.setIsreceipt(ProtocolConstants.CHAT_MESSAGE_RECEIPT);
                            msg.setIsread(ProtocolConstants.CHAT_MESSAGE_WAS_READ);
                            msg.update(mContext);
                            if(ApplicationUtils.isApplicationOnTop(mContext)){
                                nm.doTone(mContext, "ReceiptRingtonePref");
                            }
                        }
                    }
                } else {
                	if(mediaMessage == null && ApplicationUtils.isApplicationOnTop(mContext)){
                        nm.doTone(mContext, "NewMessRingtonePref");
                    }
                	
                    // The media checks above run again in this branch, so a media page marks the
                    // broken flag and the downloaded state a second time.
                    if(mediaMessage!=null){
		                File f =new File(Environment.getExternalStorageDirectory()+"/download/yakchat/"+fileName);
		                if (f.length()<10240*10&&(messageType==ProtocolConstants.MESSAGE_TYPE_VIDEO||messageType==ProtocolConstants.MESSAGE_TYPE_AUDIO)){
		                    message.setIsbroken(1);
		                    message.update(mContext);
		                }
		                
	                    mediaMessage.setDownloaded(MediaConstants.MEDIA_DOWNLOADED);
	                    mediaMessage.update(mContext);
                    }
                }
            }
        }
        
        return result;
    }


    /**
     * Resolves the download folder and the name to canonical paths, and accepts the name only when
     * it lands strictly inside the folder. For example, "abc" passes and "../abc" fails. A name
     * that resolves to the folder itself also fails, because a separator is required after the
     * base path. Any IOException while resolving counts as outside.
     */
    private static boolean isInDownloadFolder(String name) {
        try {
            File base = new File(Environment.getExternalStorageDirectory() + "/download/yakchat/").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a new array holding A's bytes followed by B's, for example {1,2} and {3} give
     * {1,2,3}. downloadMessage uses it to join ME texts in arrival order.
     */
    private byte[] concat(byte[] A, byte[] B) {
       int aLen = A.length;
       int bLen = B.length;
       byte[] C= new byte[aLen+bLen];
       System.arraycopy(A, 0, C, 0, A.length);
       System.arraycopy(B, 0, C, A.length, B.length);  
       return C;
    }

    /**
     * Sends a type-X YA record with an AD record holding the push registration id. Success changes
     * nothing locally. sendSyncMessage also attaches the same kind of AD record to each of its
     * poll pages.
     */
    public void sendPushIdToServer(String pushId) 
    throws AuthenticationRequiredException,
    APIException, HttpException {

        Log.d("YakChat", "In sendPushIdToServer");

        if(!AuthenticationUtils.isLoggedIn()) {
            Log.d("YakChat", "Bailing because of no login.");
            throw new AuthenticationRequiredException();
        }

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        AuthenticationUtils.getLoggedinUserName();
        Log.d("YakChat", "Sending PUSH ID to server.");
        Transaction tr = new Transaction();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        ya.setTransType("X");

        AD_Record ad = new AD_Record();
        ad.setRecFormat("D");

        ad.setToken(pushId);

        tr.addRecord(ya);
        tr.addRecord(ad);


        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();

        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }

        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

    }

    /**
     * Sends a bare type-D YA record for the logged-in user. Local data and the login state are not
     * changed here.
     */
    public void deleteMyIdFromServer() 
    throws AuthenticationRequiredException, APIException, HttpException {
        Log.d("YakChat", "deleteMyIdFromServer: Into DELETE Yak USER");

        if(!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        AuthenticationUtils.getLoggedinUserName();

        Transaction tr = new Transaction();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        ya.setTransType("D");
        tr.addRecord(ya);

        // send the transaction
        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }

        Vector<Record> vr = result.getRecords();

        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();

            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

    }


    /**
     * Sends a type-B YA record with a YC record for the friend, carrying its id, its status and a
     * blocked flag derived from doBlockFriend. It returns the whole reply vector, trailing MT
     * included, for the caller to inspect. A null doBlockFriend throws NullPointerException when
     * it is unboxed.
     */
    public Vector<Record> doBlockFriend(String friendYakId, String friendYakName, String friendId, String friendStatus, Boolean doBlockFriend)
            throws AuthenticationRequiredException,APIException,HttpException {
        if(!AuthenticationUtils.isLoggedIn()) {
            throw new AuthenticationRequiredException();
        }

        String login = AuthenticationUtils.getAuthenticationContext().userYakId;
        String authToken = AuthenticationUtils.getAuthenticationContext().password;
        AuthenticationUtils.getLoggedinUserName();

        Transaction tr = new Transaction();

        YA_Record ya = new YA_Record(login, authToken, ApplicationUtils.getDeviceId(mContext));
        ya.setRecFormat("D");

        ya.setTransType("B");
        YC_Record yc = new YC_Record(friendYakId,friendYakName);

        yc.setRecFormat("D"); 
        yc.setBlocked(doBlockFriend.booleanValue() ? "N" : "Y");
        yc.setContactID(friendId);
        yc.setStatus(friendStatus);

        tr.addRecord(ya);
        tr.addRecord(yc);

        // send the transaction
        TransactionResult result;
        try {
            result = sendRequest(tr, false, null, null, null);
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new APIException("IOException "+e.getMessage());
        }
        Vector<Record> vr = result.getRecords();

        if (!(vr.lastElement() instanceof MT_Record)) {
            throw new APIException("Not last MT Record ");
        }
        MT_Record mt = (MT_Record) vr.lastElement();
        if (mt.getIntRecCount() == vr.size() - 1) {
            throw new APIException("Response size incorrect");
        }


        if (vr.firstElement() instanceof ER_Record) {
            ER_Record er = (ER_Record) vr.firstElement();
            if (er.getFailCode() != null && er.getFailCode() != "") {

                int errCode = TextUtils.toInteger(er.getFailCode());
                Intent ih = new Intent("SERVER_ERROR");
                ih.putExtra("SERVER_ERROR", errCode);
                mContext.sendBroadcast(ih);
            }
            throw new APIException("ERROR NO: ");
        }

        return vr;
    }

}
