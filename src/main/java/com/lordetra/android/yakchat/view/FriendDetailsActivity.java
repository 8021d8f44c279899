package com.lordetra.android.yakchat.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;

public class FriendDetailsActivity extends yakActivity {
	private static Context mContext;
    int  friend_id;
    

    @Override
	 protected void onCreate(Bundle savedInstanceState) {	 super.onCreate(savedInstanceState);   
		int width = getResources().getDisplayMetrics().widthPixels;
	 	int height = getResources().getDisplayMetrics().heightPixels;
	 	int smallerDimension = width < height ? width : height;			   
	 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);						
	 	 setContentView(R.layout.friend_details);
	 	 mContext=getApplicationContext();
		 Intent intent=getIntent();
		 
		 friend_id=intent.getIntExtra("friend_id", 0);
		 
		 
		 Button cancelBtn=(Button)findViewById(R.id.cancelbtn);
		 EditText name=(EditText)findViewById(R.id.name);
		 EditText yak_id=(EditText)findViewById(R.id.yak_id);
		 cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		 ContactPeer fp=new ContactPeer(mContext);
		 Contact friend=fp.getContactById(friend_id);
		 name.setText(friend.getName());
		 yak_id.setText(friend.getYid());
	 }

    }
