/*
 * Opens MessageActivity in a new task, so that a chat can be started from any Context. Each static
 * method builds an Intent for MessageActivity and sets FLAG_ACTIVITY_NEW_TASK, which Android
 * requires when the start comes from a non-Activity Context. It then adds its own extras and hands
 * the Intent to yakContextActivity.startYakActivity. The methods differ only in their extra keys,
 * so MessageActivity must tell which kind of start it got by the keys present.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.content.Intent;

import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.MessageActivity;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;

import java.util.ArrayList;

public class MessageHelper {

   /**
    * Starts a conversation for an existing chat, which the "chatSID" extra identifies.
    */
   public static void newChatMessage(Context mContext, String chatSID) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("chatSID", chatSID);
      yakContextActivity.startYakActivity(mContext, intent);
   }

   public static void newMessage(Context mContext, ArrayList<Integer> friendsIds) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The "contacts" key holds Integer ids here but MultiAutoCompleteItem objects in
      // newMessageToFriends, so the reader of that key must handle both element types.
      intent.putExtra("contacts", friendsIds);
      yakContextActivity.startYakActivity(mContext, intent);
   }

   public static void newMessageToFriends(Context mContext, ArrayList<MultiAutoCompleteItem> friends) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // An ArrayList binds to the Serializable overload of putExtra, so each MultiAutoCompleteItem
      // must be serializable at runtime or the Intent cannot be marshalled.
      intent.putExtra("contacts", friends);
      yakContextActivity.startYakActivity(mContext, intent);
   }

   public static void newMessage(Context mContext, String groupName) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("groupName", groupName);
      yakContextActivity.startYakActivity(mContext, intent);
   }

   public static void newMessageToGroup(Context mContext, ArrayList<MultiAutoCompleteItem> groups) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("group", groups);
      yakContextActivity.startYakActivity(mContext, intent);
   }

   /**
    * Sends the same "contacts" id list as newMessage, plus the media path, its type and an
    * isMediaAttach flag that is always true here.
    */
   public static void newForwardMessage(Context mContext, String path, int messageType, ArrayList<Integer> friendsIds) {
      Intent intent = new Intent(mContext, MessageActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("contacts", friendsIds);
      intent.putExtra("path", path);
      intent.putExtra("messageType", messageType);
      intent.putExtra("isMediaAttach", true);
      yakContextActivity.startYakActivity(mContext, intent);
   }

}
