package com.lordetra.android.yakchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.service.AddFriendTask;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.TextUtils;

/**
 * "Add Known Yak ID": adds a friend by Yak ID and name. Started for request 8002, optionally with
 * the id and name prefilled in "bk_yak_contact_id" and "bk_yak_contact_name". The contact row is
 * stored first, then service.AddFriendTask tells the server.
 */
public class AddFriendActivity extends BaseTridingoActivity {

	private EditText yakIdInput;
	private EditText yakNameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend);

		yakIdInput = (EditText) findViewById(R.id.FriendYakID);
		yakNameInput = (EditText) findViewById(R.id.FriendYakName);

		// A missing extra is null and leaves its field empty.
		String yakId = getIntent().getStringExtra("bk_yak_contact_id");
		String yakName = getIntent().getStringExtra("bk_yak_contact_name");
		if (yakId != null)
			yakIdInput.setText(yakId);
		if (yakName != null)
			yakNameInput.setText(yakName);

		findViewById(R.id.clearEditYakID).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yakIdInput.setText("");
			}
		});
		findViewById(R.id.clearEditYakName).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yakNameInput.setText("");
			}
		});

		Button addButton = (Button) findViewById(R.id.AddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFriend();
			}
		});
	}

	/**
	 * Stores the contact row, then has the server told, and closes the screen with RESULT_OK
	 * without waiting for the answer.
	 */
	private void addFriend() {
		// Both values are trimmed, so input of spaces alone counts as empty and the lookup sees no
		// surrounding spaces.
		String frYid = yakIdInput.getText().toString().trim();
		String frName = yakNameInput.getText().toString().trim();

		if (TextUtils.isEmpty(frYid)) {
			showValidationDialog("YakId field must be completed.");
			return;
		}
		if (TextUtils.isEmpty(frName)) {
			showValidationDialog("Name field must be completed.");
			return;
		}

		ContactPeer contactPeer = new ContactPeer(this);
		// The lookup also finds deleted rows, which the branch below revives.
		Contact contact = contactPeer.getContactByYID(frYid);
		long friendId;

		if (contact == null) {
			contact = new Contact();
			contact.setYid(frYid);
			contact.setName(frName);
			// Adding one's own Yak ID stores the contact with the "themselves" status.
			if (frYid.equals(AuthenticationUtils.getAuthenticationContext().userYakId)) {
				contact.setStatusThemselves();
			} else {
				contact.setStatusActive();
			}
			contact.setDeleted(0);
			// The local row id is what the server gets as the friend id.
			friendId = contact.insert(this);
		} else if (contact.getDeleted() == 1) {
			// A deleted friend is revived, and goes to the server as a new friend does.
			contact.setDeleted(0);
			// A revived contact keeps its stored name; the entered name goes only to the server.
			contact.update(this);
			friendId = contact.getId();
		} else {
			// An active contact with this Yak ID already exists, so nothing is stored or sent and
			// the screen stays open.
			new AlertDialog.Builder(this)
					.setMessage("The Yak ID already exists in your contact list under name '"
							+ contact.getName() + "'")
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return;
		}

		// The list is shown again once the server's answer is stored (or the row removed).
		new AddFriendTask(this) {
			@Override
			public void onPostExecute(TaskResult<CC_Record> result) {
				super.onPostExecute(result);
				getApplicationContext().sendBroadcast(new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS"));
			}
		}.execute(this, frYid, frName, String.valueOf(friendId));
		// The screen closes while the task runs; the caller gets RESULT_OK as soon as the row is
		// stored.
		finishAdded();
	}

	private void finishAdded() {
		setResult(RESULT_OK);
		finish();
	}
}
