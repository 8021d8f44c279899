/*
 * A unit of work whose execute may throw any Throwable, errors included.
 */
package com.lordetra.android.yakchat.utils;

public interface Executable {

    void execute() throws Throwable;
  
}
