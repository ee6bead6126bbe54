package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Runs content through the configured filters.
 */
public interface ActiveContentProcessor {

    /**
     * Writes the filtered content to dest.
     * @return true when any filter removed or rewrote something
     */
    boolean process(Reader source, Writer dest, String encoding)
        throws IOException, ActiveContentProcessorException;

    /**
     * Checks the content without writing it.
     * @return null when the content passes untouched, else the start tag a filter flagged
     */
    String validate(Reader source, String encoding)
        throws IOException, ActiveContentProcessorException;
}
