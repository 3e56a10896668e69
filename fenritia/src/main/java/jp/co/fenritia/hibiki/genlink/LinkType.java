package jp.co.fenritia.hibiki.genlink;

/**
 * The description of a link. A link type is identified by only a name.
 * 
 */
public abstract class LinkType {

    /**
     * True only for the type that matches any link; NotJustAnyType fixes this to false.
     */
    public abstract boolean isAny();

    public abstract String getName();

}
