/*
 * Gives callers an active content processor factory, typed as the interface rather than the
 * implementation class.
 */
package com.ibm.trl.acf.lookup;

import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.impl.ActiveContentProcessorFactoryImpl;

/**
 * The entry point of the library.
 */
public class ActiveContentProcessorFactoryHome {

    public static ActiveContentProcessorFactory getActiveContentProcessorFactory() {
        // Each call builds a new factory; none is cached or shared between callers.
        return new ActiveContentProcessorFactoryImpl();
    }
}
