/*
 * Runs a keyword search over every cabinet index folder and turns matching documents into result
 * objects of type F. find takes the folders the visitor gathers for the name "index" under the
 * unified search directory. It opens each folder's "normal_index" subfolder as a ContentMap and
 * adds the hits passed through the subclass's filter. FormItemFilter reads the dbId, recordId and
 * ItemId fields of each hit and checks permissionsOK; only then does it add createBean's result.
 * Subclasses supply filter, createBean and permissionsOK.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.ContentMap;
import jp.co.fenritia.insuite.common.search.ContentMapException;
import jp.co.fenritia.insuite.common.search.ContentMapResultDocument;
import jp.co.fenritia.insuite.common.search.ContentMapResultDocumentSupport;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.FolderVisitorGatherSearchIndexFolder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

/**
 * search index for FormItemData
 *
 * @param <F> class of found data
 */

public abstract class FormItemDataTextFinder<F> {
	private static Log log = LogFactory.getLog(FormItemDataTextFinder.class);
	private static final String normal_index_dir_name = "normal_index";
	private static final String index_dir_name = "index";

	/**
	 * search indices of all cabinets
	 * @param keyword keyword to search for
	 * @param usingAND flag of concatenation of search query
	 * @return results
	 */
	public LinkedHashSet<F> find(String keyword, boolean usingAND) {
		// The LinkedHashSet keeps hits in the order the folders are searched and drops results
		// equal to ones already found. A null or empty keyword returns the set empty without
		// touching the disk.
		LinkedHashSet<F> results = new LinkedHashSet<F>();
		if(StringUtils.isEmpty(keyword)) {
			return results;
		}

		File[] index_dirs = getAllIndexDir(index_dir_name);
		for (int i = 0; i < index_dirs.length; i ++) {
			File index_dir = index_dirs[i];
			ContentMap map = null;
			try {
				map = new ContentMap(new File[] {new File(index_dir, normal_index_dir_name)});
				results.addAll(map.get(keyword, filter(), usingAND));
			} catch (ContentMapException e) {
				// A ContentMapException of type 90 or 100 aborts the whole search. Any other type
				// is logged at info level, and the loop moves on to the next folder.
				if (e.getType() == 90 ||
					e.getType() == 100) {
					throw e;
				} else {
					if (log.isInfoEnabled()) {
						log.info("ContentMapException: " + keyword);
					}
				}
			} catch (Exception e) {
				// Other failures are logged and skipped, so one broken index folder does not hide
				// results from the rest.
				log.error("failed to search for "+keyword, e);
			}
		}

		return results;
	}

	private File[] getAllIndexDir(String dir_name) {
		File index_dir = getSearchBaseDir();
		FolderVisitorGatherSearchIndexFolder visitor = new FolderVisitorGatherSearchIndexFolder(dir_name);
		FileUtil.iterateChildFolder(index_dir, visitor);
		return visitor.getIndex();
	}

	public abstract class FormItemFilter<T> extends AbstractFilter<T> implements ContentMapResultDocumentSupport<T>{

		protected FormItemFilter() {
			super();
		}

		/**
		 * results will be added to results if permissionsOK returns true
		 * @param results collection to add results
		 * @param doc the document
		 */
		public final boolean processInto(Collection<? super T> results, Document doc) {
			Long dbId = new Long(doc.get("dbId"));
			Long recordId = new Long(doc.get("recordId"));
			Integer itemId = new Integer(doc.get("ItemId"));
			if(permissionsOK(dbId, recordId, itemId)){
				results.add(createBean(dbId, recordId, itemId));
				return true;
			}
			return false;
		}

		public final String[] getRequiredCustomFields(){
			return new String[] {"dbId", "recordId", "ItemId"};
		}

		/**
		 * Follows the same rule as the Document overload, but reads the fields from a
		 * ContentMapResultDocument.
		 */
		public final boolean processInto(Collection<T> results,ContentMapResultDocument doc) {
			Long dbId = new Long(doc.getCustomField("dbId"));
			Long recordId = new Long(doc.getCustomField("recordId"));
			Integer itemId = new Integer(doc.getCustomField("ItemId"));
			if(permissionsOK(dbId, recordId, itemId)){
				results.add(createBean(dbId, recordId, itemId));
				return true;
			}
			return false;
		}

		protected abstract T createBean(Long dbId, Long recordId, Integer itemId);

		protected abstract boolean permissionsOK(Long dbId, Long recordId, Integer itemId);

	}

	public final File getSearchBaseDir() {
		// Resolved on each call from the application data directory, so the search root follows
		// that setting.
		String dirname = Application.getHibikiApplication().getDataDirectory() + "/cabinet/index/unified/";
		File searchBaseDir = new File(dirname);
		return searchBaseDir;
	}

	/**
	 * create a AbstractFilter instance that will process results of search
	 * @return AbstractFilter
	 */
	protected abstract AbstractFilter<F> filter();
}
