package com.ibm.trl.acf.impl.html.flashfilter;

import com.ibm.trl.acf.impl.html.basefilter.BaseRule;

/**
 * A rule of FlashFilter, names and values kept lower-case. The action is part of the config's format; FlashFilter does not read it.
 */
public class FlashRule {
    private final String tag;
    private final String attribute;
    private final String value;
    private final int valueCriterion;

    public FlashRule(String tag, String attribute, String value, String valueCriterion, String action) {
        this.tag = lower(tag);
        this.attribute = lower(attribute);
        this.value = lower(value);
        this.valueCriterion = BaseRule.toCriterion(valueCriterion);
    }

    // FlashFilter compares lower-case names and values with these.
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    public String getTag() {
        return tag;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    public int getValueCriterion() {
        return valueCriterion;
    }
}
