package com.lordetra.android.yakchat.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;

/**
 * Shows the server's system message (extra "TTPMessage") with an OK button that closes it.
 */
public class TTPMessageDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);

		TextView message = (TextView) findViewById(R.id.dialog_message);
		// Without the extra, getStringExtra gives null and the message shows empty.
		message.setText(getIntent().getStringExtra("TTPMessage"));

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK only closes the dialog; nothing is reported back.
				finish();
			}
		});
	}
}
