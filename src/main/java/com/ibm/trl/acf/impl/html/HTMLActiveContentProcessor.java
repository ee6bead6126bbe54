/*
 * Keeps an ordered list of Filter classes with their FilterRules. On each process or validate call
 * it builds a fresh chain by reflection that ends in a StreamingSerializer over the destination,
 * then parses the source with nekohtml into the first link. In detect mode a filter throws
 * ACDetectedExceptionImpl inside a SAXException, which stops parsing and becomes the returned
 * string. Otherwise the first filter in chain order with non-null updated content decides the
 * result. A new chain is built for each call, so per-document state, such as each filter's element
 * path, starts empty every time.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.cyberneko.html.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs HTML through the configured filters: the nekohtml SAX parser feeds the first
 * filter, each filter the next, and the last a StreamingSerializer.
 */
public class HTMLActiveContentProcessor implements ActiveContentProcessor {
    /**
     * Parallel to filterRules: index i in both lists describes the i-th link of the chain.
     */
    private final List filterClasses = new ArrayList();
    private final List filterRules = new ArrayList();

    /**
     * Adds a filter at the end of the chain.
     * @param filterClass a Filter with the constructor (AbstractFilter, FilterRule, Boolean, String)
     */
    public void addFilter(Class filterClass, FilterRule filterRule) {
        filterClasses.add(filterClass);
        filterRules.add(filterRule);
    }

    public boolean process(Reader source, Writer dest, String encoding)
        throws IOException, ActiveContentProcessorException {
        // The filtered output is written to dest either way; the result is true only when some
        // filter reported updated content.
        return run(source, dest, true, encoding) != null;
    }

    public String validate(Reader source, String encoding)
        throws IOException, ActiveContentProcessorException {
        // The serialized output goes to a throwaway StringWriter; the caller gets what a filter
        // detected or updated, or null.
        return run(source, new StringWriter(), false, encoding);
    }

    // runs a fresh chain; returns what a filter detected or updated, else null.
    private String run(Reader source, Writer dest, boolean isProcess, String encoding)
        throws IOException, ActiveContentProcessorException {
        // Kept in an array so that, after parsing, each filter can be asked for its updated
        // content.
        Filter[] filters = new Filter[filterClasses.size()];
        AbstractFilter first = createFilters(filters, new StreamingSerializer(dest), isProcess, encoding);
        try {
            parse(source, first);
        } catch (SAXException e) {
            // Only a detection counts as a normal result. Any other SAX failure, including an IO
            // error the serializer wrapped, becomes an ActiveContentProcessorException.
            if (e.getException() instanceof ACDetectedExceptionImpl) {
                return e.getException().getMessage();
            }
            throw new ActiveContentProcessorException(e.getMessage(), e);
        }
        for (int i = 0; i < filters.length; ++i) {
            if (filters[i].getUpdatedContent() != null) return filters[i].getUpdatedContent();
        }
        return null;
    }

    // fills filters last first, each handed the one after it; returns the first link.
    private AbstractFilter createFilters(Filter[] filters, AbstractFilter last, boolean isProcess, String encoding)
        throws ActiveContentProcessorException {
        AbstractFilter next = last;
        // The chain is built from the end backwards, because each constructor needs its successor:
        // classes [A, B] give B(serializer), then A(B), and A is returned. With no filters, the
        // serializer itself is the first link.
        for (int i = filters.length - 1; i >= 0; --i) {
            Class filterClass = (Class)filterClasses.get(i);
            try {
                filters[i] = (Filter)filterClass
                    .getConstructor(new Class[] {AbstractFilter.class, FilterRule.class, Boolean.class, String.class})
                    .newInstance(new Object[] {next, filterRules.get(i), Boolean.valueOf(isProcess), encoding});
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that the constructor's own exception becomes
                // the cause.
                throw new ActiveContentProcessorException("cannot create " + filterClass.getName(), e.getCause());
            } catch (Exception e) {
                throw new ActiveContentProcessorException("cannot create " + filterClass.getName(), e);
            }
            next = filters[i];
        }
        return next;
    }

    private static void parse(Reader source, AbstractFilter first) throws IOException, SAXException {
        SAXParser parser = new SAXParser();
        // With tag balancing off, nekohtml passes tags through as written, without inserting or
        // closing elements, so end tags may not match the open elements.
        parser.setFeature("http://cyberneko.org/html/features/balance-tags", false);
        // Element names keep their source case, while attribute names arrive lower-cased.
        parser.setProperty("http://cyberneko.org/html/properties/names/elems", "match");
        parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
        // references in text arrive as startEntity/endEntity, so they can be written back.
        parser.setFeature("http://cyberneko.org/html/features/scanner/notify-builtin-refs", true);
        parser.setFeature("http://apache.org/xml/features/scanner/notify-char-refs", true);
        parser.setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", true);
        parser.setContentHandler(first);
        // Registering the first link as lexical handler also routes comment, CDATA, DTD and entity
        // events into the chain.
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", first);
        parser.parse(new InputSource(source));
    }
}
