/*
 * Click listener base that runs the subclass's doClickAction, logging any exception instead of
 * letting it escape to the view.
 */
package com.lordetra.android.yakchat.ui;

import android.util.Log;
import android.view.View;

public abstract class DoubleClickProtectionOnClickListener implements View.OnClickListener {
	
	private boolean clicked = false;
	
	public abstract void doClickAction(View v);
	
	public void onClick(View v) {
		if (!clicked){
			try {
				// The flag is cleared in finally, so it only blocks clicks that arrive while
				// doClickAction is still running.
				clicked = true;	
				doClickAction(v); 
			} catch (Exception e) {
				Log.e("YakChat", getClass().getSimpleName()+" Exception:", e);
			} finally{
				clicked = false;
			}
		}
	}
}
