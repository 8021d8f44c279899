package com.lordetra.android.yakchat.exception;

/**
 * Exception class for SD card
 * 
 */
public class SdCardIOException extends Exception {
    private static final long serialVersionUID = -4478864139968720885L;

    /**
     * Class constructor
     * 
     * @param String
     *            detailMessage
     * @param Throwable
     *            throwable
     */
    public SdCardIOException(String detailMessage, Throwable throwable) {
        // Wraps an underlying I/O failure and adds a message to it.
        super(detailMessage, throwable);
    }

    /**
     * Class constructor
     * 
     * @param Throwable
     *            throwable
     */
    public SdCardIOException(Throwable throwable) {
        // Only the cause is given; the detail message comes from the cause's toString.
        super(throwable);
    }
}
