package com.ibm.trl.acf.api;

/**
 * Gives the processor for a content type.
 */
public interface ActiveContentProcessorFactory {

    /**
     * @param contentType only "text/html" is supported
     * @exception ActiveContentProcessorException for another type or an unreadable config
     */
    ActiveContentProcessor getActiveContentProcessor(String contentType)
        throws ActiveContentProcessorException;
}
