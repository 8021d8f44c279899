/*
 * Gathers the app's shared constant values in one place: intent action strings, bundle, handler
 * and preference keys, handler result codes, activity and dialog request codes, timing intervals
 * and size limits. It holds no logic. Other classes read the fields directly, so a changed string
 * key changes which saved preference or passed extra is found, and a changed code must still
 * differ from the codes it is compared against.
 */
package com.lordetra.android.yakchat.utils;

public final class Constants {
  
  public static final int MIN_FREE_SPACE_MB = 10;
  
  public static final String CD_CARD_EJECT_ACTION = "android.intent.action.MEDIA_EJECT";

  public static final String CD_CARD_UNMOUNTED_ACTION = "";
      
  public final static int MESSAGE_MAX_LENGTH = 2000;
  

  /**
   * Named booleans let call sites read as words instead of a bare true or false; each pair is
   * simply the two boolean values.
   */
  public static final boolean NEED_WAIT_FOR_ACTION = true;
  public static final boolean NOT_WAIT_FOR_ACTION = false;

  public static final int WAITING_FOR_ACTION_INTERVAL = 100;
  

  
  public static final boolean PROGRESS_DIALOG_DISMISSED = true;
  public static final boolean PROGRESS_DIALOG_NOT_DISMISSED = false;

  /**
   * Keys for extras placed in a Bundle; sender and receiver must use the same constant, since a
   * changed value simply becomes a missing key on the other side.
   */
  public final static String BUNDLE_KEY_MAP_LOCATION = "bk_map_location";
  public final static String BUNDLE_KEY_ACTION_TO_DO_AFTER_LOGIN = "bkatodoal";
  
  public static final String BUNDLE_KEY_VALIDATION_MESSAGE = "bk_bta_validation_msg";
  public static final String BUNDLE_KEY_STATUS_MESSAGE = "bk_bta_status_msg";
  public static final String BUNDLE_KEY_YAK_CONTACT_ID = "bk_yak_contact_id";
  public static final String BUNDLE_KEY_YAK_CONTACT_NAME = "bk_yak_contact_name";
  public static final String BUNDLE_KEY_NOTIFCATIONS_USER_ID = "bk_nuserid";
  public final static String BUNDLE_KEY_PATH_MEDIA_FILE = "bk_path_media_file"; 
  public static final String BUNDLE_KEY_STATE = "_state_";
  
  public final static String KEY_HANDLER_MESSAGE_EXCEPTION_DETAILS = "exception_details_msg";
  public final static String KEY_HANDLER_REQUEST_RESULT = "kr";
  /**
   * The six handler codes (200, 409, 410, 401, 403, 406) are all distinct, so each can be its own
   * case when a handler switches on the value.
   */
  public static final int HANDLER_MESSAGE_POST_SUCCESS = 200;
  
  public static final int HANDLER_MESSAGE_POST_AUTHORIZATION_EXCEPTION = 409;
  public static final int HANDLER_MESSAGE_POST_UNKNOWN_SERVER_EXCEPTION = 410; 
  
  public static final int HANDLER_MESSAGE_POST_NETWORK_PROBLEM = 401;
  public static final int HANDLER_MESSAGE_POST_AUTHENTICATION_REQUIRED_EXCEPTION = 403;
  public static final int HANDLER_MESSAGE_POST_UNKNOWN_FAILURE = 406; // Unknown failure
  
  public static final String LOG_TAG = "YakChat";
  public static final boolean Debug = true;


  public final static int SORT_BY_NAME = 0;
  public final static int SORT_BY_LASTACCESS = 1;
  public final static int SORT_BY_YAKID = 2;
  
  /**
   * Capture codes run 1 to 4, selection codes 1100 to 1300 and account or friend flows 8000 to
   * 8003, kept in separate ranges so one result handler can tell them apart.
   */
  public static final int TAKE_PHOTO_CODE = 1;
  public static final int TAKE_VIDEO_CODE = 2;
  public static final int TAKE_AUDIO_CODE = 3;
  public static final int TAKE_MAP_CODE = 4;
  
  public static final int   VALIDATION_DIALOG = 1001;
  public static final int   STATUS_DIALOG = 1002;
  public static final int Server_Under_Maintence = 9999;
  public final static String SERVER_ERROR = "SERVER_ERROR";
  
  public final static int MESSAGES_NOT_DOWNLOADED = 0;
  public final static int MESSAGES_DOWNLOADED = 1; 
  
  /**
   * DELETE_FROM_CHATLIST and RENAME_CONTACT both equal 0, so the value alone cannot distinguish
   * those two actions; the contact actions run 0 to 2.
   */
  public final static int DELETE_FROM_CHATLIST = 0;
  public final static int RENAME_CONTACT = 0;
  public final static int DELETE_CONTACT = 1;
  public final static int BLOCK_CONTACT = 2;
  
  public final static String RECEIVED_MESSAGES_ACTION = "RECEIVED_COUNTERS_ACTION";
  public final static String UPDATE_LIST_ACTION = "UPDATE_LIST_ACTION";
  /**
   * Each phrase begins with a space, so the text placed before it needs no trailing space of its
   * own.
   */
  public final static String RECEIVED_RECEIPT_INDICATOR = " has read your message.";
  public final static String RECEIVED_RECEIPT_INDICATOR_AUDIO= " has sent you an audio clip.";
  public final static String RECEIVED_RECEIPT_INDICATOR_LOCATION= " has sent you a location update.";
  public final static String RECEIVED_RECEIPT_INDICATOR_MEDIA = " has sent you a movie clip.";
  public final static String RECEIVED_RECEIPT_INDICATOR_PHOTO = " has sent you a photo.";
  public static final String CHANGE_COUNTER_NEW_MESSAGES_ACTION = "CHANGE_COUNTER_NEW_MESSAGES_ACTION";
  
  public final static String BLOCK_CONTACT_TEXT = "Block contact";
  public final static String UN_BLOCK_CONTACT_TEXT = "Unblock contact";
  public static final String PULL_MESSAGES_FROM_SERVER = "pull_messages_from_server";
  
  public static final String RECEIVED_MESSAGE_UPDATE_CONTACTS = "RECEIVED_MESSAGE_UPDATE_CONTACTS";
  
  public final static String KEY_CATEGORY_PREF = "cat_prefs";

  public static final int AUTO_UPDATE_REQUEST_CODE = 8003;
  
  public static final int REQUEST_CODE_AUTHENTICATE = 8000;
  public static final int REQUEST_CODE_CREATE_ACCOUNT = 8001;
  public static final int REQUEST_CODE_ADD_FRIEND = 8002;
  
  /**
   * Read as milliseconds, 3600000 is 60*60*1000, one hour, and 90000 is 90 seconds.
   */
  public static final long BACKGROUND_UPDATE_INTERVAL = 3600000L;
  public static final long FOREGROUND_UPDATE_INTERVAL = 90000L;
  
  public static final String C2DM_ACCOUNT = "push.sender@mail.example";
  /**
   * Preference keys; renaming any value leaves data saved under the old key unreachable through
   * the new one.
   */
  public final static String PREF_YAK_ID = "yak_id";
  public final static String PREF_NAME = "username";
  public final static String PREF_AUTH_TOKEN = "auth_token";
  
  public final static String PREF_EMAIL = "email";
  public final static String PREF_PASSWORD = "pwd";
  
  public final static String PREF_FINISH_LOGINACT = "finishLoginActAfterLogout";
  
  public final static String PREF_LAST_USED_YAK_PORT = "last_used_yak_port";
  
  public static final String ENVIRONMENT_PROPERTY_APPLICATION_URL_BASE = "APPLICATION_URL_BASE";
  

  public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 1100;
  public static final int SELECT_VIDEO_ACTIVITY_REQUEST_CODE = 1200;
  public static final int SELECT_AUDIO_ACTIVITY_REQUEST_CODE = 1300;
  
  public static final String KEY_PREF = "prefs";
  
  public final static String PREF_ACCOUNT_READY = "acc_ready";
  
  public static final String SCHEME_HTTP = "http";
  
  public static final int MAX_PROGRESS = 100;
  public static final int TIME_STEP = 1000;
  
  /**
   * Unlike the other fields, this string is not final, so any code can reassign it at run time.
   */
  public static String bannedS="\";`',&%\\/#";

  public static final String APPLICATION_SETTINGS_PREFERENCES = "app_prefs";

  /**
   * A count of messages per chat, separate from MESSAGE_MAX_LENGTH, which limits a single message
   * to 2000.
   */
  public static final int MAX_MESSAGES_IN_CHAT = 600;

  public static final String APP_ID = "YOUR_APP_ID";

}
