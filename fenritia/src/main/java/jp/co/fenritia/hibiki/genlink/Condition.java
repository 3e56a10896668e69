/*
 * Base of the condition tree that ConditionsToSQL turns into SQL. The static factories build And
 * and Or composites and leaf tests on link source, target and attributes. Each concrete subclass
 * reports whether the attribute table is required.
 */
package jp.co.fenritia.hibiki.genlink;

abstract class Condition {
    
   public static And and(Condition... cs) {
        return new And(cs);
    }
    
    public static Or or(Condition... cs) {
        return new Or(cs);  
    }
    
    public static Source sourceIs(Node v) {
        return new Source(v);
    }
    
    public static Target targetIs(Node v) {
        return new Target(v);
    }

    public static AttribHasValue attribCond(String k, String v) {
        return new AttribHasValue(k,v);
    }
    
    public static AttribExists attribCond(String k) {
        return new AttribExists(k);
    }

    public static AttribHasValue attribCond(String k, long v) {
        return new AttribHasValue(k,v);
    }

    abstract boolean needsAttributeTable();

    
}
