/*
 * Builds a query context that reports no Oracle, every item as a document item of type CheckBox
 * and hybrid mode on, then passes a sorter on item "5" through validation and finalizing before
 * reading its first order term. That term must be the existence column in descending order, with
 * no null-placement keyword.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;

import org.junit.Test;

/**
 * The order clause of a hybrid (document table) query on MySQL, which has no null placement keyword.
 */
public class DocumentQuerySorterTest {

	@Test
	public void hybridCheckBoxSortOnMySqlHasNoNullsLast() {
		DocumentQueryContext ctx = new DocumentQueryContext() {
			@Override
			boolean isOracle() {
				return false;
			}

			@Override
			boolean isDocItem(int itemId) {
				return true;
			}

			@Override
			public ItemTypes getItemType(Integer itemId) {
				return ItemTypes.CheckBox;
			}
		};
		ctx.setHybrid(true);
		DocumentQuerySorter sorter = new DocumentQuerySorter("5", HbkCriteria.SortType.ASC, ctx);
		// The result is ignored; the call is made for what it leaves in the sorter before
		// finalizeSorters.
		sorter.isValidSorter(ctx);
		DocumentQuerySorter.finalizeSorters(ctx, Collections.singletonList(sorter));
		assertEquals("sort_val1_exist desc", sorter.buildOrderByClause(ctx).get(0));
	}
}
