/*
 * Handles key releases in the recipients field so that finished recipients are deleted whole.
 * Delete inside the last, still-typed segment removes one character. Delete at or before the last
 * comma removes a recipient from the adapter and rebuilds the text from the remaining names. Back
 * closes the activity, and other keys append their character; key presses and other key events are
 * left unhandled.
 */
package com.lordetra.android.yakchat.listners;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lordetra.android.yakchat.adapter.MultiAutoCompleteAdapter;
import com.lordetra.android.yakchat.utils.TextUtils;

public class ContactsKeyListener implements KeyListener {
    private MultiAutoCompleteTextView contactAutoComplete;

    private MultiAutoCompleteAdapter multiAutoCompleteAdapter;

    private Activity messageActivity;

    public ContactsKeyListener(MultiAutoCompleteTextView contactAutoComplete, MultiAutoCompleteAdapter multiAutoCompleteAdapter, Activity messageActivity) {
        this.contactAutoComplete = contactAutoComplete;
        this.multiAutoCompleteAdapter = multiAutoCompleteAdapter;
        this.messageActivity = messageActivity;
    }

    public void clearMetaKeyState(View view, Editable content, int states) {
    }

    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        
        return false;
    }

    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_DEL) {            
            String s = contactAutoComplete.getText().toString();
            int curPos = contactAutoComplete.getSelectionStart();
            int startPos = 0;
            if (s.lastIndexOf(',') == -1) {
                startPos = 0;
            } else {
                startPos = s.lastIndexOf(',');
            }

            // For example, in "Ann, Jo" with the cursor at 7 and the last comma at 3, the 'o' is
            // removed, giving "Ann, J" with the cursor at 6.
            if (curPos > startPos) {
            	if(curPos>0 && curPos<=s.length() && s.charAt(curPos-1)!=',')
            	{
            		contactAutoComplete.setText(s.substring(0, curPos-1) + s.substring(curPos), TextView.BufferType.NORMAL);
            		contactAutoComplete.setSelection(curPos-1);
            	}
            } else {
                if(curPos>0 && s.length()>0 && s.charAt(curPos-1)==',') curPos++;
                TextUtils.deleteItemFromContacts(multiAutoCompleteAdapter, s, curPos);                
                // The text is rebuilt from the adapter's names so the field matches the send list,
                // and the cursor goes to the end.
                s = multiAutoCompleteAdapter.getContactsToSendNames();
                contactAutoComplete.setText(s, TextView.BufferType.NORMAL);
                contactAutoComplete.setSelection(s.length());
                ret = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {            
            messageActivity.finish();
        } else {            
            // The character always goes at the end, wherever the cursor is; a key with no Unicode
            // character gives 0, which is appended as a char too.
            contactAutoComplete.getText().append((char) event.getUnicodeChar());
            ret = false;
        }
        return ret;
    }
}
