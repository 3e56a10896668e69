package jp.co.fenritia.insuite.common.search;

import java.util.Collection;

import jp.co.fenritia.insuite.system.Application;

import org.apache.lucene.document.Document;

/**
 * Restricts a full-text search and turns its hits into results. The search takes the best
 * luceneMax() hits that have the required field values, have none of the prohibited ones and have
 * one of the values of each where-in; processInto then keeps those the user may see, up to
 * luceneLimit() of them.
 *
 * @param <T> the result type
 */
public abstract class AbstractFilter<T> {

	/** How many results a full-text search gives at most (default 1000). */
	public static final String CONF_LIMIT = "system.fullTextSearch.limit-results";
	/** How many hits a full-text search reads at most (default 10000). */
	public static final String CONF_MAX = "system.fullTextSearch.max-results";

	/**
	 * A field value the hits must have.
	 */
	public static class Require {
		final String field;
		final String value;

		public Require(String field, String value) {
			this.field = field;
			this.value = value;
		}
	}

	/**
	 * A field value the hits must not have.
	 */
	public static class Prohibit {
		final String field;
		final String value;

		public Prohibit(String field, String value) {
			this.field = field;
			this.value = value;
		}
	}

	/**
	 * Field values of which the hits must have one.
	 */
	public static class WhereIn {
		final String field;
		final Collection<?> values;

		public WhereIn(String field, Collection<?> values) {
			this.field = field;
			this.values = values;
		}

		public WhereIn(AbstractFilter<?> filter, String field, Collection<?> values) {
			this(field, values);
		}
	}

	protected abstract Require[] getRequires();

	protected abstract Prohibit[] getProhibits();

	protected abstract WhereIn[] getWhereIns();

	/**
	 * Adds what the hit stands for to the results when it passes.
	 *
	 * @return whether it passed
	 */
	public abstract boolean processInto(Collection<? super T> results, Document doc);

	protected int luceneLimit() {
		return getLimit();
	}

	protected int luceneMax() {
		return Application.getHibikiApplication().getSystemDefault().defaultInt(CONF_MAX, 10000);
	}

	public static int getLimit() {
		return Application.getHibikiApplication().getSystemDefault().defaultInt(CONF_LIMIT, 1000);
	}
}
