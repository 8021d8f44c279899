/*
 * Lists stored chat media in a ListView and lets the user filter it by photo, video or audio, open
 * an item in a viewer activity, or delete it after a confirmation dialog. One cursor field,
 * mCursor, backs both the adapter and the click handlers. Every reload path (setAdapterToList,
 * filterDataByType, onResume) closes the previous cursor through the MediaPeer in mp before it
 * queries a new one. The received-only shared preference chooses between the received-media
 * queries and the queries over all media. A worker thread reads the background settings and
 * wallpaper file, then posts the view changes back to the UI thread.
 */
package com.lordetra.android.yakchat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.adapter.MediaAdapter;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.media.AudioItemActivity;
import com.lordetra.android.yakchat.media.PhotoItemActivity;
import com.lordetra.android.yakchat.media.VideoItemActivity;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.io.File;

public class MediaActivity extends yakActivity {
	
	/**
	 * Holds the current filter, either all_media or the type passed to filterDataByType; onResume
	 * runs the query that matches it, so a filter chosen before the screen is hidden is applied
	 * again on return.
	 */
	private int showMediaType;
	  ListView mediaList; 
	  private MediaPeer mp;
	  AlertDialog.Builder builderDelete;
	    private Context mContext;
	    /**
	     * Both the adapter and the item click listeners read from this cursor, and clicks look up
	     * rows by list position. It must therefore always be the cursor that the current adapter
	     * was built on.
	     */
	    private Cursor mCursor;
	    private ToolbarManager toolBarManager;
	    private MediaAdapter media_adapter;
	    
	    /**
	     * Name of the optional background image, looked up in the app's private files directory by
	     * the background runnable.
	     */
	    private final String wallpaperFilename = "wallpaper.jpg";
		/**
		 * Value compared with the filter type to pick the unfiltered queries instead of the
		 * by-type queries.
		 */
		private final int all_media = 11;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 int screenWidth= getResources().getDisplayMetrics().widthPixels;
		 int screenHeight = getResources().getDisplayMetrics().heightPixels;
		    Math.min(screenWidth, screenHeight);
		    
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		 
		setContentView(R.layout.tab_media);
		 
		 // Starts unfiltered; the list is first filled by onResume, which the platform runs after
		 // onCreate.
		 showMediaType = all_media;
		 Button allMediaBtn = (Button) findViewById(R.id.allMedia);
		 Button photosBtn = (Button) findViewById(R.id.photosMedia);
		 Button moviesBtn = (Button) findViewById(R.id.moviesMedia);
		 Button audioBtn = (Button) findViewById(R.id.audioMedia);
		 
		 mediaList = (ListView) findViewById(R.id.medialist);
		 mediaList.setCacheColorHint(0);
		 mContext = this.getBaseContext();
		 	
		 // Runs the file and preference checks off the UI thread. The runnable does not touch mp,
		 // so starting it before mp is assigned is fine.
		 Thread backGroundThread = new Thread(backgroundRunnable);
			backGroundThread.start();
	    
		 
		 // Built on the activity returned by getParent, which is the host activity when this
		 // screen runs embedded inside another one.
		 toolBarManager = new ToolbarManager(getParent());
		 // Must be set here, because onResume calls mp without a null check.
		 mp = new MediaPeer(mContext);
		   
		 
		 allMediaBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 filterDataByType(all_media);
			 }
		 });
		 
		 
		 photosBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 filterDataByType(ProtocolConstants.MESSAGE_TYPE_PHOTO);	
			 }
		 });
		 
		 moviesBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 filterDataByType(ProtocolConstants.MESSAGE_TYPE_VIDEO);
			 }
		 });
		 
		 audioBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 filterDataByType(ProtocolConstants.MESSAGE_TYPE_AUDIO);
			 }
		 });
		
		 mediaList.setOnItemClickListener(clickListener);
		 // One builder is reused for every long press; each press sets its message and buttons
		 // again before create is called.
		 builderDelete = new AlertDialog.Builder(this);			
		 mediaList.setOnItemLongClickListener(clickListenerDelete);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releases the current cursor once the list is no longer shown (a paused screen may still
		// be seen); onResume always runs a fresh query, so the list never reads from this closed
		// cursor.
		mp.closeConnection(mCursor);
	}
	
	
	Runnable backgroundRunnable=new Runnable(){
		@Override
		public void run() {
			
			// Only the lookup happens on this worker thread. Every change to the layout is posted
			// through runOnUiThread, since views may only be changed on the UI thread.
			final LinearLayout mediaLayout=(LinearLayout)findViewById(R.id.media_layout);
			
			
			 if(yakSharedPreferences.getBoolean("prefs", "BlackBackgroundChekBoxPref", false))
			 {
				 runOnUiThread(new Runnable() {
				        @Override
				        public void run() { mediaLayout.setBackgroundColor(Color.TRANSPARENT); }
				    });
			 }
	        
			 // Both changes are posted to the UI thread in order. When the wallpaper file exists,
			 // its drawable is applied after the transparent color and replaces it.
			 final File file = new File(getFilesDir(), wallpaperFilename);
	        if (file.exists()) 
	        {
	        	runOnUiThread(new Runnable() {
			        @Override
			        public void run() { mediaLayout.setBackgroundDrawable(Drawable.createFromPath(file.getPath())); }
			    });
	        }
			
		}
		
	};
	
	/**
	 * Reloads the list after a delete with the unfiltered queries, whatever showMediaType holds.
	 * The stored filter is not changed, so the next onResume applies it again.
	 */
	public void setAdapterToList(){
		Boolean showReceivedOnly = yakSharedPreferences.getBoolean("prefs", "ReciveMediaChekBoxPref", false);
		
		 if (mCursor != null)
			 if(mp != null)
				 mp.closeConnection(mCursor);
		 	
		// The old cursor is closed through the previous MediaPeer before mp is replaced with a
		// fresh one.
		mp = new MediaPeer(mContext);
		
		if(showReceivedOnly){
			mCursor = mp.getAllReceivedMediaWithoutType(ProtocolConstants.MESSAGE_TYPE_LOCATION);
		}
		else{
			mCursor = mp.getAllMediaWithoutType(ProtocolConstants.MESSAGE_TYPE_LOCATION);
		}
	
		    startManagingCursor(mCursor);
			
		    media_adapter = new MediaAdapter(mContext, mCursor);
			
		    mediaList.setAdapter(media_adapter);
			media_adapter.notifyDataSetChanged();
	}
	
	private void filterDataByType(int type){
		
		// Stored before querying, so that onResume rebuilds this same filter.
		showMediaType = type;
		
		Boolean showReceivedOnly = yakSharedPreferences.getBoolean("prefs", "ReciveMediaChekBoxPref", false);
		
		if(mp == null){
			mp = new MediaPeer(mContext);
		}
		 
		 // The all filter with received-only set uses getAllReceivedMedia, not the type-8
		 // exclusion that setAdapterToList and the unfiltered case use.
		 if(type == all_media){
			  
			 if (mCursor != null)
				 mp.closeConnection(mCursor);
			 
			 if(showReceivedOnly){
				 mCursor = mp.getAllReceivedMedia();
			 }
			 else{
				 mCursor = mp.getAllMediaWithoutType(ProtocolConstants.MESSAGE_TYPE_LOCATION);
			 }
				 
		}else{
			
			if (mCursor != null)
				 mp.closeConnection(mCursor);

			 if(showReceivedOnly){
				 mCursor = mp.getAllReceivedMediaByType(type);
			 }
			 else{
				 mCursor = mp.getAllMediaByType(type);
			 }
			 
		}
		 
   
		 startManagingCursor(mCursor);
			
		  
		  // With zero rows, the adapter is removed and a toast is shown instead of an empty list.
		  // showMediaType still keeps the chosen type.
		  if(mCursor.getCount() == 0){
			  mediaList.setAdapter(null);
			  mediaList.setVisibility(1);
			  Toast.makeText(mContext, "List is clear", Toast.LENGTH_LONG).show();
		  }
		  else{
			
			  media_adapter = new MediaAdapter(mContext, mCursor);
				
			  mediaList.setAdapter(media_adapter);
			  media_adapter.notifyDataSetChanged();
		  }
		
	}
	
	
	AdapterView.OnItemClickListener clickListener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			 // The adapter is built directly on mCursor, so list position n is cursor row n.
			 mCursor.moveToPosition(position);

			 String type_s = mCursor.getString(mCursor.getColumnIndex("type"));
			 // The type column is read as a string and converted. Types other than photo, video
			 // and audio match no case, and the click does nothing.
			 int type = TextUtils.toInteger(type_s);
			
			 
			 switch (type) {
			 
				 case ProtocolConstants.MESSAGE_TYPE_PHOTO:
					 String path_photo = mCursor.getString(mCursor.getColumnIndex("file"));
					 
					 Intent intent = new Intent(mContext, PhotoItemActivity.class);
					 
					 
					 // All three viewers receive the file path under the same extra key.
					 intent.putExtra("bk_path_media_file", path_photo);
					 startYakActivity(intent);
				 break;
				 case ProtocolConstants.MESSAGE_TYPE_VIDEO:
					 String path_video = mCursor.getString(mCursor.getColumnIndex("file"));
					 
					 Intent intent_video = new Intent(mContext, VideoItemActivity.class);
					 
					 
					 intent_video.putExtra("bk_path_media_file", path_video);
					 startYakActivity(intent_video);
				 break;
				 case ProtocolConstants.MESSAGE_TYPE_AUDIO:
					 String path_audio = mCursor.getString(mCursor.getColumnIndex("file"));
					 
					 Intent intent_audio = new Intent(mContext, AudioItemActivity.class);
					 
					 
					 intent_audio.putExtra("bk_path_media_file", path_audio);
					 startYakActivity(intent_audio);
					 
				 break;
			}
			
			
		
		}
		
	};
	
    AdapterView.OnItemLongClickListener clickListenerDelete =  new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long itemId) {
			
					// itemId is the adapter's row id for the pressed item. It is final so the Yes
					// listener can still use it after this method returns, and it is narrowed to
					// int for delete.
					builderDelete.setMessage("Are you sure you want to delete?")
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
					        	   // After the delete, setAdapterToList closes the old cursor and
					        	   // runs the query again, so the removed row disappears from the
					        	   // list.
					        	   mp = new MediaPeer(mContext);			
					        	   mp.delete((int)itemId);
							       setAdapterToList();
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builderDelete.create();
					alert.show();
			
			// Returning true consumes the long press, so no ordinary item click is fired for it as
			// well.
			return true;
		}
		
		
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		Boolean showReceivedOnly = yakSharedPreferences.getBoolean("prefs", "ReciveMediaChekBoxPref", false);		
        Log.d("YakChat", "onResume caaaaaaaaaaaaaaaaaaleeeeeeeeeed");
        // Follows the same branches as filterDataByType, driven by the stored showMediaType, but
        // without the empty-list toast.
        if(showMediaType == all_media){
        	
        	if (mCursor != null){
   			 mp.closeConnection(mCursor);
        	}
   		 
        	if(showReceivedOnly){
        		mCursor = mp.getAllReceivedMedia();
        	}
        	else{
        		mCursor = mp.getAllMediaWithoutType(ProtocolConstants.MESSAGE_TYPE_LOCATION);
        	}
   			 
   		}else{
   			if (mCursor != null)
   				 mp.closeConnection(mCursor);
   			

   			 if(showReceivedOnly){
   				 mCursor = mp.getAllReceivedMediaByType(showMediaType);
   			 }
   			 else{
   				 mCursor = mp.getAllMediaByType(showMediaType);
   			 }
   		}
        startManagingCursor(mCursor);

        // The adapter is rebuilt on every resume because onStop closed the cursor the previous
        // adapter used.
        media_adapter = new MediaAdapter(mContext, mCursor);
        
        mediaList.setAdapter(media_adapter);
	
        initToolbarMain();

		
		((MyApplication)mContext.getApplicationContext()).setNotificationFinished();
		System.gc();
	}
	
	
	@Override
    protected void onDestroy() {
	    if (mp != null) {
	    	
	    	// Removes the cursor from the activity's managed cursors before it is closed here.
	    	stopManagingCursor(mCursor);
	    	
	    	mp.closeConnection(mCursor);
	    }
	    
	    super.onDestroy();
	    System.gc();
	}
	
	/**
	 * Re-runs the toolbar check on every resume through the ToolbarManager created in onCreate.
	 */
	private void initToolbarMain(){
		
		toolBarManager.checkToolbar();
		
	}
	
	
	// Managed cursors are only used on platforms below API 11
	@Override
    public void startManagingCursor(Cursor c) {
		// Build.VERSION.SDK is the API level as a string, so below 11 the cursor is handed to the
		// platform to manage; from 11 on it is left unmanaged and is closed through
		// closeConnection in onStop, when the list is reloaded, and in onDestroy.
		if(TextUtils.toInteger(Build.VERSION.SDK)<11)
			super.startManagingCursor(c); 
    }

}
