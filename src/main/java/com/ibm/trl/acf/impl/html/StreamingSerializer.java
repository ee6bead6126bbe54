/*
 * Last link of the chain, turning SAX and lexical events back into HTML text on a Writer. Start
 * tags are rebuilt from qName and attributes with escaped values. End tags, comments, CDATA
 * markers, DOCTYPE and processing instructions are written from their parts, and character data is
 * written as it is. Entity events replace the parser's decoded text with the original reference,
 * tracked by a nesting depth. IO failures surface as SAXException, and endDocument flushes the
 * writer without closing it.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.html.InsTokenizer;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The last link of the filter chain: writes the events back as HTML.
 * Characters are written as they come: they are raw text, and the filters' notes are markup.
 */
public class StreamingSerializer extends AbstractFilter {
    private final Writer writer;
    /**
     * Reused for every start tag; formatStartTag empties it first.
     */
    private final StringBuffer sbTag = new StringBuffer();
    /**
     * Number of entity events currently open; while it is above zero, character data is dropped.
     */
    private int entityDepth;

    public StreamingSerializer(Writer writer) {
        this.writer = writer;
    }

    /**
     * Formats a start tag, &lt;qName a="v" ...&gt;, with the values escaped.
     * @param attrs may be null
     */
    public static String formatStartTag(String qName, Attributes attrs, StringBuffer sb) {
        sb.setLength(0);
        sb.append('<').append(qName);
        StringBuffer sbEscape = new StringBuffer();
        for (int i = 0, il = attrs == null ? 0 : attrs.getLength(); i < il; ++i) {
            String name = attrs.getQName(i);
            // Falls back to the local name when the qualified name is null or empty.
            sb.append(' ').append(name == null || name.length() == 0 ? attrs.getLocalName(i) : name);
            // Only values are escaped; attribute names are written as the parser gave them.
            sb.append("=\"").append(InsTokenizer.escape(attrs.getValue(i), sbEscape)).append('"');
        }
        return sb.append('>').toString();
    }

    private void write(String s) throws SAXException {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        write(formatStartTag(qName, attrs, sbTag));
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        write("</" + qName + ">");
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        // inside a reference the decoded characters give way to the reference.
        if (entityDepth == 0) write(new String(ch, start, length));
    }

    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    public void startEntity(String name) throws SAXException {
        // Only the outermost reference is written: an entity opened inside another raises the
        // depth from 1 to 2 and is not written, because the outer reference already stands for its
        // text.
        if (entityDepth++ == 0) write("&" + name + ";");
    }

    public void endEntity(String name) throws SAXException {
        // Closing the reference lets the characters that follow be written again.
        --entityDepth;
    }

    public void skippedEntity(String name) throws SAXException {
        // A reference the parser could not resolve is written back as a reference.
        write("&" + name + ";");
    }

    public void comment(char ch[], int start, int length) throws SAXException {
        // The comment text is written unchanged between the comment markers.
        write("<!--" + new String(ch, start, length) + "-->");
    }

    public void startCDATA() throws SAXException {
        write("<![CDATA[");
    }

    public void endCDATA() throws SAXException {
        write("]]>");
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // With name html, public id P and system id S this writes <!DOCTYPE html PUBLIC "P" "S">,
        // with only S it writes <!DOCTYPE html SYSTEM "S">, and with neither it writes <!DOCTYPE
        // html>.
        StringBuffer sb = new StringBuffer("<!DOCTYPE ").append(name);
        if (publicId != null) {
            sb.append(" PUBLIC \"").append(publicId).append('"');
        } else if (systemId != null) {
            sb.append(" SYSTEM");
        }
        if (systemId != null) sb.append(" \"").append(systemId).append('"');
        write(sb.append('>').toString());
    }

    /**
     * Nothing is written here, since startDTD already wrote the whole declaration.
     */
    public void endDTD() {
    }

    public void processingInstruction(String target, String data) throws SAXException {
        // Empty or null data is left out together with its separating space, giving <?target?>.
        write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
    }

    public void endDocument() throws SAXException {
        try {
            // Flushes without closing, so the writer stays usable by the caller that supplied it.
            writer.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * These document and namespace events produce no output.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }
}
