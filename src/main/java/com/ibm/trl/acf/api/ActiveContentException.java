package com.ibm.trl.acf.api;

/**
 * The base of the exceptions of the active content filter.
 */
public class ActiveContentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActiveContentException(String message) {
        super(message);
    }

    public ActiveContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
