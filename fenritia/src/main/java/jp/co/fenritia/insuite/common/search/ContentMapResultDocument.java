package jp.co.fenritia.insuite.common.search;

/**
 * A search hit read with only the custom fields a filter asked for.
 */
public interface ContentMapResultDocument {

	String getCustomField(String name);
}
