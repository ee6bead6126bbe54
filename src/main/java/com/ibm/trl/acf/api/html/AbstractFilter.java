package com.ibm.trl.acf.api.html;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A link of the filter chain: it takes the parser's events and hands them on.
 */
public abstract class AbstractFilter implements ContentHandler, LexicalHandler {
}
