package com.lordetra.android.yakchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.yakactivity.yakListActivity;
import com.lordetra.android.yakchat.MainActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.adapter.ChatSessionsAdapter;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.settings.BrowserPrefActivity;
import com.lordetra.android.yakchat.settings.PasscodeActivity;
import com.lordetra.android.yakchat.ui.DoubleClickProtectionOnClickListener;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.MessageHelper;
import com.lordetra.android.yakchat.utils.ProgressBarMgr;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.io.File;
import java.util.ArrayList;

public class ChatSessionsActivity extends yakListActivity {

	public static final int HELP_ID = Menu.FIRST;
	
	private ArrayList<ChatSession> arr;
	private ListView lv;
	private ToolbarManager toolBarManager;
	private ChatSessionsAdapter chatSessionsAdapter = null;
        private Intent iPasscodePref;
        private ChatSessionsActivity chatSessionActivity;
	private String TAG = ChatSessionsActivity.class.getSimpleName();
        private Context  mContext;
	private Context context;
	private boolean progressDialogDismissed = true;
        private MainActivity activity;
	private  Activity mActivity;
        private static final String PREFS_NAME = "InviteDialogPref";
        private boolean inviteDialogWasShown;

	/**
	 * name of the wallpaper file in the app's files directory
	 */
	private final String wallpaperFilename = "wallpaper.jpg";
        private int totalUnreadMessages = 0;
        private ProgressBarMgr progressBar = null;
        private boolean refreshUnreadMessagesRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.tab_chat_sessions);
        mContext = getBaseContext();
        context=getParent();
        activity=(MainActivity) getParent();
        chatSessionActivity=this;
	    mActivity = this;

        Log.v("YakChat",getClass().getSimpleName()+"-- ON CREATE --");
        lv = getListView();
        iPasscodePref = new Intent(this,PasscodeActivity.class);
        iPasscodePref.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toolBarManager = new ToolbarManager(getParent());
        lv.setOnItemClickListener(listItemClickListener);
        lv.setOnItemLongClickListener(listItemLongClickListener);
	}

    @Override
    public void onPause() {
        super.onPause();
        ApplicationUtils.unregisterReceiverQuietly(this, mReceiver);
        System.gc();
    }

    @Override
    public void onResume() {
    super.onResume();
        registerReceiver(mReceiver,new IntentFilter("RECEIVED_COUNTERS_ACTION"));

            String s = yakSharedPreferences.getString("prefs",
                    "PasscodePassedPref",
                    "no");

        if(s.equals("no")){
            startYakActivity(iPasscodePref);
        }
        Thread backGroundThread =new Thread(backgroundRunnable);
        backGroundThread.start();

	    inviteDialogWasShown=yakSharedPreferences.getBoolean(PREFS_NAME, "inviteDialogWasShown", false);

	    if(!inviteDialogWasShown &&
        	AuthenticationUtils.isLoggedIn()){
		    showInviteDialog(this);
        	yakSharedPreferences.setBoolean(PREFS_NAME, "inviteDialogWasShown", true);
        }

		if(AuthenticationUtils.isLoggedIn()) {
	    	refreshUnreadMessages(false);
		}
		System.gc();
    }


	public void showInviteDialog(Context context){


		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutDialogGroupEdit = inflater.inflate(R.layout.invite_dialog, (ViewGroup) findViewById(R.id.once_inviting_dialog));

		final Dialog invitingDialog = new Dialog(context);
		invitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		invitingDialog.setContentView(layoutDialogGroupEdit);

		TextView tv = (TextView) invitingDialog.findViewById(R.id.invite_title);
		tv.setText(R.string.invite_dialog_title);
		tv = (TextView) invitingDialog.findViewById(R.id.invite_message);
		tv.setText(R.string.invite_dialog_message);

		View btn = invitingDialog.findViewById(R.id.ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				invitingDialog.dismiss();
			}
		});

		invitingDialog.show();
	}

	public void refreshUnreadMessages(final boolean downloadFromServer) {
            Log.d("YakChat", "in refreshUnreadMessages");
            new Thread(new Runnable() {
            public void run() {
               Log.d("YakChat", "Refresh run thread started....");
               Message msg = new Message();
               Bundle bundle = new Bundle();

               //section to refresh messages from server
               if (downloadFromServer) {
                   // display to the screen that we are refreshing messages...give a progress bar.
                   Looper.prepare();

                   final ProgressBarMgr refreshProgressBar = new ProgressBarMgr(context, activity);
                   runOnUiThread(new Runnable() {
                       public void run() {
                           refreshProgressBar.startProgress("Refreshing. Please Wait ...");
                           refreshProgressBar.setProgress(50);

                       }
                   });

                   Log.d("YakChat", "Refresh, calling sendDownloadMessageRequest....");
                   UserActions.sendDownloadMessageRequestWrapper(mContext);
                   Log.d("YakChat", "Refresh, done calling sendDownloadMessageRequest....");

                   runOnUiThread(new Runnable() {
                       public void run() {
                           refreshProgressBar.setProgress(100);
                           refreshProgressBar.stopProgress();
                           refreshUnreadMessagesRunning = false;
                       }
                   });
              }

            Log.d("YakChat", "Refreshing UnreadMessages");
            ChatSessionsPeer csp = new ChatSessionsPeer(mContext);
            ArrayList<ChatSession> array = csp.getAllChatSessionsArray();

            chatSessionsAdapter =
                    new ChatSessionsAdapter(mContext,
                            context, chatSessionActivity, R.layout.chat_session_item, array, mActivity);

            totalUnreadMessages = csp.getCountUnreadMessages();

                Log.d("YakChat", "Posting a message to the UI Handler.");
                bundle.clear();
                bundle.putString("REBUILD_LIST", "");
                msg.setData(bundle);
                handlerRefreshUnreadMessagesUI.sendMessage(msg);
                Log.d("YakChat", "DONE Posting a message to the UI Handler.");
            }
                }).start();
            System.gc();


    }

    // rebuilds the list and the unread counter on the UI thread
    public Handler handlerRefreshUnreadMessagesUI =     new Handler() {
            @Override
               public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                Log.d("YakChat", "in handlerRefreshUnreadMessagesUI: " + bundle);

                String rebuildList = bundle.getString("REBUILD_LIST");

                if (null != rebuildList) {
                   initToolbarMain();
                    setListAdapter(chatSessionsAdapter);

                    if (totalUnreadMessages > 0) {
                        activity.tabTextNewMessages.setVisibility(View.VISIBLE);
                        activity.tabTextNewMessages.setText(String.valueOf(totalUnreadMessages));
                    } else {
                        activity.tabTextNewMessages.setVisibility(View.INVISIBLE);
                        activity.tabTextNewMessages.setText("");
                    }
                }
            }
			};

    private void initToolbarMain() {

        toolBarManager.checkToolbar();

        // refresh button
      	toolBarManager.addRightCommandButton(R.drawable.refresh_button_54_54, new DoubleClickProtectionOnClickListener() {

      		public void doClickAction(View v) {
      			if (refreshUnreadMessagesRunning == false) {
                        refreshUnreadMessagesRunning = true;

      			    refreshUnreadMessages(true);
                    }
      		}

      	});

        // add button
        toolBarManager.addLeftCommandButton(R.drawable.add_chat_button, new DoubleClickProtectionOnClickListener() {



          		public void doClickAction(View v) {
               			MessageHelper.newMessage(mContext, new ArrayList<Integer>());                        
           		}

        });


        toolBarManager.allCommandButtonsAdded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi =getMenuInflater();
    	mi.inflate(R.menu.chat_menu, menu);
    	return true;
    }

	  
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        if (item.getItemId()==R.id.help){
                Intent helpIntent = new Intent(this, BrowserPrefActivity.class);
                helpIntent.putExtra("url", "http://www.messenger.example/androidfaq.html");
                startYakActivity(helpIntent);
        	
	        }  else if (item.getItemId()==R.id.yak_community){
	        	if (ApplicationUtils.isOnline(getApplicationContext())){
					startBrowserActivity(
							"http://community.messenger.example/settings/login"+
							"/login/"+AuthenticationUtils.getAuthenticationContext().userYakId+
							"/password/"+AuthenticationUtils.getAuthenticationContext().password
					);
		
                } else {
	        		 new AlertDialog.Builder(this)
                    .setTitle("Please connect to a network")        	                  
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w)
                        {
			    	
			    }
                    }).show();
                }
        	
	        }
	        return true;
	 }
	 
	 
	private void startBrowserActivity(String url){
		Intent browserIntent = new Intent(this, BrowserPrefActivity.class);
                                 				browserIntent.putExtra("url", url);
                                                 startYakActivity(browserIntent);
							
}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
     public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Log.v("YakChat","Tap on chat!");
                Intent i = new Intent(mContext, ChatActivity.class);
                          i.putExtra("chatSID", ((MyApplication)getApplicationContext()).getChatSessionById(((int)id)).getSId());
                            startYakActivity(i);
                    Log.v("YakChat",getClass().getSimpleName()+" Chat  send id:"+id);
                }
    };

	AdapterView.OnItemLongClickListener listItemLongClickListener = new AdapterView.OnItemLongClickListener() {
         @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
      final String[] items = getResources().getStringArray(R.array.chatSessLtouchArray);
      //get chat_session name
      TextView ts = (TextView)v.findViewById(R.id.textnames);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle("Chat with "+ts.getText().toString()).setItems(items,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int item) {

                      switch (item) {
                          case Constants.DELETE_FROM_CHATLIST:
                              new Thread(new Runnable() {
                                  public void run() {
                                      ChatSessionsPeer csp = new ChatSessionsPeer(mContext);
                                      ChatSession cs = csp.getChatById(null, ((int) id));
                                      csp.delete(((int) id));
                                      yakSharedPreferences.clearValue("CHAT_SAVE",cs.getSId());
                                      refreshUnreadMessages(false);
                                      Intent changeCounterNewMessagesIntent=
                                              new Intent("CHANGE_COUNTER_NEW_MESSAGES_ACTION");
                                      mContext.sendBroadcast(changeCounterNewMessagesIntent);

                                  }
                               }).start();
                              break;
                      }

                  }
              });

        AlertDialog alert = builder.create();
        alert.show();
        Log.v("YakChat",getClass().getSimpleName()+" Long Click:"+id);
         return true;
          }
        };

    Runnable backgroundRunnable = new Runnable() {
        public void run() {
            final LinearLayout chatLayout = (LinearLayout) findViewById(R.id.chat_session_layout);

            if (yakSharedPreferences.getBoolean("prefs", "BlackBackgroundChekBoxPref", false)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        chatLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        lv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    }
                });

            }

            final File file = new File(getFilesDir(), wallpaperFilename);
            if (file.exists()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        chatLayout.setBackgroundDrawable(Drawable.createFromPath(file.getPath()));

                    }
                });
            } else {
                // a wallpaper cleared in the settings leaves the list
                runOnUiThread(new Runnable() {
                    public void run() {
                        chatLayout.setBackgroundDrawable(null);
                    }
                });
            }
        }
    };

    /**
     * Broadcast receiver to make GUI and DB changes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("RECEIVED_COUNTERS_ACTION".equals(intent.getAction())) {
                    Log.v("YakChat",getClass().getSimpleName()+" MessagesReceiver onReceive:" + intent.getExtras());
	                refreshUnreadMessages(false);
                }
            }
        }
    };

	public Context getContext(){
		return this;
	}
 
	public synchronized boolean isProgressDialogDismissed() {
		return progressDialogDismissed;
	}

	public synchronized void setProgressDialogDismissed(boolean progressDialogDismissed) {
		this.progressDialogDismissed = progressDialogDismissed;
	}

    @Override
    protected void onDestroy()   {
        super.onDestroy();
    }
}
