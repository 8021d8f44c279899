/*
 * Offers a one-item menu when a chat-list row is long-pressed. Choosing the item deletes that chat
 * session through the sessions peer and asks the sessions activity to refresh. The dialog is built
 * on activityContext, while the database work uses mContext.
 */
package com.lordetra.android.yakchat.listners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;

public class ChatViewLongClickListener implements View.OnLongClickListener {
    private ChatSession chS;

    private Context mContext;

    private Context activityContext;

    private ChatSessionsActivity chatSessionActivity;

    public ChatViewLongClickListener(Context context, Context activityContext,
            ChatSessionsActivity chatSessionActivity, ChatSession chS) {
        this.mContext = context;
        this.chS = chS;
        this.activityContext = activityContext;
        this.chatSessionActivity = chatSessionActivity;
    }

    public boolean onLongClick(View arg0) {

        // Each item's index must match a Constants case in the switch below; only
        // DELETE_FROM_CHATLIST is handled, and any other index does nothing.
        String[] items = { "Delete from chat list" };

        String participants = chS.getParticipantsJoined();

        new AlertDialog.Builder(activityContext).setTitle("Chat with " + participants)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case Constants.DELETE_FROM_CHATLIST:
                            ChatSessionsPeer csp = new ChatSessionsPeer(mContext);
                            csp.delete(chS.getId());

                            // The refresh runs after the delete so the removed chat no longer
                            // appears in the list.
                            chatSessionActivity.refreshUnreadMessages(false);

                            break;
                        }

                    }
                }).create().show();

        Log.v("YakChat", getClass().getSimpleName() + " Long Click:" + chS.getId());

        // Returning true consumes the long press, so no normal click fires after it.
        return true;
    }
}
