/*
 * A document query filter that stands for a constant true or false, read through isTrue; its
 * buildSql always throws, so it never produces SQL.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.io.Serializable;
import java.util.List;

/**
 * 常数を表すFilter。
 */
public class DocumentQueryConstantFilter implements DocumentQueryFilter, Serializable {

	private static final long serialVersionUID = 1L;
	private boolean yes;

	/**
	 * The no-argument constructor leaves the value false.
	 */
	public DocumentQueryConstantFilter() {}

	public DocumentQueryConstantFilter(final boolean yes) {
		this.yes = yes;
	}

	public boolean isTrue() {
		return this.yes;
	}

	@Override
	public String buildSql(final DocumentQueryContext ctx, final List<Object> binds) {
		throw new UnsupportedOperationException("Not support for Constant Filters");
	}

}
