package com.ibm.trl.acf.impl.html.basefilter;

import java.util.regex.Pattern;

/**
 * A rule of BaseFilter. Names and values are kept lower-case.
 */
public class BaseRule {
    private static final String[] ACTIONS = {"remove-tag", "remove-tag-html", "remove-attribute", "remove-attribute-html", "remove-attribute-css"};
    private static final String[] CRITERIA = {"equals", "starts-with", "contains", "regex"};
    private final String tag;
    private final String attribute;
    private final int attributeCriterion;
    private final String value;
    private final int valueCriterion;
    private final int action;
    private final Pattern comparator;

    public BaseRule(String tag, String attribute, String attributeCriterion, String value, String valueCriterion, String action) {
        this.tag = lower(tag);
        this.attribute = lower(attribute);
        this.attributeCriterion = toCriterion(attributeCriterion);
        this.value = lower(value);
        this.valueCriterion = toCriterion(valueCriterion);
        this.action = action == null || action.length() == 0 ? 0 : indexOf(ACTIONS, action, 0);
        // the pattern keeps the case of its escapes and matches lower-cased values.
        this.comparator = this.valueCriterion == 4 ? Pattern.compile(value == null ? "" : value, Pattern.CASE_INSENSITIVE) : null;
    }

    /**
     * The number of a criterion word: equals 1 (also when absent), starts-with 2,
     * contains 3, regex 4; -1 for any other word.
     */
    private static int toCriterion(String word) {
        return word == null || word.length() == 0 ? 1 : indexOf(CRITERIA, word, 1);
    }

    private static int indexOf(String[] words, String word, int first) {
        for (int i = 0; i < words.length; ++i) {
            if (words[i].equalsIgnoreCase(word.trim())) return i + first;
        }
        return -1;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    public String getTag() {
        return tag;
    }

    public String getAttribute() {
        return attribute;
    }

    public int getAttributeCriterion() {
        return attributeCriterion;
    }

    public String getValue() {
        return value;
    }

    public int getValueCriterion() {
        return valueCriterion;
    }

    /**
     * remove-tag 0 (also when absent), remove-tag-html 1, remove-attribute 2,
     * remove-attribute-html 3, remove-attribute-css 4; -1 for any other word.
     */
    public int getAction() {
        return action;
    }

    /**
     * The compiled pattern of a regex value, else null.
     */
    public Pattern getComparator() {
        return comparator;
    }

    /**
     * Compares a value with a rule's value by a criterion. An empty rule value
     * matches every value.
     * @param comparator the pattern of a regex rule value, or null to compile it here
     */
    public static boolean compare(int criterion, Pattern comparator, String ruleValue, String value) {
        if (ruleValue == null || ruleValue.length() == 0) return true;
        if (value == null) return false;
        switch (criterion) {
            case 1:
                return value.equals(ruleValue);
            case 2:
                return value.startsWith(ruleValue);
            case 3:
                return value.indexOf(ruleValue) >= 0;
            case 4:
                return (comparator != null ? comparator : Pattern.compile(ruleValue)).matcher(value).find();
            default:
                return false;
        }
    }
}
