/*
 * Link type whose isAny answer is fixed at true and whose name is "any".
 */
package jp.co.fenritia.hibiki.genlink;

class AnyLinkType extends LinkType {
    
    @Override
    public final boolean isAny() {
        return true;
    }

    @Override public String getName() {
        return "any";
    }
    
}
