/*
 * Searches Lucene index directories with a keyword and a filter and writes single entries to the
 * first directory. get builds a phrase per keyword word, adds the filter's required, prohibited
 * and where-in terms, and searches all existing indexes as one through a MultiReader. A
 * process-wide semaphore caps concurrent searches; waiting past ten seconds gives an OVER_ACCESS
 * ContentMapException. Readers and directories opened for a search are closed whatever the
 * outcome.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Full-text index entries of one or more index directories (the "normal_index" directories
 * themselves): put writes into the first, get searches all. A search keyword is split at spaces;
 * each word must occur as written (all words with AND, any word otherwise). When the hits or the
 * results pass the filter's limits, the request gets the attribute
 * "fullTextSearch_over_max-results" or "fullTextSearch_over_max-filtered" (Boolean.TRUE).
 */
public class ContentMap {

	/** How many searches may run at once (default 10). */
	public static final String CONF_MAX_SEARCHES = "system.fullTextSearch.max-concurrent-searches";
	private static final long SEARCH_WAIT_SECONDS = 10L;
	/**
	 * Created on first use with the configured count; later changes to the setting are not seen.
	 */
	private static Semaphore searches;

	private final File[] dirs;

	public ContentMap(File[] dirs) {
		this.dirs = dirs;
	}

	private static synchronized Semaphore getSearches() {
		if (searches == null) {
			searches = new Semaphore(Application.getHibikiApplication().getSystemDefault().defaultInt(CONF_MAX_SEARCHES, 10));
		}
		return searches;
	}

	/**
	 * Stores the entry under the key, replacing the one there.
	 */
	public void put(String key, Indexable.IndexInfo info) throws IOException {
		final Document doc = Indexer.toDocument(key, null, info);
		// updateDocument removes documents holding the key term before adding the new one, so a
		// key keeps one entry in dirs[0].
		Indexer.write(dirs[0], writer -> writer.updateDocument(new Term(Indexer.FIELD_KEY, key), doc));
	}

	@SuppressWarnings("unchecked")
	public <F> Collection<F> get(String keyword, AbstractFilter<F> filter, boolean usingAND) {
		// A set, so a filter adding the same result for several hits counts it once toward the
		// limit.
		LinkedHashSet<F> results = new LinkedHashSet<F>();
		List<IndexReader> readers = new ArrayList<IndexReader>();
		List<FSDirectory> directories = new ArrayList<FSDirectory>();
		try {
			BooleanQuery words = keywordQuery(keyword, usingAND);
			// A keyword that is blank or yields no terms returns an empty result before any index
			// is opened.
			if (words.clauses().isEmpty()) {
				return results;
			}
			for (File dir : dirs) {
				// Missing directories and directories without an index are skipped; if none has an
				// index the result is empty.
				if (dir.isDirectory()) {
					FSDirectory fsDir = FSDirectory.open(dir);
					directories.add(fsDir);
					if (IndexReader.indexExists(fsDir)) {
						readers.add(IndexReader.open(fsDir));
					}
				}
			}
			if (readers.isEmpty()) {
				return results;
			}
			if (!getSearches().tryAcquire(SEARCH_WAIT_SECONDS, TimeUnit.SECONDS)) {
				throw new ContentMapException(ContentMapException.OVER_ACCESS, "too many full-text searches", null);
			}
			try {
				// false keeps the MultiReader from closing the readers, which the finally block
				// closes itself.
				IndexSearcher searcher = new IndexSearcher(new MultiReader(readers.toArray(new IndexReader[readers.size()]), false));
				int max = filter.luceneMax();
				TopDocs top = searcher.search(filterQuery(words, filter), max);
				// search returns at most max hits but counts all matches: with max 10000 and 12000
				// matches the flag is set and 10000 are read.
				if (top.totalHits > max) {
					setRequestFlag("fullTextSearch_over_max-results");
				}
				// Filters that declare their fields get documents loaded with only those fields
				// and read values by name.
				String[] fields = filter instanceof ContentMapResultDocumentSupport
						? ((ContentMapResultDocumentSupport<F>) filter).getRequiredCustomFields() : null;
				for (ScoreDoc hit : top.scoreDocs) {
					if (fields != null) {
						final Document doc = searcher.doc(hit.doc, new MapFieldSelector(fields));
						((ContentMapResultDocumentSupport<F>) filter).processInto(results, name -> doc.get(name));
					} else {
						filter.processInto(results, searcher.doc(hit.doc));
					}
					// The loop stops once the results exceed the limit, so with a limit of 1000 it
					// returns 1001 results and sets the flag.
					if (results.size() > filter.luceneLimit()) {
						setRequestFlag("fullTextSearch_over_max-filtered");
						break;
					}
				}
				searcher.close();
			} finally {
				// Released even when searching fails, so a failed search gives its permit back.
				getSearches().release();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before reporting the search as cancelled.
			Thread.currentThread().interrupt();
			throw new ContentMapException(ContentMapException.CANCELLED, "full-text search cancelled", e);
		} catch (IOException e) {
			throw new ContentMapException(ContentMapException.INDEX_ERROR, "failed to search " + keyword, e);
		} finally {
			for (IndexReader r : readers) {
				try {
					r.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
			for (FSDirectory d : directories) {
				d.close();
			}
		}
		return results;
	}

	private static BooleanQuery keywordQuery(String keyword, boolean usingAND) throws IOException {
		BooleanQuery query = new BooleanQuery();
		// The keyword goes through Indexer.normalize and is split at whitespace; "foo bar" with
		// AND gives two MUST phrases, so both words must occur.
		for (String word : StringUtils.split(Indexer.normalize(StringUtils.defaultString(keyword)))) {
			PhraseQuery phrase = new PhraseQuery();
			// Each word is analyzed with Indexer.ANALYZER on the contents field, and its terms
			// form one phrase, so they must occur in sequence.
			TokenStream tokens = Indexer.ANALYZER.tokenStream(Indexer.FIELD_CONTENTS, new StringReader(word));
			CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
			tokens.reset();
			while (tokens.incrementToken()) {
				phrase.add(new Term(Indexer.FIELD_CONTENTS, term.toString()));
			}
			tokens.end();
			tokens.close();
			// A word for which the analyzer yields no terms adds no clause.
			if (phrase.getTerms().length > 0) {
				query.add(phrase, usingAND ? Occur.MUST : Occur.SHOULD);
			}
		}
		return query;
	}

	private static BooleanQuery filterQuery(BooleanQuery words, AbstractFilter<?> filter) {
		BooleanQuery query = new BooleanQuery();
		// Every restriction becomes a further MUST or MUST_NOT clause beside the keyword query, so
		// a hit has to satisfy all of them.
		query.add(words, Occur.MUST);
		if (filter.getRequires() != null) {
			for (AbstractFilter.Require r : filter.getRequires()) {
				query.add(new TermQuery(new Term(r.field, r.value)), Occur.MUST);
			}
		}
		if (filter.getProhibits() != null) {
			for (AbstractFilter.Prohibit p : filter.getProhibits()) {
				query.add(new TermQuery(new Term(p.field, p.value)), Occur.MUST_NOT);
			}
		}
		if (filter.getWhereIns() != null) {
			for (AbstractFilter.WhereIn w : filter.getWhereIns()) {
				// Each where-in becomes one required group of alternatives: a hit needs at least
				// one of its values, compared as strings.
				BooleanQuery any = new BooleanQuery();
				for (Object v : w.values) {
					any.add(new TermQuery(new Term(w.field, String.valueOf(v))), Occur.SHOULD);
				}
				query.add(any, Occur.MUST);
			}
		}
		return query;
	}

	private static void setRequestFlag(String name) {
		HttpServletRequest request = SessionValidator.getRequestContext();
		// When no request is available the flag is not recorded.
		if (request != null) {
			request.setAttribute(name, Boolean.TRUE);
		}
	}
}
