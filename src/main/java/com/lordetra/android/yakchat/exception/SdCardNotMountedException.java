package com.lordetra.android.yakchat.exception;

/**
 * SD card not mounted exception class
 * 
 */
public class SdCardNotMountedException extends Exception {
    /**
     * Has no message or cause; the type itself is the signal.
     */
    private static final long serialVersionUID = 3520191053754985017L;
}
