/*
 * Collects shared codes for handler messages, record widths, chat message types and
 * read/sent/receipt flags, contact and media states, plus server endpoints. The nested
 * MessageTypeLocation parses a semicolon-separated location message into its parts. Because these
 * are interface constants, any implementing class can use them unqualified.
 */
package com.lordetra.android.yakchat.api.constants;

import com.lordetra.android.yakchat.utils.TextUtils;

import java.io.Serializable;

/**
 * Protocol/Network constant class
 * This class contains Protocol/Network constants. 
 */
public interface ProtocolConstants {
	public static final int MESSAGE_STATE_CHANGE 	= 1;
    public static final int MESSAGE_READ 			= 2;
    public static final int MESSAGE_WRITE 			= 3;
    public static final int MESSAGE_DEVICE_NAME 	= 4;
    public static final int MESSAGE_TOAST 			= 5;
    public static final int MESSAGE_NOT_SEND 		= 6;
    public static final int MESSAGE_REFRESH 		= 7;
    /**
     * This holds the same value 1 as MESSAGE_STATE_CHANGE, so a switch on these codes cannot
     * include both labels.
     */
    public static final int MESSAGE_MEDIA_BROKEN 	= 1;
    
    /**
     * These widths match those in RecordConstants.
     */
    public static final String RECORD_TERMINATOR	= "*";
    public static final int REC_TYPE_LENGTH			= 2;
    public static final int REC_FORMAT_LENGTH		= 1;
    public static final int REC_TERM_LENGTH			= 1;
    
    public static final String REC_TYPE_REQUEST		= "D";
    public static final String REC_TYPE_REQUEST_A	= "A";
    public static final String REC_TYPE_REPLAY		= "P";
    
	/**
	 *  Chat message types
	 */
    public static final int MESSAGE_TYPE_NORMAL             = 0;	
    public static final int MESSAGE_TYPE_ADD_TO_CHAT        = 1;	
    public static final int MESSAGE_TYPE_LEAVING_CHAT       = 2;	
    public static final int MESSAGE_TYPE_REJOINING_TO_CHAT  = 3;
    public static final int MESSAGE_TYPE_SYSTEM_OR_SERVER   = 4;
    public static final int MESSAGE_TYPE_PHOTO              = 5;
    public static final int MESSAGE_TYPE_VIDEO              = 6;
    public static final int MESSAGE_TYPE_AUDIO              = 7;
    public static final int MESSAGE_TYPE_LOCATION           = 8;
    public static final int MESSAGE_TYPE_RECEIPT            = 9;
    
	/**
	 * The sent flag is 1 for not sent and 0 for sent, the reverse of the receipt and read pairs
	 * below.
	 */
	public static final int CHAT_MESSAGE_NOT_SEND        = 1;	
	public static final int CHAT_MESSAGE_WAS_SEND        = 0;	
	
	public static final int CHAT_MESSAGE_NOT_RECEIPT     = 0;	
	public static final int CHAT_MESSAGE_RECEIPT         = 1;	
	
	public static final int CHAT_MESSAGE_NOT_READ        = 0;	
	public static final int CHAT_MESSAGE_WAS_READ        = 1;	

	/**
	 * RecordConstants also declares CONTACT_STATUS_ACTIVE, with the value "S". A class
	 * implementing both interfaces gets a compile error if it uses that name unqualified.
	 */
	public static final String CONTACT_STATUS_ACTIVE 	 		= "1",
							   CONTACT_STATUS_BLOCKED			= "2",
							   CONTACT_STATUS_NOT_ACTIVE		= "0",
							   CONTACT_BLOCKED                  = "Y",
							   CONTACT_NOT_BLOCKED              = "N";
	
	public static final int CONTACT_AUTOSYNC             = 1;	
	public static final int CONTACT_NOT_AUTOSYNC         = 0;	
	
	public static final int MEDIA_EXIST_ON_SERVER             = 1;	
	public static final int MEDIA_NOT_EXIST_ON_SERVER         = 0;	
	
	public static final String DEVICE_NAME = "device_name",
							CROPPED = "cropped",
							TOAST = "toast";

	public static final String YAK_SERVER_SOCK             = "sock.chatserver.example";
	public static final String YAK_SERVER_HTTP             = "web.chatserver.example";
	public static final String YAK_CHATSERVICE_SOCK        = "state.chatserver.example";
	public static final String YAK_PROTOCOL_VERSION        = "5.5";
	/**
	 * The socket server port range runs from 9040 to 9041 inclusive, with a separate port for the
	 * chat service.
	 */
	public static final int	   YAK_SERVER_PORT_MIN         = 9040,
							   YAK_SERVER_PORT_MAX         = 9041,
							   YAK_CHATSERVICE_PORT        = 9050,
							   SUCCESSFULL_HTTP_RESPONSE_CODE = 200;
	public static final int    SERVER_CONNECT_TIMEOUT      = 4000;
	/**
	 * The URL ends with "email=", so callers append the address to it.
	 */
	public static final String YAK_SERVER_HTTP_AVATAR      = "http://"+YAK_SERVER_HTTP+"/profile-download.php?email=";
	public static final String PROFILE_UPLOAD_URL          = "profile-upload";
	public static final String PHOTO_UPLOAD_URL            = "photo-upload";
	
	/**
	 * A class declared in an interface is implicitly public and static, so it can be built without
	 * any instance of the interface.
	 */
	public class MessageTypeLocation implements Serializable {
		private static final long serialVersionUID = 8427630987276222915L;
		
		public String locationMapImage;
		public String latitude;
		public String longitude;
		public int mapType;
		/**
		 * The text is expected as "image;latitude;longitude;mapType", for example
		 * "m.png;52.1;21.0;1". Fewer than four parts throws ArrayIndexOutOfBoundsException, and
		 * split drops trailing empty parts, so "m.png;52.1;21.0;" also throws. Parts beyond the
		 * fourth are ignored.
		 */
		public MessageTypeLocation(String text){
			String[] messageArray = text.split(";");
			this.locationMapImage = messageArray[0];
			this.latitude = messageArray[1];
			this.longitude = messageArray[2];
			this.mapType = TextUtils.toInteger(messageArray[3]); 
		}
		public String getLatitude(){
			return this.latitude;
		}
		public String getLongitude(){
			return this.longitude;
		}
		public int getMapType(){
			return this.mapType;
		}
	}
}
