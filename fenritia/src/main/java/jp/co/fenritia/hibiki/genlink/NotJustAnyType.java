package jp.co.fenritia.hibiki.genlink;

/**
 * All type that are not "Any".
 * 
 */
abstract class NotJustAnyType extends LinkType {

    /**
     * Final, so no concrete link type below this class can report itself as Any.
     */
    public final boolean isAny() {
        return false;
    }

}
