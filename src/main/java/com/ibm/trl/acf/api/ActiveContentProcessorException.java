package com.ibm.trl.acf.api;

/**
 * Thrown when a processor cannot be made or cannot process the content.
 */
public class ActiveContentProcessorException extends ActiveContentException {
    private static final long serialVersionUID = 1L;

    public ActiveContentProcessorException(String message) {
        super(message);
    }

    public ActiveContentProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
