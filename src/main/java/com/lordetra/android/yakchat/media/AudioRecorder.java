/*
 * Wraps one MediaRecorder that records from the microphone into the file from
 * MediaFunctions.getAudioFile. start must come before stop, and because stop releases the
 * recorder, each instance records only once.
 */
package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

       final MediaRecorder recorder = new MediaRecorder();
       final File file;

       public AudioRecorder(Context context) {
           file = MediaFunctions.getAudioFile(context);
       }
      

       /**
        * Starts a new recording.
        * @throws IOException Thrown when external storage is not mounted.
        */
       public void start() throws IOException {
       		String state = Environment.getExternalStorageState();
       		// Storage is checked first, so an unmounted card fails with its state in the message
       		// before the recorder is touched.
       		if(!state.equals(Environment.MEDIA_MOUNTED))  {
       			throw new IOException("SD Card is not mounted.  It is " + state + ".");
       		}

               recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
               // Output is MPEG-4 with AMR narrowband audio.
               recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
               recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
               recorder.setOutputFile(file.toString());
               recorder.prepare();
               recorder.start();
       }
      

       /**
        * Stops a recording that has been previously started.
        */
       public void stop() {
               recorder.stop();
               recorder.release();
       }
}
