/*
 * Keeps the adapter's list of selected message ids in step with one message's checkbox: checking
 * adds the id and unchecking removes it.
 */
package com.lordetra.android.yakchat.listners;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.lordetra.android.yakchat.adapter.ChatCursorAdapter;

import java.util.ArrayList;

public class CheckBoxChatClickListener implements View.OnClickListener {
    private String messageId;

    private Context mContext;

    private ChatCursorAdapter chatCursorAdapter;

    public CheckBoxChatClickListener(String mId, Context context, ChatCursorAdapter cCursorAdapter) {
        this.mContext = context;
        this.messageId = mId;
        this.chatCursorAdapter = cCursorAdapter;
    }

    public void onClick(View v) {
        // The view must be a CheckBox; it toggles before calling this listener, so isChecked gives
        // the new state.
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
            ArrayList<String> messageIds = chatCursorAdapter.getMessageIds();
            // add does not check whether the id is already present, and ArrayList.remove(Object)
            // drops only the first equal entry.
            messageIds.add(messageId);
            chatCursorAdapter.setMessageIds(messageIds);
        } else {
            ArrayList<String> messageIds = chatCursorAdapter.getMessageIds();
            messageIds.remove(messageId);
            chatCursorAdapter.setMessageIds(messageIds);
        }
    }
}
