package com.ibm.trl.acf.impl.util;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A copy of an element's attributes that gives their values canonicalized.
 */
public class ACFAttributes extends AttributesImpl {
    private final String encoding;
    private final boolean c14n;
    private final boolean dataSchema;
    private final boolean url;
    private final boolean entityReference;
    private final boolean whitespace;

    public ACFAttributes(Attributes attrs, String encoding, boolean c14n, boolean dataSchema, boolean url, boolean entityReference, boolean whitespace) {
        super(attrs);
        this.encoding = encoding;
        this.c14n = c14n;
        this.dataSchema = dataSchema;
        this.url = url;
        this.entityReference = entityReference;
        this.whitespace = whitespace;
    }

    public String getLowerLocalName(int index) {
        return getLocalName(index).toLowerCase();
    }

    /**
     * @param css also canonicalize the value as CSS
     * @return the canonicalized value, lower-cased
     */
    public String getLowerC14nedValue(int index, boolean css) throws SAXException {
        String value = c14ned(getValue(index), css);
        return value == null ? null : value.toLowerCase();
    }

    /**
     * @param css also canonicalize the value as CSS
     * @return the canonicalized value, or null when there is no such attribute
     */
    public String getC14nedValue(String name, boolean css) throws SAXException {
        return c14ned(getValue(name), css);
    }

    public void setValue(String name, String value) {
        int index = getIndex(name);
        if (index >= 0) setValue(index, value);
    }

    private String c14ned(String value, boolean css) throws SAXException {
        if (!c14n && !css) return value;
        try {
            return ACFUtil.canonicalization(value, encoding, dataSchema, entityReference, url, whitespace, css);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
