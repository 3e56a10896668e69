/*
 * Declares row-level access to items that hold rows: creating a default row, reading rows with
 * optional offset and limit paging, replacing all rows, and reading one column as a typed list.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

public interface DynamicTypedDoc {
	APIItemDataMap createDefaultItemRowValues(String itemId) throws Exception;

	List<APIItemDataMap> getListOfItemRowValues(String itemId) throws Exception;

	List<APIItemDataMap> getListOfItemRowValues(String itemId, int offset, int limit) throws Exception;

	void setListOfItemRowValues(String itemId, List<APIItemDataMap> listOfItemDataMap) throws Exception;

	<T> List<T> getListOfItemColumnValue(Class<T> klass, String itemId, String colItemId) throws Exception;
}
