package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Writes the full-text indexes (Lucene). An index entry is a document with the entry key
 * ("_key"), its type ("_type"), its custom fields (stored, matched whole) and its text
 * ("contents"). The entries of index directory D are in D/index/normal_index. The queue of
 * entries to index is worked off by the IndexWatcher that the indexer starts.
 */
public class Indexer {

	private static final Log log = LogFactory.getLog(Indexer.class);

	static final String FIELD_KEY = "_key";
	static final String FIELD_TYPE = "_type";
	static final String FIELD_CONTENTS = "contents";
	static final Version VERSION = Version.LUCENE_36;
	static final Analyzer ANALYZER = new StandardAnalyzer(VERSION, CharArraySet.EMPTY_SET);
	private static final long WRITE_LOCK_TIMEOUT = 60000L;
	private static final Map<String, Object> WRITE_LOCKS = new ConcurrentHashMap<String, Object>();

	static {
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}

	/**
	 * Works off the queue entries of one type, one entry at a time: returns the entry to index
	 * (with null content to remove it), or null when there is nothing to index.
	 */
	public interface IndexWorker {
		String getIndexType();

		Indexable getNextIndexable(DatabaseSession session, String key, long qdate) throws Exception;
	}

	/**
	 * Works off the queue entries of one type in batches, into one index.
	 */
	public interface BatchedIndexWorker {
		String getIndexType();

		/**
		 * The entries for the keys; the keys that fail are removed from the list.
		 */
		List<Indexable> getIndexables(DatabaseSession session, List<String> keys) throws Exception;

		int getBatchSize();

		File getIndexDir();

		/**
		 * The name of the cluster lock held while the index is written.
		 */
		String getIndexLockFileName();
	}

	/**
	 * An entry without content: queues its key, or removes the entry from the index.
	 */
	public static class EmptyIndexable implements Indexable {
		private final String key;
		private final String type;

		public EmptyIndexable(String key, String type) {
			this.key = key;
			this.type = type;
		}

		/**
		 * For the queue entry of the given time (which needs no more than the key).
		 */
		public EmptyIndexable(String key, String type, Long qdate) {
			this(key, type);
		}

		public IndexInfo getIndexInfo() {
			return null;
		}

		public String getIndexDirname() {
			return null;
		}

		public String getIndexKey() {
			return key;
		}

		public Locale getLocale() {
			return null;
		}

		public String getIndexableType() {
			return type;
		}
	}

	interface WriteTask {
		void run(IndexWriter writer) throws IOException;
	}

	public Indexer() {
		new IndexWatcher(this).start();
	}

	/**
	 * The directory of the entries of an index directory.
	 */
	static File indexDir(String indexDirname) {
		return new File(new File(indexDirname, "index"), "normal_index");
	}

	/**
	 * Writes to the index of a directory, one writer at a time in this JVM. The changes are
	 * committed when the task ends normally and dropped when it fails.
	 */
	static void write(File dir, WriteTask task) throws IOException {
		synchronized (WRITE_LOCKS.computeIfAbsent(dir.getAbsolutePath(), k -> new Object())) {
			FileUtils.forceMkdir(dir);
			IndexWriterConfig conf = new IndexWriterConfig(VERSION, ANALYZER);
			conf.setWriteLockTimeout(WRITE_LOCK_TIMEOUT);
			IndexWriter writer = new IndexWriter(FSDirectory.open(dir), conf);
			try {
				task.run(writer);
				writer.close();
			} catch (Throwable e) {
				writer.rollback();
				throw e;
			}
		}
	}

	static Document toDocument(String key, String type, Indexable.IndexInfo info) {
		Document doc = new Document();
		doc.add(new Field(FIELD_KEY, key, Field.Store.YES, Field.Index.NOT_ANALYZED));
		if (type != null) {
			doc.add(new Field(FIELD_TYPE, type, Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		for (Field f : info.getCustomFields()) {
			doc.add(f);
		}
		StringBuilder text = new StringBuilder(StringUtils.join(info.getStringIndexArray(), '\n'));
		for (String fileId : info.getRepositoryFileIdIndexArray()) {
			try {
				char[] chars = CABHelper.extractDehenkenText(fileId);
				if (chars != null) {
					text.append('\n').append(chars);
				}
			} catch (Exception e) {
				log.warn("failed to read the text of " + fileId + " for " + key, e);
			}
		}
		doc.add(new Field(FIELD_CONTENTS, normalize(text.toString()), Field.Store.NO, Field.Index.ANALYZED));
		return doc;
	}

	static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFKC);
	}

	/**
	 * Writes the entries into the index of a directory: each replaces the entry of its key, and
	 * one without content removes it.
	 */
	void index(File dir, List<Indexable> entries) throws Exception {
		final List<Term> deletes = new ArrayList<Term>();
		final List<Document> docs = new ArrayList<Document>();
		for (Indexable d : entries) {
			Indexable.IndexInfo info = d.getIndexInfo();
			if (info == null) {
				deletes.add(new Term(FIELD_KEY, d.getIndexKey()));
			} else {
				docs.add(toDocument(d.getIndexKey(), d.getIndexableType(), info));
			}
		}
		write(dir, writer -> {
			for (Term t : deletes) {
				writer.deleteDocuments(t);
			}
			for (Document doc : docs) {
				writer.updateDocument(new Term(FIELD_KEY, doc.get(FIELD_KEY)), doc);
			}
		});
	}

	/**
	 * Indexes the entry now, without the queue.
	 */
	public void addIndexSyncronize(Indexable d) throws Exception {
		index(indexDir(d.getIndexDirname()), Collections.singletonList(d));
	}

	/**
	 * Removes the marked entries; nothing when the index does not exist.
	 */
	public void deleteIndex(MarkedForDelete marked) throws IOException {
		File dir = indexDir(marked.getIndexDirname());
		if (!dir.isDirectory()) {
			return;
		}
		final BooleanQuery query = new BooleanQuery();
		for (Map.Entry<String, List<String>> c : marked.getConditions().entrySet()) {
			BooleanQuery any = new BooleanQuery();
			for (String value : c.getValue()) {
				any.add(new TermQuery(new Term(c.getKey(), value)), Occur.SHOULD);
			}
			query.add(any, Occur.MUST);
		}
		write(dir, writer -> writer.deleteDocuments(query));
	}
}
