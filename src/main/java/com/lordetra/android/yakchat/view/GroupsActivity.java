package com.lordetra.android.yakchat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lordetra.android.yakactivity.yakListActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.adapter.GroupActivityCursorAdapter;
import com.lordetra.android.yakchat.db.GroupPeer;
import com.lordetra.android.yakchat.entity.Group;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.ui.DoubleClickProtectionOnClickListener;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupsActivity extends yakListActivity implements AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener{

	private ToolbarManager toolBarManager;	
	private Context mContext;
	private GroupPeer peer;	
	private String groupIdToEdit;	
	private Cursor cursor;
	private GroupActivityCursorAdapter mAdapter;
	private ListView lv;
	private Dialog dialogGroupEdit;
	private View layoutDialogGroupEdit;

    @Override
	 public void onCreate(Bundle savedInstanceState) {	 super.onCreate(savedInstanceState);   
		 int width = getResources().getDisplayMetrics().widthPixels;
	 	int height = getResources().getDisplayMetrics().heightPixels;
	 	int smallerDimension = width < height ? width : height;			   
	 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); 
	 	
		setContentView(R.layout.content_groups);
		mContext=getApplicationContext();
		peer = new GroupPeer(mContext);	
		cursor=peer.getAllGroupsCursor();
		startManagingCursor(cursor);
		String[] from = {"name", "friends"};
        int[] to = { R.id.name_entry, R.id.friends_entry };
        lv=(ListView)findViewById(android.R.id.list);
	  

        mAdapter = new GroupActivityCursorAdapter(mContext,cursor,lv);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
            	doMessage((int)lv.getItemIdAtPosition(position));
            }
        });
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) 
            {
            	dialogGroup(parent.getContext(), id);
                return true;
            }
        });
        
        toolBarManager = new ToolbarManager(getParent());

        
        initToolbarMain();
		
	 }

     @Override
     public void onResume() {   	

     	super.onResume();
        cursor.requery();
        mAdapter.notifyDataSetChanged();
        lv.setAdapter(mAdapter);   
        startManagingCursor(cursor);
        
     	initToolbarMain();   
     	((MyApplication)mContext.getApplicationContext()).setNotificationFinished();  	     	 
     }
     
     private void initToolbarMain() {		
 		
 		toolBarManager.checkToolbar();					 	    

         // add button
 		toolBarManager.addLeftCommandButton(R.drawable.topbutton_add, new DoubleClickProtectionOnClickListener() {
 			
           		public void doClickAction(View v) {
           			Intent intent=new Intent(GroupsActivity.this,GroupsAddGroupActivity.class);
           			startYakActivity(intent);
	    		}
 			
 	    });
         

    	toolBarManager.allCommandButtonsAdded();
     }


     public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener () {
       
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	doMessage((int)lv.getItemIdAtPosition(position));
        	
        }
        
     };
     
     
     private void doMessage(int group_id)
     {
    	 GroupPeer gp=new GroupPeer(mContext);
    	 Group group=new Group(group_id, gp.getGroupById(group_id).getName()+"-(Group)");
        	ArrayList<MultiAutoCompleteItem> list=new ArrayList<MultiAutoCompleteItem>();
 	   
        	list.addAll(Arrays.asList(new MultiAutoCompleteItem(group)));
        	
        	MessageHelper.newMessageToGroup(mContext, list);	   
     }
     

     
    
     /**
     * Long click dialog group
     **/
     
     private void dialogGroup(Context context,final long group_id){
		 groupIdToEdit=String.valueOf(group_id);
    	 LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
	     layoutDialogGroupEdit = inflater.inflate(R.layout.dialog_group_edit, (ViewGroup) findViewById(R.id.layout_group_edit));
	     dialogGroupEdit= new Dialog(context);
	     dialogGroupEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     dialogGroupEdit.setContentView(layoutDialogGroupEdit);
	     
	     
	     //add buttons methods
	     Button buttonEdit=(Button)layoutDialogGroupEdit.findViewById(R.id.edit);
	     buttonEdit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(v.getContext(), GroupsAddGroupActivity.class);
      			intent.putExtra("group_id", groupIdToEdit);
      			startYakActivity(intent);
	    		dialogGroupEdit.dismiss();
			}
		});
	     
        Button buttonDelete=(Button)layoutDialogGroupEdit.findViewById(R.id.delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogGroupEdit.dismiss();
                GroupPeer gp=new GroupPeer(v.getContext());
                gp.delete(Integer.valueOf(groupIdToEdit));
                mAdapter.getCursor().requery();
			}
		});		     
        
        Button buttonCancel=(Button)layoutDialogGroupEdit.findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogGroupEdit.dismiss();				
			}
		});    
        //end add button
	     dialogGroupEdit.show();
     }


 	@Override
 	protected void onDestroy() {  		
 		if(peer != null){
 			stopManagingCursor(cursor);
 			peer.closeConnection(cursor);
 		}
 			peer.closeConnection(cursor);
 		super.onDestroy();
 	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {		
		dialogGroup(parent.getContext(), id);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		doMessage((int)lv.getItemIdAtPosition(position));
		return true;
	}
 
}
