/*
 * Builds the settings screen from a preference resource and wires each entry to an activity
 * intent, a click handler or a shared-preference change listener. onCreate binds the entries and
 * prepares the Facebook session objects, and onResume refreshes the push-registration row, the
 * passcode title and the toolbar. Watched preference changes go through onSharedPreferenceChanged,
 * which copies the value as a string into the app's own "prefs" store and then runs the matching
 * server call or keeps two photo checkboxes in step. A contact-picker result opens an invite
 * dialog for SMS or email. The sound picker lists system notification tones followed by bundled
 * raw tones in one list.
 */
package com.lordetra.android.yakchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.c2dm.C2DMessaging;
import com.lordetra.android.yakactivity.yakPreferenceActivity;
import com.lordetra.android.yakchat.MainActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.settings.BrowserPrefActivity;
import com.lordetra.android.yakchat.settings.MyDetailsActivity;
import com.lordetra.android.yakchat.settings.PasscodePrefActivity;
import com.lordetra.android.yakchat.settings.WallpaperActivity;
import com.lordetra.android.yakchat.share.facebook.BaseDialogListener;
import com.lordetra.android.yakchat.share.facebook.BaseRequestListener;
import com.lordetra.android.yakchat.share.facebook.SampleAuthListener;
import com.lordetra.android.yakchat.share.facebook.SampleLogoutListener;
import com.lordetra.android.yakchat.share.facebook.SessionEvents;
import com.lordetra.android.yakchat.share.facebook.SessionStore;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.ServerAnswerException;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android calls the listener for every key changed in the store behind these entries, not only the
 * two entries whose stores register it, so onSharedPreferenceChanged filters by key.
 */
public class SettingsActivity extends yakPreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Request code that onActivityResult answers; results with any other code fall through the
	 * switch and are ignored.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001; 
	/**
	 * Reused for the phone query and then the email query in onActivityResult, and closed after
	 * each one.
	 */
	private Cursor cursor;
	/**
	 * Application context, used for calls that outlive the screen such as push registration,
	 * UserActions and the chat-session peer.
	 */
	private Context mContext;
	/**
	 * The activity itself, needed to build dialogs because an AlertDialog must attach to an
	 * activity window.
	 */
	private Context actContext;
	private ToolbarManager toolBarManager;
	/**
	 * Last tone started as a preview from the sound picker.
	 */
	private Ringtone oldRingtoneInstance;
	/**
	 * Kept in a field so the invite buttons' listeners can dismiss the dialog they live in.
	 */
	private Dialog sendInviteDialog;
	
	/**
	 * Session object created in initFacebook and used by the share entry and by
	 * SampleDialogListener's follow-up request.
	 */
	private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		int fWidth, fHeight;
		DisplayMetrics p;
		p = getResources().getDisplayMetrics();
		fWidth = p.widthPixels;
		fHeight = p.heightPixels;
		Math.min(fWidth, fHeight);           
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// Every findPreference call below depends on a key declared in this resource; a missing
		// key returns null and the next call on it throws.
		addPreferencesFromResource(R.layout.settings);
		getListView().setBackgroundColor(Color.rgb(0, 0, 0));

		if ("YOUR_FACEBOOK_APP_ID" == null) {
            Util.showAlert(this, "Warning", "Facebook Applicaton ID must be " +
                    "specified before running this Application.");
        }
		// Must run before the FacebookShare listener can fire, because that listener uses
		// mFacebook and mAsyncRunner without a null check.
		this.initFacebook();
		
		// Both contexts are set here, before any listener or onResume can read them.
		mContext = this.getApplicationContext();
		actContext = this;		

		Preference MyDetailsPref = findPreference("MyDetailsPref");
		Intent MyDetailsIntent = new Intent(this, MyDetailsActivity.class);
		// An entry with an intent and no click listener starts that intent when tapped.
		MyDetailsPref.setIntent(MyDetailsIntent);
		
		Preference statusTextPref = findPreference("StatusEditTextPref");
		SharedPreferences statusTextSharePref = statusTextPref.getSharedPreferences();
		// Status edits come back through onSharedPreferenceChanged, which sends the new text to
		// the server.
		statusTextSharePref.registerOnSharedPreferenceChangeListener(this);
		
		// This entry gets no intent here; its click listener below attaches one at tap time.
		Preference IDSharePref = findPreference("IDSharePref"); 
	
		Preference FAQPref = findPreference("FAQPref");
	
		// Only attaches the browser intent; the page opens when the entry is tapped.
		startBrowserActivity(FAQPref, "http://www.messenger.example/androidfaq.html"); 
		
		Preference ShareVia = findPreference("SharePref");

		// Set the special intent for sharing content action
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// Read once at creation and captured by the share intent and the Facebook listener, so
		// both use the id current when the screen was built. The text is the invite string, a
		// space, then the id.
		String userYakId = AuthenticationUtils.getAuthenticationContext().userYakId;
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_textMes) + ' ' + userYakId);
		sendIntent.setType("text/plain");
		
		// Without a chooser, the system resolves ACTION_SEND itself among apps that accept plain
		// text.
		ShareVia.setIntent(sendIntent);
			
		Preference FacebookShare = findPreference("FacebookShare");

		// Opens the stream.publish dialog with the invite text and post details. Any exception
		// while opening it is only logged. When AutoFacebookLoginPref is off (default false), the
		// session is logged out right after the dialog is requested.
		FacebookShare.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				try {
					Bundle parameters = new Bundle();
					
					// The locale's toString form, for example "en_US".
					parameters.putString("locale", getBaseContext().getResources().getConfiguration().locale.toString());
					parameters.putString("message",getString(R.string.invite_textMes) + ' ' + userYakId);
					parameters.putString("picture", getString(R.string.facebook_post_picture));
					parameters.putString("name", getString(R.string.facebook_post_name));
					parameters.putString("link", getString(R.string.facebook_post_link));
					parameters.putString("description", getString(R.string.facebook_post_description));
					mFacebook.dialog(SettingsActivity.this, "stream.publish", parameters , new SampleDialogListener());

				} catch (Exception e) {
					Log.d("Facebook", "Error:"+e.getMessage());
				}

				boolean autoLogin = yakSharedPreferences.getBoolean("prefs", "AutoFacebookLoginPref",false);		
				if (!autoLogin ) {
					try {
						mFacebook.logout(SettingsActivity.this);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				// True tells the preference the click was handled, so no intent is started.
				return true;
			}
		});
				
		// When online, sets a browser intent built from the stored id and credentials. Because the
		// listener returns false, Preference then starts the intent it just received, so the page
		// opens on this same tap. When offline, only a notice dialog is shown.
		IDSharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if(ApplicationUtils.isOnline(actContext))
				{
				  startBrowserActivity(IDSharePref,"http://web.messenger.example/settings/login/login/"+
						AuthenticationUtils.getAuthenticationContext().userYakId+"/password/"+
						AuthenticationUtils.getAuthenticationContext().password);
				}
				else
				{
					new AlertDialog.Builder(actContext)
					 .setTitle("Please connect to a network")
					.setPositiveButton("Ok", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
					}).show();

				}
			 return false;
			}
		}) ;
		
		// Tapping opens the passcode screen; the entry's title is set in onResume from whether a
		// passcode is stored.
		Preference PasscodePref = findPreference("turnPasscodePref");
		Intent iPasscodePref = new Intent(this, PasscodePrefActivity.class);
		PasscodePref.setIntent(iPasscodePref);

		// hide last seen
		Preference HideLastSeenChekBoxPref = findPreference("HideLastSeenChekBoxPref");
		SharedPreferences HideLastSeenChekBoxSharePref = HideLastSeenChekBoxPref.getSharedPreferences();
		// Registers the same listener again; Android keeps one registration per listener and
		// store, so callbacks are not doubled.
		HideLastSeenChekBoxSharePref.registerOnSharedPreferenceChangeListener(this);
		
		Preference rejoinAllGroupChatsPref = findPreference("RejoinAllGroupChatsPref");
		// The listener rejoins chats locally and on the server and reports the outcome in a
		// dialog.
		rejoinAllGroupChatsPref.setOnPreferenceClickListener(rejoinAllGroupChatsListener);
		
		Preference newMessRingtonePref = findPreference("NewMessRingtonePref");
		// The four sound entries share one listener, which uses the tapped entry's key as the
		// storage key, so each entry keeps its own tone.
		newMessRingtonePref.setOnPreferenceClickListener(setSoundListener);
	
		Preference messSentRingtonePref = findPreference("MessSentRingtonePref");
		messSentRingtonePref.setOnPreferenceClickListener(setSoundListener);
		
		Preference notificationRingtonePref = findPreference("NotificationRingtonePref");
		notificationRingtonePref.setOnPreferenceClickListener(setSoundListener);
		
		Preference receiptRingtonePref = findPreference("ReceiptRingtonePref");
		receiptRingtonePref.setOnPreferenceClickListener(setSoundListener);
	
		Preference BackgroundWallpaper = findPreference("wallpaperPref");
		Intent BackgroundWallpaperIntent = new Intent(this, WallpaperActivity.class);
		BackgroundWallpaper.setIntent(BackgroundWallpaperIntent);
	
		 // getParent() returns the hosting activity when this screen is embedded in another, and
		 // null otherwise.
		 toolBarManager = new ToolbarManager(getParent());

	}       

	/**
	 * Creates the session for the given app id, wraps it for background requests, restores any
	 * saved session through SessionStore and registers auth and logout listeners with
	 * SessionEvents.
	 */
	private void initFacebook() {
		
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    SessionStore.restore(mFacebook, this);
	    SessionEvents.addAuthListener(new SampleAuthListener());
	    SessionEvents.addLogoutListener(new SampleLogoutListener()) ;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume so the toolbar reflects state changed on other screens.
		this.initToolbarMain();
		
		Preference registrationStatus = findPreference("registrationStatusPref");
		// An empty registration id means push registration has not completed, so the row shows the
		// failed layout.
		String registrationId=C2DMessaging.getRegistrationId(mContext);
		
		  if (!TextUtils.isEmpty(registrationId))
		  {
			 registrationStatus.setLayoutResource(R.layout.push_reg_status_succes);
		  } else {
			 registrationStatus.setLayoutResource(R.layout.push_reg_status_failed);
		  }
	  
		  
		Preference turnPasscodeOnOff = findPreference("turnPasscodePref");
		
		// The passcode counts as set when the stored value has any non-blank character; for
		// example "  " trims to length 0 and shows "On".
		if (yakSharedPreferences.getString("prefs", "PasscodePref", "").trim().length() > 0 )  {
			turnPasscodeOnOff.setTitle("Turn Passcode Lock Off");
		}
		else {
			turnPasscodeOnOff.setTitle("Turn Passcode Lock On");
		}

		 ((MyApplication)(mContext.getApplicationContext())).setNotificationFinished();
	}

	///////////////// for send invite ///////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		  // Any other result, such as a cancelled pick, is only logged.
		  if (resultCode == Activity.RESULT_OK)
		  {
		      switch (requestCode) {
		      
		        case CONTACT_PICKER_RESULT:

					final String userYakId = AuthenticationUtils.getAuthenticationContext().userYakId;
					Uri result = data.getData();
					Log.v("YakChat", "Got a result: "
							+ result.toString());

					// A contact URI ends with the contact's id; for example ".../contacts/42"
					// gives "42", which filters both queries below.
					String id = result.getLastPathSegment();

					cursor = getContentResolver()
							.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.Data.CONTACT_ID + "=?",
									new String[] { id }, null);
					startManagingCursor(cursor);
					// moveToFirst is called again in the if below, and only the result of that
					// second call decides whether a number is read.
					cursor.moveToFirst();
					int phoneNumberIndex;

					String phoneNumberLoc = null;

					if (cursor.moveToFirst()) {
						// "data1" is the column that holds the phone number for phone rows; only
						// the contact's first number is used.
						phoneNumberIndex = cursor.getColumnIndex("data1");
						phoneNumberLoc = cursor.getString(phoneNumberIndex);
						Log.v("YakChat", "Got phone: "
								+ phoneNumberLoc);
					}
					// Stops managing before closing so the activity does not later try to requery
					// or close a cursor that is already closed.
					stopManagingCursor(cursor);
					cursor.close();
					// Final copy so the button listeners below can capture the number.
					final String phoneNumber = phoneNumberLoc;

					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id=?",
							new String[] { id }, null);
					startManagingCursor(cursor);
					cursor.moveToFirst();

					String email = null;
					int emailIndex;

					if (cursor.moveToFirst()) {

						// Only the contact's first email address is used, under the same cursor
						// handling as the phone query.
						emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						email = cursor.getString(emailIndex);
						Log.v("YakChat", "Got email: " + email);
					}

					stopManagingCursor(cursor);
					cursor.close();

					// Final copy so the email button's listener can capture it.
					final String userEmail = email;

					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					View layoutInviteDialog = inflater.inflate(
							R.layout.send_invite_dialog, (ViewGroup) findViewById(R.id.layout_sendinvite_dialog));			
					// Built on the activity context so the dialog can attach to this screen's
					// window.
					sendInviteDialog = new Dialog(actContext);
					sendInviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					sendInviteDialog.setContentView(layoutInviteDialog);

					Button btnPhone = (Button) layoutInviteDialog
							.findViewById(R.id.phoneNumber);

					Button btnEmail = (Button) layoutInviteDialog.findViewById(R.id.email);

					Button btnCancel = (Button) layoutInviteDialog.findViewById(R.id.cancel);

					// The phone button is shown and wired only when a number was found; otherwise
					// it keeps the visibility set in the layout.
					if (!TextUtils.isEmpty(phoneNumber)) {
						btnPhone.setText(phoneNumber);
						btnPhone.setVisibility(Button.VISIBLE);
						btnPhone.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendInviteDialog.dismiss();
								Intent smsIntent = new Intent(
										android.content.Intent.ACTION_VIEW);
								// The mms-sms type with "address" and "sms_body" extras opens the
								// messaging app prefilled with the number and the invite text.
								smsIntent.setType("vnd.android-dir/mms-sms");
								smsIntent.putExtra("address", phoneNumber);
																
								smsIntent.putExtra("sms_body", getString(R.string.invite_textMes) + ' ' + userYakId);
								
								startYakActivity(smsIntent);
							}
						});

					}

					// The email button is shown only when an address was found, under the same
					// rule as the phone button.
					if (!TextUtils.isEmpty(userEmail)) {
						btnEmail.setText(userEmail);
						btnEmail.setVisibility(Button.VISIBLE);
						btnEmail.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendInviteDialog.dismiss();
								Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								emailIntent.setType("plain/text");
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
										new String[] { userEmail });

								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
										"Yak Chat Invite..");
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
										getString(R.string.invite_textMes) + ' ' + userYakId);

								// The chooser lets the user pick the mail app; the contact's
								// address goes in as a one-element EXTRA_EMAIL array.
								startYakActivity(Intent.createChooser(emailIntent,
										"Send mail..."));
							}
						});

					}

					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendInviteDialog.dismiss();
						}
					});
					sendInviteDialog.show();
		          
		      }
		  }
		  else
		  {
			  Log.v("YakChat", "Warning: activity result not ok");
		  }
	}

	private void initToolbarMain() {
		// Called from onResume, so the check repeats every time the screen returns to the
		// foreground.
		toolBarManager.checkToolbar();
	}
		
	/**
	 * Marks every chat for rejoin in the local database, then asks the server through UserActions.
	 * Any of the three caught exceptions sets the result to false, and the dialog for a false
	 * result is the same one shown when there are no chats. Returns false, and since the entry has
	 * no intent nothing else happens.
	 */
	Preference.OnPreferenceClickListener rejoinAllGroupChatsListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
		
			boolean result;
		
			try {
				ChatSessionsPeer chatp = new ChatSessionsPeer(mContext);
			
				chatp.rejoinAllChat();		
				result = UserActions.rejoinAllChats(mContext);
			
			} catch (AuthenticationRequiredException e) {
				result = false;
				e.printStackTrace();
			} catch (APIException e) {
				result = false;
				e.printStackTrace();
			} catch (HttpException e) {
				result = false;
				e.printStackTrace();
			}		

			if (result) {
				new AlertDialog.Builder(actContext)
				.setTitle("All Chats Rejoined")
				.setMessage(getString(R.string.dialog_settings_rejoin_all_chats))
				.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int which){}
	   			 })
				.show();
			} else {
				new AlertDialog.Builder(actContext)
				.setTitle("No Chats")
				.setMessage(getString(R.string.dialog_settings_rejoin_no_chats))
				.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int which){}
	   			 })
				.show();
			}
			return false;
		}
	};
		
	/**
	 * Shows a single-choice list of system notification tones followed by the names in
	 * R.array.ringtones, with the entry's stored sound preselected. Choosing an item plays it and
	 * saves its URI under the entry's key at once; Ok only closes the dialog.
	 */
	Preference.OnPreferenceClickListener setSoundListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			// "none" is the default when the entry has no stored sound.
			String rName =  yakSharedPreferences.getString("prefs", preference.getKey(), "none");
			RingtoneManager ringtoneManager = new RingtoneManager(actContext);
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			ringtoneManager.setIncludeDrm(true);
			
			int yakArrayStartsTmp = 0;
			Cursor toneCursor = ringtoneManager.getCursor();
			startManagingCursor(toneCursor);
			
			int arrayCount = 0;

			// Stays 0 when no tone matches the stored value, so the first listed tone is
			// preselected.
			int checkedValueIndex = 0;
			CharSequence[] toneNameArray = new CharSequence[1];
			final ArrayList<String> toneUriArrayStrings = new ArrayList<String>();
			final ArrayList<String> toneNameArrayStrings = new ArrayList<String>();
			
			// The tones are listed even while no sound is saved ("none"), which matches none of them.
			{
				//try to match rName against ring tones
				while( toneCursor.moveToNext() ) {
					// Columns 0, 1 and 2 are the tone's id, title and base URI; appending the id
					// gives the full URI, for example base ".../media" and id 7 give
					// ".../media/7". This is the same string the item listener saves, so a saved
					// system tone is found again next time.
					String ring = toneCursor.getString(2)+"/"+toneCursor.getInt(0);
					toneUriArrayStrings.add(ring);
					toneNameArrayStrings.add(toneCursor.getString(1));
					Log.d("YakChat", "Comparing ["+ring+"] with ["+rName+"]");
					if ( ring != null && ring.compareTo(rName) == 0) { 
						Log.d("YakChat", "Setting selected index to "+arrayCount);
						checkedValueIndex = arrayCount;
					}
					arrayCount++;
				}
				
				// Index where bundled tones begin; for example, with 12 system tones, the bundled
				// tones take indexes 12 and up.
				yakArrayStartsTmp = arrayCount;
				//now add the bundled ringtones to toneNameArray
				String ringtoneNames[] = getResources().getStringArray(R.array.ringtones);
				for (String name: ringtoneNames) {
					// bundled tones are addressed by raw resource uri
					String ring = "android.resource://"+getPackageName()+"/raw/"+name;
					if ( ring != null && ring.compareTo(rName) == 0) { 
						Log.d("YakChat", "Setting selected index to "+arrayCount);
						checkedValueIndex = arrayCount;
					}
					toneNameArrayStrings.add(name);
					// Bundled entries keep only the bare name here; the item listener adds the
					// resource prefix when one is chosen.
					toneUriArrayStrings.add(name);
					arrayCount++;
				}
				toneNameArray = toneNameArrayStrings.toArray(new CharSequence[toneNameArrayStrings.size()]);
				CharSequence toneUriArray[] = toneUriArrayStrings.toArray(new CharSequence[toneUriArrayStrings.size()]);			

			}
			final int yakArrayStarts = yakArrayStartsTmp;
			new AlertDialog.Builder(actContext)
			.setTitle("Available sounds")
			.setSingleChoiceItems(	toneNameArray,
									checkedValueIndex,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// resolve the uri of the selected tone
											String uri;
											// Indexes below yakArrayStarts hold full system-tone
											// URIs. Later ones hold bare names that need the
											// package's raw-resource prefix.
											if ( which < yakArrayStarts) {
												uri = toneUriArrayStrings.get(which);
											} else {
												String ringtone = toneUriArrayStrings.get(which);
												uri = "android.resource://"+getPackageName()+"/raw/"+ringtone;
											}
											RingtoneManager rm = new RingtoneManager(SettingsActivity.this);
											rm.stopPreviousRingtone();
											
											// The chosen tone is played as a preview before it is
											// saved.
											Ringtone ringtone = RingtoneManager.getRingtone(
													SettingsActivity.this ,
													Uri.parse(uri));
											
											oldRingtoneInstance = ringtone;
											ringtone.play();

											//save new setting 
											yakSharedPreferences.setString("prefs", preference.getKey(), uri);
									         
										}
									}
								)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
							   		}
								}
			)
			.show();
        
	        // No intent is set on these entries, so returning false starts nothing further.
	        return false;
		}
	};
	
	/**
	 * Attaches an intent for BrowserPrefActivity with the address in the "url" extra; nothing
	 * opens until the entry is tapped.
	 */
	private void startBrowserActivity(Preference preference, String url){
		Intent browserIntent = new Intent(this, BrowserPrefActivity.class);
	    browserIntent.putExtra("url", url);
		preference.setIntent(browserIntent);
	}
	
	/**
	 * Scans every stored pair for keyClass and converts the first match to a string. A Boolean
	 * becomes "1" or "0" (true gives "1"), a Long or Integer becomes its decimal text, and any
	 * other value is cast to String. Returns null when the key is absent, as after a removal.
	 */
	private String convertKeyValueToString(final SharedPreferences sp, final String keyClass){
		String tempString = null;
		
		Boolean doBreak = false;
		final Map<String,?> items = sp.getAll();
		for (final String s : items.keySet()) {
			
			if ( s.compareTo(keyClass)==0 ){
				final Object tempObject = items.get(s); 

				if (tempObject instanceof Boolean ){
					if (((Boolean) tempObject)){
						tempString = "1";
					} else {
						tempString = "0";
					}
				} else if (tempObject instanceof Long){
					tempString = String.valueOf(((Long) tempObject));
				} else if (tempObject instanceof Integer){
					tempString = String.valueOf(((Integer) tempObject));
				} else {
					tempString = ((String) tempObject);
				}
				doBreak = true;
			}
			if (doBreak) break;
		}
		return tempString;
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// The mirror is written before the branches below, which read the value back through
		// yakSharedPreferences rather than from the store passed in.
		String strVal = convertKeyValueToString(sharedPreferences, key);
		yakSharedPreferences.setString("prefs", key, strVal);
		Log.d("YakChat", "onSharedPreferenceChanged called for: "+key+" set to: "+strVal);
		// do user actions
		
		if ("StatusEditTextPref".equals(key)) {
			final EditTextPreference st = (EditTextPreference)findPreference(key);

			final String text = st.getText();
			boolean result;
			try {
				// Backticks become apostrophes before the text is sent; any of the four caught
				// exceptions counts as a failed change.
				result = UserActions.changeUserStatusText(text.replace("`", "'"), this);
			} catch (APIException e) {
				result = false;
				e.printStackTrace();
			} catch (HttpException e) {
				result = false;
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				result = false;
				e.printStackTrace();
			} catch (ServerAnswerException e) {
				result = false;
				e.printStackTrace();
			}
			if (result) {
				Toast.makeText(SettingsActivity.this, "Status Text Changed Success", 200).show();
			} else {
				Toast.makeText(SettingsActivity.this, "Status Text Not Changed", 200).show();
			}
		}
		if ("HideLastSeenChekBoxPref".equals(key)){
			try {
				// Sends "Y" to hide the last-seen time and "N" to show it, based on the mirrored
				// value; failures are only printed.
				if (yakSharedPreferences.getBoolean("prefs", key, false) ) {
					//true means hide last seen
					UserActions.hideLastSeen("Y", getApplicationContext());

				} else {
					//false means don't hide last seen
					UserActions.hideLastSeen("N", getApplicationContext());
				}
			} catch (AuthenticationRequiredException e) {
				e.printStackTrace();
			} catch (APIException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
		if ("BlackBackgroundChekBoxPref".equals(key)) {
			MainActivity.changeBackGround();
		}
		if ("ShowContactPhotosCheckBoxPref_Appendix".equals(key)) {
			final boolean isChecked = yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref_Appendix", false);
			// setChecked is called only when the two values differ. Checking one box writes its
			// key, which calls this method again for the other key; that call finds both equal and
			// stops, so the pair cannot keep updating each other.
			if (!(isChecked == yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref", false))) {
				final CheckBoxPreference showContact = (CheckBoxPreference) findPreference("ShowContactPhotosCheckBoxPref");
				showContact.setChecked(isChecked);
			}
		}
		if ("ShowContactPhotosCheckBoxPref".equals(key)) {
			final boolean isChecked = yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref", false);
			if (!(isChecked == yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref_Appendix", false))) {
				final CheckBoxPreference showContact = (CheckBoxPreference) findPreference("ShowContactPhotosCheckBoxPref_Appendix");
				showContact.setChecked(isChecked);
			}
		}
	}
	
	/**
	 * A post_id in the result means the post was made, and its details are fetched through the
	 * async runner; without one, only a log line is written.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		
	    @Override
	    public void onComplete(Bundle values) {
	        final String postId = values.getString("post_id");        	           	
	        if (postId != null) {
	            Log.d("Facebook-Example", "Dialog Success! post_id=" + postId);
	            mAsyncRunner.request(postId,new WallPostRequestListener());
	        } else {
	            Log.d("Facebook-Example", "No wall post made");
	        }
	    }
	}
	
	/**
	 * Parses the fetched post and logs its message text on the UI thread; if parsing fails,
	 * "<empty>" is logged instead.
	 */
	public class WallPostRequestListener extends BaseRequestListener {

	    public void onComplete(final String response) {
	        Log.d("Facebook-Example", "Got response: " + response);
	        String message = "<empty>";
	        try {
	            final JSONObject json = Util.parseJson(response);
	            message = json.getString("message");
	        } catch (final JSONException e) {
	            Log.w("Facebook-Example", "JSON Error in response");
	        } catch (final FacebookError e) {
	            Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
	        }
	        final String text = "Your Wall Post: " + message;
	        
	        final Runnable myRunnable = new Runnable() {
	            public void run() {
	                Log.w("Facebook", text);
	            } 
	        }; 
	        runOnUiThread(myRunnable);
	        
	    }

	    /**
	     * These callbacks are empty, so errors from the post request are dropped without any log
	     * or notice.
	     */
	    @Override
	    public void onComplete(final String response, final Object state) {
	    }

	    @Override
	    public void onFacebookError(FacebookError e, Object state) {
	    }

	    @Override
	    public void onFileNotFoundException(FileNotFoundException e, Object state) {
	    }

	    @Override
	    public void onIOException(IOException e, Object state) {
	    }

	    @Override
	    public void onMalformedURLException(MalformedURLException e, Object state) {
	    }
	}
}
