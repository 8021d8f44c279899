/*
 * Signals an incoming event with a vibration and a sound, chosen by a preference key the caller
 * passes in. doTone first vibrates whenever the vibration preference allows it, whatever the
 * ringer mode. It plays sound only in normal ringer mode and only when the sound preference is on.
 * One MediaPlayer is kept for the life of the object and reused by each call. Its completion
 * listener and the error handlers reset it to the idle state, because setDataSource is only
 * accepted in that state.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class NotificationMgr {

   /**
    * This player is shared by every doTone call, so a sound that is still playing holds the player
    * until its completion listener resets it.
    */
   private final MediaPlayer mp = new MediaPlayer();
   private Vibrator vibrator;

   public void doTone(Context context, String toneConstant) {

      if (yakSharedPreferences.getBoolean("prefs", "VibrationCheckBoxPref", true) && (toneConstant != "MessSentRingtonePref")) {
         vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
         Log.d("YakChat", "Calling a VIBRATE");
         // Vibrates for 500 ms. Both preference lookups default to true when the key is not
         // stored.
         vibrator.vibrate(500);
      }

      AudioManager am;
      am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      switch (am.getRingerMode()) {
         case AudioManager.RINGER_MODE_NORMAL:

            // The listener is set again on each call; it replaces the previous one instead of
            // adding another.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mp) {
                  while (mp.isLooping())
                  {
                     try {
                        Thread.sleep(50);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
                  mp.stop();
                  mp.reset();
               }
            });

            // Uses the system default sound as the fallback, trying the notification, alarm and
            // ringtone defaults in that order; the first non-null one is kept.
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
               // alert is null, using backup
               alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
               if (alert == null) {
                  // alert backup is null, using 2nd backup
                  alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
               }
            }

            // The preference named by toneConstant holds a user-chosen ringtone URI string; when
            // it is null, the default alert URI is used instead.
            String ringtone = yakSharedPreferences.getString("prefs", toneConstant, null);
            Log.d("YakChat", "Got a ringtone of:" + ringtone);

            if (yakSharedPreferences.getBoolean("prefs", "SoundCheckBoxPref", true)) {
               try {
                  Log.d("YakChat", "Optional alert is: " + alert);
                  mp.setDataSource(context, ringtone == null ? alert : Uri.parse(ringtone));

                  mp.prepare();
                  mp.start();

                  try {
                     // Blocks the calling thread for 500 ms after playback starts.
                     Thread.sleep(500);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }

               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                  // Resets the player to idle so that the next call can set a new data source.
                  mp.reset();
               } catch (IllegalStateException e) {
                  e.printStackTrace();
               } catch (IOException e) {
                  e.printStackTrace();
                  mp.reset();
               }
            }
            break;
         // Silent and vibrate modes play no sound; any vibration was already handled above.
         case AudioManager.RINGER_MODE_SILENT:
            break;
         case AudioManager.RINGER_MODE_VIBRATE:
            break;
      }
   }

}
