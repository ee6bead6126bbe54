/*
 * Builds an HTMLActiveContentProcessor from an XML config. Each filter element becomes a
 * FilterRule, with its verbose flag taken from the verbose-output attribute. Each nested target
 * element adds a list of Maps, one per rule element's attributes, plus an optional scope. The
 * filter's class attribute names the Filter class, which is loaded by reflection. Filters are
 * added in document order, which becomes the order of the chain, and each call parses the config
 * again and returns a new processor.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the processor from the config: the file named by the system property
 * com.ibm.trl.acf.config when it is set, else the bundled acf-config.xml.
 */
public class ActiveContentProcessorFactoryImpl implements ActiveContentProcessorFactory {
    public static final String CONFIG_PROPERTY = "com.ibm.trl.acf.config";
    private static final String DEFAULT_CONFIG = "resources/acf-config.xml";
    private static final String CONTENT_TYPE_HTML = "text/html";

    public ActiveContentProcessor getActiveContentProcessor(String contentType)
        throws ActiveContentProcessorException {
        // Only "text/html" is accepted, and the match is exact and case-sensitive.
        if (!CONTENT_TYPE_HTML.equals(contentType)) {
            throw new ActiveContentProcessorException("unsupported content type: " + contentType);
        }
        String config = System.getProperty(CONFIG_PROPERTY);
        HTMLActiveContentProcessor processor = new HTMLActiveContentProcessor();
        try {
            Document document;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A set system property takes precedence over the bundled file; the bundled resource
            // path is resolved relative to this class's package.
            if (config != null) {
                document = factory.newDocumentBuilder().parse(new File(config));
            } else {
                InputStream in = ActiveContentProcessorFactoryImpl.class.getResourceAsStream(DEFAULT_CONFIG);
                try {
                    document = factory.newDocumentBuilder().parse(in);
                } finally {
                    in.close();
                }
            }
            // getElementsByTagName searches all descendants, so filter, target and rule elements
            // are found at any depth below their parent.
            NodeList filters = document.getDocumentElement().getElementsByTagName("filter");
            for (int i = 0; i < filters.getLength(); ++i) {
                Element filter = (Element)filters.item(i);
                // Boolean.valueOf gives true only for "true" in any case; an absent attribute
                // reads as "", which gives false.
                FilterRule filterRule = new FilterRule(Boolean.valueOf(filter.getAttribute("verbose-output")).booleanValue());
                NodeList targets = filter.getElementsByTagName("target");
                for (int j = 0; j < targets.getLength(); ++j) {
                    Element target = (Element)targets.item(j);
                    NodeList rules = target.getElementsByTagName("rule");
                    List rulesInMap = new ArrayList();
                    for (int k = 0; k < rules.getLength(); ++k) {
                        Map rule = new HashMap();
                        NamedNodeMap attributes = rules.item(k).getAttributes();
                        for (int m = 0; m < attributes.getLength(); ++m) {
                            Node attribute = attributes.item(m);
                            // Every attribute of the rule element becomes a key, with its name as
                            // written in the config.
                            rule.put(attribute.getNodeName(), attribute.getNodeValue());
                        }
                        rulesInMap.add(rule);
                    }
                    String scope = target.getAttribute("scope");
                    // getAttribute returns "" when the attribute is absent, so an absent or empty
                    // scope makes the target apply to every element.
                    filterRule.addTarget(scope.length() == 0 ? null : scope, rulesInMap);
                }
                // The class is not checked to be a Filter here; a wrong class fails only when the
                // processor builds its chain.
                processor.addFilter(Class.forName(filter.getAttribute("class")), filterRule);
            }
        } catch (Exception e) {
            // Every failure, whether parsing, a missing class or a bad element, is wrapped with
            // the name of the config that was read.
            throw new ActiveContentProcessorException("cannot read the config " + (config != null ? config : DEFAULT_CONFIG), e);
        }
        return processor;
    }
}
