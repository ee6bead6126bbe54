package com.ibm.trl.acf.api.html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One filter's settings from the config: the verbose flag and its targets, each a
 * list of rules (Maps of the rule's attributes) with an optional scope.
 */
public class FilterRule {
    private final boolean verbose;
    private final List scopes = new ArrayList();
    private final List targets = new ArrayList();

    public FilterRule(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * @param scope       null for every element, else a regular expression over the
     *                    path of open elements (e.g. "div/p/a") that must match it whole
     * @param rulesInMap  the target's rules
     */
    public void addTarget(String scope, List rulesInMap) {
        scopes.add(scope == null ? null : Pattern.compile(scope));
        targets.add(rulesInMap);
    }

    /**
     * @return the rule lists of the targets whose scope matches the path
     */
    public List getRulesInMap(String path) {
        List ret = new ArrayList();
        for (int i = 0; i < targets.size(); ++i) {
            Pattern scope = (Pattern)scopes.get(i);
            if (scope == null || scope.matcher(path).matches()) {
                ret.add(targets.get(i));
            }
        }
        return ret;
    }
}
