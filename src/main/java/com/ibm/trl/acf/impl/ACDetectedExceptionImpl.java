package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentException;

/**
 * Thrown by a filter in detect mode; the detected content is its message.
 */
public class ACDetectedExceptionImpl extends ActiveContentException {
    private static final long serialVersionUID = 1L;

    public ACDetectedExceptionImpl(String detectedContent) {
        super(detectedContent);
    }
}
