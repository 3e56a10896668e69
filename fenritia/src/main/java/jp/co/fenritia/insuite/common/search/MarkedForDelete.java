package jp.co.fenritia.insuite.common.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index entries to delete from the index of a directory: those whose custom fields have all
 * the given values (a field given several values matches any of them).
 */
public class MarkedForDelete {

	private final String indexDirname;
	private final Map<String, List<String>> conditions = new LinkedHashMap<String, List<String>>();

	/**
	 * @param indexDirname the directory of the index, as Indexable.getIndexDirname() gives it
	 */
	public MarkedForDelete(String indexDirname) {
		this.indexDirname = indexDirname;
	}

	public MarkedForDelete addCondition(String field, String value) {
		List<String> values = new ArrayList<String>();
		values.add(value);
		conditions.put(field, values);
		return this;
	}

	public MarkedForDelete addCondition(String field, Collection<?> values) {
		List<String> strings = new ArrayList<String>();
		for (Object v : values) {
			strings.add(String.valueOf(v));
		}
		conditions.put(field, strings);
		return this;
	}

	public String getIndexDirname() {
		return indexDirname;
	}

	public Map<String, List<String>> getConditions() {
		return conditions;
	}
}
