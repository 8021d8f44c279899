/*
 * Lets the user create a new contact group, or edit an existing one when a "group_id" intent extra
 * is present. Members are held in contactsToSend. When editing, that list is loaded from the
 * stored group. A comma-separated autocomplete dialog opened from the toolbar adds to it, and the
 * activity's ListView shows it. The save button runs validateAddGroup, which checks member count,
 * name, duplicate membership and duplicate name, then has saveGroup insert or update the group. A
 * separate name-string path (stringUsersInGroup, fillUsersAdapter, removeFriend) rebuilds the list
 * from a cursor of matching friends instead.
 */
package com.lordetra.android.yakchat.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lordetra.android.yakactivity.yakListActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.adapter.FriendsInGroupCursorAdapter;
import com.lordetra.android.yakchat.adapter.FriendsInGroupItemAdapter;
import com.lordetra.android.yakchat.adapter.MultiAutoCompleteAdapter;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.GroupPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Group;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.listners.AutoComplateItemClickListener;
import com.lordetra.android.yakchat.listners.ContactsAutocomplateInputFilter;
import com.lordetra.android.yakchat.ui.DoubleClickProtectionOnClickListener;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupsAddGroupActivity extends yakListActivity {
	/**
	 * Sort key passed to every ContactPeer and GroupPeer query here; being static, it is shared by
	 * all instances.
	 */
	static String sortby = "name";

	/**
	 * Comma-separated member names for the name-based path; fillUsersAdapter leaves it in the form
	 * "Ann, Bob," with a trailing comma, and it preloads the dialog's text field.
	 */
	private String stringUsersInGroup = "";
	private String[] arrayUsersInGroup = { "" };
	/**
	 * Collects names not found as friends during one fillUsersAdapter pass; it is cleared right
	 * after they are shown in an alert.
	 */
	private ArrayList<String> arrayUsersNotExists = new ArrayList<String>();
	
	private MultiAutoCompleteAdapter chooseContactAdapter;
	/**
	 * Members of the group being built; the same list backs mAdapter, receives dialog picks, and
	 * is what validateAddGroup checks and saveGroup writes.
	 */
	private ArrayList<MultiAutoCompleteItem> contactsToSend = new ArrayList<MultiAutoCompleteItem>();
	private Dialog dialogUserList;
	private View layoutDialogUserList;
	
	private ListView lv;
	private FriendsInGroupItemAdapter mAdapter;
	private String group_id;
	private Context mContext;
	private ToolbarManager toolBarManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int smallestWidth = Math.min(width, height);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.content_add_group);
		mContext = this;
		
		// Null means a new group; otherwise the id arrives as a string and is parsed with
		// Integer.valueOf, so a non-numeric value throws.
		group_id = getIntent().getStringExtra("group_id");

        if (group_id != null) {
            GroupPeer gp = new GroupPeer(mContext);
            Group group = gp.getGroupById(Integer.valueOf(group_id));

            getGroupNameInput().setText(group.getName());

            List<Contact> contacts = group.getFriendsInGroup(mContext);

            stringUsersInGroup = "";

            // Each stored member becomes a contact-type autocomplete item, so it is compared
            // against dialog picks in the same form.
            for (Contact contact : contacts) {
            	contactsToSend.add(new MultiAutoCompleteItem(contact.getId(), contact.getName(), MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_CONTACT));
            }
            
    		mAdapter = new FriendsInGroupItemAdapter(mContext, R.layout.adapter_add_group_friend_item, R.id.name_entry, contactsToSend);
    		lv = (ListView) findViewById(android.R.id.list);
    		lv.setAdapter(mAdapter);
        }

        toolBarManager = new ToolbarManager(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, after onCreate has created toolBarManager; checkToolbar is called
		// before the buttons are added and allCommandButtonsAdded after them.
		initToolbarMain();
	}
	
	private void initToolbarMain() {
		toolBarManager.checkToolbar();
		toolBarManager.addLeftCommandButton(R.drawable.topbutton_save, new DoubleClickProtectionOnClickListener() {
			@Override
			public void doClickAction(View view) {
				validateAddGroup();
			}
		});
		toolBarManager.addLeftCommandButton(R.drawable.topbutton_add_many, new DoubleClickProtectionOnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void doClickAction(View view) {
				ContentResolver cr = getContentResolver();
		        ContactPeer fp = new ContactPeer(mContext);
		        
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				layoutDialogUserList = inflater.inflate(R.layout.dialog_user_list_autocomplete, (ViewGroup) findViewById(R.id.layout_user_list));
				dialogUserList = new Dialog(GroupsAddGroupActivity.this);
				dialogUserList.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogUserList.setContentView(layoutDialogUserList);
				
				// A fresh adapter over the same contactsToSend list, so items added by OK appear
				// once it is attached to the ListView.
				mAdapter = new FriendsInGroupItemAdapter(mContext, R.layout.adapter_add_group_friend_item, R.id.name_entry, contactsToSend);
				
				Button buttonOk = (Button) layoutDialogUserList.findViewById(R.id.ok);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Picks are merged, not replaced: an item already in contactsToSend, as
						// judged by contains, is skipped, so picking an existing member again does
						// not duplicate it.
						for (MultiAutoCompleteItem contactToSend : chooseContactAdapter.getContactsToSend()) {
							if (!contactsToSend.contains(contactToSend))
								contactsToSend.add(contactToSend);
							
						}
						lv = (ListView) findViewById(android.R.id.list);
						lv.setAdapter(mAdapter);
						dialogUserList.dismiss();
					}
				});
				Button buttonCancel = (Button) layoutDialogUserList.findViewById(R.id.cancel);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel still attaches the adapter, so the list shows contactsToSend even
						// for a new group, where onCreate set no adapter.
						lv = (ListView) findViewById(android.R.id.list);
						lv.setAdapter(mAdapter);
						dialogUserList.dismiss();
					}
				});
				dialogUserList.show();
				String[] friends_names = fp.getAllFriendsNamesArray(sortby);
				
				if (!TextUtils.isEmpty(stringUsersInGroup)) {
					for(String contactInGroup : arrayUsersInGroup) {
						friends_names = ArrayUtils.removeElement(friends_names, contactInGroup);
					}
				}
				
				List<MultiAutoCompleteItem> listContacts = fp.getMultiAutoCompleteItems(sortby);
				
				// Starts empty and is filled with every friend as a contact item; it also records
				// the picks that OK reads back through getContactsToSend.
				chooseContactAdapter = new MultiAutoCompleteAdapter(mContext, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, new ArrayList<MultiAutoCompleteItem>());
				chooseContactAdapter.addMultiAutoCompleteItems(listContacts);
	
				
				final MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) layoutDialogUserList.findViewById(R.id.friends);
				// Prefilled with the names from the name-based path; empty for a fresh activity.
				textView.setText(stringUsersInGroup);
				// Suggestions appear after one typed character, and CommaTokenizer treats each
				// comma-separated piece as its own entry.
				textView.setThreshold(1);
				textView.setAdapter(chooseContactAdapter);
				textView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

				InputFilter[] filters = new InputFilter[1];
				filters[0] = new ContactsAutocomplateInputFilter(textView);
				textView.setFilters(filters);
				
				// Replaces the field's key handling: onKeyDown returns false and the DEL edit
				// happens here on key release, dropping either one typed character or a whole
				// chosen contact.
				textView.setKeyListener(new KeyListener() {
					
					@Override
					public boolean onKeyUp(View view, Editable text, int keyCode,	KeyEvent event) {
						boolean resultEvent = false;
						if(keyCode == KeyEvent.KEYCODE_DEL) {
							String allText = textView.getText().toString();
							int pos = textView.getSelectionStart();
							
							// With no comma the boundary is 0, so any cursor position past the
							// start counts as inside the text being typed.
							int posComma = allText.lastIndexOf(',') == -1 ? 0 : allText.lastIndexOf(',');
							
							// Inside the text still being typed only one character is deleted,
							// before it the whole selected contact is removed
							if(pos > posComma) {
									// Example: in "Ann, Bob, Ca" the last comma is at 8; with the
									// cursor at 12 the 'a' is cut, giving "Ann, Bob, C" with the
									// cursor at 11. A comma just before the cursor is not removed,
									// but the key is still consumed.
									if (pos > 0 && pos <= allText.length() && allText.charAt(pos -1) != ',' ) {											
										textView.setText(allText.substring(0, pos -1) + allText.substring(pos), TextView.BufferType.NORMAL);
										textView.setSelection(pos -1);
									}
									resultEvent = true;
									
							} else {
								// When the cursor sits just after a comma, e.g. pos 4 in "Ann,
								// Bob", it is moved one step into the next name (pos 5) before the
								// item at that position is deleted from the adapter.
								if (pos > 0 && allText.length() > 0 && allText.charAt(pos-1) == ',') {
									pos++;
								}
								
								com.lordetra.android.yakchat.utils.TextUtils.deleteItemFromContacts(chooseContactAdapter, allText, pos);
								
								// The text is rebuilt from the adapter's remaining picks rather
								// than edited in place, so the field matches what OK will merge;
								// the cursor goes to the end.
								allText = chooseContactAdapter.getContactsToSendNames();
								
						        textView.setText(allText, TextView.BufferType.NORMAL);
						        textView.setSelection(allText.length());
						        
							}  
							
						}
						else if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
							dialogUserList.dismiss();
							resultEvent = true;
						}
						return resultEvent;
					}
					
					@Override
					public boolean onKeyOther(View view, Editable text, KeyEvent event) {
						return false;
					}
					
					@Override
					public boolean onKeyDown(View view, Editable text, int keyCode,	KeyEvent event) {
						return false;
					}
					
					@Override
					public int getInputType() {
						return InputType.TYPE_CLASS_TEXT;
					}
					
					@Override
					public void clearMetaKeyState(View view, Editable content,
							int states) {
					}
				});
	
	            
	            AutoComplateItemClickListener autoComplateItemClickListener = new AutoComplateItemClickListener(chooseContactAdapter, textView);
	            
				textView.setOnItemClickListener(autoComplateItemClickListener);
			}
		});
		toolBarManager.addRightCommandButton(R.drawable.topbutton_cancel, new DoubleClickProtectionOnClickListener() {
			@Override
			public void doClickAction(View view) {
				GroupsAddGroupActivity.this.finish();
			}
		});
		toolBarManager.allCommandButtonsAdded();
		
	}

	/**
	 * Rebuilds the member list from stringUsersInGroup: each trimmed name that is a known friend
	 * and not yet seen is kept once, unknown non-empty names are reported in one alert, and known
	 * duplicates are dropped silently. Example: "Ann, Bob,Ann, Zed" with Zed unknown keeps Ann and
	 * Bob, alerts [Zed], and leaves stringUsersInGroup as "Ann, Bob,".
	 */
	private void fillUsersAdapter() {
		arrayUsersInGroup = stringUsersInGroup.split(",");
		String checkedUsers = "";
		ContactPeer peer = new ContactPeer(mContext);
		for (String userName : arrayUsersInGroup) {
			if (peer.friendExistsByName(userName.trim()) && isElementInStringUnique(checkedUsers, userName.trim())) {
				// Names are wrapped in double quotes because this string is passed unchanged to
				// getFriendsCursorByNames; the quotes are stripped only for the display string.
				checkedUsers += "\"" + userName.trim() + "\",";
			} else if (!peer.friendExistsByName(userName.trim()) && !userName.trim().equals("")){
				arrayUsersNotExists.add(userName.trim());
			}
		}
		if (!arrayUsersNotExists.isEmpty()) {
			new AlertDialog.Builder(mContext)
			.setMessage("You did not select a contact or a contact does not exist with the name " + arrayUsersNotExists.toString())
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).show();
			arrayUsersNotExists.clear();
		}
		// Drops the trailing comma; skipped when nothing matched, leaving an empty string.
		if (checkedUsers.length() > 0) {
			checkedUsers = checkedUsers.substring(0, checkedUsers.length()-1);
		}
		
		stringUsersInGroup = checkedUsers.replace("\"", "");
		arrayUsersInGroup = stringUsersInGroup.split(",");
		stringUsersInGroup = stringUsersInGroup.replace(",", ", ");
		stringUsersInGroup += ",";
		final Cursor cursor = peer.getFriendsCursorByNames(checkedUsers, sortby);
		// The activity manages the cursor's lifecycle, so it is not closed here.
		startManagingCursor(cursor);

		final String[] columns = new String[] { "name" };
		final int[] to = new int[] {R.id.name_entry};

		// This local adapter hides the mAdapter field; it maps the cursor's name column onto
		// R.id.name_entry in each row.
		FriendsInGroupCursorAdapter mAdapter = new FriendsInGroupCursorAdapter(mContext, R.layout.adapter_add_group_friend_item, cursor, columns, to);
		lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(mAdapter);
	}
	
	/**
	 * Removes every entry whose trimmed name equals the argument as given, then reruns
	 * fillUsersAdapter. Example: "Ann, Bob," without "Bob" becomes "Ann,", since split drops the
	 * trailing empty piece. Only stringUsersInGroup changes; contactsToSend is untouched.
	 */
	public void removeFriend(String userNameToRemove) {
		arrayUsersInGroup = stringUsersInGroup.split(",");
		stringUsersInGroup = "";
		for (String userName : arrayUsersInGroup){
			if (!userName.trim().equals(userNameToRemove)) {
				stringUsersInGroup += userName.trim() + ",";
			}
		}
		fillUsersAdapter();
	}
	
	/**
	 * Strips quotes from the accumulated list and looks for an exact match; an empty list splits
	 * to one empty piece, so only an empty element is then reported as not unique.
	 */
	private Boolean isElementInStringUnique(String string, String element){
		Boolean isUnique = true;
		string = string.replace("\"", "");
		String[] array = string.split(",");
		for (String array_element : array) {
			if (array_element.equals(element)) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	/**
	 * Checks run in order. Fewer than two members stops at once. Otherwise an empty name is
	 * flagged but checking goes on, so several alerts can appear, and saving happens only if no
	 * check failed.
	 */
	private void validateAddGroup() {
		boolean isValid = true;
		String groupName = getGroupNameInput().getText().toString().trim();
		if (contactsToSend.size() < 2) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupsAddGroupActivity.this);
			alertbox.setMessage("Group must contain at least two members");
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							return;
						}
					});

			alertbox.show();
		
		} else {
			if (groupName.equals("")) {
				isValid = false;
				AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupsAddGroupActivity.this);
				alertbox.setMessage("Please enter a name for this group");
				alertbox.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								return;
							}
						});

				alertbox.show();

			}
			
			// Only for a new group: each stored group's members are fetched and compared. If the
			// sizes match and every stored member is in contactsToSend, the sets are equal as long
			// as contactsToSend holds no duplicates, and validation stops before the name check.
			if (group_id == null && contactsToSend.size() > 0) {
				GroupPeer peer = new GroupPeer(mContext);
				List<MultiAutoCompleteItem> multiAutoCompleteItemsList = peer.getMultiAutoCompleteItems(sortby);
				for (MultiAutoCompleteItem multiAutoCompleteItem : multiAutoCompleteItemsList) {
					List<MultiAutoCompleteItem> contactsInExistingGroup = peer.getMultiAutoCompleteItemsOfGroup((int)multiAutoCompleteItem.getId());
					if (contactsToSend.size() == contactsInExistingGroup.size()) {
						boolean hasNoMatchedContact = false;
						for(MultiAutoCompleteItem existingItemContact : contactsInExistingGroup) {
							if (!contactsToSend.contains(existingItemContact)) {
								hasNoMatchedContact = true;
							}
						}
						if (!hasNoMatchedContact) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupsAddGroupActivity.this);
							alertbox.setMessage("Another group already exists with this contacts");
							alertbox.setNeutralButton("OK",	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									return;
								}
							});
							alertbox.show();
							return;
						}
					}
				}
			}
	
			// Creating rejects any existing group with the same trimmed name; editing rejects it
			// only when that group's id differs from the edited one, so keeping the current name
			// is allowed.
			if (group_id == null) {
				GroupPeer peer = new GroupPeer(mContext);
				Group group = peer.getGroupByName(groupName);
				if (group != null) {
					isValid = false;
					AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupsAddGroupActivity.this);
					alertbox.setMessage("Another group already exists with this name");
					alertbox.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface arg0, int arg1) {
									return;
								}
							});
	
					alertbox.show();
	
				}
			} else {
				GroupPeer peer = new GroupPeer(mContext);
				Group group = peer.getGroupByName(groupName);
				if (group != null && group.getId() != Integer.valueOf(group_id)) {
					isValid = false;
					AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupsAddGroupActivity.this);
					alertbox.setMessage("Another group already exists with this name");
					alertbox.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface arg0, int arg1) {
									return;
								}
							});
	
					alertbox.show();
	
				}
			}
	
			// On success the group is written and the activity closes; after any failure it stays
			// open for correction.
			if (isValid) {
				saveGroup(groupName);
				finish();
	
			}
		}
	}

	/**
	 * For a new group, inserts it first and then links each member by its id cast to int. For an
	 * existing group, reloads it by id, renames and updates it, then replaces its members with the
	 * whole contactsToSend list.
	 */
	private void saveGroup(String groupName) {
		if (group_id == null) {

			Group newGroup = new Group();
			newGroup.setName(groupName);
			long newGroupId = newGroup.insert(mContext);

			for(MultiAutoCompleteItem contact : contactsToSend) {
				newGroup.insertFriendInGroup(mContext, (int)contact.getId());
			}

		} else {
			GroupPeer peer = new GroupPeer(mContext);
			Group groupToSave = peer.getGroupById(Integer.valueOf(group_id));

			groupToSave.setName(groupName);
			groupToSave.update(mContext);
			groupToSave.updateFriendsInGroup(mContext, contactsToSend);
		}
	}
	
	/**
	 * Looked up on every call rather than cached; valid only after setContentView in onCreate.
	 */
	private final EditText getGroupNameInput()
	{
		return (EditText) findViewById(R.id.group_name);
	}

}
