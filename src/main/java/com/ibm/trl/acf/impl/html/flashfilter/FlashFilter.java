/*
 * Filters a stream of SAX events for embedded-player markup. Start tags arrive with their
 * applicable rule sets; their attributes are canonicalized and cleaned by tag, attribute and value
 * rules, and when a rewrite rule enables it, embed and object elements are replaced by an empty
 * iframe built from their attributes. changeRuleFormat turns raw rule maps into a RuleSet.
 * startElement2 loads canonicalization and rewrite settings from the first rule sets that carry
 * them, filters attributes through checkAttribute, parse, serializer and filterParam, applies the
 * allow lists in whiteListCheck, and then hands off to rewriteElement. While an object is being
 * rewritten, objectTagDepth stays above zero: param children feed RewriteInfo, the other SAX
 * callbacks forward nothing, and endElement2 emits the iframe when the outermost object closes.
 * The settings, the depth counter and two reusable string buffers are instance state shared by all
 * these calls.
 */
package com.ibm.trl.acf.impl.html.flashfilter;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.RuleSet;
import com.ibm.trl.acf.impl.html.StreamingSerializer;
import com.ibm.trl.acf.impl.util.ACFAttributes;
import com.ibm.trl.acf.impl.util.ACFUtil;
import com.ibm.trl.html.SGMLAttributes;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sits in a chain of handlers: each event it neither drops nor replaces goes on to the inherited
 * next handler, and the start tag of any replaced or filtered element is recorded in the inherited
 * updatedContent.
 */
public class FlashFilter extends Filter {

	private static String CLS = FlashFilter.class.getName();
	private static Logger logger = Logger.getLogger("com.ibm.trl.acf.impl");

	/**
	 * Messages for FINE-level log entries are looked up here by key, so every key used below must
	 * exist in the bundle or getString throws MissingResourceException.
	 */
	private static ResourceBundle bundle = ResourceBundle
	.getBundle("com.ibm.trl.acf.impl.resources.acf");

	private static final String CLASSID = "classid";
	private static final String TYPE = "type";
	/**
	 * The MIME type that checkSWF accepts for an embed without a .swf source, and that RewriteInfo
	 * writes as the iframe's type attribute.
	 */
	private static final String FLASH_TYPE = "application/x-shockwave-flash";

	private static final String SRC = "src";
	private static final String SRCDOC = "srcdoc";
	private static final String FLASHVARS = "flashvars";
	private static final String FRAMEBORDER = "frameborder";

	private static final String IFRAME = "iframe";

	private static final String PARAM = "param";
	private static final String NAME = "name";
	private static final String URI = "uri";
	private static final String PARAMS = "params";
	private static final String SEPARATOR = "separator";

	private static final String PLUGINSPAGE = "pluginspage";

	/**
	 * Keys read from a rule map. A map whose c14n value parses as true configures
	 * canonicalization, one whose rewrite value is true configures rewriting, and any other map
	 * becomes a FlashRule.
	 */
	private static final String C14N = "c14n";
	private static final String C14N_DATASCHEMA = "dataschema";
	private static final String C14N_URL = "url";
	private static final String C14N_ENTITY_REFERENCE = "entityreference";
	private static final String C14N_WHITESPACE = "whitespace";

	private static final String REWRITE = "rewrite";

	/**
	 * When a c14n or rewrite map carries this key, its boolean value sets every switch of that
	 * rule at once and the individual keys are ignored.
	 */
	private static final String ALL = "all";

	private static final String EMBED = "embed";
	private static final String OBJECT = "object";
	/**
	 * Space-separated lists of attribute values that exempt an element from rewriting; see
	 * whiteListCheck.
	 */
	private static final String ALLOWED_CLASSID = "allowed-classid";
	private static final String ALLOWED_PLUGINSPAGE = "allowed-pluginspage";
	private static final String ALLOWED_TYPE = "allowed-type";

	private static final String TAG = "tag";
	private static final String ATTRIBUTE = "attribute";
	private static final String VALUE = "value";
	private static final String VALUE_CRITERION = "value-criterion";
	private static final String ACTION = "action";

	private static final String ON = "on";

	// Rewrite section
	private boolean rewrite_loaded = false;
	/**
	 * Set from the first rewrite rule met. rewrite is true when either embed or object rewriting
	 * is on, and rewrite_whitelisted is recomputed for every start tag that has rules.
	 */
	private boolean rewrite = false;
	private boolean rewrite_embed = false;
	private boolean rewrite_object = false;
	private boolean rewrite_whitelisted = false;
	/**
	 * These stay null when the rewrite rule lacks the matching key, and a null list never matches
	 * in inAllowedList.
	 */
	private String[] rewrite_allowed_Pluginspage = null;
	private String[] rewrite_allowed_ClassID = null;
	private String[] rewrite_allowed_Type = null;
	
	// Canonicalization section
	private boolean c14n_loaded = false;
	/**
	 * Switches handed to ACFAttributes and ACFUtil.canonicalization; c14n is true when any of the
	 * four is.
	 */
	private boolean c14n = false;
	private boolean c14n_dataSchema = false;
	private boolean c14n_url = false;
	private boolean c14n_entityReference = false;
	private boolean c14n_whitespace = false;
	
	/**
	 * The last RuleSet built by changeRuleFormat and the list it came from. A call with the same
	 * list object, compared by identity rather than content, returns the cached set.
	 */
	private RuleSet cache = null;
	private List rulesInMapForCache = null;

	/**
	 * 0 outside a rewritten object, 1 directly inside it, higher for nested objects; the iframe is
	 * emitted when it falls back to 0.
	 */
	private int objectTagDepth;
	/**
	 * Non-null only between the start tag of the outer rewritten object and its end tag.
	 */
	private RewriteInfo rewriteInfo = null;
	private Attributes origAttrs;
	/**
	 * Reused buffers: each user clears them with setLength(0) before writing. sbSerializer is
	 * shared by serializer and StreamingSerializer.formatStartTag, so a result must be turned into
	 * a String before the next formatting call reuses the buffer.
	 */
	private final StringBuffer sbParse = new StringBuffer();
	private final StringBuffer sbSerializer = new StringBuffer();
	
	public FlashFilter() {	
	}

	public FlashFilter(AbstractFilter next, FilterRule filterRule, Boolean isProcess, String encoding) throws ActiveContentException {
		super(next, filterRule, isProcess, encoding);
		objectTagDepth = 0;
	}


	/**
	 * Inside an object being rewritten (objectTagDepth above 0) the event is dropped and only
	 * logged at FINE; otherwise it goes to next unchanged. The other non-element callbacks below
	 * follow the same rule.
	 */
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startPrefixMapping",
					new Object[] { prefix, uri });
		}
		if (objectTagDepth == 0) {
			next.startPrefixMapping(prefix, uri);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "startPrefixMapping", MessageFormat
					.format(bundle.getString("removing.start.prefix.mapping"),
							new Object[] { prefix, uri }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startPrefixMapping");
		}
	}

	public final void endPrefixMapping(String prefix) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endPrefixMapping", new Object[] { prefix });
		}
		if (objectTagDepth == 0) {
			next.endPrefixMapping(prefix);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "endPrefixMapping", MessageFormat
					.format(bundle.getString("removing.end.prefix.mapping"),
							new Object[] { prefix }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endPrefixMapping");
		}
	}

	/**
	 * Whitespace that falls inside a rewritten object is discarded along with the object's
	 * content.
	 */
	public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch, start, length)});
		}
		if (objectTagDepth == 0) {
			next.ignorableWhitespace(ch, start, length);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "ignorableWhitespace", MessageFormat
					.format(bundle.getString("removing.ignorable.whitespace"),
							new Object[] { new String(ch, start, length) }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "ignorableWhitespace");
		}
	}

	public final void processingInstruction(String target, String data) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "processingInstruction", new Object[] {target, data});
		}
		if (objectTagDepth == 0) {
			next.processingInstruction(target, data);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "processingInstruction", MessageFormat
					.format(bundle
							.getString("removing.processing.instruction"),
							new Object[] { target, data }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "processingInstruction");
		}
	}

	public final void skippedEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "skippedEntity", new Object[] {name});
		}
		if (objectTagDepth == 0) {
			next.skippedEntity(name);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "skippedEntity", MessageFormat
					.format(bundle.getString("removing.skipped.entity"),
							new Object[] { name }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "skippedEntity");
		}
	}

	public final void startEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startEntity", new Object[] {name});
		}
		if (objectTagDepth == 0) {
			next.startEntity(name);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "startEntity", MessageFormat.format(bundle
					.getString("removing.start.entity"),
					new Object[] { name }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startEntity");
		}
	}

	public final void endEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endEntity", new Object[] {name});
		}
		if (objectTagDepth == 0) {
			next.endEntity(name);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "endEntity", MessageFormat.format(bundle
					.getString("removing.end.entity"),
					new Object[] { name }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endEntity");
		}
	}

	public final void startCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startCDATA");
		}
		if (objectTagDepth == 0) {
			next.startCDATA();
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "startCDATA", bundle
					.getString("removing.start.cdata"));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startCDATA");
		}
	}

	public final void endCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endCDATA");
		}
		if (objectTagDepth == 0) {
			next.endCDATA();
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "endCDATA", bundle
					.getString("removing.end.cdata"));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endCDATA");
		}
	}

	/**
	 * Text inside a rewritten object never reaches next, because the object is replaced by an
	 * iframe with no content.
	 */
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "characters", new Object[] {new String(ch, start, length)});
		}
		if (objectTagDepth == 0) {
			next.characters(ch, start, length);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "characters", MessageFormat
					.format(bundle.getString("removing.characters"),
							new Object[] { new String(ch, start, length) }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "characters");
		}
	}

	/**
	 * Forwarded as next.comment under the same depth rule; the FINE log entry names the method
	 * "comment".
	 */
	public void comment2(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "comment2", new Object[] {new String(ch, start, length)});
		}
		if (objectTagDepth == 0) {
			next.comment(ch, start, length);
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "comment", MessageFormat.format(bundle
					.getString("removing.comment"),
					new Object[] { new String(ch, start, length) }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "comment2");
		}
	}

	/**
	 * Elements with no applicable rules pass through untouched, even inside a rewritten object.
	 * With rules and objectTagDepth of 0 or 1, attributes are filtered first, the allow lists are
	 * then checked against the filtered attributes, and rewriteElement runs only when rewriting is
	 * on and the element is not allow-listed. At depth 2 or more the start tag is dropped and
	 * logged.
	 */
	public final void startElement2(String uri, String localName, String lowerLocalName, String qName, Attributes attrs, List applicableRules) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startElement2", new Object[] {uri, localName, lowerLocalName, qName, attrs, applicableRules});
		}
		if (applicableRules == null || applicableRules.size() == 0) {
			next.startElement(uri, localName, qName, attrs);
		} else if (objectTagDepth < 2) {
			// This must run first: it loads the rewrite and c14n settings that whiteListCheck and
			// the rewrite test read. It also produces the ACFAttributes that checkSWF casts to for
			// non-empty attribute lists.
			attrs = filterElement2(applicableRules, uri, lowerLocalName, qName, attrs);
			whiteListCheck(applicableRules, uri, lowerLocalName, qName, attrs);
			if (rewrite && ! rewrite_whitelisted) {
				rewriteElement(applicableRules, uri, localName, lowerLocalName, qName, attrs);
			} else {
				// Reset so that an allow-listed element does not exempt the next one;
				// whiteListCheck also recomputes the flag on each call.
				rewrite_whitelisted = false;
				next.startElement(uri, localName, qName, attrs);
			}
		} else if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "startElement2", MessageFormat
					.format(bundle.getString("removing.start.tag"),
							new Object[] { StreamingSerializer.formatStartTag(localName, attrs, sbSerializer) }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startElement2");
		}
	}

	/**
	 * At depth 0, end tags pass through, except that each embed end tag is dropped whenever
	 * rewrite_embed is on, because a rewritten embed already emitted a complete iframe at its
	 * start tag. Inside a rewritten object, end tags are dropped.
	 */
	public final void endElement2(String uri, String localName, String qName) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endElement2", new Object[] {uri, localName, qName});
		}		
		String message = null;

		if (objectTagDepth == 0) {
			if (! localName.equalsIgnoreCase(EMBED) || ! rewrite_embed)
				next.endElement(uri, localName, qName);
		} else if (localName.equalsIgnoreCase(OBJECT) && --objectTagDepth == 0) {
			String prefix = rewriteInfo.prefix;
			qName = (prefix.length()==0) ? IFRAME : prefix + ":" + IFRAME;
			next.startElement(rewriteInfo.uri, IFRAME, qName, rewriteInfo.getAttributes());
			next.endElement(uri, IFRAME, qName);
			// Records the replacement start tag as this filter's updated content; getAttributes
			// returns the same cached object both times.
			updatedContent = StreamingSerializer.formatStartTag(qName, rewriteInfo.getAttributes(), sbSerializer);
			// Cleared so that a later object starts with a fresh RewriteInfo.
			rewriteInfo = null;
			message = "rewriting.end.tag";
		}
		if (logger.isLoggable(Level.FINE) && message != null){
			logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(
					bundle.getString(message),
					new String[] { localName }));
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endElement2");
		}
	}
	
	/**
	 * Reads one c14n or rewrite map. Example: {c14n:"true", url:"true"} without "all" turns on
	 * only c14n_url, and c14n becomes true; {rewrite:"true", all:"false"} turns all rewriting off.
	 * A map with both c14n and rewrite true is treated only as canonicalization, and the loaded
	 * flags make the first call of each kind the only one that counts.
	 */
	private final void updateRuleInfo(Map ruleAttributes){
		if (Boolean.valueOf((String)ruleAttributes.get(C14N))){
			if (!c14n_loaded){
				String all = (String)ruleAttributes.get(ALL);
				if (all!=null){
					boolean _all = Boolean.valueOf(all);
					c14n_whitespace = _all;
					c14n_entityReference = _all;
					c14n_url = _all;
					c14n_dataSchema = _all;
					c14n = _all;
				}
				else{
					c14n_dataSchema = Boolean.valueOf((String)ruleAttributes.get(C14N_DATASCHEMA));
					c14n_url = Boolean.valueOf((String)ruleAttributes.get(C14N_URL));
					c14n_entityReference = Boolean.valueOf((String)ruleAttributes.get(C14N_ENTITY_REFERENCE));
					c14n_whitespace = Boolean.valueOf((String)ruleAttributes.get(C14N_WHITESPACE));
					c14n = c14n_dataSchema || c14n_url || c14n_entityReference || c14n_whitespace;
				}
				c14n_loaded = true;
			}
		}
		else if (Boolean.valueOf((String)ruleAttributes.get(REWRITE))){
			if ( ! rewrite_loaded ){
				String all = (String)ruleAttributes.get(ALL);
				if (all!=null){
					boolean _all = Boolean.valueOf(all);
					rewrite_object = _all;
					rewrite_embed = _all;
					rewrite = _all;
				}
				else{
					rewrite_embed = Boolean.valueOf((String)ruleAttributes.get(EMBED));
					rewrite_object = Boolean.valueOf((String)ruleAttributes.get(OBJECT));
					rewrite = rewrite_embed || rewrite_object;
				}
				rewrite_loaded = true;
				
				// The allow lists are split on a single space, so "a b" gives ["a","b"], while "a
				// b" gives ["a","","b"].
				String allowedClassID = (String) ruleAttributes.get(ALLOWED_CLASSID);
				if (allowedClassID != null)
					rewrite_allowed_ClassID = allowedClassID.split(" ");
				String allowedPluginsPage = (String) ruleAttributes.get(ALLOWED_PLUGINSPAGE);
				if (allowedPluginsPage != null) 
					rewrite_allowed_Pluginspage = allowedPluginsPage.split(" ");
				String allowedType = (String) ruleAttributes.get(ALLOWED_TYPE);
				if (allowedType != null)
					rewrite_allowed_Type = allowedType.split(" ");
			}
		}
	}
	
	/**
	 * Keeps only the first c14n map and the first rewrite map. Each other map that names a tag or
	 * an attribute becomes a FlashRule built from its tag, attribute, value, value-criterion and
	 * action strings; maps with neither are skipped. The result is cached for the given list
	 * object.
	 */
	public final RuleSet changeRuleFormat(List rulesInMap) {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "changeRuleFormat", new Object[] {rulesInMap});
		}
		boolean c14n_exist = false;
		boolean rewrite_exist = false;		
		RuleSet resultSet;
		// The comparison is by reference, so a different list with equal content rebuilds the set
		// and replaces the cache.
		if (cache!=null && rulesInMap == rulesInMapForCache){
			resultSet = cache;
		}
		else{
			rulesInMapForCache = rulesInMap;
			List ret = new ArrayList();
			resultSet = new RuleSet();
			for (int i = 0; i < rulesInMap.size(); i++) {
				Map ruleAttributes = (Map) rulesInMap.get(i);
				if (Boolean.valueOf((String)ruleAttributes.get(C14N))){
					if (!c14n_exist){
						resultSet.setC14nRule(ruleAttributes);
						c14n_exist = true;
					}
				}
				else if (Boolean.valueOf((String)ruleAttributes.get(REWRITE))){
					if (!rewrite_exist){
						resultSet.setRewriteRule(ruleAttributes);
						rewrite_exist = true;
					}
				}
				else{
					String tag = (String) ruleAttributes.get(TAG);
					String attribute = (String) ruleAttributes.get(ATTRIBUTE);
					if (tag != null || attribute != null) {
						String value = (String) ruleAttributes.get(VALUE);
						String valueCriterion = (String) ruleAttributes.get(VALUE_CRITERION);
						String action = (String) ruleAttributes.get(ACTION);
						ret.add(new FlashRule(tag, attribute, value, valueCriterion, action));
					}
				}
			}
			resultSet.setValidRules(ret);
			cache = resultSet;
			
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "changeRuleFormat", resultSet);		
		}
		return resultSet;
	}

	/**
	 * @param validRules
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attrs
	 * @throws SAXException
	 */
	private final void whiteListCheck(List validRules, String uri, String localName, 
			String qName, Attributes attrs)
	throws SAXException {
		// localName here is the lowercased name passed in by startElement2, so these tests catch
		// any case of "object" or "embed". An object is allow-listed by its classid, and an embed
		// by its pluginspage or its type. Values must match a list entry exactly, including case.
		if (localName.equals(OBJECT) && 
				inAllowedList(attrs, CLASSID, rewrite_allowed_ClassID)){
			rewrite_whitelisted = true;
		}
		else if (localName.equals(EMBED) && 
				inAllowedList(attrs, PLUGINSPAGE, rewrite_allowed_Pluginspage)) {
			rewrite_whitelisted = true;
		}
		else if (localName.equals(EMBED) && 
				inAllowedList(attrs, TYPE, rewrite_allowed_Type)) {
			rewrite_whitelisted = true;
		}
		else
			rewrite_whitelisted = false;
	}

	/**
	 * The attribute name is matched ignoring case, and if it occurs more than once the last value
	 * wins. The result is false when attrs, the list or the value is missing. Example:
	 * type="application/x-shockwave-flash" against a list holding that string gives true, while
	 * "Application/x-shockwave-flash" gives false.
	 */
	private boolean inAllowedList(Attributes attrs, 
			String attributeName, String[] allowedList) {
		String value = null;
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				String localName = attrs.getLocalName(i);
				if (localName.equalsIgnoreCase(attributeName)) 
					value = attrs.getValue(i);
			}			
		}
		if (allowedList != null && value != null) {
			for (int i=0; i<allowedList.length ; i++) {
				if (allowedList[i].equals(value)) return true;
			}
		}
		return false;
	}
	
	/**
	 * At depth 0, an object with rewrite_object set starts collection: nothing is forwarded, its
	 * attributes go into a new RewriteInfo, and the depth becomes 1. An embed with rewrite_embed
	 * set becomes an iframe at once, or is handed to filterTag. Any other element is forwarded.
	 */
	private final void rewriteElement(List validRules, String uri,
			String localName, String lowerLocalName, String qName, Attributes attrs) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "rewriteElement", new Object[] {
					validRules, uri, localName, qName, attrs });
		}
		origAttrs = attrs;
		if (objectTagDepth == 0) {
			if (lowerLocalName.equals(OBJECT) && rewrite_object) {
				int pos = qName == null ? -1 : qName.indexOf(':');
				// The prefix is the text of qName before the first ':', so "x:object" gives "x",
				// and a name without ':' (or with ':' first) gives "".
				String prefix = pos > 0 ? qName.substring(0, pos) : "";
				rewriteInfo = new RewriteInfo(prefix, uri, localName);
				// setRules must precede addObjectAttributes, because handleAttribute reads
				// ruleSetList.size() for src, srcdoc and on* attributes.
				rewriteInfo.setRules(validRules);
				rewriteInfo.addObjectAttributes(attrs);
				objectTagDepth++;
			} else if (lowerLocalName.equals(EMBED) && rewrite_embed) {
				// A .swf embed is emitted as a complete empty iframe here, and endElement2 later
				// drops its end tag. A non-flash embed with attributes is handed to filterTag, and
				// one without attributes is forwarded as it is.
				if (checkSWF(attrs)) {
					int pos = qName == null ? -1 : qName.indexOf(':');
					String newQName = null;
					if (pos > 0)
						newQName = qName.substring(0, pos+1) + IFRAME;
					else
						newQName = IFRAME;
					attrs = rewriteAttributes(attrs, validRules);
					next.startElement(uri, IFRAME, newQName, attrs);
					next.endElement(uri, IFRAME, newQName);
					updatedContent = StreamingSerializer.formatStartTag(newQName, attrs, sbSerializer);
				} else if (attrs.getLength() > 0) {
					filterTag(qName, attrs); // Filter but do not rewrite
				} else {
					next.startElement(uri, localName, qName, attrs);
				}
			} else {
				next.startElement(uri, localName, qName, attrs);
			}
		} else if (lowerLocalName.equals(OBJECT)) { // nested object: not passed to next (removed)
			objectTagDepth++;
		} else if (lowerLocalName.equals(PARAM)) {
			if (objectTagDepth==1 && attrs.getValue(NAME) != null){
				String attr = attrs.getValue(NAME);
				if (attr.equalsIgnoreCase("movie")){
					attr = SRC;
				}
				rewriteInfo.addAttribute(attr, attrs.getValue(VALUE) == null ? "" : attrs.getValue(VALUE));				 
			}
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "rewriteElement");
		}
	}

	/**
	 * Example: src "movie.SWF?x=1" gives true; no src with type "text/html" gives false; no src
	 * and no type gives true, so an embed with any attributes but neither of these is treated as
	 * flash.
	 */
	private final boolean checkSWF(Attributes attrs) throws SAXException {
		if (attrs.getLength()==0){
			return false;
		}		
		// The cast holds because filterElement2 returns an ACFAttributes for every non-empty
		// attribute list, and the empty case returned above.
		String srcvalue = ((ACFAttributes)attrs).getC14nedValue(SRC, false);	
		String typevalue = ((ACFAttributes)attrs).getC14nedValue(TYPE, false);	
		if (srcvalue!=null && srcvalue.toLowerCase().indexOf(".swf")>=0){
			return true;
		}
		else if (typevalue!=null && ! typevalue.equalsIgnoreCase(FLASH_TYPE)){
			return false;
		}
		return true;
	}

	/**
	 * Applies a flat list of FlashRule objects, whereas filterElement2 walks a list of RuleSet
	 * objects and also loads settings. Rules apply in list order, each to the output of the
	 * previous one, and null or empty attributes are returned unchanged.
	 */
	private final Attributes filterElement(List validRules, String uri, String localName, 
			String qName, Attributes attrs) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterElement", new Object[] {validRules, uri, localName, qName, attrs });
		}
		int attrLength = attrs == null ? 0 : attrs.getLength(); 
		if (attrLength==0) return attrs;
		
		ACFAttributes nattrs = new ACFAttributes(attrs,
				encoding,
				c14n,
				c14n_dataSchema,
				c14n_url,
				c14n_entityReference,
				c14n_whitespace);
		
		for (int i = 0; i < validRules.size(); i++) {
			FlashRule rule = (FlashRule) validRules.get(i);

			if (rule.getTag().equals("") || rule.getTag().equalsIgnoreCase(localName)) {		// an empty tag matches every element
				nattrs = checkAttribute(localName, nattrs, rule);
			}
		}
		return nattrs;
	}

	private final Attributes filterElement2(List ruleSetList, String uri, 
			String localName, String qName, Attributes attrs) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterElement", new Object[] {ruleSetList, uri, localName, qName, attrs });
		}
		
		// The first rule set with a c14n rule configures canonicalization and the first with a
		// rewrite rule configures rewriting. Later ones are ignored for the rest of this
		// instance's life, since the loaded flags are never cleared.
		int ml = ruleSetList.size();
		//loop through the rule to populate c14n and rewrite information
		for (int m=0; m<ml; m++){		
			RuleSet ruleSet = (RuleSet) ruleSetList.get(m);
			if (! c14n_loaded && ruleSet.getC14nRule()!=null){
				updateRuleInfo(ruleSet.getC14nRule());
				c14n_loaded = true;
			}
			if (! rewrite_loaded && ruleSet.getRewriteRule()!=null){
				updateRuleInfo(ruleSet.getRewriteRule());
				rewrite_loaded = true;
			}
		}
		
		// Settings are loaded before this early return, so an element without attributes still
		// configures the filter.
		int attrLength = attrs == null ? 0 : attrs.getLength(); 
		if (attrLength==0) return attrs;
		
		// Wraps the attributes with the canonicalization switches; checkAttribute reads
		// canonicalized values through it and writes filtered values back into it.
		ACFAttributes nattrs = new ACFAttributes(attrs,
				encoding,
				c14n,
				c14n_dataSchema,
				c14n_url,
				c14n_entityReference,
				c14n_whitespace);
		
		int ml1 = ruleSetList.size();
		// Every FlashRule of every rule set is tried in order; an empty rule tag also matches this
		// element.
		for (int m=0; m<ml1; m++){		
			RuleSet ruleSet = (RuleSet) ruleSetList.get(m);
			List validRules = ruleSet.getValidRules();
			for (int i = 0; i < validRules.size(); i++) {
				FlashRule rule = (FlashRule) validRules.get(i);

				if (rule.getTag().equals("") || rule.getTag().equalsIgnoreCase(localName)) {		// an empty tag matches every element
					nattrs = checkAttribute(localName, nattrs, rule);
				}
			}
		}
		return nattrs;
	}

	/**
	 * For a param element, only name "flashvars" or "movie" is examined, and other params come
	 * back untouched. Flashvars content needs no leading URI, but any other value does. Example:
	 * src "x=1" parses with no URI, so it is left unchanged, while flashvars "a=1&b=2" is filtered
	 * parameter by parameter.
	 */
	private final ACFAttributes checkAttribute(String localName, ACFAttributes attrs, FlashRule rule) throws SAXException {
			String ruleAttr = rule.getAttribute();
			boolean withUri;
			String attrvalue = attrs.getC14nedValue(ruleAttr, false);
			if (attrvalue!=null){

				if (localName.equalsIgnoreCase(PARAM)){		// <param> of an <object>
					String namevalue = attrs.getValue(NAME);
					if (FLASHVARS.equalsIgnoreCase(namevalue)){
						withUri = false;
					} else if ("movie".equalsIgnoreCase(namevalue)){
						withUri = true;
					} else{
						return attrs;
					}
				} else{
					if( ruleAttr.equalsIgnoreCase(FLASHVARS)){
						withUri = false;
					} else{
						withUri = true;
					}
				}
	
				HashMap parsed = parse(attrvalue);
				String uri = (String) parsed.get(URI);
				if (withUri && uri == null){
					return attrs;
				}
	
				// A null result means no part matched a rule, so the attribute keeps its original
				// text. Otherwise the rebuilt value replaces it, and the new start tag is
				// recorded; filteredAttr is already a String, so formatStartTag may reuse
				// sbSerializer.
				String filteredAttr = serializer(parsed, rule);
				if (filteredAttr!=null) {
					attrs.setValue(ruleAttr, filteredAttr);	
					updatedContent = StreamingSerializer.formatStartTag(localName, attrs, sbSerializer);
				}
			}
		return attrs;
	}

	/**
	 * Merges flashvars into the src query string. Examples: "m.swf" with "a=1" gives "m.swf?a=1";
	 * "m.swf?x=1" gives "m.swf?x=1&amp;a=1"; "m.swf?x=1&y=2" gives "m.swf?x=1&y=2&a=1". The merged
	 * value then goes through the iframe rules.
	 */
	private Attributes rewriteAttributes (Attributes attrs, List ruleSet) throws SAXException {
		String src = attrs.getValue(SRC);
		String flashvars = attrs.getValue(FLASHVARS);
		String frameborder = attrs.getValue(FRAMEBORDER);
		Attributes newattrs = attrs;

		if (src != null && flashvars != null) {
			if (src.indexOf('?') > 0 ) {
				if (src.indexOf("&amp;") > 0) {
					src += "&amp;" + flashvars;
				} else if (src.indexOf("&") > 0) {
					src += "&" + flashvars;
				} else {
					src += "&amp;" + flashvars;
				}
			} else {
				src += "?" + flashvars;
			}
			// Set to null so the copy loop drops the flashvars attribute, whose content now lives
			// in src.
			flashvars = null;
			SGMLAttributes as = new SGMLAttributes();
			for (int i=0, il=attrs.getLength(); i<il; i++) {
				String localName = attrs.getLocalName(i);
				if (localName.equalsIgnoreCase(SRC)) {
					as.addAttribute(localName, null, src);
				} else if (localName.equalsIgnoreCase(FLASHVARS)) {
					if (flashvars != null)
						as.addAttribute(localName, null, flashvars);
				} else
					as.addAttribute(localName, null, attrs.getValue(i));
			}
			newattrs = as;
		}
		// Second pass: src, srcdoc and on* values are normalized and checked against the iframe
		// rules. Such an attribute is dropped when normalization empties a non-empty value or a
		// rule matches; all other attributes are copied as they are.
		SGMLAttributes as = new SGMLAttributes();
		for (int i=0, il=newattrs.getLength(); i<il; i++) {
			String ln = newattrs.getLocalName(i);
			String sv = newattrs.getValue(i);
			boolean filtered = false;
			if (ln.equalsIgnoreCase(SRC) || ln.equalsIgnoreCase(SRCDOC) || ln.toLowerCase().startsWith(ON)) {
				String nv = normalizeValue(sv);
				if (nv.length() == 0 && sv.length() > 0) {
					filtered = true;
				} else {
					filtered = applySRCAttributeRules(ln.toLowerCase(), nv, ruleSet);
				}
				if (!filtered)
					as.addAttribute(ln, null, sv);
			} else
				as.addAttribute(ln, null, sv);
		}
		// The iframe gets frameborder="0" unless the embed supplied one; the lookup uses getValue
		// with the exact name.
		if (frameborder == null)
			as.addAttribute(FRAMEBORDER, null, "0");
		newattrs = as;
		return(newattrs);
	}

	/**
	 * Returns the lowercased canonical form used for rule matching. The third argument is false
	 * where RewriteInfo.handleAttribute passes c14n_dataSchema. An IOException is rethrown as a
	 * SAXException.
	 */
	private String normalizeValue(String value) throws SAXException {
		String normalizedValue = value;
		try {
			normalizedValue = ACFUtil.canonicalization(value, encoding, false, c14n_entityReference, c14n_url, c14n_whitespace, false);
			if (normalizedValue != null) 
				normalizedValue = normalizedValue.toLowerCase();
		} catch (IOException e) {
			 throw new SAXException(e);
		}
		return(normalizedValue);
	}

	/**
	 * Only rules whose tag is iframe count. A rule whose attribute equals the lowercased name lets
	 * filterParam decide on the value, and any iframe rule whose attribute starts with "on"
	 * removes every on* attribute regardless of value. The search stops at the first match, and
	 * RewriteInfo.applyRules uses the same logic.
	 */
	private boolean applySRCAttributeRules(String attrName, String value, List ruleSetList) {
		boolean ret = false;
		
		int ml = ruleSetList.size();

		for (int m=0; m<ml && !ret; m++){		
			RuleSet ruleSet = (RuleSet) ruleSetList.get(m);
			List validRules = ruleSet.getValidRules();
		
			for (int i=0; i < validRules.size() && !ret; i++) {
				FlashRule rule = (FlashRule) validRules.get(i);
				String attribute = rule.getAttribute();
				String tag = rule.getTag();
				if (attribute.equals(attrName) && tag.equalsIgnoreCase(IFRAME)) {
					ret = filterParam(value,rule);
				} else if (attribute.startsWith(ON) && attrName.startsWith(ON) && tag.equalsIgnoreCase(IFRAME)) {
					ret = true;
				}
			}
		}
		return(ret);
	}

	/**
	 * A name and value pair produced by parse and collected by RewriteInfo; equals compares the
	 * name with obj.toString().
	 */
	private final class AttributeValue {
		private final String localName;
		private final String value;
		private AttributeValue (String localName, String value) {
			this.localName = localName;
			this.value = value;
		}
		public boolean equals(Object obj) {
			String key = obj.toString();
			return localName.equals(key);
		}
	}


	/**
	 * Splits a URL-like value into an optional URI, the separator that followed it, and a list of
	 * name and value pairs. Example: "movie.swf?a=1&b=2" gives URI "movie.swf", separator "?", and
	 * params (a,1), (b,2). Each piece is trimmed.
	 */
	private final HashMap parse(String value) {
		HashMap parsed = new HashMap();
		List params = new ArrayList();

		parsed.put(PARAMS,params);

		if (value!=null){
			sbParse.setLength(0);
	
			// State 0 reads the URI, 1 a parameter name, and 2 a parameter value.
			int state = 0;
			String pKey = null;
			String pValue = null;
			for (int i=0, vlength=value.length(); i<vlength; i++){
				char c = value.charAt(i);
				switch(state){
					case 0:	     // In uri
						switch(c){
							case '?':
								parsed.put(URI, sbParse.toString().trim());
								parsed.put(SEPARATOR,"?");
								sbParse.setLength(0);
								state = 1;
								break;
							// An '&' followed by '#', or by a ';' within the next nine characters,
							// is kept as literal text, as in "&lt;". "&amp;" is skipped and acts
							// as a separator, and any other '&' is a separator. "&amp;" in the
							// last five characters fails the length test but is still kept
							// literally by the ';' scan.
							case '&':
								boolean isCharacterReference = false;
								if (vlength > i+1 && value.charAt(i+1) == '#') {
									isCharacterReference = true;
								} else if (vlength > i+5 && value.substring(i,i+5).equalsIgnoreCase("&amp;")) {
									i = i + 4;
								} else {
									for (int j=1; j<10 && vlength>i+j; j++) {
										if (value.charAt(i+j)==';') {
											isCharacterReference = true;
										}
									}
								}
								if (isCharacterReference) sbParse.append(c);
								else {
									parsed.put(URI, sbParse.toString().trim());
									parsed.put(SEPARATOR,"&");
									sbParse.setLength(0);
									state = 1;
								}
								break;
							// An '=' before any '?' or '&' means no URI is recorded: "a=1&b=2"
							// gives no URI and params (a,1), (b,2).
							case '=':
								pKey = sbParse.toString().trim();
								sbParse.setLength(0);
								state = 2;
								break;
							default:
								sbParse.append(c);
					}
					break;
					case 1:	    // In parameter name
						switch(c){
							case '=':
								pKey = sbParse.toString().trim();
								sbParse.setLength(0);
								state = 2;
								break;
							case '&':
								boolean isCharacterReference = false;
								if (vlength > i+1 && value.charAt(i+1) == '#') {
									isCharacterReference = true;
								} else if (vlength > i+5 && value.substring(i,i+5).equalsIgnoreCase("&amp;")) {
									i = i + 4;
								} else {
									for (int j=1; j<10 && vlength>i+j; j++) {
										if (value.charAt(i+j)==';') {
											isCharacterReference = true;
										}
									}
								}
								if (isCharacterReference) sbParse.append(c);
								else {
									// A name without '=' is stored as name=name, so
									// "m.swf?foo&b=1" yields (foo,foo) and (b,1); an empty name
									// adds nothing.
									pKey = pValue = sbParse.toString().trim();
									sbParse.setLength(0);
									if (pKey.length() > 0)
										params.add( new AttributeValue(pKey, pValue));
								}
								break;
							default:
								sbParse.append(c);
					}
					break;
					case 2:	    // In parameter value
						switch(c){
							case '&':
								boolean isCharacterReference = false;
								if (vlength > i+1 && value.charAt(i+1) == '#') {
									isCharacterReference = true;
								} else if (vlength > i+5 && value.substring(i,i+5).equalsIgnoreCase("&amp;")) {
									i = i + 4;
								} else {
									for (int j=1; j<10 && vlength>i+j; j++) {
										if (value.charAt(i+j)==';') {
											isCharacterReference = true;
										}
									}
								}
								if (isCharacterReference) sbParse.append(c);
								else {
									pValue = sbParse.toString().trim();
									sbParse.setLength(0);
									// A value after an empty name is stored under itself:
									// "m.swf?=x&" yields (x,x). An empty name with an empty value
									// adds nothing.
									if (pKey.length() == 0) {
										if (pValue.length() > 0)
											params.add( new AttributeValue(pValue, pValue));
									} else
										params.add( new AttributeValue(pKey, pValue));
									state = 1;
								}
								break;
							default:
								sbParse.append(c);
						}
						break;
				}
			}
			// Flushes whatever is still buffered according to the state the text ended in; in the
			// first example, the trailing "2" completes (b,2).
			switch(state){
			case 0:
				parsed.put(URI, sbParse.toString().trim());
				break;
			case 1:
				pKey = pValue = sbParse.toString().trim();
				if (pKey.length() > 0)
					params.add( new AttributeValue(pKey, pValue));
				break;
			case 2:
				if (pKey.length() > 0) {
					pValue = sbParse.toString().trim();
					params.add( new AttributeValue(pKey, pValue));
				}
				break;
			}
		}
		return parsed;
	}

	/**
	 * Rebuilds the value without the URI or parameters that a rule matches, testing values only.
	 * Example: "m.swf" with (a,"javascript:x") and (b,1) under a prefix rule "javascript:" gives
	 * "m.swf?b=1". A filtered URI still leaves its separator, giving "?b=1". Later parameters are
	 * always joined with '&', and null is returned when nothing was filtered.
	 */
	private String serializer(HashMap parsed, FlashRule rule){
		boolean filtered = false;

		sbSerializer.setLength(0);
		String uri = (String) parsed.get(URI);
		if (uri!=null){
			if (!filterParam(uri.toLowerCase(),rule)){
				sbSerializer.append(uri);
			}
			else{
				filtered = true;
			}
		}

		List params = (List) parsed.get(PARAMS);

		boolean firstEntry = true;

		for (Iterator iterator = params.iterator(); iterator.hasNext();) {
			AttributeValue av = (AttributeValue) iterator.next();

			if (! filterParam(av.value.toLowerCase(), rule)){
				if (firstEntry){
					if (uri!=null){
						sbSerializer.append(parsed.get(SEPARATOR));
					}
				} else{
					sbSerializer.append('&');
				}
				sbSerializer.append(av.localName);
				sbSerializer.append('=');
				sbSerializer.append(av.value);
				firstEntry = false;
			} else{
				filtered = true;
			}
		}
		if (filtered){
			return sbSerializer.toString();
		} else{
			return null;
		}
	}

	/**
	 * An empty rule value matches everything. Criterion 2 is a prefix test and 3 a substring test,
	 * both case-sensitive against the lowercased input; any other criterion compares ignoring
	 * case.
	 */
	private boolean filterParam(String pval, FlashRule rule){

		String ruleValue = rule.getValue();
		boolean ret = false;

		if ("".equals(ruleValue)) {
			ret = true;
		} else {
			switch (rule.getValueCriterion()) {
			case 2:		// prefix match
				ret = pval.startsWith(ruleValue);
				break;
			case 3:		// substring match
				ret = pval.indexOf(ruleValue) != -1;
				break;
			default:
				ret = pval.equalsIgnoreCase(ruleValue);
				break;
			}
		}
		return ret;
	}

	/**
	 * Gathers the attributes of the iframe that replaces one object: the object's own attributes
	 * except classid and codebase, fixed pluginspage and type values, and then the values of its
	 * direct param children. Every src, srcdoc and on* value is screened by the iframe rules.
	 */
	private final class RewriteInfo {
		private static final String CODEBASE = "codebase";
		private static final String PLUGINSPAGE = "pluginspage";
		private static final String PLUGINSPAGE_VALUE = "http://www.macromedia.com/go/getflashplayer";
		private final String prefix;
		private final String uri;
		private final String localName;
		private final List attrList;
		private SGMLAttributes attrs;
		
		private List ruleSetList;
		
		private RewriteInfo(String prefix, String uri, String localName) {
			this.prefix = prefix;
			this.uri = uri;
			this.localName = localName;
			attrList = new ArrayList();
		}

		/**
		 * Applies the same filtering as addObjectAttributes.
		 */
		private void addAttribute(Attributes attrs) throws SAXException {
			if (attrs!=null){
				for (int i=0; i<attrs.getLength(); i++) {
					String localName = attrs.getLocalName(i);
					if (localName.equalsIgnoreCase(CLASSID) || localName.equalsIgnoreCase(CODEBASE)) {
						continue;
					} else
						addAttribute(localName, attrs.getValue(i));
				}
			}
			addAttribute(PLUGINSPAGE, PLUGINSPAGE_VALUE);
			addAttribute(TYPE, FLASH_TYPE);
		}

		private void addObjectAttributes(Attributes attrs) throws SAXException {
			if (attrs!=null){
				for (int i=0; i<attrs.getLength(); i++) {
					String localName = attrs.getLocalName(i);
					if (localName.equalsIgnoreCase(CLASSID) || localName.equalsIgnoreCase(CODEBASE)) {
						continue;
					} else {
						addAttribute(localName, attrs.getValue(i));
					}
				}
			}
			// These are appended after the object's own attributes; if the object also had
			// pluginspage or type, both entries end up in attrList.
			addAttribute(PLUGINSPAGE, PLUGINSPAGE_VALUE);
			addAttribute(TYPE, FLASH_TYPE);
		}
		
		/**
		 * src, srcdoc and any name starting with "on", in any case, are screened; every other
		 * attribute is kept verbatim.
		 */
		private void addAttribute(String name, String value) throws SAXException {
			if (name.equalsIgnoreCase(SRC) || name.equalsIgnoreCase(SRCDOC)) {
				handleAttribute(name, value);
			} else if (name.toLowerCase().startsWith(ON)) {
				handleAttribute(name, value);
			} else
				attrList.add(new AttributeValue(name, value));
		}
		
		/**
		 * The attribute is kept only when its value is non-empty, at least one rule set is
		 * present, and no rule matches its lowercased canonical value; in every other case it is
		 * not added. Example: onclick is dropped whenever any iframe rule names an on* attribute.
		 */
		private void handleAttribute(String name, String value) throws SAXException {
			String normalizedValue = value;
			try {
				normalizedValue = ACFUtil.canonicalization(value, encoding,
						c14n_dataSchema, 
						c14n_entityReference, 
						c14n_url, 
						c14n_whitespace, false);
				if (normalizedValue != null) 					
					normalizedValue = normalizedValue.toLowerCase();
			} catch (IOException e) {
				throw new SAXException(e);
			}
			if (value.length() > 0 && ruleSetList.size()>0){ 
				boolean filtered = applyRules(name.toLowerCase(),normalizedValue);
				if (!filtered){
					attrList.add(new AttributeValue(name, value));
				}
			}
		}
		
		/**
		 * Mirrors applySRCAttributeRules, using the rule sets stored by setRules.
		 */
		private boolean applyRules(String name, String value) {
			boolean ret = false;
			
			int ml = ruleSetList.size();

			for (int m=0; m<ml && !ret; m++){		
				RuleSet ruleSet = (RuleSet) ruleSetList.get(m);
				List validRules = ruleSet.getValidRules();
			
				for (int i=0; i < validRules.size() && !ret; i++) {
					FlashRule rule = (FlashRule) validRules.get(i);
					String tag = rule.getTag();
					String attribute = rule.getAttribute();
					if (attribute.equals(name) && tag.equalsIgnoreCase(IFRAME)) {
						ret = filterParam(value,rule);
					} else if (attribute.startsWith(ON) && name.startsWith(ON) && tag.equalsIgnoreCase(IFRAME)) {
						ret = true;
					}
				}
			}
			return(ret);
		}
		
		/**
		 * Built once and cached, so both calls in endElement2 get the same object. src and
		 * flashvars are merged whichever comes first, so flashvars "a=1" followed by src "m.swf"
		 * gives src "m.swf?a=1". src is matched case-sensitively, flashvars ignoring case, and
		 * frameborder="0" is added when no attribute is named exactly frameborder.
		 */
		private Attributes getAttributes() {
			if ( attrs == null ) {
				attrs = new SGMLAttributes();
				String src = null, flashvars = null;
				boolean foundFrameBorder = false;
				for(Iterator i=attrList.iterator(); i.hasNext(); ) {
					AttributeValue avalue = (AttributeValue) i.next();
					if (avalue.localName.equals(SRC)) {
						src = avalue.value;
						if (flashvars != null) {
							if (src.indexOf('?') > 0 ) {
								if (src.indexOf("&amp;") > 0) {
									src += "&amp;" + flashvars;
								} else if (src.indexOf("&") > 0) {
									src += "&" + flashvars;
								} else {
									src += "&amp;" + flashvars;
								}
							} else {
								src += "?" + flashvars;
							}							
							attrs.addAttribute(SRC, null, src);
							src = null;
						}
					} else if (avalue.localName.equalsIgnoreCase(FLASHVARS)) {
						flashvars = avalue.value;
						if (src != null) {
							if (src.indexOf('?') > 0 ) {
								if (src.indexOf("&amp;") > 0) {
									src += "&amp;" + flashvars;
								} else if (src.indexOf("&") > 0) {
									src += "&" + flashvars;
								} else {
									src += "&amp;" + flashvars;
								}
							} else {
								src += "?" + flashvars;
							}
							attrs.addAttribute(SRC, null, src);
							src = null;
						}
					} else {
						if (avalue.localName.equals(FRAMEBORDER))
							foundFrameBorder = true;
						attrs.addAttribute(avalue.localName, null, avalue.value);
					}
				}
				// A src that never met a flashvars is added here, after the other attributes; a
				// flashvars that never met a src is dropped.
				if (src != null)
					attrs.addAttribute(SRC, null, src);
				if (!foundFrameBorder)
					attrs.addAttribute(FRAMEBORDER, null, "0");
			}
			return attrs;
		}
		
		/**
		 * Must be called before any attribute is added, since handleAttribute and applyRules read
		 * this list.
		 */
		private void setRules(List ruleSet) {
			ruleSetList = ruleSet;
		}
	}

	/**
	 * Reached only for a non-flash embed with attributes while rewrite_embed is on, so endElement2
	 * also drops its end tag. The start tag is recorded as updatedContent. Mode 0 aborts
	 * processing with a SAXException wrapping the detection; mode 1 writes a marker to next as
	 * character data; other modes emit nothing.
	 */
	private final void filterTag(String qName, Attributes attrs) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterTag", new Object[] {qName, attrs});
		}
		updatedContent = StreamingSerializer.formatStartTag(qName, attrs, sbSerializer);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLS, "removeTag", MessageFormat
					.format(bundle.getString("removing.start.tag"),
							new Object[] { updatedContent }));
		}
		if (mode == 0){		// report the detection
			throw new SAXException(new ACDetectedExceptionImpl(updatedContent));
		} else if (mode == 1){		// replace the element with a comment
			sbSerializer.setLength(0);
			sbSerializer.append("<!--ACF base filter removed element: \"");
			sbSerializer.append(qName);
			sbSerializer.append("\"-->");
			String msg = sbSerializer.toString();
			next.characters(msg.toCharArray(),0,msg.length());
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "filterTag");
		}
	}

}
