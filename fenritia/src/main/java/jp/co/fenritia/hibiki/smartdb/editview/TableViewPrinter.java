/*
 * Fills the servlet request with the attributes a print template needs to show one table view's
 * settings for a binder. preparePrintView runs four steps in a fixed order: viewers, then columns
 * and default sort, then aggregated columns, then tree and category choices. Each step fetches the
 * current request from SessionValidator and only sets request attributes, so a later step
 * overwrites an earlier one under the same name; for example, sortableColumns ends up holding the
 * tree step's list. The column step also removes entries from the view's own column list, so the
 * view passed in is changed by printing.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.BinderDefinitionPrinter;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;

public class TableViewPrinter implements BinderDefinitionPrinter {

	private static final BinderService binderService = BinderService.singleton;
	
	/**
	 * Column key for the document title column; columns with this key are dropped when the form
	 * has no title item.
	 */
	private static final String TableTitleKey = "title";
	/**
	 * Used as it stands as the request attribute name for the comma-joined default sort keys.
	 */
	private static final String DefaultSortColumnKey = "DefaultSortColumnKey";

	private static final String REQ_DEFAULT_SORT_COLUMNS = "defaultColumns";
	private static final String REQ_VIEWER_LIST = "viewerList";
	private static final BinderLocalGroupFactory binderLocalGroupFactory = BRD.getBinderLocalGroupFactory();
    /**
	 * 一覧ビュー設定の印刷で使う velocity テンプレート名を返す
	 */
	@Override
	public String getVelocityTemplateName() {
		return "/template/smartdb/editview/print.vm";
	}

	/**
	 * The first step throws ActionErrorException when tv is null, so a missing view stops the
	 * print before any attribute is set. The order decides which value survives for names set more
	 * than once: tableView is set to the same view three times, while sortableColumns is replaced
	 * by the tree step.
	 */
	public void preparePrintView(Binder binder, TableViewImpl tv) throws Exception {
		preparePrintViewDetail(binder, tv);
		preparePrintViewColumns(binder, tv);
		preparePrintViewAggregates(binder, tv);
		preparePrintViewTree(binder, tv);
	}

	private void preparePrintViewDetail(Binder binder, TableViewImpl tv) throws Exception {
		HttpServletRequest request = SessionValidator.getRequestContext();
		if(tv == null) throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
		// The view keeps its viewer groups as one serialized string. The keys of the parsed map
		// are published as tableViewViewer, and its values are resolved into a single account
		// list.
		Map<String, BinderLocalGroup> map = binderLocalGroupFactory.parseSerializedString(tv.getViewerGroups());
		AccountList viewer = binderService.getLocalGroupAccountList(map);
		// Invalid accounts are purged only when the cabinet setting is exactly "none"; any other
		// value keeps them in the list.
		if (CAB.getInstance().getShowInvalidAccount().equals("none") && viewer != null) {
			// Systemにて無効ユーザの表示不可指定の場合は、ユーザリストから無効ユーザを排除する
			viewer.purgeInvalidAccountStrict();
		}
		Set<String> groups = map.keySet();
		// The array follows the map's own key iteration order.
		String[] tableViewViewer = groups.toArray(new String[groups.size()]);
		request.setAttribute("tableViewViewer", tableViewViewer);
		request.setAttribute(REQ_VIEWER_LIST, viewer);
	}

	private void preparePrintViewColumns(Binder binder, TableViewImpl tv) throws Exception {
		HttpServletRequest request = SessionValidator.getRequestContext();
		Account account = SessionValidator.getAccount(request);
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm();
		FormItem titleItem = binderService.getDocumentTitleItem(form);

		// itemIdList gives the template a stable order over itemMap; for example, ids 7, 2 and 5
		// become [2, 5, 7]. When the form is null, neither attribute is set.
		if (form != null){
			Map<Integer, FormItem> itemMap = form.getItemMap();
			request.setAttribute("itemMap", itemMap);
			List<Integer> itemIdList = new ArrayList<Integer>(itemMap.keySet());
			Collections.sort(itemIdList);
			request.setAttribute("itemIdList", itemIdList);
		}
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		if(tv == null) throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
		// With no title item in the form, columns keyed "title" are removed from the view's own
		// list, so the change stays in tv for the later steps.
		if (titleItem == null) {
			for (int i = 0; i < tv.getColumnList().size(); i++) {
				if (TableTitleKey.equals(((TableViewColumnImpl) tv.getColumnList().get(i)).getKey())) {
					tv.getColumnList().remove(i);
				}
			}
		}
		// The deletion-info common column is requested only when the view is a deleted-group view.
		List<TableViewColumn> commonColumns = tvf.getCommonColumns(new CommonColumnOption().setNeedDelInfoColumn(tv.isDeletedGroup()));
		if (titleItem == null) {
			for (int i = 0; i < commonColumns.size(); i++) {
				TableViewColumn column = commonColumns.get(i);
				if (column != null && TableTitleKey.equals(column.getKey())) {
					commonColumns.remove(i);
				}
			}
		}
		// Custom columns are narrowed to displayable ones. Both lists then also pass through the
		// helper's title removal, on top of the key-based removal above.
		List<TableViewColumn> customColumns =  tvf.getCustomColumns(form, tv);
		//表示可能な項目のみ一覧ビュー設定へ表示させる
		customColumns = TableViewHelper.displayColumnsFilter.grep(customColumns);
		TableViewHelper.removeTitleColumn(form, commonColumns, binder);
		TableViewHelper.removeTitleColumn(form, customColumns, binder);

		// TODO view switcher指定ユーザのデータに対して下記処理がVisibleなものとそうでないもの、という区分で形でいいのか要確認
		Predicate<TableViewColumn> visibility =  binderService.getVisibleTableViewColumnsPredicate(
				binder, account, false, false, null);
		// Columns that fail the account's visibility predicate are removed from both the view's
		// list and the custom list. As a result, invisibleItems below is built only from columns
		// this account may see.
		Iterables.removeIf(tv.getColumnList(), Predicates.not(visibility));
		Iterables.removeIf(customColumns, Predicates.not(visibility));

		StringBuffer sb = new StringBuffer();

		// Default sort keys are joined with commas, and entries without a column are skipped. For
		// example, keys "a" and "b" give "a,b"; with no usable entry the attribute is an empty
		// string, not null.
		for(TableViewImpl.DefaultSort ds : tv.getDefaultSortList()) {
			TableViewColumn tableviewcol = ds.getColumn();
			if (tableviewcol == null) {
				continue;
			}
			sb.append(ds.getColumn().getKey());
			sb.append(",");
		}
		// The substring drops the comma left after the last key.
		request.setAttribute(DefaultSortColumnKey, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");

		Iterator<TableViewColumn> itVisible = tv.getColumnList().iterator();
		List<TableViewColumn> invisibleItemsList = TableViewHelper.invisibleItems(
				form, itVisible, commonColumns, customColumns);

		request.setAttribute("invisibleItems", invisibleItemsList);
		// This attribute is replaced later by preparePrintViewTree, which sets the same name.
		List<TableViewColumn> sortableItemList = TableViewHelper.getSortableItems(tvf, form, tv);
		TableViewHelper.removeTitleColumn(form, sortableItemList, binder);
		request.setAttribute("sortableColumns", sortableItemList);

		request.setAttribute(REQ_DEFAULT_SORT_COLUMNS, tv.getDefaultSortList());
		request.setAttribute("tableView", tv);

		// A fresh form used only to build column details from the view for the template.
		EditViewForm actionForm = new EditViewForm();
		if(tv != null) actionForm.setDefaultColumnDetails(tv);
		request.setAttribute("columnDetails", actionForm.getColumnDetails());
	}

	private void preparePrintViewAggregates(Binder binder,
			TableViewImpl tv) throws Exception {
		HttpServletRequest request = SessionValidator.getRequestContext();
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm();

		if(tv == null) throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
		// The definition lock check runs with the request account before any aggregate data is
		// read.
		BinderService.singleton.checkBinderDefLock(request, binder,
				SessionValidator.getRequestAccount());

		// Candidates are every item in the form's map, filtered by aggregatableColumnsFilter.
		List<FormItem> aggregatableItems = TableViewHelper.aggregatableColumnsFilter
				.grep(new ArrayList<FormItem>(form.getItemMap().values()));

		List<TableViewAggregatedColumn> aggregatedColumns = null;

		EditViewForm actionForm = new EditViewForm();

		// A new transaction id is issued on each print, and the aggregated column list is saved
		// under it.
		actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
		aggregatedColumns = tv.getAggregatedColumnList();
		// 集計列に1からの連番でIDを振る
		for (int i=0; i<aggregatedColumns.size(); i++) {
			TableViewAggregatedColumn col = aggregatedColumns.get(i);
			col.setId( i+1);
		}
		// 再度同じTablViewObjにあるaggregatedColumnsをセッションに保存する
		TableViewHelper.saveAggregatedColumnList(actionForm.getTransactionId(), aggregatedColumns);
		// The template receives aggregatableItems as it stands after this call.
		TableViewHelper.removeFromtableItems(aggregatedColumns, aggregatableItems);


		request.setAttribute("tableView", tv);
		request.setAttribute("aggregatedColumns", aggregatedColumns);
		request.setAttribute("aggregatableItems", aggregatableItems);
	}

	private void preparePrintViewTree(Binder binder, TableViewImpl tv) throws Exception {
		HttpServletRequest request = SessionValidator.getRequestContext();
		// A fresh form holding only the binder; it feeds setViewSelectList and the tree key lookup
		// below.
		EditViewForm actionForm = new EditViewForm();
		actionForm.setBinder(binder);

		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet.getForm();
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		if(tv == null) throw new ActionErrorException("EditView.message.noView", "BRD_EditView");

		// 共通列のリスト作成
		List<TableViewColumn> commonColumns = tvf.getCommonColumns();

		// カスタムフォームのリスト作成
		List<TableViewColumn> customColumns =  TableViewHelper.displayColumnsFilter.grep(tvf.getCustomColumns(smartForm, tv));
		List<TableViewColumn> viewCommonColumns = new ArrayList<TableViewColumn>();

		List<TableViewColumn> sortableColumn = new ArrayList<TableViewColumn>();
		//カテゴリ表示に指定可能なカラムのリスト
		List<TableViewColumn> categoryList = new ArrayList<TableViewColumn>();

		// 共通カラムリストと類似列のリストを編集するリストに追加する
		sortableColumn.addAll(commonColumns);
		sortableColumn.addAll(customColumns);
		sortableColumn.addAll(tvf.getDocumentLikeColumns(smartForm));

		categoryList.addAll(customColumns);

		viewCommonColumns = TableViewHelper.setViewSelectList(actionForm, tv, request);
		request.setAttribute("viewerSelectList", viewCommonColumns);

		request.setAttribute("sortableColumns", sortableColumn);
		request.setAttribute("categoryColumns", categoryList);

		request.setAttribute("tableView", tv);

		// The tree key comes from the form first and from the view when the form returns null.
		// currentItem is set only when a sortable column with that key exists, so the template
		// must cope with it being absent.
		String key = actionForm.getTreeRecKey();
		if(key == null) key = tv.getTreeRecKey();
		TableViewColumnImpl tvc = TableViewHelper.findColumn(sortableColumn, key);
		if(tvc != null) request.setAttribute("currentItem", tvc.getFormItem());

		// 公開項目の表示指定ユーザ　に対するリスト
		viewCommonColumns = TableViewHelper.setViewSelectList(actionForm, tv, request);
		request.setAttribute("viewerSelectList", viewCommonColumns);

	}
	
}
