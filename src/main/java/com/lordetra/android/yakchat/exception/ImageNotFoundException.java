package com.lordetra.android.yakchat.exception;

/**
 * Image not found exception class
 * 
 */
public class ImageNotFoundException extends Exception {
    /**
     * Has only the default constructor, so it carries no message or cause.
     */
    private static final long serialVersionUID = 7154906135608085439L;
}
