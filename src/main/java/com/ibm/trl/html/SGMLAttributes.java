package com.ibm.trl.html;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Attributes built by name.
 */
public class SGMLAttributes extends AttributesImpl {

    /**
     * @param type null for CDATA
     */
    public void addAttribute(String name, String type, String value) {
        addAttribute("", name, name, type == null ? "CDATA" : type, value);
    }
}
