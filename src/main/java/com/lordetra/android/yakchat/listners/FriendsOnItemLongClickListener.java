/*
 * Drives the long-press menu of the contacts screen, whose activity must be a ContactsActivity
 * because the constructor casts to it and reads its filter box and list. onItemLongClick builds
 * the menu from a string array plus a Block or Unblock entry chosen by the contact's stored flag,
 * then dispatches the choice to renaming, deleting or blocking. Renaming goes through
 * onCreateDialog, which saves through the shared ContactPeer; delete and block start background
 * tasks. After a change the activity's list is refreshed with the current filter text and sort
 * order.
 */
package com.lordetra.android.yakchat.listners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.adapter.ContactsAdapter;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.service.BlockFriendTask;
import com.lordetra.android.yakchat.service.DeleteFriendTask;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.view.ContactsActivity;

public class FriendsOnItemLongClickListener  {

	private ListView contactsList;
	private Context baseContext;
	private Context activityContext;
	public Activity activity;
	private AlertDialog.Builder builder;
	private ContactPeer fp;
	private Cursor cursor;
	private ContactsAdapter fa;
    public String sortby = "name";
    public String sortAsc = "ASC";
    private EditText contactFilter;
    private ContactsActivity contactActivity;
    
	/**
	 * The ContactPeer is built on the base context, while the menu builder and dialogs use the
	 * activity itself as their context.
	 */
	public FriendsOnItemLongClickListener(Activity activity) {
		activityContext = activity;
		baseContext = activity.getBaseContext();
		builder = new AlertDialog.Builder(activityContext);
		contactActivity = (ContactsActivity) activity;
		contactFilter = (EditText) contactActivity.findViewById(R.id.find_contact);
		contactsList = (ListView) contactActivity.findViewById(android.R.id.list);
		fp = new ContactPeer(baseContext);
		this.activity = activity;
	}

	/**
	 * Builds, but does not show, a rename dialog prefilled with the contact's current name;
	 * callers call show on the result.
	 */
	protected Dialog onCreateDialog(final int itemId) {
		final Contact contactToRename = fp.getContactById(itemId);
		final EditText renameInput = new EditText(baseContext);
		LinearLayout layout = new LinearLayout(baseContext);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, 300));
		layout.setPadding(10, 0, 10, 0);
		renameInput.setSingleLine();
		renameInput
				.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		renameInput.setText(contactToRename.getName());
		layout.addView(renameInput);
		AlertDialog dialog = new AlertDialog.Builder(
				activityContext).setTitle("Rename Contact")
				.setMessage("Rename Contact:").setView(layout).setPositiveButton(
						"Save", new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// An empty entry saves nothing: a "Name required" alert opens, and
								// its Ok button builds and shows a fresh rename dialog for the
								// same id, so the user is asked again until a name is given or
								// Cancel is pressed.
								if (!TextUtils.isEmpty(renameInput.getText())) {
									contactToRename.setName(renameInput.getText().toString());
									fp.update(contactToRename);
									// Refreshing with the filter text and sortAsc keeps the list
									// as the user last saw it, now showing the new name.
									contactActivity.refreshList(contactFilter.getText().toString(), contactActivity.sortAsc);
								} else {
									new AlertDialog.Builder(
											activityContext)
											.setTitle("Name required")
											.setMessage(
													"Name field must be completed.")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															onCreateDialog(
																	itemId)
																	.show();
														}
													}).show();
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						}).create();
		return dialog;
	}

	/**
	 * The delete task gets the contact's yid, name and id as a string, and the local row is
	 * deleted right after the task is started, without waiting for it to finish.
	 */
	private void executeDeleteFriend(Contact contactToDelete) {
		final DeleteFriendTask deleteFriendTask = new DeleteFriendTask(activityContext);
		deleteFriendTask.execute(activityContext, contactToDelete.getYid(),
				contactToDelete.getName(), String.valueOf(contactToDelete.getId()));

		contactToDelete.delete(baseContext);
	}
	
	/**
	 * The stored status is passed along with the block flag, so the task receives both.
	 */
	private void executeBlockFriend(Contact contactToBlock, Boolean doBlockFriend) {
		final BlockFriendTask blockFriendTask = new BlockFriendTask();
			blockFriendTask.execute(activityContext, contactToBlock.getYid(),
				contactToBlock.getName(), String.valueOf(contactToBlock.getId()), doBlockFriend, contactToBlock.getStatus());
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			final long itemId) {
		String[] tmpItems = activityContext.getResources().getStringArray(
				R.array.contactLtouchArray);
		// One extra slot is added at the end for the Block or Unblock entry; for example, a
		// three-item array becomes four, with the toggle at index 3.
		final String[] items = new String[tmpItems.length + 1];
		System.arraycopy(tmpItems, 0, items, 0, tmpItems.length);
		Contact selContact = fp.getContactById((int)itemId);
		// The flag is compared after trimming, so " N" counts as N.
		if (selContact.getBlocked() != null && selContact.getBlocked().trim().equals("N")) {
			items[tmpItems.length] = "Block contact";	
		} else if (selContact.getBlocked() != null && selContact.getBlocked().trim().equals("Y")) {
			items[tmpItems.length] = "Unblock contact";
		}

		builder.setTitle(selContact.getYid());
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int item) {
						// item is the index of the chosen entry in items, matched against the
						// Constants values.
						switch (item) {
						case Constants.RENAME_CONTACT:
							onCreateDialog((int) itemId)
									.show();
							break;
                   // delete contact
						case Constants.DELETE_CONTACT:
							final Contact contactToDelete = fp.getContactById((int)itemId);
							executeDeleteFriend(contactToDelete);
							// The list is refreshed only when the filter box holds text.
							if (!contactFilter.getText().toString().equals(""))
								contactActivity.refreshList(contactFilter.getText().toString(), contactActivity.sortAsc);
							Toast
							.makeText(
									baseContext.getApplicationContext(),
									items[item], Toast.LENGTH_SHORT)
									.show();	
							break;
						// block/unblock contact
						case Constants.BLOCK_CONTACT:
							final Contact contactToBlock = fp.getContactById((int)itemId);
							// The flag passed is true when the stored value is anything but "N":
							// "Y" gives true and "N" gives false.
							executeBlockFriend(contactToBlock, !contactToBlock.getBlocked().trim().equals("N") ? true : false);
							if (!contactFilter.getText().toString().equals(""))
								contactActivity.refreshList(contactFilter.getText().toString(), contactActivity.sortAsc);
							break;
						}
					}
				});
		AlertDialog dialogOpt = builder.create();
		dialogOpt.show();
		// Returns false once the menu is shown; the choice itself is handled later in the menu's
		// listener.
		return false;
	}

}
