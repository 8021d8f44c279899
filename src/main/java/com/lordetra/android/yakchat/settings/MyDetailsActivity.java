package com.lordetra.android.yakchat.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.media.HttpHelper;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.DigestUtil;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.image.AvatarDownloader2;
import com.lordetra.android.yakchat.utils.image.ImageUtils;

import java.io.File;

/**
 * Edits the user's own name and email; Save sends them to the server, which also stores them in
 * the prefs. Choose photo uploads a picked picture as the user's profile picture. Log out clears
 * the account here, Delete my Yak ID first removes it at the server.
 */
public class MyDetailsActivity extends yakActivity {

	private Context mContext;
	private EditText nameInput;
	private EditText emailInput;
	private ImageView avatar;
	private AvatarDownloader2 imageLoader;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydetails);
		// The application context is what the loader and the background threads hold, not this
		// activity.
		mContext = getApplicationContext();

		nameInput = (EditText) findViewById(R.id.your_name);
		emailInput = (EditText) findViewById(R.id.email);
		String name = AuthenticationUtils.getLoggedinUserName();
		String email = AuthenticationUtils.getEmail();
		// A null from the prefs shows as an empty field.
		nameInput.setText(name == null ? "" : name);
		emailInput.setText(email == null ? "" : email);

		// The own picture is loaded as the lists load friends' ones (no-picture image otherwise).
		avatar = (ImageView) findViewById(R.id.avatar_image);
		imageLoader = new AvatarDownloader2(mContext);
		// The second argument is empty here. After an upload it is the new picture's name.
		imageLoader.DisplayImage(avatarUrl(), "", this, avatar);
		findViewById(R.id.choose_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startYakActivityForResult(intent, Constants.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});

		Button saveBtn = (Button) findViewById(R.id.savebtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveDetails();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.reset_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm(R.string.reset_login_notification, false);
			}
		});
		findViewById(R.id.delete_yak_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm(R.string.delete_id_notification, true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a picked image with a URI is handled; a cancel or another request code does
		// nothing.
		if (requestCode != Constants.SELECT_IMAGE_ACTIVITY_REQUEST_CODE || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;
		// The image is decoded at screen size rather than in full, then re-encoded into the cache
		// file that gets uploaded.
		Bitmap bitmap = WallpaperActivity.decodeScreenSized(this, data.getData());
		if (bitmap == null) {
			Toast.makeText(this, "Failed to access selected gallery image", Toast.LENGTH_SHORT).show();
			return;
		}
		// A fixed name in the app cache: each choice overwrites the previous picture before it is
		// uploaded.
		final File picture = new File(getCacheDir(), "profile.jpg");
		try {
			ImageUtils.writeBitmapToFile(picture, bitmap, true);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to access selected gallery image", Toast.LENGTH_SHORT).show();
			return;
		}
		uploadProfilePicture(picture.getPath());
	}

	/** The URL the lists load a user's picture from (ContactsAdapter), here for the user. */
	private String avatarUrl() {
		return ("http://profiles.example/profile-download.php?email=" + AuthenticationUtils.getYakUserID()).replace(" ", "%20");
	}

	/**
	 * Uploads the picture off the UI thread; once the server has it, it is shown from there under
	 * a new name, so the cached old picture is dropped.
	 */
	private void uploadProfilePicture(final String path) {
		// A new name for every upload: the Yak ID plus the time in ms.
		final String name = DigestUtil.md5Hex(AuthenticationUtils.getYakUserID() + System.currentTimeMillis());
		new Thread(new Runnable() {
			public void run() {
				// The network call runs on this worker thread. The outcome goes back through
				// runOnUiThread, because views may only be touched on the UI thread.
				final boolean ok = new HttpHelper(mContext).sendMedia(path, "jpg", name, ProtocolConstants.PROFILE_UPLOAD_URL);
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							imageLoader.DisplayImage(avatarUrl(), name, MyDetailsActivity.this, avatar);
						} else {
							Toast.makeText(MyDetailsActivity.this, getString(R.string.message_network_problem), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * One dialog serves both actions. Only "Yes" acts; "No" just closes the dialog.
	 */
	private void confirm(int message, final boolean deleteYakId) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (deleteYakId) {
					deleteYakId();
				} else {
					logOut();
				}
			}
		})
		.setNegativeButton("No", null)
		.show();
	}

	/**
	 * The account is cleared only after the server call returns without an exception. Otherwise
	 * the user stays logged in and sees the network message.
	 */
	private void deleteYakId() {
		new Thread(new Runnable() {
			public void run() {
				boolean deleted;
				try {
					UserActions.deleteMyIdFromServer(mContext);
					deleted = true;
				} catch (Exception e) {
					Log.v("YakChat", "MyDetailsActivity: deleteMyIdFromServer failed: " + e.getMessage());
					deleted = false;
				}
				// Copied into a final local so the UI-thread Runnable can read it.
				final boolean ok = deleted;
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							logOut();
						} else {
							Toast.makeText(MyDetailsActivity.this, getString(R.string.message_network_problem), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Forgets the account; the home screen under this one then finds nobody logged in and opens
	 * the login screen (without the "please login first" toast, as this is a deliberate logout).
	 */
	private void logOut() {
		AuthenticationUtils.clearAccountInfo(true);
		finish();
	}

	/**
	 * The name is required. The email may be empty, but if given it must be valid. Both are
	 * trimmed before the checks and before sending.
	 */
	private void saveDetails() {
		final String name = nameInput.getText().toString().trim();
		final String email = emailInput.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
			return;
		}
		if (email.length() > 0 && !TextUtils.isValidEmail(email)) {
			Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
			return;
		}
		// The server call runs off the UI thread; the outcome is reported back on it.
		new Thread(new Runnable() {
			public void run() {
				boolean saved;
				try {
					saved = UserActions.saveUserChanges(name, email, mContext);
				} catch (Exception e) {
					Log.v("YakChat", "MyDetailsActivity: saveUserChanges failed: " + e.getMessage());
					saved = false;
				}
				final boolean ok = saved;
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							Toast.makeText(MyDetailsActivity.this, "Your details were saved", Toast.LENGTH_SHORT).show();
							// The screen closes only on success. On failure the entries stay for
							// another try.
							finish();
						} else {
							Toast.makeText(MyDetailsActivity.this, getString(R.string.message_network_problem), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
