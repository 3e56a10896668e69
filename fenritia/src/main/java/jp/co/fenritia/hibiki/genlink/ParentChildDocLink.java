package jp.co.fenritia.hibiki.genlink;

/**
 * This is the parent-child document link type.
 * 
 */
class ParentChildDocLink extends NotJustAnyType {

    /**
     * Returns always "ParentChildDoc" - this function overides the abstract function
     * from the super class.
     * 
     * @return the name of the link.
     */
    public String getName() {
        // This constant is the type's whole identity, because a link type is identified by its
        // name alone.
        return "ParentChildDoc";
    }

}
