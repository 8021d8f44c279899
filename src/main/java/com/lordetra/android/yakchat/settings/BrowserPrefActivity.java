/*
 * Shows the web page named by the "url" intent extra in a WebView with JavaScript turned on, with
 * a progress dialog while it loads. ManWebViewClient keeps followed links inside the WebView and
 * dismisses the dialog when a page finishes. On each resume the toolbar gets buttons to close, go
 * back, go forward and reload the page. The progressBar field is shared by onCreate, the refresh
 * button, the client and onDestroy, so each dismisses whichever dialog was last shown.
 */
package com.lordetra.android.yakchat.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.ui.DoubleClickProtectionOnClickListener;
import com.lordetra.android.yakchat.ui.ToolbarManager;

public class BrowserPrefActivity extends yakActivity {
	
	private WebView faqWebView;
	private Context mContext;
	private ToolbarManager toolBarManager;
	private ProgressDialog progressBar;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context context = getApplicationContext();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		int smallestWidth = Math.min(width, height);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.browser_preference);
		
		// The starting intent must carry extras containing a "url" string.
		String url = getIntent().getExtras().getString("url");
		mContext = getBaseContext();
		faqWebView = (WebView) findViewById(R.id.faqWebView);
		faqWebView.getSettings().setJavaScriptEnabled(true);
		// Shown before loadUrl so it covers the first load; onPageFinished dismisses it.
		progressBar = ProgressDialog.show(this, "", "Loading Page...");
		faqWebView.setWebViewClient(new ManWebViewClient());
		faqWebView.loadUrl(url);
		toolBarManager = new ToolbarManager(this);
	}
	
	

	@Override
	protected void onDestroy() {
		// Dismissed here in case the activity ends before a page finishes, so the dialog does not
		// outlive its window.
		if(progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}



	@Override
	public void onResume() {
		super.onResume();
		// The toolbar buttons are set up again on every resume.
		initToolbarMain();
		System.gc();
	}
	

	private void initToolbarMain() {
		toolBarManager.checkToolbar();
		// The first button simply closes the browser screen.
		toolBarManager.addLeftCommandButton(R.drawable.topbutton_save, new DoubleClickProtectionOnClickListener() {

			@Override
			public void doClickAction(View view) {
				finish();
			}
		});
		toolBarManager.addLeftCommandButton(R.drawable.arrow_left, new DoubleClickProtectionOnClickListener() {

			@Override
			public void doClickAction(View view) {
				// Does nothing when there is no back history, as on the first page.
				if(faqWebView.canGoBack()) {
					faqWebView.goBack();
				}
			}
		});
		toolBarManager.addRightCommandButton(R.drawable.arrow_right, new DoubleClickProtectionOnClickListener() {

			@Override
			public void doClickAction(View view) {
				if(faqWebView.canGoForward()) {
					faqWebView.goForward();
				}
			}
		});
		toolBarManager.addRightCommandButton(R.drawable.button_browser_refresh, new DoubleClickProtectionOnClickListener() {

			@Override
			public void doClickAction(View view) {
				// The new dialog replaces the field, so onPageFinished and onDestroy dismiss this
				// one.
				progressBar = ProgressDialog.show(BrowserPrefActivity.this, "", "Refreshing Page...");
				// getOriginalUrl gives the URL first requested for the current page, before any
				// redirects.
				faqWebView.loadUrl(faqWebView.getOriginalUrl());
			}
		});
		
		// Called once, after all four buttons are added.
		toolBarManager.allCommandButtonsAdded();
	}
	
	
	private class ManWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Checked first because a page can finish more than once, after the dialog is already
			// gone.
			if(progressBar.isShowing()) {
				progressBar.dismiss();
			}
		}
	}

}
