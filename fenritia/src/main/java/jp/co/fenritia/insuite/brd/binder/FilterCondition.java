/*
 * Holds the filter IDs chosen for a binder list and how they are combined, and turns them into
 * search criteria. The IDs can be set, and read back, as a list, an int array or a comma-separated
 * string. getFilterCriteria loads each positive ID from the cabinet's filter factory and joins the
 * conditions of existing, undeleted filters with OR or AND. getSelectedFilters returns those same
 * filters for a binder.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binder用フィルタ条件設定バインドクラス
 *
 */
public class FilterCondition implements Serializable {

	private static Log log = LogFactory.getLog(FilterCondition.class);

	private static final long serialVersionUID = -929838691654365534L;

	/**
	 * フィルタIDのリスト
	 */
	private List<Integer> filterIdList = new ArrayList<Integer>();

	/**
	 * 複数選択時のフィルタ演算子
	 * 	0: OR
	 * 	1: AND
	 */
	private int filterOperator = 0;

	public List<Integer> getFilterIdList() {
		return filterIdList;
	}

	/**
	 * Stores the given list itself, not a copy; the array and string setters clear it in place, so
	 * they also empty the caller's list.
	 */
	public void setFilterIdList(List<Integer> filterIdList) {
		this.filterIdList = filterIdList;
	}

	public int getFilterOperator() {
		return filterOperator;
	}

	public void setFilterOperator(int filterOperator) {
		this.filterOperator = filterOperator;
	}

	/**
	 * フィルタIDのリストを配列として作成する
	 * @return
	 */
	public int[] getFilterId() {
		// Copies in list order; for example, [3, 7] becomes {3, 7}.
		int[] array = new int[filterIdList.size()];
		for (int i = 0; i < filterIdList.size(); i++) {
			array[i] = filterIdList.get(i);
		}

		return array;
	}

	/**
	 * フィルタIDの配列をリストに設定する
	 * @param filterId
	 */
	public void setFilterId(int[] filterId) {
		// Cleared first so the new IDs replace the old ones; a null array leaves the list empty.
		filterIdList.clear();

		if (filterId != null) {
			for (int i: filterId) {
				filterIdList.add(i);
			}
		}
	}

	/**
	 * カンマ区切りリストからフィルタIDを設定する
	 * @param csl
	 */
	public void setFilterIdList(String csl) {
		filterIdList.clear();

		if (csl != null) {
			// Empty and non-numeric tokens are dropped without error, including those with spaces.
			// For example, "3,,x, 7,9" gives [3, 9].
			String[] tok = csl.split(",");
			if (tok != null) {
				for (String element: tok) {
					if (element.length() > 0 ) {
						try {
							int filterId = Integer.parseInt(element);
							filterIdList.add(filterId);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * フィルタIDリストをカンマ区切りの文字列にする
	 * @return
	 */
	public String getFilterIdListAsString() {
		// Joins with commas and no spaces, so [3, 9] gives "3,9", which the string setter reads
		// back unchanged; an empty list gives "".
		StringBuffer buf = new StringBuffer();
		if (filterIdList != null) {
			for (int i = 0; i < filterIdList.size(); i++) {
				if (i > 0) {
					buf.append(",");
				}
				buf.append(filterIdList.get(i));
			}
		}
		return buf.toString();
	}

	/**
	 * 検索条件用フィルタ条件を作成する。
	 * @param cabinet Cabinet
	 * @param session セッション
	 * @return 検索条件
	 * @throws SmartCabinetException
	 */
	public FormItemFinderCriteria getFilterCriteria(
			SmartCabinet cabinet, Session session) throws SmartCabinetException {
		FormItemFinderCriteria formItemCriteria = null;
		FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
		DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();

		// 複数選択時の演算子の設定
		if (filterOperator == 0) {
			// Operator 0 builds an OR criteria; every other value, not just 1, takes the AND
			// branch.
			formItemCriteria = formItemFinder.createCriteria("OR");
		} else {
			formItemCriteria = formItemFinder.createCriteria("AND");
		}

		for (Integer filterId: getFilterIdList()) {
			// IDs of zero or below are skipped silently; with no usable IDs the result is an empty
			// criteria of the chosen operator.
			if (filterId > 0) {
				DataFilter df = dataFilterFactory.load(cabinet, filterId);
				// A missing or deleted filter is logged and left out, so the remaining filters
				// still apply.
				if (df != null && !df.isDeleted()) {
					FormItemFinderCriteria c = (FormItemFinderCriteria) df.getFormItemFilterCondition(formItemFinder, session, cabinet);
					formItemCriteria.addCondition(c);
				} else {
					log.error("FilterId="+filterId.toString()+" is not found for cabinetId="+String.valueOf(cabinet.getId()));	
					continue;
				}
			}
		}

		return formItemCriteria;
	}

	/**
	 * 選択されたフィルタの一覧を取得する
	 * @param binderId
	 * @return
	 * @throws Exception
	 */
	public List<DataFilter> getSelectedFilters(long binderId) throws Exception{
		List<DataFilter> filterList = new ArrayList<DataFilter>();
		// An unknown binder gives an empty list. Missing, deleted or non-positive filters are
		// skipped without logging here.
		Binder binder = BRD.getBinderDAO().findById(binderId);
		if (binder != null) {
			SmartCabinet cabinet = binder.getSmartCabinet();
			DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
			for (Integer filterId : getFilterIdList()) {
				if (filterId > 0) {
					DataFilter df = dataFilterFactory
							.load(cabinet, filterId);
					if (df != null && !df.isDeleted()) {
						filterList.add(df);
					}
				}
			}
		}
		return filterList;
	}
}
