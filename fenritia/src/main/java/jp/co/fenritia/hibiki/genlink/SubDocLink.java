package jp.co.fenritia.hibiki.genlink;

/**
 * This is the sub document link type.
 * 
 */
class SubDocLink extends NotJustAnyType {

    /**
     * Returns always "SubDoc" - this function overides the abstract function
     * from the super class.
     * 
     * @return the name of the link.
     */
    public String getName() {
        return "SubDoc";
    }

}
