package com.lordetra.android.yakchat.exception;

/**
 * HTTP exception class
 * 
 */
public class HttpErrorCodeException extends Exception {
    /**
     * Carries an HTTP status code beside the usual message and cause.
     */
    private static final long serialVersionUID = 1768267287622523908L;

    private int errorCode;

    /**
     * Class constructor
     * 
     * @param int
     *            errorCode
     */
    public HttpErrorCodeException(int errorCode) {
        // This constructor sets no detail message or cause; only the code is set.
        this.errorCode = errorCode;
    }

    /**
     * Class constructor
     * 
     * @param int
     *            errorCode
     * @param String
     *            detailMessage
     * @param Throwable
     *            throwable
     */
    public HttpErrorCodeException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    /**
     * Class constructor
     * 
     * @param int
     *            errorCode
     * @param String
     *            detailMessage
     */
    public HttpErrorCodeException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    /**
     * Class constructor
     * 
     * @param int
     *            errorCode
     * @param Throwable
     *            throwable
     */
    public HttpErrorCodeException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    /**
     * Getter for errorCode
     * 
     * @return int errorCode
     */
    public int getErrorCode() {
        // Returns the code that was passed in, with no check on its range.
        return this.errorCode;
    }
}
