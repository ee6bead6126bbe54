package com.ibm.trl.acf.impl.html.flashfilter;

import com.ibm.trl.acf.impl.html.basefilter.BaseRule;

/**
 * A rule of FlashFilter: a BaseRule without an attribute criterion. Names and values
 * are kept lower-case, as FlashFilter compares them. FlashFilter reads no action.
 */
public class FlashRule extends BaseRule {

    public FlashRule(String tag, String attribute, String value, String valueCriterion, String action) {
        super(tag, attribute, null, value, valueCriterion, action);
    }
}
