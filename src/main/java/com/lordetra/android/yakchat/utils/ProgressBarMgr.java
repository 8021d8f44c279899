/*
 * Shows a progress bar in place of an activity's title bar and moves it forward from a background
 * thread. startProgress hides the title layout, shows the bar layout and starts a thread that
 * sends a Handler message every Constants.TIME_STEP ms. Each message adds one to mProgress and
 * updates the bar on the Handler's thread. stopProgress restores the title and sets the progress
 * to Constants.MAX_PROGRESS, which also ends the thread's loop.
 */
package com.lordetra.android.yakchat.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;

public class ProgressBarMgr {
   private int mProgress = 0;

   private ProgressBar mProgressBar;
   private TextView mActivityText;

   private Context mContext;

   private Activity mActivity;
   private LinearLayout mLayoutTitle;
   private LinearLayout mLayoutTitleBar;

   // Advances the progress bar by one step per second until it reaches 100
   private Runnable mThread = new Runnable() {
      public void run() {
         // The worker reads mProgress, but only handleMessage and setProgress write it, so the
         // loop ends after MAX_PROGRESS messages or as soon as stopProgress runs.
         while (mProgress < Constants.MAX_PROGRESS) {
            try {
               myHandle.sendMessage(myHandle.obtainMessage());
               Thread.sleep(Constants.TIME_STEP);
            } catch (Throwable t) {
            }
         }
      }

      // A Handler built with no arguments binds to the Looper of the thread that creates it. It is
      // created while ProgressBarMgr is constructed, so construction must run on a Looper thread
      // such as the main thread.
      Handler myHandle = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            mProgress += 1;
            mProgressBar.setProgress(mProgress);
         }
      };
   };

   public ProgressBarMgr(Context context, Activity activity) {

      mContext = context;
      mActivity = activity;

      // findViewById returns null unless the activity's content view, holding these ids, is
      // already set before this constructor runs.
      mLayoutTitle = (LinearLayout)mActivity.findViewById(R.id.layout_title);
      mLayoutTitleBar = (LinearLayout)mActivity.findViewById(R.id.layout_title_bar);
      mActivityText = (TextView)mActivity.findViewById(R.id.activity_text);
      mProgressBar = (ProgressBar)mActivity.findViewById(R.id.progressbar);
   }

   public int getProgress() {
      return mProgress;
   }

   public void setProgress(int nProgress) {
      mProgress = nProgress;
      mProgressBar.setProgress(mProgress);
   }

   public void setTitle(String title) {
      mActivityText.setText(title);
   }

   public void startProgress(String titleText) {
      mLayoutTitle.setVisibility(LinearLayout.GONE);
      mLayoutTitleBar.setVisibility(LinearLayout.VISIBLE);

      mActivityText.setText(titleText);

      // Each call starts a new thread, and mProgress is not reset here. After stopProgress the
      // loop exits at once unless setProgress(0) is called first; for example, with progress at
      // MAX_PROGRESS no message is sent.
      new Thread(mThread).start();
   }

   public void stopProgress() {
      mLayoutTitle.setVisibility(LinearLayout.VISIBLE);
      mLayoutTitleBar.setVisibility(LinearLayout.GONE);
      setProgress(Constants.MAX_PROGRESS);
   }
}
