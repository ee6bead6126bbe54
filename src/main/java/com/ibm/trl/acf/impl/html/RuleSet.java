/*
 * Holds one target's rules in the form a filter's changeRuleFormat produces. It keeps a list of
 * BaseRule objects plus c14n and rewrite Maps, which this class stores but does not read;
 * getSuitableRules picks from the list for each element.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.impl.html.basefilter.BaseRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The rules of one target in the form a filter reads them.
 */
public class RuleSet {
    /**
     * Must contain only BaseRule instances, because getSuitableRules casts each one; the setter
     * replaces the list rather than copying it.
     */
    private List validRules = new ArrayList();
    private Map c14nRule;
    private Map rewriteRule;

    public List getValidRules() {
        return validRules;
    }

    public void setValidRules(List validRules) {
        this.validRules = validRules;
    }

    public Map getC14nRule() {
        return c14nRule;
    }

    public void setC14nRule(Map c14nRule) {
        this.c14nRule = c14nRule;
    }

    public Map getRewriteRule() {
        return rewriteRule;
    }

    public void setRewriteRule(Map rewriteRule) {
        this.rewriteRule = rewriteRule;
    }

    /**
     * @return the BaseRules whose tag is empty or names this element
     */
    public List getSuitableRules(String localName, Attributes attrs) {
        List ret = new ArrayList();
        for (int i = 0; i < validRules.size(); ++i) {
            BaseRule rule = (BaseRule)validRules.get(i);
            // An empty tag acts as a wildcard, and the comparison ignores case: for element "a",
            // rules tagged "" and "A" are chosen and "img" is not. The attributes are not
            // consulted.
            if (rule.getTag().length() == 0 || rule.getTag().equalsIgnoreCase(localName)) {
                ret.add(rule);
            }
        }
        return ret;
    }
}
