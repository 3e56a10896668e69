/*
 * Groups child conditions as a conjunction in a condition tree, kept in the given order.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.Arrays;
import java.util.List;

/**
 * All child conditions hold.
 */
class And extends Condition {

    final List<Condition> conditions;

    And(Condition... cs) {
        conditions = Arrays.asList(cs);
    }

    /**
     * An And with no children returns false.
     */
    @Override boolean needsAttributeTable() {
        for (Condition c : conditions) {
            if (c.needsAttributeTable()) return true;
        }
        return false;
    }
}
