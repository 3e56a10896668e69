/*
 * Builds the SQL fragment and bind values that limit a category form item search to one category,
 * optionally with its lower categories, adds an optional sort, and runs it through simpleFind.
 * Callers set the target id, drill-down flag and sort order before calling find, matches or
 * setQueryCondition, which read those fields without changing them. find filters on PARAM3 in the
 * database, while matches checks a loaded record's selected category in memory.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.TreeSortLevel;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * カテゴリフォームアイテムの検索ワーカー<br/>
 * カテゴリの設定、階層検索設定、ソートの設定が追加で設定できる。
 */
public class CategoryDataFinder extends FormItemFinderWorkerImpl {
    /** 検索対象カテゴリID */
	private Long categoryId = null;

	private static Log log = LogFactory.getLog(CategoryDataFinder.class);

	/** 下位カテゴリを含めて検索するか */
	private boolean drillDown = true;
	/**
	 * 検索対象のカテゴリIDを設定します。
	 * @param categoryId
	 */
	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	/** ソート順 */
	private Boolean order = null;
	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {
		// binds holds one value for each ? in the order it is appended to sqlbuf; the fragment
		// starts with AND or ORDER BY and is passed with binds to simpleFind.
		final ArrayList<Object> binds = new ArrayList<Object>();
		final StringBuffer sqlbuf = new StringBuffer();
		// With no category id no PARAM3 condition is added. With drill-down, ids of zero or below
		// and deleted categories also add none; otherwise PARAM3 must be a category id whose sort
		// key lies from the category's sort key up to, but excluding, the next sort level.
		if ( this.categoryId != null ) {
			//階層検索をする場合
			if(drillDown){
				// ルートカテゴリ時は絞り込み条件を付与しない。
				if (this.categoryId > 0) {
					final Category category = new Category(this.categoryId);
					//但し自身が削除されている場合は検索下位カテゴリも取得しない
					if(category.getDeleteFlag() == 0){
						//パラメータ3に指定したカテゴリの配下の子カテゴリがあれば
						//それも条件に含める
						//TBL_HBK_CATEGORYのsortをSELECTして範囲を取得する。
					    final String parentSort = category.getSortStr();
						// The two branches differ only in the table the category ids are selected
						// from.
						if(CategoryDAO.useCategoryWorktable()){
					        try{
					            sqlbuf.append("AND PARAM3 IN ");
					            sqlbuf.append("(select cat_id from TBL_qdx_CATEGORY_work where sort >= ? and sort < ?)");
					            binds.add(parentSort);
					            // When getNextSortLevel returns an empty or null string, "Y" is
					            // used as the upper bound instead; the other branch does the same.
					            binds.add(StringUtils.defaultIfEmpty(new TreeSortLevel().getNextSortLevel(parentSort), "Y"));
					        }catch(Exception e){
					            log.error("failed to make category work table", e);
					        }
					    }else{
					        sqlbuf.append("AND PARAM3 IN ");
					        sqlbuf.append("(select cat_id from TBL_HBK_CATEGORY where sort >= ? and sort < ? )");
					        binds.add(parentSort);
					        binds.add(StringUtils.defaultIfEmpty(new TreeSortLevel().getNextSortLevel(parentSort), "Y"));
					    }
					}
				}
			}else{
				// Without drill-down only records whose PARAM3 equals the id exactly match.
				sqlbuf.append("AND PARAM3 = ?");
				binds.add(this.categoryId);
			}
		}
		// A null order adds no ORDER BY; in both directions records with equal PARAM3 are ordered
		// newest update first.
		if ( this.order != null ) {
			if( !this.order ){
				//昇順
				sqlbuf.append(" ORDER BY PARAM3, UPD_DATE DESC");
			} else {
				//降順
				sqlbuf.append(" ORDER BY PARAM3 DESC, UPD_DATE DESC");
			}
		}
		try {
			// SQLException is wrapped in SmartCabinetException.
			return this.simpleFind(new DatabaseSessionQueryRunner(db), null, sqlbuf.toString(), binds, fromRecId, toRecId, delFlag);
		} catch (SQLException e) {
			throw new SmartCabinetException(e);
		}
	}
	/**
	 * ソート順を設定する。
	 * @param order true: 降順, false: 昇順
	 */
	@Override
	public void setSortOrder(final boolean order) {
		// Once set, order is never null again, so every later find sorts.
		this.order = order ? true : false;
	}
	@Override
	public boolean matches(final DatabaseSession db, final DataRecord record, final Account account) throws SmartCabinetException {
		final FormItemData data = record.getData(this.getItemId());
		if ( data instanceof CategoryData ) {
			final Category category = ((CategoryData)data).getSelectedCategory();
			if ( category != null ) {
				//対象カテゴリと一致するもの、または対象カテゴリの子を検索する。
				if ( Objects.equals(category.getId(), this.categoryId) || (this.drillDown && category.isChildOf(this.categoryId)) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
     * @param drillDown 下位カテゴリを検索するか
     */
	public void setDrillDown(boolean drillDown){
	    this.drillDown = drillDown;
	}
	/**
	 * 初期化
	 * @throws SQLException
	 */
	public static void init() throws SQLException {
	}
	@Override
	public void setQueryCondition(final DocumentQueryCondition cond) {
		// The category id is unboxed into the array, so it must be set before this call or a
		// NullPointerException is thrown.
		cond.withCategories(String.valueOf(this.getItemId()), this.drillDown ? MatchMode.ONE_INCLUDE_CHILDREN : MatchMode.ONE
				, new long[]{this.categoryId});
	}
}
