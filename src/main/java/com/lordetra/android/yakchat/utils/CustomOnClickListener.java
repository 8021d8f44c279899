/*
 * Base for dialog click listeners that carries one caller-supplied string; the field is public so
 * a subclass's onClick can read it.
 */
package com.lordetra.android.yakchat.utils;

import android.content.DialogInterface;

public abstract class CustomOnClickListener implements DialogInterface.OnClickListener{
  
  public String customString;
  
  public CustomOnClickListener(String customString) {
    this.customString = customString;
  }

}
