/*
 * Base of a chain of SAX filters over parsed HTML. startElement pushes the lower-cased element
 * name onto a path of open elements and joins the path with '/' into a string such as "div/p/a".
 * It asks the FilterRule for the targets whose scope matches that string, turns each target's rule
 * list into a RuleSet with the subclass's changeRuleFormat, and hands the result to startElement2.
 * endElement calls endElement2 and then pops the path, and comments go to comment2. Every other
 * event passes unchanged to next, so a subclass must forward to next whatever it keeps.
 */
package com.ibm.trl.acf.api.html;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.impl.html.RuleSet;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The base of the filters: keeps the path of open elements, picks the rules whose
 * scope matches it, and hands every event it does not filter on to the next link.
 */
public abstract class Filter extends AbstractFilter {
    /**
     * The following link in the chain; the no-argument constructor leaves it null, so it must be
     * set before any event is forwarded.
     */
    protected AbstractFilter next;
    /** 0: detect (throw), 1: annotate what is removed, 2: remove silently. */
    protected int mode;
    protected String encoding;
    protected boolean xhtml;
    /**
     * Set by subclasses; HTMLActiveContentProcessor returns the first non-null value in chain
     * order as the result of process or validate.
     */
    protected String updatedContent;
    /**
     * While true, an end event whose lower-cased name equals skipQname leaves the path unchanged.
     */
    protected boolean skipAutomatonProcessing;
    protected String skipQname;
    private FilterRule filterRule;
    /**
     * Lower-cased local names of the open elements, outermost first, so the last entry is the
     * innermost element.
     */
    private final List path = new ArrayList();
    /**
     * Reused on each start tag to build the path string without allocating a new buffer.
     */
    private final StringBuffer sbPath = new StringBuffer();

    /**
     * Constructor used while unit testing
     */
    public Filter() {
    }

    /**
     * Constructor
     * @param next             next eventHandler in the event handler pipeline
     * @param filterRule       the filter rule
     * @param isProcess        false for detect mode
     * @param encoding         the encoding of the content
     * @exception ActiveContentException
     */
    public Filter(AbstractFilter next,
                  FilterRule filterRule,
                  Boolean isProcess,
                  String encoding) throws ActiveContentException {
        this.next = next;
        this.filterRule = filterRule;
        this.encoding = encoding;
        if (!isProcess.booleanValue()) {
            mode = 0;
        } else {
            // With isProcess true, filterRule must not be null, because isVerbose is read here;
            // verbose rules annotate what they take out (mode 1) and the others remove it silently
            // (mode 2).
            mode = filterRule.isVerbose() ? 1 : 2;
        }
    }

    public abstract void startElement2(String uri, String localName, String lowerLocalName, String qName, Attributes attrs, List applicableRules)
        throws SAXException;

    public abstract void endElement2(String uri, String localName, String qName)
        throws SAXException;

    public abstract void comment2(char ch[], int start, int length)
        throws SAXException;

    /**
     * Turns one target's list of rule Maps into a RuleSet; it is called once per matching target
     * on every start tag.
     */
    public abstract RuleSet changeRuleFormat(List rulesInMap);

    /**
     * The start tag this filter last removed or rewrote, or null.
     */
    public String getUpdatedContent() {
        return updatedContent;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
        // Lower-casing makes the path independent of the source's case, so "DIV" and "div" give
        // the same scope string.
        String lowerLocalName = localName.toLowerCase();
        path.add(lowerLocalName);
        List applicableRules = new ArrayList();
        // Without a FilterRule, as with the test constructor, startElement2 still runs, but with
        // an empty rule list.
        if (filterRule != null) {
            sbPath.setLength(0);
            // For the path [html, body, a] this builds "html/body/a"; a scope "html/body/a"
            // matches it, but "body/a" does not, since the pattern must match the whole string.
            for (int i = 0; i < path.size(); ++i) {
                if (i > 0) sbPath.append('/');
                sbPath.append(path.get(i));
            }
            List rulesInMaps = filterRule.getRulesInMap(sbPath.toString());
            for (int i = 0; i < rulesInMaps.size(); ++i) {
                applicableRules.add(changeRuleFormat((List)rulesInMaps.get(i)));
            }
        }
        startElement2(uri, localName, lowerLocalName, qName, attrs, applicableRules);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        String lowerLocalName = localName.toLowerCase();
        // an empty element the filter has already closed keeps the path as it is.
        boolean skip = skipAutomatonProcessing && lowerLocalName.equals(skipQname);
        // skip is computed before endElement2 runs, since the subclass can change
        // skipAutomatonProcessing and skipQname there.
        endElement2(uri, localName, qName);
        if (!skip) {
            // Pops back to the innermost open element of that name, dropping unclosed elements
            // inside it; for example [div, p, b] with </p> becomes [div]. An end tag with no open
            // match leaves the path alone.
            int i = path.lastIndexOf(lowerLocalName);
            if (i >= 0) path.subList(i, path.size()).clear();
        }
    }

    public void comment(char ch[], int start, int length) throws SAXException {
        comment2(ch, start, length);
    }

    public void endDocument() throws SAXException {
        endDocument2();
    }

    public void endDocument2() throws SAXException {
        // Hook a subclass can override to act at the end of the document before forwarding it.
        next.endDocument();
    }

    public void setDocumentLocator(Locator locator) {
        next.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
        next.startDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        next.endPrefixMapping(prefix);
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        next.characters(ch, start, length);
    }

    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        next.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        next.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        next.skippedEntity(name);
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        next.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        next.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        next.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        next.endEntity(name);
    }

    public void startCDATA() throws SAXException {
        next.startCDATA();
    }

    public void endCDATA() throws SAXException {
        next.endCDATA();
    }
}
