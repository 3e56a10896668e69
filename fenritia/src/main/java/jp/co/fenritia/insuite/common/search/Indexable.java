package jp.co.fenritia.insuite.common.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.Field;

/**
 * Something the full-text index holds: under its key, in the index of its directory, with the
 * content its IndexInfo gives (null for nothing, which removes it from the index).
 */
public interface Indexable {

	/**
	 * The content of an index entry: texts, files whose text is indexed too, and custom fields
	 * stored for filtering the hits.
	 */
	public static class IndexInfo {

		private final List<String> strings = new ArrayList<String>();
		private final List<String> repositoryFileIds = new ArrayList<String>();
		private final List<Field> customFields = new ArrayList<Field>();

		public void addString(String s) {
			if (s != null) {
				strings.add(s);
			}
		}

		/**
		 * Adds a stored file (a repository file id or a path) whose text is indexed.
		 */
		public void addRepositoryFileId(String fileId) {
			if (fileId != null) {
				repositoryFileIds.add(fileId);
			}
		}

		/**
		 * Sets a field stored with the entry and matched whole (replacing one of the same name).
		 */
		public void setCustomField(String name, String value) {
			for (Iterator<Field> i = customFields.iterator(); i.hasNext();) {
				if (i.next().name().equals(name)) {
					i.remove();
				}
			}
			customFields.add(new Field(name, value != null ? value : "", Field.Store.YES, Field.Index.NOT_ANALYZED));
		}

		/**
		 * Adds the texts and files of another entry.
		 */
		public void addIndexInfo(IndexInfo other) {
			if (other != null) {
				strings.addAll(other.strings);
				repositoryFileIds.addAll(other.repositoryFileIds);
			}
		}

		public String[] getStringIndexArray() {
			return strings.toArray(new String[strings.size()]);
		}

		public String[] getRepositoryFileIdIndexArray() {
			return repositoryFileIds.toArray(new String[repositoryFileIds.size()]);
		}

		public List<Field> getCustomFields() {
			return customFields;
		}
	}

	IndexInfo getIndexInfo() throws Exception;

	/**
	 * The directory of the index (its entries are in "index/normal_index" below it).
	 */
	String getIndexDirname();

	String getIndexKey();

	/**
	 * The language of the content; null when not known.
	 */
	Locale getLocale();

	/**
	 * The queue type of the entry (the index worker that handles it).
	 */
	String getIndexableType();
}
