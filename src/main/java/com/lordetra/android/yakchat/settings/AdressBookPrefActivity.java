/*
 * Edits the user's own address-book data: a number in international and home format, two emails,
 * and the allow-access and automatic flags, all kept in the ADRESS_BOOK_PREF preferences. onResume
 * loads the stored values into the views. The save button runs checkValidPhoneEmail, stores the
 * fields and then either grants access and uploads every device contact, or withdraws access,
 * before closing. The search button also validates and saves first, because AddressBookMatches
 * reads its input from those preferences. Validation stops at the first broken rule and shows one
 * dialog for it.
 */
package com.lordetra.android.yakchat.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdressBookPrefActivity extends yakActivity {

	/**
	 * Holds this activity, used for dialogs, intents and server calls.
	 */
	private Context context;
	private EditText internationalFormatNumber;
	private EditText homeFormatNumber;
	private EditText baseEmail;
	private EditText alternativeEmail;
	private CheckBox allowAccessCB;
	private CheckBox automaticCB;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		int smallestWidth = Math.min(width, height);
		// On screens whose smaller side is under 600 pixels, the orientation the screen has now is
		// locked, landscape or portrait.
		if (smallestWidth < 600) {
			if (width > height) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		setContentView(R.layout.adress_book_search);
		context = this;

		Button saveBtn = (Button) findViewById(R.id.savebtn_abs);
		Button cancelBtn = (Button) findViewById(R.id.cancelbtn_abs);
		Button searchContactsBtn = (Button) findViewById(R.id.search_contacts);
		Button infoBtn = (Button) findViewById(R.id.infobtn_abs);

		allowAccessCB = (CheckBox) findViewById(R.id.allow_access_cb);
		automaticCB = (CheckBox) findViewById(R.id.automatic_cb);

		internationalFormatNumber = (EditText) findViewById(R.id.number_int_format);
		homeFormatNumber = (EditText) findViewById(R.id.number_home_format);
		baseEmail = (EditText) findViewById(R.id.email_edit);
		alternativeEmail = (EditText) findViewById(R.id.alternative_email_edit);

		saveBtn.setOnClickListener(saveClickListener);

		cancelBtn.setOnClickListener(cancelClickListener);

		searchContactsBtn.setOnClickListener(searchClickListener);

		infoBtn.setOnClickListener(infoClickListener);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, so fields show the stored values again after returning from
		// another screen; the search path saves before leaving, so nothing entered is lost there.
		loadPreferences();
	}

	/**
	 * Load all settings from the ADRESS_BOOK_PREF preferences into the views.
	 */
	private void loadPreferences() {
		String int_num = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "international_number", "");
		String home_num = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "home_number", "");
		String base_mail = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "base_email", "");
		String alt_mail = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "alternative_email", "");
		Boolean allow = yakSharedPreferences.getBoolean("ADRESS_BOOK_PREF", "allow_access", false);
		Boolean automatic = yakSharedPreferences.getBoolean("ADRESS_BOOK_PREF", "automatic", false);

		internationalFormatNumber.setText(int_num);
		homeFormatNumber.setText(home_num);
		baseEmail.setText(base_mail);
		alternativeEmail.setText(alt_mail);
		allowAccessCB.setChecked(allow);
		automaticCB.setChecked(automatic);
	}

	/**
	 * Save all settings from the views to the ADRESS_BOOK_PREF preferences.
	 */
	private void savePreferences() {
		// Values are trimmed before storing, so the prefs match what checkValidPhoneEmail checked.
		yakSharedPreferences.setString("ADRESS_BOOK_PREF", "international_number", internationalFormatNumber.getText()
				.toString().trim());
		yakSharedPreferences.setString("ADRESS_BOOK_PREF", "home_number", homeFormatNumber.getText().toString().trim());
		yakSharedPreferences.setString("ADRESS_BOOK_PREF", "base_email", baseEmail.getText().toString().trim());
		yakSharedPreferences.setString("ADRESS_BOOK_PREF", "alternative_email", alternativeEmail.getText().toString()
				.trim());
		// The checkbox states are stored with the text fields, so the next loadPreferences
		// restores them too.
		yakSharedPreferences.setBoolean("ADRESS_BOOK_PREF", "allow_access", allowAccessCB.isChecked());
		yakSharedPreferences.setBoolean("ADRESS_BOOK_PREF", "automatic", automaticCB.isChecked());
	}

	/**
	 * Allow access on the server and send the entered phone numbers, emails
	 * and all device contacts to it.
	 */
	private void sendAddressBookToServer() {

		// Values come from the views, trimmed the same way as in savePreferences, so the upload
		// matches what was just stored.
		String int_number = internationalFormatNumber.getText().toString().trim();
		String home_number = homeFormatNumber.getText().toString().trim();
		String base_email = baseEmail.getText().toString().trim();
		String alternative_email = alternativeEmail.getText().toString().trim();
		// Contacts are read from the device before any server call is made.
		ArrayList<String> all_data = getAllAddressBookData();

		try {
			// Both calls share one try, so if granting access throws, the upload is skipped;
			// failures are only printed and the caller still closes the screen.
			UserActions.allowAccessOrNo("Y", context);
			UserActions.sendAddressBookToServer(int_number, home_number, base_email, alternative_email, all_data, context);
		} catch (AuthenticationRequiredException e) {
			e.printStackTrace();
		} catch (APIException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells the server access is withdrawn with "N"; failures are printed and ignored.
	 */
	private void dontAllowAccess() {

		try {
			UserActions.allowAccessOrNo("N", context);
		} catch (AuthenticationRequiredException e) {
			e.printStackTrace();
		} catch (APIException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get all phone numbers and email addresses that are listed in the contact
	 * list of the device and put them into a list.
	 */
	private ArrayList<String> getAllAddressBookData() {
		// Each entry is the contact id followed by an associated email or
		// phone number.
		ArrayList<String> data = new ArrayList<String>();

		ContentResolver cr = getContentResolver();
		// A null projection returns all columns; each contact is then looked up separately for its
		// numbers and emails.
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		while (c.moveToNext()) {
			String ContactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

			// HAS_PHONE_NUMBER is "1" for contacts with at least one number, which lets contacts
			// without one skip the phone query.
			String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			// Phone numbers
			if (TextUtils.toInteger(hasPhone) == 1) {// Check if has phone
				// Only the phone rows of the current contact are fetched, matched by CONTACT_ID.
				Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { ContactID }, null);
				while (phoneCursor.moveToNext()) {
					// Clear every number from - or + special character
					String number = phoneCursor.getString(phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(
							"+", "");
					// For contact 7 with number "+49-151-123" this yields "7,49151123;"; spaces
					// and other characters stay.
					String putObject = ContactID + "," + number + ";";
					data.add(putObject);
				}
				// Each per-contact cursor is closed inside the loop, so only the outer cursor
				// stays open across contacts.
				phoneCursor.close();
			}
			// Email addresses
			Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { ContactID }, null);
			while (emailCursor.moveToNext()) {
				String email = emailCursor
						.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				String putObject = ContactID + "," + email + ";";
				data.add(putObject);
			}
			emailCursor.close();
		}
		c.close();
		return data;
	}

	// Listener for save btn click.
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When validation fails its dialog is already shown and the screen stays open without
			// saving.
			if (checkValidPhoneEmail()) {
				savePreferences();
				// The checkbox decides which server call is made; the stored flag was written just
				// before.
				if (allowAccessCB.isChecked())
					sendAddressBookToServer();
				else
					dontAllowAccess();
				// Closes once the server call returns, whether it succeeded or not.
				finish();
			}
		}
	};

	// Listener for cancel btn click.
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// Listener for search contacts btn click.
	View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The matches screen is only opened when access is allowed and the entered data is
			// valid; the entered data is saved first, as the matches screen reads it from there.
			if (allowAccessCB.isChecked()) {
				if (checkValidPhoneEmail()) {
					savePreferences();
					Intent intent = new Intent(context, AddressBookMatches.class);
					startYakActivity(intent);
				}
			} else {
				// The dialog's button only closes it; the user stays on this screen to tick the
				// checkbox.
				new AlertDialog.Builder(context)
						.setTitle("Allow Access")
						.setMessage(R.string.addrbook_search_allowAccessError)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		}
	};

	// Listener for info btn click.
	View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Shows a fixed help text; closing it has no other effect.
			new AlertDialog.Builder(context)
					.setTitle("Information")
					.setMessage(R.string.addrbook_search_info)
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	};

	/**
	 * Check valid format of phone numbers and also properly typed emails. If
	 * everything is fine return true else return false also pop up alert dialog
	 * with description of errors.
	 */

	private boolean checkValidPhoneEmail() {
		// Each rule runs only while returnValue is still true, so at most one dialog is shown and
		// the first rule broken wins. The order is: both numbers required when access is allowed,
		// international length, home length, same last six characters, not identical, then each
		// email.
		boolean returnValue = true;
		String int_number = internationalFormatNumber.getText().toString().trim();
		String home_number = homeFormatNumber.getText().toString().trim();
		String base_email = baseEmail.getText().toString().trim();
		String alternative_email = alternativeEmail.getText().toString().trim();

		if (allowAccessCB.isChecked()) {
			// Both numbers are required only when access is allowed; otherwise empty numbers pass
			// and later rules skip them.
			if (TextUtils.isEmpty(int_number) || TextUtils.isEmpty(home_number)) {
				returnValue = false;
				new AlertDialog.Builder(context).setTitle("Phone Numbers").setMessage(R.string.addrbook_search_nullPhoneError)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		}

		if (returnValue) {
			// An international number must have at least 8 characters, so "1234567" is rejected.
			if (!TextUtils.isEmpty(int_number) && int_number.length() < 8) {
				returnValue = false;
				new AlertDialog.Builder(context).setTitle("Number too short")
						.setMessage(R.string.addrbook_search_InternatPhoneError)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}

			if (returnValue) {
				// A home-format number must have at least 7 characters.
				if (!TextUtils.isEmpty(home_number) && home_number.length() < 7) {
					returnValue = false;
					new AlertDialog.Builder(context).setTitle("Number too short")
							.setMessage(R.string.addrbook_search_HomePhoneError)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}

				if (returnValue) {
					// The earlier rules ensure non-empty numbers here have at least 8 and 7
					// characters, so length() - 6 is never negative. For "4915112345678" and
					// "015112345678" both end in "345678" and pass.
					if (!TextUtils.isEmpty(int_number)
							&& !TextUtils.isEmpty(home_number)
							&& !int_number.substring(int_number.length() - 6).equals(
									home_number.substring(home_number.length() - 6))) {
						returnValue = false;
						new AlertDialog.Builder(context).setTitle("Number mismatch")
								.setMessage(R.string.addrbook_search_PhoneMismatchError)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}

					if (returnValue) {
						// Two identical entries are rejected, e.g. "015112345678" in both fields;
						// this uses the same message as the mismatch rule.
						if (!TextUtils.isEmpty(int_number) && !TextUtils.isEmpty(home_number)
								&& int_number.equals(home_number)) {
							returnValue = false;
							new AlertDialog.Builder(context).setTitle("Numbers cannot match")
									.setMessage(R.string.addrbook_search_PhoneMismatchError)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						}

						if (returnValue) {
							// Emails are optional; only non-empty ones are checked against
							// checkValidEmail.
							if (!TextUtils.isEmpty(base_email) && !checkValidEmail(base_email)) {
								returnValue = false;
								new AlertDialog.Builder(context).setTitle("Email Invalid")
										.setMessage(R.string.addrbook_search_emailNotValidError)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
							}

							if (returnValue) {
								if (!TextUtils.isEmpty(alternative_email) && !checkValidEmail(alternative_email)) {
									returnValue = false;
									new AlertDialog.Builder(context).setTitle("Email Invalid")
											.setMessage(R.string.addrbook_search_emailNotValidError)
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
								}
								if (returnValue) {
									returnValue = true;
								}
							}
						}
					}
				}
			}
		}
		// True only when no rule above failed.
		return returnValue;
	}

	/**
	 * Check if give string is valid email address.
	 */
	public static boolean checkValidEmail(String email) {
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		return m.matches();
	}
}
