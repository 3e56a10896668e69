package jp.co.fenritia.hibiki.genlink;

/**
 * A marker interface for sorting rules.
 * 
 */
interface Sort {

}
