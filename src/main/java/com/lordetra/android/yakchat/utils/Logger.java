/*
 * Wraps android.util.Log so that each call first asks Log.isLoggable for its tag and level, and
 * builds or sends the message only when that check passes. Varargs methods join their parts with
 * single spaces under the app tag, while the String overloads take an explicit tag and message. By
 * default isLoggable passes from INFO upward, so debug and verbose output appears only after the
 * tag's level is lowered.
 */
package com.lordetra.android.yakchat.utils;

import android.util.Log;

public class Logger {

    private static final String DELIMITER = " ";

    /**
     * Logs the message parts joined by spaces at debug level
     * 
     * @param messageParts
     */
    public static void debug(Object... messageParts) {
        // The level check comes before buildString, so the parts are not joined or converted when
        // the level is off.
        if (Log.isLoggable(Constants.LOG_TAG, Log.DEBUG)) {
            
            Log.d(Constants.LOG_TAG, buildString(DELIMITER, messageParts));
        }
    }

    public static void i(Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.INFO)) {
            
            Log.i(Constants.LOG_TAG, buildString(DELIMITER, messageParts));
        }
    }
    
    /**
     * The Throwable is passed to Log, which appends its stack trace after the joined message.
     */
    public static void i(Throwable e, Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.INFO)) {
            
            Log.i(Constants.LOG_TAG, buildString(DELIMITER, messageParts), e);
        }
    }
    
    public static void e(Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.ERROR)) {
            
            Log.e(Constants.LOG_TAG, buildString(DELIMITER, messageParts));
        }
    }
    
    public static void e(Throwable e, Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.ERROR)) {
            
            Log.e(Constants.LOG_TAG, buildString(DELIMITER, messageParts), e);
        }
    }
    
    public static void v(Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.VERBOSE)) {
            
            Log.v(Constants.LOG_TAG, buildString(DELIMITER, messageParts));
        }
    }
    
    public static void w(Object... messageParts) {
        if (Log.isLoggable(Constants.LOG_TAG, Log.WARN)) {
            
            Log.w(Constants.LOG_TAG, buildString(DELIMITER, messageParts));
        }
    }
    
    public static void w(Throwable e, Object... messageParts) {
      if (Log.isLoggable(Constants.LOG_TAG, Log.WARN)) {
          
          Log.w(Constants.LOG_TAG, buildString(DELIMITER, messageParts), e);
      }
  }
    
    /**
     * Explicit-tag variant that logs the message as given, with no joining.
     */
    public static void d(String tag, String message) {
    	if (Log.isLoggable(tag, Log.DEBUG)) {
    		Log.d(tag, message);
    	}
    }
    
    /**
     * Delegates with the app tag, so it obeys the same DEBUG check.
     */
    public static void d(String message) {
      Logger.d(Constants.LOG_TAG, message);
    }
    
    public static void i(String tag, String message) {
    	if (Log.isLoggable(tag, Log.INFO)) {
    		Log.i(tag, message);
    	}
    }
    
    public static void e(String tag, String message) {
    	if (Log.isLoggable(tag, Log.ERROR)) {
    		Log.e(tag, message);
    	}
    }
    
    public static void e(String tag, String message, Throwable t) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, t);
        }
    }
    
    public static void v(String tag, String message) {
    	if (Log.isLoggable(tag, Log.VERBOSE)) {
    		Log.v(tag, message);
    	}
    }
    
    public static void w(String tag, String message) {
    	if (Log.isLoggable(tag, Log.WARN)) {
    		Log.w(tag, message);
    	}
    }
    
    public static final String buildString(String delimiter, Object... concatenatedParts) {
        // The first pass presizes the builder by counting one delimiter per part plus each
        // non-null part's toString length; that count is only a capacity hint, so the builder
        // grows if it is short.
        int stringLength = delimiter.length() * concatenatedParts.length;
        for (int i = 0; i < concatenatedParts.length; i++) {
            if (concatenatedParts[i] != null) {
                stringLength += concatenatedParts[i].toString().length();
            }
        }
        
        StringBuilder sb = new StringBuilder(stringLength);
        for (int i = 0; i < concatenatedParts.length; i++) {
            Object current = concatenatedParts[i];

            // A delimiter goes before every part except the first, and a null part appends as the
            // text null; for example, ("a", null, 7) gives "a null 7". An empty array gives an
            // empty string.
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(current);
        }
        return sb.toString();
    }
}
