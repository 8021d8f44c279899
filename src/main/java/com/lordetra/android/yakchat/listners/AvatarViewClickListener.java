/*
 * Shows a tapped participant's avatar in a dialog with no title. Group chats get the group icon.
 * Otherwise the contact is looked up by YID, and its profile picture file in the external storage
 * avatars folder is decoded at reduced size, with the contact icon as the fallback. Tapping the
 * image closes the dialog.
 */
package com.lordetra.android.yakchat.listners;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AvatarViewClickListener implements View.OnClickListener {
    String userID;

    String userYID;

    Context mContext;

    Context activityContext;

    boolean isGroupChat;

    public AvatarViewClickListener(Context context, Context activityContext, String userID, String userYID,
            boolean isGroupChat) {
        this.userID = userID;
        this.userYID = userYID;
        this.mContext = context;
        this.activityContext = activityContext;
        this.isGroupChat = isGroupChat;
    }

    @Override
    public void onClick(View v) {
        makePreviewPhoto(mContext, userID, userYID);
    }

    private void makePreviewPhoto(Context context, String userId, String userYid) {
        // The dialog is built on activityContext, while mContext is used only for the database
        // lookup.
        final Dialog previewAvatarDialog = new Dialog(activityContext);
        previewAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewAvatarDialog.setContentView(R.layout.avatar_preview);
        ImageView avatar = (ImageView) previewAvatarDialog.findViewById(R.id.preview_image);

        Bitmap avatarImage;

        if (isGroupChat) {
            avatar.setImageResource(R.drawable.icon_group_contacts_small);
        } else {
        	ContactPeer cp = new ContactPeer(context);
            // The YID must match a stored contact, since the result is used without a null check.
            Contact contact = cp.getContactByYID(userYid);
            String profilePic = contact.getProfilePic();

            if (profilePic != null) {
                String PATH = Environment.getExternalStorageDirectory() + "/download/yakchat/avatars/";
                File outputFile = new File(PATH, profilePic);
                // decodeFile gives null when the file cannot be opened or decoded, and the check
                // below then falls back to the default icon.
                avatarImage = decodeFile(outputFile);

                if (outputFile.exists() && !profilePic.equals("") && avatarImage != null) {
                    // The minimum and maximum sizes are pinned to the decoded bitmap, so the view
                    // shows it at its downsampled size.
                    avatar.setMaxHeight(avatarImage.getHeight());
                    avatar.setMinimumHeight(avatarImage.getHeight());
                    avatar.setMaxWidth(avatarImage.getWidth());
                    avatar.setMinimumWidth(avatarImage.getWidth());
                    avatar.setImageBitmap(avatarImage);
                } else {
                    avatar.setImageResource(R.drawable.icon_contact_small);
                }
            } else {
                avatar.setImageResource(R.drawable.icon_contact_small);
            }
        }

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewAvatarDialog.dismiss();
                System.gc();
            }
        });

        previewAvatarDialog.show();
    }

    /**
     * Decodes a downsampled copy; returns null if the file cannot be opened.
     */
    private static Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image dimensions into outWidth and outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int IMAGE_MAX_SIZE = 1000;
            int scale = 1;

            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;

            // The loop halves both sides until halving either one would drop below 1000. For
            // example, 4000x3000 becomes 2000x1500 at scale 2; then 750 < 1000 stops the loop, so
            // the image is decoded at about 2000x1500.
            while (true) {
                if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();

        } catch (IOException e) {
        }

        // b stays null if opening or reading the file throws an IOException.
        return b;
    }
}
