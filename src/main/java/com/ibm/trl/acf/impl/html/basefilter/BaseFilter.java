package com.ibm.trl.acf.impl.html.basefilter;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.RuleSet;
import com.ibm.trl.acf.impl.html.StreamingSerializer;
import com.ibm.trl.acf.impl.util.ACFAttributes;
import com.ibm.trl.acf.impl.util.ACFUtil;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;
import com.ibm.trl.html.InsTokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * BaseFilter filter class.
 */
public class BaseFilter extends Filter {
    private static final String CLS = BaseFilter.class.getName();
    /**
     * Messages for FINE logging come from this logger's resource bundle, looked up by keys such as
     * removing.start.tag and filled in with MessageFormat.
     */
    private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
    private static ResourceBundle bundle = logger.getResourceBundle();
    /**
     * Keys read from each rule map: c14n marks the rule that carries the c14n settings, and the
     * other five are its boolean flags, all parsed with Boolean.valueOf.
     */
    private static final String C14N = "c14n";
    private static final String C14N_DATASCHEMA = "dataschema";
    private static final String C14N_URL = "url";
    private static final String C14N_ENTITY_REFERENCE = "entityreference";
    private static final String C14N_WHITESPACE = "whitespace";
    private static final String C14N_ALL = "all";
    /**
     * Keys of an ordinary rule map; changeRuleFormat copies their values into a BaseRule.
     */
    private static final String TAG = "tag";
    private static final String ATTRIBUTE = "attribute";
    private static final String ATTRIBUTE_CRITERION = "attribute-criterion";
    private static final String VALUE = "value";
    private static final String VALUE_CRITERION = "value-criterion";
    private static final String ACTION = "action";
    /**
     * Lowercase names, compared with equals against the lowerLocalName the caller supplies, so
     * case in the source does not matter.
     */
    private static final String TAG_HTML = "html".intern();
    private static final String TAG_BR = "br".intern();
    private static final String TAG_OPTION = "option".intern();
    private static final String TAG_LI = "li".intern();
    private static final String TAG_UL = "ul".intern();
    private static final String TAG_OL = "ol".intern();
    private static final String TAG_DT = "dt".intern();
    private static final String TAG_DD = "dd".intern();
    private static final String TAG_TABLE = "table".intern();
    private static final String TAG_TH = "th".intern();
    private static final String TAG_TR = "tr".intern();
    private static final String TAG_TD = "td".intern();
    /**
     * Substrings that mark the document as XHTML when found in an html xmlns attribute or a DTD
     * system id; once xhtml is set, br end tags are kept.
     */
    private static final String ATTRIBUTE_XMLNS = "xmlns".intern();
    private static final String XHTML = "xhtml".intern();
    /**
     * Lowercase names of elements that never have content; startElement2 closes them right after
     * their start unless balanceInParser is set.
     */
    private static final Set EMPTY_TAGS;
    /**
     * Open elements, innermost last, including those inside a removed region; each start pushes
     * and each handled end pops, so the stack follows nesting even when the source leaves out end
     * tags.
     */
    private final TagStack stack;
    /**
     * Reused holder for the names of the last empty element that was closed internally;
     * endElement2 compares only its lowerTagName.
     */
    private final Tag emptyTag;
    /**
     * Nesting depth inside a removed element: filterTag raises it from 0 to 1, nested start tags
     * raise it further and matching end tags lower it. While it is above 0, the character,
     * comment, entity, CDATA and prefix-mapping handlers drop their events instead of forwarding
     * them.
     */
    private int removedTagDepth;
    /**
     * RuleSet built by the last changeRuleFormat call, paired with the list it was built from.
     */
    private RuleSet cache;
    /**
     * Compared by reference, so passing the same list object again reuses the cached RuleSet even
     * if the list's contents changed in the meantime.
     */
    private List rulesInMapForCache;
    /**
     * True only between the internal close of an empty element and the next event; every other
     * handler clears it, so a source end tag counts as that element's own only when it follows
     * directly.
     */
    private boolean emptyTagFound;
    /**
     * removedTagDepth as it stood when the last empty element was closed internally; a nonzero
     * value means the element was removed, so its source end tag must not be forwarded either.
     */
    private int emptyTagDepth;
    /**
     * Set just before startElement2 calls endElement for an empty element, so endElement2 can tell
     * the internal end from a source end tag.
     */
    private boolean emptyTagSupplemented;
    /**
     * Once true, the c14n flags below stay fixed for the life of this filter; they are passed to
     * each ACFAttributes built for attribute matching.
     */
    private boolean c14n_loaded;
    private boolean c14n;
    private boolean c14n_dataSchema;
    private boolean c14n_url;
    private boolean c14n_entityReference;
    private boolean c14n_whitespace;
    /**
     * Scratch buffers reused to avoid allocation; sbFilterElement and sbFilterTag are reset to
     * length 0 before each use.
     */
    private final StringBuffer sbFilterElement = new StringBuffer();
    private final StringBuffer sbFilterTag = new StringBuffer();
    private final StringBuffer sbFormatTag = new StringBuffer();
    private final StringBuffer sbEscape = new StringBuffer();
    /**
     * Shared by all instances and created by the first constructor that finds it null;
     * filterHTMLFragment runs attribute values through it.
     */
    private static ActiveContentProcessor processor;
    /**
     * When true, startElement2 does not add internal end events for EMPTY_TAGS.
     */
    private boolean balanceInParser;

    /**
     * Constructor
     * @param next             next eventHandler in the event handler pipeline
     * @param filterRule       the filter rule
     * @param isProcess        passed on to the parent filter
     * @param encoding         the encoding of the content
     * @exception ActiveContentException
     */
    public BaseFilter(AbstractFilter next,
                      FilterRule filterRule,
                      Boolean isProcess,
                      String encoding) throws ActiveContentException {
        super(next, filterRule, isProcess, encoding);
        // Looks up the text/html processor once for the whole class; if the lookup throws, the
        // error is logged, processor stays null and the next construction tries again.
        if (processor == null) {
            ActiveContentProcessor p = null;
            try {
                ActiveContentProcessorFactory factory = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();
                p = factory.getActiveContentProcessor("text/html");
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINER)) logger.logp(Level.SEVERE, CLS, "<static>", e.getMessage(), e);
            }
            processor = p;
        }
        // Each instance has its own stack and empty-tag holder, so tag-balancing state is never
        // shared between instances.
        stack = new TagStack();
        emptyTag = new Tag("", "", "");
    }

    /**
     * Constructor used while unit testing
     */
    public BaseFilter() {
        // Leaves the stack and the empty-tag holder null, so only code that never touches them,
        // such as the static helpers, can run on an instance built this way.
        this.stack = null;
        this.emptyTag = null;
    }

    // For testing only.
    public final void doBalancingInParserForTesting() {
        // Turns off the internal closing of empty elements in startElement2 for the rest of this
        // instance's use.
        this.balanceInParser = true;
    }

    /**
     * Closes all tags still open at the end of the document.
     */
    public final void endDocument2()
        throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "endDocument2");
        // Closes open elements innermost first through endElement; the loop peeks again on each
        // pass and ends only once those calls have emptied the stack.
        while (!stack.isEmpty()) {
            Tag startTag = stack.peek();
            endElement(null, startTag.tagName, startTag.qName);
        }
        // Forwarded only after the loop, so every end event reaches next before the document end.
        next.endDocument();
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "endDocument2");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void startElement2(String uri, String localName, String lowerLocalName, String qName, Attributes attrs, List applicableRules)
    throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "startElement2", new Object[] {uri, localName, lowerLocalName, qName, attrs, applicableRules});
        // Both flags describe only the previous event; clearing them here means a start tag breaks
        // any pending empty-element pairing and clears the skip set by an internal close.
        skipAutomatonProcessing = false;
        emptyTagFound = false;
        // search returns -1 when no option is open, and outputUnclosed does nothing for a negative
        // count; otherwise it closes the open option and everything above it, e.g. for stack
        // [select, option, b] it closes b and then option.
        if (TAG_OPTION.equals(lowerLocalName)) {
            // the "option" tag could terminate an earlier unclosed "option".
            outputUnclosed(stack.search(TAG_OPTION));
        } else if (TAG_LI.equals(lowerLocalName)) {
            // the "li" tag could terminate an earlier unclosed "li" iff there is no "ul" and "ol" in between.
            int distanceToParent = BaseFilter.getPositiveDistance(stack.search(TAG_UL), stack.search(TAG_OL));
            int distance = stack.search(TAG_LI);
            if (distance < distanceToParent) outputUnclosed(distance);
        } else if (TAG_DT.equals(lowerLocalName) || TAG_DD.equals(lowerLocalName)) {
            // the "dt"/"dd" tag could terminate an earlier unclosed "dt"/"dd" iff there is no "dl" in between.
            int distanceToParent = stack.search("dl");
            // getPositiveDistance picks the nearer of the open dt and dd, or whichever of them is
            // open.
            int distance = BaseFilter.getPositiveDistance(stack.search(TAG_DT), stack.search(TAG_DD));
            if (distance < distanceToParent) outputUnclosed(distance);
        } else if (TAG_TR.equals(lowerLocalName)) {
            // the "tr" tag could terminate an earlier unclosed "td"/"th" and "tr" iff there is no "table" in between.
            int distanceToParent = stack.search(TAG_TABLE);
            int distance = BaseFilter.getPositiveDistance(stack.search(TAG_TD), stack.search(TAG_TH));
            if (distance < distanceToParent) outputUnclosed(distance);
            distance = stack.search(TAG_TR);
            if (distance < distanceToParent) outputUnclosed(distance);
        } else if (TAG_TD.equals(lowerLocalName)) {
            // the "td" tag could terminate an earlier unclosed "td"/"th" iff there is no "table" in between.
            int distanceToParent = stack.search(TAG_TABLE);
            int distance = BaseFilter.getPositiveDistance(stack.search(TAG_TD), stack.search(TAG_TH));
            if (distance < distanceToParent) outputUnclosed(distance);
        } else if (TAG_HTML.equals(lowerLocalName)) {
            // A null attribute list counts as empty.
            int attrLength = attrs == null ? 0 : attrs.getLength();
            for (int i = 0; i < attrLength; ++i) {
                String attrName = attrs.getLocalName(i);
                // Checks any attribute whose local name contains xmlns; the value must contain
                // xhtml at an index above 0, so a value that starts with it does not count.
                if (attrName.indexOf(ATTRIBUTE_XMLNS) >= 0) {
                    String attrValue = attrs.getValue(i);
                    if (attrValue != null && attrValue.indexOf(XHTML) > 0) {
                        xhtml = true;
                    }
                }
            }
        }

        // Elements with no applicable rules are forwarded unchanged. With rules, a start tag
        // inside an element that is already removed only deepens removedTagDepth; otherwise
        // filterElement3 decides whether the element or some of its attributes go.
        if (applicableRules != null && applicableRules.size() != 0) {
            // this start tag is inside a removed element.
            if (removedTagDepth > 0) {
                // Each nested start adds one level, so the matching end tags count back down to
                // the removed element's own end.
                if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLS, "startElement2", MessageFormat.format(bundle.getString("removing.start.tag"), StreamingSerializer.formatStartTag(localName, attrs, sbFormatTag)));
                ++removedTagDepth;
            // this start tag is filtered.
            } else {
                // The following filtering method is based on the classified rule-set.
                filterElement3(applicableRules, uri, lowerLocalName, qName, attrs);
            }
        } else {
            next.startElement(uri, localName, qName, attrs);
        }
        // Pushed whether the start was forwarded, filtered or removed, so endElement2 finds every
        // start and keeps removedTagDepth in step with nesting.
        stack.add(new Tag(qName, localName, lowerLocalName));
        // supplement the end tag of an HTML empty element.
        if (!balanceInParser && EMPTY_TAGS.contains(lowerLocalName)) {
            // Both flags must be set before endElement runs: endElement2 reads
            // emptyTagSupplemented to take the internal branch, and later reads emptyTagFound to
            // pair a source end tag that follows directly.
            emptyTagSupplemented = true;
            emptyTagFound = true;
            emptyTag.tagName = localName;
            emptyTag.lowerTagName = lowerLocalName;
            endElement(uri, localName, qName);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "startElement2");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void endElement2 (String uri, String localName, String qName)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "endElement2", new Object[] {uri, localName, qName});
        // the end tag supplemented internally.
        if (emptyTagSupplemented) {
            // Internal end of an empty element whose start was just pushed, so popping removes
            // exactly that entry. No end event is forwarded here; one goes out only if a source
            // end tag follows directly.
            emptyTagSupplemented = false;
            // Recorded before the decrement below: for an empty element that filterTag has just
            // removed, this is 1 while removedTagDepth drops back to 0, so the following content
            // is kept and the element's own source end tag is still dropped.
            emptyTagDepth = removedTagDepth;
            stack.pop();
            if (removedTagDepth > 0) {
                if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(bundle.getString("removing.end.tag"), localName));
                --removedTagDepth;
            }
            // The inherited skipAutomatonProcessing and skipQname fields are set with the
            // lowercase name of the element that was just closed internally.
            skipAutomatonProcessing = true;
            skipQname = localName.toLowerCase();
        } else {
            String lowerLocalName = localName.toLowerCase();
            // A source end tag counts as the empty element's own only when no other event came in
            // between; it is then forwarded unless the element was removed, and a br end goes out
            // only in XHTML.
            if (emptyTagFound && lowerLocalName.equals(emptyTag.lowerTagName)) {
                emptyTagFound = false;
                // emptyTagDepth of 0 means the element was kept when it was closed internally.
                if (emptyTagDepth == 0) {
                    if (TAG_BR.equals(lowerLocalName)) {
                        // we want to retain non-XHTML br.
                        if (xhtml) next.endElement(uri, localName, qName);
                    } else {
                        next.endElement(uri, localName, qName);
                    }
                }
            } else if (!stack.isEmpty() && stack.search(lowerLocalName) != -1) {
                // The end tag matches some open element, found by lowercase name. Elements still
                // open inside it are closed first through endElement, then the matching entry is
                // popped. Example: for stack [div, b, i] and end tag b, search gives 2, so i is
                // closed, then b is popped and forwarded.
                emptyTagFound = false;
                Tag startTag = stack.peek();
                // The loop reads the top again after each endElement call and stops when the
                // matching entry is on top.
                while (!lowerLocalName.equals(startTag.lowerTagName) && !stack.isEmpty()) {
                    if (TAG_BR.equals(lowerLocalName)) {
                        // we want to retain non-XHTML br.
                        if (xhtml) endElement(uri, startTag.tagName, startTag.qName);
                    } else {
                        endElement(uri, startTag.tagName, startTag.qName);
                    }
                    startTag = stack.peek();
                }
                stack.pop();
                // At depth 0 the end tag is forwarded; at depth 1 it is the removed element's own
                // end, which is dropped as the depth returns to 0.
                if (removedTagDepth == 0) {
                    if (TAG_BR.equals(lowerLocalName)) {
                        // we want to retain non-XHTML br.
                        if (xhtml) next.endElement(uri, localName, qName);
                    } else {
                        next.endElement(uri, localName, qName);
                    }
                } else if (removedTagDepth > 0) {
                    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(bundle.getString("removing.end.tag"), localName));
                    --removedTagDepth;
                }
            // an end tag without a matching start tag is dropped.
            } else {
                // Also reached by an empty element's source end tag that did not follow directly,
                // since its entry was already popped, unless another element of that name is still
                // open.
                emptyTagFound = false;
            }
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "endElement2");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void startPrefixMapping (String prefix, String uri)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "startPrefixMapping", new Object[] {prefix, uri});
        // Any event other than the empty element's own end tag breaks the pairing, so each of
        // these handlers clears emptyTagFound first.
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.startPrefixMapping(prefix, uri);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "startPrefixMapping", MessageFormat.format(bundle.getString("removing.start.prefix.mapping"), prefix, uri));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "startPrefixMapping");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void endPrefixMapping (String prefix)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "endPrefixMapping", new Object[] {prefix});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.endPrefixMapping(prefix);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "endPrefixMapping", MessageFormat.format(bundle.getString("removing.end.prefix.mapping"), prefix));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "endPrefixMapping");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void characters (char ch[], int start, int length) throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "characters", new Object[] {new String(ch, start, length)});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.characters(ch, start, length);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "characters", MessageFormat.format(bundle.getString("removing.characters"), new String(ch, start, length)));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "characters");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void ignorableWhitespace (char ch[], int start, int length)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch, start, length)});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.ignorableWhitespace(ch, start, length);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "ignorableWhitespace", MessageFormat.format(bundle.getString("removing.ignorable.whitespace"), new String(ch, start, length)));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "ignorableWhitespace");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void processingInstruction (String target, String data)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "processingInstruction", new Object[] {target, data});
        // Processing instructions are never passed on as such, at any depth; in mode 1 and outside
        // a removed region, a note takes their place.
        emptyTagFound = false;
        if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "processingInstruction", MessageFormat.format(bundle.getString("removing.processing.instruction"), target, data));
        }

        // emit a note about the removed part as character data.
        if (mode == 1 && removedTagDepth == 0) {
            // The note reaches next as character data, not as a comment event; target and data go
            // through InsTokenizer.escape before they are inserted.
            sbFilterElement.setLength(0);
            sbFilterElement.append("<!--ACF base filter removed processing instruction: <?");
            sbFilterElement.append(InsTokenizer.escape(target, sbEscape));
            sbFilterElement.append(" ");
            sbFilterElement.append(InsTokenizer.escape(data, sbEscape));
            sbFilterElement.append("?> -->");
            String msg = sbFilterElement.toString();
            next.characters(msg.toCharArray(), 0, msg.length());
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "processingInstruction");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void skippedEntity (String name) throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "skippedEntity", new Object[] {name});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.skippedEntity(name);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "skippedEntity", MessageFormat.format(bundle.getString("removing.skipped.entity"), name));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "skippedEntity");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void startEntity (String name) throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "startEntity", new Object[] {name});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.startEntity(name);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "startEntity", MessageFormat.format(bundle.getString("removing.start.entity"), name));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "startEntity");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void endEntity (String name) throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "endEntity", new Object[] {name});
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.endEntity(name);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "endEntity", MessageFormat.format(bundle.getString("removing.end.entity"), name));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "endEntity");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void startCDATA () throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "startCDATA");
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.startCDATA();
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "startCDATA", bundle.getString("removing.start.cdata"));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "startCDATA");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void endCDATA () throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "endCDATA");
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.endCDATA();
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "endCDATA", bundle.getString("removing.end.cdata"));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "endCDATA");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "startDTD", new Object[] {name, publicId, systemId});

        // Lowercased before the search, so the marker matches in any case; it must appear after
        // index 0.
        if (systemId != null && systemId.toLowerCase().indexOf(XHTML) > 0)
            xhtml = true;

        // Forwarded even inside a removed region, unlike the content handlers above.
        next.startDTD(name, publicId, systemId);

        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "startDTD");
    }

    /**
     * Invoked for filtering or serializing.
     * @exception SAXException
     */
    public final void comment2 (char ch[], int start, int length)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "comment2", new Object[] {new String(ch, start, length)});
        // Comments are passed on as comment events, not as characters, and are dropped inside
        // removed regions.
        emptyTagFound = false;
        if (removedTagDepth == 0) {
            // this event is retained after filtering.
            next.comment(ch, start, length);
        } else if (logger.isLoggable(Level.FINE)) {
            // this event is removed by filtering.
            logger.logp(Level.FINE, CLS, "comment", MessageFormat.format(bundle.getString("removing.comment"), new String(ch, start, length)));
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "comment2");
    }

    // loads the canonicalization settings from the c14n rule once.
    private void updateRuleInfo(Map ruleAttributes) {
        // Runs at most once per instance. If an all key is present, its value sets every flag,
        // e.g. all=TRUE makes all five true because Boolean.valueOf ignores case. Otherwise a
        // missing key parses as false and c14n is true if any single flag is, e.g. url=true alone
        // makes only c14n and c14n_url true.
        if (!c14n_loaded) {
            String all = (String)ruleAttributes.get(C14N_ALL);
            if (all != null) {
                c14n_dataSchema = c14n_url = c14n_entityReference = c14n_whitespace = c14n = Boolean.valueOf(all).booleanValue();
            } else {
                c14n_dataSchema = Boolean.valueOf((String)ruleAttributes.get(C14N_DATASCHEMA)).booleanValue();
                c14n_url = Boolean.valueOf((String)ruleAttributes.get(C14N_URL)).booleanValue();
                c14n_entityReference = Boolean.valueOf((String)ruleAttributes.get(C14N_ENTITY_REFERENCE)).booleanValue();
                c14n_whitespace = Boolean.valueOf((String)ruleAttributes.get(C14N_WHITESPACE)).booleanValue();
                c14n = c14n_dataSchema || c14n_url || c14n_entityReference || c14n_whitespace;
            }
            c14n_loaded = true;
        }
    }

    // converts the rule maps into a RuleSet, cached for the same list.
    public final RuleSet changeRuleFormat(List rulesInMap) {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "changeRuleFormat", new Object[] {rulesInMap});
        RuleSet resultSet = null;
        // Reuses the cached RuleSet only when the very same list object is passed again.
        if (cache != null && rulesInMap == rulesInMapForCache) {
            resultSet = cache;
        } else {
            boolean c14n_exist = false;

            // The list and the new set replace the cache together, so only the most recent list is
            // remembered.
            rulesInMapForCache = rulesInMap;
            resultSet = new RuleSet();
            List ret = new ArrayList();
            for (int i = 0; i < rulesInMap.size(); i++){
                Map ruleAttributes = (Map)rulesInMap.get(i);
                // A map with c14n=true becomes the settings rule: only the first such map is
                // stored, later ones are ignored, and none of them becomes a BaseRule.
                boolean c14n = Boolean.valueOf((String)ruleAttributes.get(C14N)).booleanValue();
                if (c14n) {
                    if (!c14n_exist) {
                        resultSet.setC14nRule(ruleAttributes);
                        c14n_exist = true;
                    }
                } else {
                    String tag =  (String)ruleAttributes.get(TAG);
                    String attribute =   (String)ruleAttributes.get(ATTRIBUTE);
                    // Maps that have neither a tag nor an attribute are skipped and produce no
                    // rule.
                    if(tag != null || attribute != null) {
                        String attributeCriterion = (String)ruleAttributes.get(ATTRIBUTE_CRITERION);
                        String value = (String)ruleAttributes.get(VALUE);
                        String valueCriterion = (String)ruleAttributes.get(VALUE_CRITERION);
                        String action = (String)ruleAttributes.get(ACTION);
                        ret.add(new BaseRule(tag, attribute, attributeCriterion, value, valueCriterion, action));
                    }
                }
            }
            // The rules keep the order of the input maps.
            resultSet.setValidRules(ret);
            cache = resultSet;
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "changeRuleFormat", resultSet);
        return resultSet;
    }

    // implementation for filtering utility
    // old impl.
    private final void filterElement(List validRules, String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
        // Applies one flat list of BaseRule objects with the same actions as filterElement3, but
        // it neither loads the c14n settings nor groups rules by RuleSet; it ends its nested loops
        // by moving the counters past their limits instead of using labelled breaks.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "filterElement", new Object[] {validRules, uri, localName, qName, attrs});
        int attrLength = attrs == null ? 0 : attrs.getLength();

        // ACFAttributes is built only when there are attributes, using the c14n flags as they
        // stand now; when it is null, every attribute loop runs zero times.
        ACFAttributes nattrs = attrLength == 0 ? null : new ACFAttributes(attrs, encoding, c14n, c14n_dataSchema, c14n_url, c14n_entityReference, c14n_whitespace);
        sbFilterElement.setLength(0);
        boolean tagFiltered = false;
        boolean attrFiltered = false;
        int il = validRules.size();
        for (int i = 0; i < il; i++) {
            BaseRule rule = (BaseRule)validRules.get(i);
            // Actions as handled here: 0 removes the element on a tag and/or attribute value
            // match, 1 removes it when a matching attribute value passes the HTML check, 2 and 4
            // empty matching attributes (4 passes true to getLowerC14nedValue), 3 empties them on
            // the HTML check, and any other value does nothing.
            switch(rule.getAction()) {
                case 0:
                    if (rule.getAttribute().equals("")) {
                        if (localName.equalsIgnoreCase(rule.getTag())) {
                            // rule matched, remove tag
                            filterTag(qName, nattrs);
                            tagFiltered = true;
                            // Setting i to il and leaving the switch ends the rule loop after this
                            // iteration's increment.
                            i = il;
                            break;
                        }
                    } else if (rule.getTag().equals("")) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                    // rule matched, remove tag
                                    filterTag(qName, nattrs);
                                    tagFiltered = true;
                                    j = attrLength;
                                    i = il;
                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(rule.getTag())) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                    // rule matched, remove tag
                                    filterTag(qName, nattrs);
                                    tagFiltered = true;
                                    j = attrLength;
                                    i = il;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (rule.getAttribute().equals("")) {
                        // Action 1 needs an attribute name; a rule without one only logs a warning
                        // that includes updatedContent, the last start tag formatted by filterTag
                        // or filterAttribute.
                        logger.logp(Level.WARNING, CLS, "filterElement", MessageFormat.format(bundle.getString("no.attribute.name.in.configfile"), updatedContent));
                    } else if (rule.getTag().equals("")) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                    // rule matched, remove tag
                                    filterTag(qName, nattrs);
                                    tagFiltered = true;
                                    j = attrLength;
                                    i = il;
                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(rule.getTag())) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                    // rule matched, remove tag
                                    filterTag(qName, nattrs);
                                    tagFiltered = true;
                                    j = attrLength;
                                    i = il;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                case 4:
                    if (rule.getAttribute().equals("")) {
                        break;
                    }
                    boolean css = rule.getAction() == 4;
                    if (rule.getTag().equals("")) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, css);
                                if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                    // rule matched, remove attribute
                                    if (!attrFiltered) {
                                        // Only the first removed attribute opens the note; each
                                        // later one appends to the same buffer, which is closed
                                        // after the start tag has been forwarded.
                                        attrFiltered = true;
                                        if (mode == 1) {
                                            sbFilterElement.append("<!--ACF base filter removed attribute:");
                                        }
                                    }
                                    filterAttribute(qName, nattrs, j, sbFilterElement);
                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(rule.getTag())) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, css);
                                if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                    // rule matched, remove attribute
                                    if (!attrFiltered) {
                                        attrFiltered = true;
                                        if (mode == 1) {
                                            sbFilterElement.append("<!--ACF base filter removed attribute:");
                                        }
                                    }
                                    filterAttribute(qName, nattrs, j, sbFilterElement);
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    if (rule.getAttribute().equals("")) {
                        break;
                    }
                    if (rule.getTag().equals("")) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                    // rule matched, remove attribute
                                    if (!attrFiltered) {
                                        attrFiltered = true;
                                        if (mode == 1) {
                                            sbFilterElement.append("<!--ACF base filter removed attribute:");
                                        }
                                    }
                                    filterAttribute(qName, nattrs, j, sbFilterElement);
                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(rule.getTag())) {
                        for (int j = 0; j < attrLength; ++j) {
                            String attrName = nattrs.getLowerLocalName(j);
                            if (BaseFilter.checkAttributeName(rule, attrName)) {
                                String attrValue = nattrs.getLowerC14nedValue(j, false);
                                if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                    // rule matched, remove attribute
                                    if (!attrFiltered) {
                                        attrFiltered = true;
                                        if (mode == 1) {
                                            sbFilterElement.append("<!--ACF base filter removed attribute:");
                                        }
                                    }
                                    filterAttribute(qName, nattrs, j, sbFilterElement);
                                }
                            }
                        }
                    }
                    break;
                default:
                break;
            }
        }
        // A removed element forwards nothing here; otherwise the start tag goes out with its
        // emptied attributes, followed in mode 1 by the attribute note as character data.
        if (!tagFiltered) {
            next.startElement(uri, localName, qName, nattrs);
            if (attrFiltered) {
                if (mode == 1) {
                    // emit a note about the removed attributes as character data.
                    sbFilterElement.append("-->");
                    String msg = sbFilterElement.toString();
                    next.characters(msg.toCharArray(), 0, msg.length());
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "filterElement");
    }

    // new impl.
    private final void filterElement3(List ruleSetList, String uri, String localName, String qName, Attributes attrs)
        throws SAXException {

        // Rule application used by startElement2 over a list of RuleSet objects. Removing the tag
        // stops all further rules and sets, while attribute removals add up across every rule and
        // set.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "filterElement", new Object[] {ruleSetList, uri, localName, qName, attrs});
        // C14N rule
        if (!c14n_loaded) {
            // The c14n flags must be fixed before ACFAttributes is built below, because they are
            // passed in when it is constructed; the first RuleSet that has a c14n rule supplies
            // them.
            for (int m = 0, ml = ruleSetList.size(); m < ml; ++m) {
                RuleSet ruleSet = (RuleSet)ruleSetList.get(m);
                if (ruleSet.getC14nRule() != null) {
                    updateRuleInfo(ruleSet.getC14nRule());
                    c14n_loaded = true;
                    break;
                }
            }
        }
        int attrLength = attrs == null ? 0 : attrs.getLength();

        ACFAttributes nattrs = attrLength == 0 ? null : new ACFAttributes(attrs, encoding, c14n, c14n_dataSchema, c14n_url, c14n_entityReference, c14n_whitespace);
        sbFilterElement.setLength(0);
        boolean tagFiltered = false;
        boolean attrFiltered = false;
        // Breaking to this label ends both loops at once after filterTag, since a removed element
        // needs no further rule checks.
        labelToNextRuleSet:
        for (int m = 0, ml = ruleSetList.size(); m < ml; ++m) {
            RuleSet ruleSet = (RuleSet)ruleSetList.get(m);
            // Each set narrows its rules to those it returns for this element's name and attribute
            // list.
            List validRules = ruleSet.getSuitableRules(localName, attrs);
            for (int i = 0, il = validRules.size(); i < il; i++) {
                BaseRule rule = (BaseRule)validRules.get(i);
                switch(rule.getAction()) {
                    // Action 0 with no attribute name removes by tag alone; with no tag name, any
                    // element with a matching attribute name and value is removed; with both, both
                    // must match.
                    case 0:
                        if (rule.getAttribute().equals("")) {
                            if (localName.equalsIgnoreCase(rule.getTag())) {
                                // rule matched, remove tag
                                filterTag(qName, nattrs);
                                tagFiltered = true;
                                break labelToNextRuleSet;
                            }
                            // A tag-only rule whose tag did not match leaves the switch here, so
                            // the tag-less branch below is never tried with an empty attribute
                            // name.
                            break;
                        }
                        if (rule.getTag().equals("")) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                        // rule matched, remove tag
                                        filterTag(qName, nattrs);
                                        tagFiltered = true;
                                        break labelToNextRuleSet;
                                    }
                                }
                            }
                            break;
                        }
                        if (localName.equalsIgnoreCase(rule.getTag())) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                        // rule matched, remove tag
                                        filterTag(qName, nattrs);
                                        tagFiltered = true;
                                        break labelToNextRuleSet;
                                    }
                                }
                            }
                        }
                        break;
                    // Action 1 removes the element when a matching attribute's value is an HTML
                    // fragment that the processor validates to a non-null result.
                    case 1:
                        if (rule.getAttribute().equals("")) {
                            logger.logp(Level.WARNING, CLS, "filterElement", MessageFormat.format(bundle.getString("no.attribute.name.in.configfile"), updatedContent));
                        } else if (rule.getTag().equals("")) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                        // rule matched, remove tag
                                        filterTag(qName, nattrs);
                                        tagFiltered = true;
                                        break labelToNextRuleSet;
                                    }
                                }
                            }
                        } else if (localName.equalsIgnoreCase(rule.getTag())) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                        // rule matched, remove tag
                                        filterTag(qName, nattrs);
                                        tagFiltered = true;
                                        break labelToNextRuleSet;
                                    }
                                }
                            }
                        }
                        break;
                    // Actions 2 and 4 differ only in the css argument passed to
                    // getLowerC14nedValue; they clear attributes and never remove the element.
                    case 2:
                    case 4:
                        if (rule.getAttribute().equals("")) {
                            break;
                        }
                        boolean css = rule.getAction() == 4;
                        if (rule.getTag().equals("")) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, css);
                                    if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                        // rule matched, remove attribute
                                        if (!attrFiltered) {
                                            attrFiltered = true;
                                            if (mode == 1) {
                                                sbFilterElement.append("<!--ACF base filter removed attribute:");
                                            }
                                        }
                                        filterAttribute(qName, nattrs, j, sbFilterElement);
                                    }
                                }
                            }
                        } else if (localName.equalsIgnoreCase(rule.getTag())) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, css);
                                    if (BaseFilter.checkAttributeValue(rule, attrValue)) {
                                        // rule matched, remove attribute
                                        if (!attrFiltered) {
                                            attrFiltered = true;
                                            if (mode == 1) {
                                                sbFilterElement.append("<!--ACF base filter removed attribute:");
                                            }
                                        }
                                        filterAttribute(qName, nattrs, j, sbFilterElement);
                                    }
                                }
                            }
                        }
                        break;
                    // Action 3 clears attributes whose value passes the same HTML fragment test as
                    // action 1.
                    case 3:
                        if (rule.getAttribute().equals("")) {
                            break;
                        }
                        if (rule.getTag().equals("")) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                        // rule matched, remove attribute
                                        if (!attrFiltered) {
                                            attrFiltered = true;
                                            if (mode == 1) {
                                                sbFilterElement.append("<!--ACF base filter removed attribute:");
                                            }
                                        }
                                        filterAttribute(qName, nattrs, j, sbFilterElement);
                                    }
                                }
                            }
                        } else if (localName.equalsIgnoreCase(rule.getTag())) {
                            for (int j = 0; j < attrLength; ++j) {
                                String attrName = nattrs.getLowerLocalName(j);
                                if (BaseFilter.checkAttributeName(rule, attrName)) {
                                    String attrValue = nattrs.getLowerC14nedValue(j, false);
                                    if (BaseFilter.checkAttributeValueAsHtml(rule, nattrs, attrValue, encoding, j)) {
                                        // rule matched, remove attribute
                                        if (!attrFiltered) {
                                            attrFiltered = true;
                                            if (mode == 1) {
                                                sbFilterElement.append("<!--ACF base filter removed attribute:");
                                            }
                                        }
                                        filterAttribute(qName, nattrs, j, sbFilterElement);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // nattrs is null when the element had no attributes. The note comes after the start tag,
        // so in the output it sits as text inside the element.
        if (!tagFiltered) {
            next.startElement(uri, localName, qName, nattrs);
            if (attrFiltered) {
                if (mode == 1) {
                    // emit a note about the removed attributes as character data.
                    sbFilterElement.append("-->");
                    String msg = sbFilterElement.toString();
                    next.characters(msg.toCharArray(), 0, msg.length());
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "filterElement");
    }

    // filtering utility
    private static final boolean checkAttributeName(BaseRule rule, String attrName) {
        // The name test uses the rule's attribute criterion with no comparator; the value test
        // below adds the rule's own comparator.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "checkAttributeName", new Object[] {rule, attrName});
        boolean ret = BaseRule.compare(rule.getAttributeCriterion(), null, rule.getAttribute(), attrName);
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "checkAttributeName",  new Boolean(ret));
        return ret;
    }

    // filtering utility
    private static final boolean checkAttributeValue(BaseRule rule, String attrValue) {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "checkAttributeValue", new Object[] {rule, attrValue});
        boolean ret = BaseRule.compare(rule.getValueCriterion(), rule.getComparator(), rule.getValue(), attrValue);
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "checkAttributeValue",  new Boolean(ret));
        return ret;
    }

    // filtering utility
    private static final boolean checkAttributeValueAsHtml(BaseRule rule, ACFAttributes attrs, String attrValue, String encoding, int index) throws SAXException {
        // Uses two values of the same attribute: the raw value from attrs.getValue decides the
        // binary check, while the lowercased c14n value is the one tested and parsed.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "checkAttributeValueAsHtml", new Object[] {rule, attrs, attrValue, encoding});
        boolean ret = false;
        // binary data is not checked as an HTML fragment
        String unencoded = attrs.getValue(index);
        // A null raw value is not treated as binary; only a non-binary value that
        // ACFUtil.isHTMLFragment accepts is sent to the processor.
        if ((unencoded == null || !isBinary(unencoded)) && ACFUtil.isHTMLFragment(attrValue)) {
            StringReader source = new StringReader(attrValue);
            ret = BaseFilter.filterHTMLFragment(source, encoding);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "checkAttributeValueAsHtml",  new Boolean(ret));
        return ret;
    }

    /**
     * Treats a value as binary when it starts with data and the header before the first comma
     * names image but neither xml nor html. Example: data:image/png;base64,AAAA has header
     * data:image/png;base64 and is binary; data:image/svg+xml,... contains xml and is not;
     * data:text/html,... lacks image and is not.
     */
    public static boolean isBinary(String value) {

        boolean ret = false;

        // Lowercased and trimmed first, so leading blanks and upper case still match; the value
        // must not be null, which checkAttributeValueAsHtml checks before calling.
        value = value.toLowerCase().trim();
        if (value.startsWith("data")) {
            int comma = value.indexOf(',');
            // With no comma there is no header, so the value is not binary.
            if (comma <= 0) {
                // bad data: format
                ret = false;
            } else {
                // Only the part before the first comma is examined, so the payload never affects
                // the result.
                String start = value.substring(0, comma);

                if (start.contains("image")) {
                    // binary iff the header mentions "image" but neither "xml" nor "html".
                    ret = !(start.contains("xml") || start.contains("html"));
                }

            }
        }

        return ret;
    }

    // filtering utility
    private static final boolean filterHTMLFragment(StringReader source, String encoding) throws SAXException {
        // A fragment counts as a match when the processor's validate returns any non-null string;
        // IOException and ActiveContentProcessorException are rethrown wrapped in SAXException.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "filterHTMLFragment", new Object[] {source, encoding});
        boolean ret = false;
        try {
            String filtered = processor.validate(source, encoding);
            ret = filtered != null;
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINER)) logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
            throw new SAXException(e);
        } catch (ActiveContentProcessorException e) {
            if (logger.isLoggable(Level.FINER)) logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
            throw new SAXException(e);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "filterHTMLFragment",  new Boolean(ret));
        return ret;
    }

    // filtering utility
    private final void filterTag(String qName, Attributes attrs)
        throws SAXException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "filterTag", new Object[] {qName, attrs});
        // updatedContent keeps the formatted start tag for the exception, the log and later
        // warnings.
        updatedContent = StreamingSerializer.formatStartTag(qName, attrs, sbFormatTag);
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLS, "removeTag", MessageFormat.format(bundle.getString("removing.start.tag"), updatedContent));
        }
        // Mode 0 throws with the formatted tag before removedTagDepth changes. Mode 1 writes a
        // note naming the element, e.g. <!--ACF base filter removed element: "script"-->, and then
        // the removed region starts.
        if (mode == 0) {
            throw new SAXException(new ACDetectedExceptionImpl(updatedContent));
        } else if (mode == 1) {
            // emit a note about the removed element as character data.
            sbFilterTag.setLength(0);
            sbFilterTag.append("<!--ACF base filter removed element: \"");
            sbFilterTag.append(qName);
            sbFilterTag.append("\"-->");
            String msg = sbFilterTag.toString();
            next.characters(msg.toCharArray(), 0, msg.length());
        }
        // The element's start tag itself is never forwarded; from here on, the content handlers
        // drop events until the depth returns to 0.
        ++removedTagDepth;
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "filterTag");
    }

    // filtering utility
    private final void filterAttribute(String qName, ACFAttributes attrs, int index, StringBuffer buf)
        throws SAXException {
        // Clears one attribute in place; updatedContent is formatted before the value is emptied,
        // so it still shows this attribute's value.
        if (logger.isLoggable(Level.FINER)) logger.entering(CLS, "filterAttribute", new Object[] {qName, attrs, new Integer(index), buf});
        updatedContent = StreamingSerializer.formatStartTag(qName, attrs, sbFormatTag);
        if (mode == 0) {
            throw new SAXException(new ACDetectedExceptionImpl(updatedContent));
        } else if (mode == 1) {
            // record the removed attribute for the note.
            buf.append(" \"");
            // Adds one entry per removed attribute, with values escaped, e.g. removing a=1 and b=2
            // gives <!--ACF base filter removed attribute: "a=1" "b=2"--> once the note is closed.
            buf.append(attrs.getLocalName(index));
            buf.append("=");
            buf.append(InsTokenizer.escape(attrs.getValue(index), sbEscape));
            buf.append("\"");
        }
        // The attribute stays in the list with an empty value instead of being deleted, so the
        // indexes used by the callers' loops stay valid.
        attrs.setValue(index, "");
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLS, "filterAttribute");
    }

    /**
     * Distance to the nearer of two open tags, where -1 means not open: (2,5) gives 2, (3,-1)
     * gives 3 and (-1,-1) gives -1.
     */
    private static final int getPositiveDistance(int distance1, int distance2) {
        if (distance1 == -1 || distance2 == -1) {
            return Math.max(distance1, distance2);
        }
        return Math.min(distance1, distance2);
    }

    /**
     * Closes the top distance entries, innermost first, through endElement, peeking again after
     * each call; a distance of -1 or 0 closes nothing, and an open br is closed only in XHTML.
     */
    private final void outputUnclosed(int distance)
    throws SAXException {
        for (int i = 0; i < distance; ++i) {
            Tag startTag = stack.peek();
            if (TAG_BR.equals(startTag.lowerTagName)) {
                // we want to retain non-XHTML br.
                if (xhtml) endElement(null, startTag.tagName, startTag.qName);
            } else {
                endElement(null, startTag.tagName, startTag.qName);
            }
        }
    }

    //
    // static initialization
    //

    static {
        // Names are lowercase so they match the lowerLocalName checked in startElement2.
        EMPTY_TAGS = new HashSet();
        EMPTY_TAGS.add("area".intern());
        EMPTY_TAGS.add("base".intern());
        EMPTY_TAGS.add("basefont".intern());
        EMPTY_TAGS.add("bgsound".intern());
        EMPTY_TAGS.add("br".intern());
        EMPTY_TAGS.add("col".intern());
        EMPTY_TAGS.add("embed".intern());
        EMPTY_TAGS.add("frame".intern());
        EMPTY_TAGS.add("hr".intern());
        EMPTY_TAGS.add("img".intern());
        EMPTY_TAGS.add("input".intern());
        EMPTY_TAGS.add("isindex".intern());
        EMPTY_TAGS.add("link".intern());
        EMPTY_TAGS.add("meta".intern());
        EMPTY_TAGS.add("param".intern());
    }

    //
    // Inner classes.
    //

    private class Tag {
        /**
         * qName and tagName keep the source spelling for re-emitting end events; lowerTagName is
         * the key for stack searches.
         */
        private String qName;
        private String lowerQName;
        private String tagName;
        private String lowerTagName;

        /**
         * lowerTagName comes from the caller already lowercased, while lowerQName is derived here.
         */
        Tag(String qName, String tagName, String lowerTagName) {
            this.qName = qName;
            this.lowerQName = qName.toLowerCase();
            this.tagName = tagName;
            this.lowerTagName = lowerTagName;
        }

        /**
         * Compares the lowercase name with the argument, so a Tag equals a String holding that
         * name; TagStack.lastIndexOf relies on calling it in this direction.
         */
        public final boolean equals(Object o) {
            return lowerTagName.equals(o);
        }

        public final String toString() {
            return qName;
        }
    }

    /**
     * ArrayList used as a stack of Tag entries with the top at the end; search reports positions
     * as distances from the top.
     */
    private class TagStack extends ArrayList {
        private static final long serialVersionUID = 1L;

        /**
         * Calls equals on the stored Tag instead of on the argument, because ArrayList.lastIndexOf
         * calls the argument's equals and a String never equals a Tag; it scans from the top, so
         * the innermost match wins.
         */
        public final int lastIndexOf(Object obj) {
            if (obj == null) {
                return super.lastIndexOf(obj);
            }
            for (int i = size() - 1; i >= 0; --i) {
                if (get(i).equals(obj)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Throws EmptyStackException on an empty stack; callers either check first or have just
         * pushed an entry.
         */
        private final Tag peek() {
            final int size = size();
            if (size == 0) {
                throw new EmptyStackException();
            }
            return (Tag)get(size - 1);
        }

        /**
         * Same empty check as peek; returns the entry it removed.
         */
        private final Tag pop() {
            final int size = size();
            if (size == 0) {
                throw new EmptyStackException();
            }
            return (Tag)remove(size - 1);
        }

        /**
         * 1-based distance from the top, or -1 if not open: for [html, ul, li], li gives 1 and ul
         * gives 2. The argument must be lowercase, since it is matched against lowerTagName.
         */
        private final int search(String tagName) {
            int i = lastIndexOf(tagName);
            if (i >= 0) {
                return size() - i;
            }
            return -1;
        }
    }
}
