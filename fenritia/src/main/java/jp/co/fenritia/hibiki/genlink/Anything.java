/*
 * Condition that matches every link; ConditionsToSQL renders it as (1=1), and it needs no
 * attribute table.
 */
package jp.co.fenritia.hibiki.genlink;

final class Anything extends Condition {
    
    @Override public String toString() {
        return "(Anything)";
    }
    
    @Override public boolean equals(Object obj) {
        return obj instanceof Anything;
    }
    
    @Override boolean needsAttributeTable() {
        return false;
    }

}
