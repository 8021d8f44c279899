/*
 * Shows the server's address-book matches for the user's phone numbers and emails, which
 * AdressBookPrefActivity stores in the ADRESS_BOOK_PREF preferences. refreshList reads those four
 * values, asks the server through UserActions for matching users and puts the result into a fresh
 * AddressBookAdapter on the list. It runs on create, on every resume and on the refresh button.
 * Tapping a row opens AddFriendActivity for that match, using the adapter from the latest refresh.
 */
package com.lordetra.android.yakchat.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.AddFriendActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.adapter.AddressBookAdapter;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookMatches extends yakActivity {

    private Context context;
    /**
     * Replaced on every refreshList call; matchItemListener reads rows from it by position.
     */
    private AddressBookAdapter adapter;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The smaller side of the screen in pixels decides the lock, so a 480x800 device gives 480
        // and is held in portrait.
        int smallestWidth = Math.min(width, height);
        if (smallestWidth < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.address_book_matches);
        context = this;

        Button doneBtn = (Button) findViewById(R.id.donebtn_abs);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button refreshBtn = (Button) findViewById(R.id.refreshbtn_abs);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });

        refreshList();
    }

    public void onResume(){
        super.onResume();
        refreshList();
    }

    public void refreshList(){
        //Load all addressBook preferences
        String int_number = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "international_number", "");
        String home_number = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "home_number", "");
        String base_email = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "base_email", "");
        String alternative_email = yakSharedPreferences.getString("ADRESS_BOOK_PREF", "alternative_email", "");

        // Starts empty so the list can still be built when the server call fails.
        ArrayList<HashMap<String,String>> addressBookMatches = new ArrayList<HashMap<String,String>>();

        // On any of the three exceptions the trace is printed and the empty list is kept, so the
        // screen shows no rows instead of closing.
        try {
            addressBookMatches = UserActions.loadAddressBookFromServer(int_number, home_number, base_email, alternative_email,context);
        } catch (AuthenticationRequiredException e) {
            e.printStackTrace();
        } catch (APIException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        }

        ListView lv = (ListView) findViewById(R.id.matches);

        // A new adapter is built on each refresh rather than updating the old one, so rows always
        // reflect the latest server answer.
        adapter =  new AddressBookAdapter(context, R.id.matches,addressBookMatches);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(matchItemListener);
    }

    AdapterView.OnItemClickListener matchItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes the adapter set by the last refreshList, so id and name come
            // from the same row.
            String YakId = adapter.getItemYakId(position);
            String YakName = adapter.getItemName(position);

            Intent addFriendIntent = new Intent(context, AddFriendActivity.class);
            // The match is handed over under the keys bk_yak_contact_id and bk_yak_contact_name.
            addFriendIntent.putExtra("bk_yak_contact_id", YakId);
            addFriendIntent.putExtra("bk_yak_contact_name", YakName);
            // Started for a result with Constants.REQUEST_CODE_ADD_FRIEND as the request code.
            startYakActivityForResult(addFriendIntent, Constants.REQUEST_CODE_ADD_FRIEND);
        }
    };

}
