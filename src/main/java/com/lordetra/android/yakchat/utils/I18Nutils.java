/*
 * Formats dates for display in three ways: a fixed yyyy-MM-dd HH:mm:ss pattern, the device
 * locale's short date, or a relative phrase. The relative phrase is chosen from the minute gap
 * between a date and the current system time, and it falls back to an absolute date once the gap
 * reaches four days.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;

import com.lordetra.android.yakchat.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class I18Nutils {

  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  
  public static long MILLISECS_PER_MIN = 60*1000;

  /**
   * Returns date2 minus date1 in whole minutes, truncated toward zero. Each instant is shifted by
   * the default zone's offset at that moment, so a daylight-saving change between the two is
   * counted; for example, 10:00:00 and 10:05:59 in one zone give 5.
   */
  public static long getDateDiffMins(Date date1, Date date2) {

    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(date1);

    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(date2);

    // Get the represented date in milliseconds    
    long millis1 = cal2.getTimeInMillis()+ cal2.getTimeZone().getOffset(cal2.getTimeInMillis());
    long millis2 = cal1.getTimeInMillis()+ cal1.getTimeZone().getOffset(cal1.getTimeInMillis());
    
    long diff = millis1-millis2;
    
    // Calculate difference in minutes
    return diff / MILLISECS_PER_MIN;
}
  
  private static String getVerbalizedDiff(Date date1, Date date2, Context context, DateFormat defaultDateFormat) {
    long diff = getDateDiffMins(date1, date2);

    // A gap of 0 or 1 minute, or any negative gap such as a future date, gives the one-minute
    // text. A gap of 150 reaches the hours branch with nHours 2, a gap of 3000 gives nDays 2, and
    // 5760 or more gives an absolute date.
    if (diff < 2) {
      return context.getString(R.string.verbalized_date_1_min);
    } else if (diff < 60) {
      return context.getString(R.string.verbalized_date_n_mins, diff); 
    } else if (diff < 119) {
      return context.getString(R.string.verbalized_date_1_hour);
    } else if (diff < 24*60) {
      long nHours = diff / 60;
      return context.getString(R.string.verbalized_date_n_hours, nHours);
    } else if (diff < 2*24*60) {
      return context.getString(R.string.verbalized_date_yesterday);
    } else if (diff < 4*24*60) {
      long nDays = diff / (24*60);
      return context.getString(R.string.verbalized_date_n_days,nDays);
    } else if (defaultDateFormat == null) {
      return formatDateShort(date1, context);
    } else {
      return defaultDateFormat.format(date1);
    }
  }
  
  /**
   * Converts date/time to verbalized string for recent events according to
   * current locale settings and system time.
   * 
   * @param date
   * @param context
   * @return
   */
  public static String getVerbalizedDate(Date date, Context context) {
    
    // Uses the device's locale short date format for dates four or more days old.
    return getVerbalizedDate(date, context, android.text.format.DateFormat.getDateFormat(context));
  }
  
  public static String getVerbalizedDate(Date date, Context context, DateFormat defaultDateFormat) {
    
    Date systemTime = new Date(System.currentTimeMillis());
    
    return getVerbalizedDiff(date, systemTime, context, defaultDateFormat);
  }

  public static String formatDateShort(Date date, Context context) {
    
    // A null date gives an empty string instead of throwing.
    if (date == null) {
      return "";
    }
    
    DateFormat df = android.text.format.DateFormat.getDateFormat(context);
    
    return df.format(date);
    
  }

  public static String formatDateMedium(Date date) {
    
    if (date == null) {
      return "";
    }
    
    // The pattern was built at class load with the default locale and time zone.
    return TIME_FORMAT.format(date);
  }
}
