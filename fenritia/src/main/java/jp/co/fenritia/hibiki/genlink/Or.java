/*
 * Groups child conditions as a disjunction, kept in the given order.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.Arrays;
import java.util.List;

/**
 * At least one child condition holds.
 */
class Or extends Condition {

    final List<Condition> conditions;

    Or(Condition... cs) {
        conditions = Arrays.asList(cs);
    }

    /**
     * Same test as And: the attribute table is needed if any child needs it, whatever the
     * combinator.
     */
    @Override boolean needsAttributeTable() {
        for (Condition c : conditions) {
            if (c.needsAttributeTable()) return true;
        }
        return false;
    }
}
