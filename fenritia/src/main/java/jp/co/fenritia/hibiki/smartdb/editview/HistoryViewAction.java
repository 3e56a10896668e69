/*
 * Struts dispatch action behind the screen that shows and edits a binder's change-history view:
 * which columns it lists, which form items it compares between versions, and its per-column detail
 * settings. Each entry point looks up the binder from the submitted form, rejects users who may
 * not edit view settings, and loads the history view through the cabinet's table-view factory.
 * view and update only fill the request through setViewDetailsToRequest. doUpdate rewrites the
 * loaded view from the submitted form, validates it and saves it only when every check passes.
 * Editing needs the binder definition lock; without it, update opens view mode and doUpdate falls
 * back to view.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.editview.validation.ValidateString;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class HistoryViewAction extends _BRDDispatchAction {

    /**
     * Requests that name no dispatch function are routed to view.
     */
    @Override
    public String defaultFunctionName() {
        return "view";
    }

    /**
     * リクエストに表示項目と選択可能な項目を表すリストなど変更画面に必要な情報をセットする。
     */
    private void setViewDetailsToRequest(
            HttpServletRequest request,
            HistoryViewForm actionForm,
            Binder binder,
            TableViewFactoryImpl tvf,
            TableView tv)
    throws SmartCabinetException, BinderException, SQLException
    {
        // バインダの属する棚からフォームオブジェクトをロード
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        // Without a form there are no items to list, so the method stops with an error; update
        // reaches this check because it does not test the form itself.
        if (form == null)
            throw new ActionErrorException("Document.message.noForm", "BRD");
        // Copied so that removing the common columns below does not change the view's own column
        // list.
        List<TableViewColumn> displayColumns = new ArrayList<TableViewColumn>(tv.getColumnList());
        // Candidates are the custom outer columns for this form and view, narrowed by the
        // history-selectable filter; allColumns still includes list and subform items and later
        // feeds the item candidates.
        List<TableViewColumn> allColumns = TableViewHelper.selectableHistoryColumnFilter.retainInCollection(
                tvf.getCustomOuterColumns(form, tv));
        /* リスト型・サブフォーム型の項目を選択候補から除く */
        List<TableViewColumn> allColumnsWithoutContainerItem = (List<TableViewColumn>) CollectionUtils.select(allColumns,new Predicate(){
            public boolean evaluate(Object object) {
                TableViewColumn tmpCol = (TableViewColumn) object;
                // A column is dropped when its item's type descriptor is a substring of "ListType
                // SubForm", e.g. "ListType" or "SubForm"; columns with no form item are kept.
                if (tmpCol.getFormItem() != null && "ListType SubForm".contains(tmpCol.getFormItem().getTypeDescriptor()))
                    return false;
                return true;
            }
        });
        // タイトル項目が使用できないDBの場合
        FormItem titleItem = null;
        // If loading the title item throws a BinderException, titleItem stays null and the
        // database is handled as one with no usable title item.
        try {
            SmartForm newsForm = binder.getSmartCabinet().getForm(true);
            titleItem = BinderService.singleton.getTitleItem(newsForm);
        } catch (BinderException e) {
        }
        // Both lists need the removal because the filtered list above is a separate collection
        // built before this point.
        if (titleItem == null) {
            TableViewHelper.removeTitleColumn(form, allColumns, binder);
            TableViewHelper.removeTitleColumn(form, allColumnsWithoutContainerItem, binder);
        }
        List<TableViewColumn> commonColumns = TableViewHelper.getHistoryCommonColumnList();
        // Computed before the common columns are taken out of displayColumns, so a common column
        // that is already displayed is also absent from the selectable list.
        List<TableViewColumn> selectColumns = ListUtils.removeAll(allColumnsWithoutContainerItem, displayColumns);
        // Common columns go to the request as their own attribute, so the displayColumns attribute
        // holds only the non-common ones.
        displayColumns.removeAll(commonColumns);
        // displayItems is read from the view through HistoryViewUtil and is subtracted from the
        // selectable items below.
        List<FormItem> displayItems = HistoryViewUtil.getCompare_items(form,tv);
        List<FormItem> selectableItems = new ArrayList<FormItem>();
        boolean isMySqlDb = false;

        // If the product name cannot be read, the error is logged and the database counts as not
        // MySQL, so list-type items stay selectable.
        try {
             isMySqlDb = jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC.isMysql(
                     Application.getHibikiApplication().getDatabaseProductName());
        } catch (SQLException e) {
            log.error("error when get Database Product Name", e);
        }
        /* 画面に出力する表示項目設定を利用可能な出力項目設定とDBMSの設定から設定 */
        for (TableViewColumn column : allColumns) {
            // Only columns backed by a form item become item candidates; list-type items are left
            // out on MySQL, while subform items stay here unlike in the column list.
            if (column.getFormItem() == null) continue;
            if (StringUtils.equals("ListType", column.getFormItem().getTypeDescriptor()) && isMySqlDb) continue;
            selectableItems.add(column.getFormItem());
        }
        // Items already compared are removed so each item appears in only one of the two lists.
        selectableItems.removeAll(displayItems);
        // Fills the form's detail settings from the view's stored properties without overwriting
        // values already on the form, so after a failed doUpdate the submitted values stay on
        // screen.
        actionForm.setDefaultColumnDetails((TableViewImpl) tv);
        request.setAttribute("commonColumns", commonColumns);
        request.setAttribute("displayColumns", displayColumns);
        request.setAttribute("selectColumns", selectColumns);
        request.setAttribute("displayItems", displayItems);
        request.setAttribute("selectableItems", selectableItems);
        request.setAttribute("databaseId", cabinet.getId());
        // The filtered tool hides the templates for the Text column-details extension point on
        // this screen.
        setFilteredExtensionPointTool(request, new FilteredExtensionTool());
    }

    /**
     * 変更画面の表示
     */
    public ActionForward view(
            ActionMapping mapping,
            ActionForm baseForm,
            HttpServletRequest request,
            HttpServletResponse response
            ) throws Exception {
        // The logged-in account, used for the permission check and the definition lock.
        Account viewer = SessionValidator.getAccount(request);
        HistoryViewForm actionForm = (HistoryViewForm) baseForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BinderService.singleton.findById(binderId);
        if (binder == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        //フォームが未作成の場合はエラーページへ遷移
        if(binder.getSmartCabinet().getForm() == null){
           // A missing form sends the user to the error page with a localized message instead of
           // throwing.
           request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
           return mapping.findForward("error-page");
        }
        // アクセス権チェック
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        // Only users who may edit view settings reach this screen; others get an access-denied
        // error.
        if (!bac.isSettingViewEditable())
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        //バインダ影響要因ロックの確認
        BinderService.singleton.checkBinderDefLock(request, binder, viewer);

        // バインダが属するデータベースのフォーム情報、既存ビュー情報をロード
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactoryImpl tvf = (TableViewFactoryImpl) cabinet.getManager().getTableViewFactory();
        // A null result means the cabinet has no change-history view, which is reported as an
        // error.
        TableView tv = HistoryViewUtil.getHistoryView(cabinet,tvf);
        //変更履歴ビューが見つからない場合はエラー
        if(tv == null){
            throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
        }
        setViewDetailsToRequest(request, actionForm, binder, tvf, tv);
        return mapping.findForward("view");
    }
    /**
     * 変更画面の編集
     */
    public ActionForward update(
            ActionMapping mapping,
            ActionForm baseForm,
            HttpServletRequest request,
            HttpServletResponse response
            ) throws Exception {
        // Delegates with an empty message collection.
        return update(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * 変更画面の編集
     */
    public ActionForward update(
            ActionMapping mapping,
            ActionForm baseForm,
            HttpServletRequest request,
            HttpServletResponse response,
            ActionMessages messages
            ) throws Exception {
        // Unlike view, update does not check for a missing form here; setViewDetailsToRequest
        // throws in that case. The forward is chosen from the lock result.
        Account viewer = SessionValidator.getAccount(request);
        HistoryViewForm actionForm = (HistoryViewForm) baseForm;
        long binderId = actionForm.getBinderId();

        Binder binder = BinderService.singleton.findById(binderId);
        if (binder == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        // アクセス権チェック
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        if (!bac.isSettingViewEditable())
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        // バインダが属するデータベースのフォーム情報、変更履歴ビュー情報をロード
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactoryImpl tvf = (TableViewFactoryImpl) cabinet.getManager().getTableViewFactory();
        TableView tv = HistoryViewUtil.getHistoryView(cabinet, tvf);
        //変更履歴ビューが見つからない場合はエラー
        if(tv == null){
            throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
        }
        //リスト等を画面に持ってくる
        setViewDetailsToRequest(request, actionForm, binder, tvf, tv);
        // バインダ影響要因ロックを取得
        if (BinderService.singleton.checkBinderDefLock(request,binder, viewer))
            return mapping.findForward("edit"); //ロックを取得できれば編集モードに遷移
        else
            return mapping.findForward("view");
    }

    /**
     * 変更履歴ビュー変更の実行
     */
    public ActionForward doUpdate(
            ActionMapping mapping,
            ActionForm baseForm,
            HttpServletRequest request,
            HttpServletResponse response
            ) throws Exception {
        // Collects validation errors per key and, on success, the confirmation message shown at
        // the top.
        ActionMessages messages = new ActionMessages();

        HistoryViewForm actionForm = (HistoryViewForm) baseForm;

        Account viewer = SessionValidator.getAccount(request);

        long binderId = ((HistoryViewForm) baseForm).getBinderId();

        Binder binder = BinderService.singleton.findById(binderId);
        if (binder == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        // アクセス権チェック
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        if (!bac.isSettingViewEditable())
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        // Cleared by any failed check; processing continues so that every error is collected in
        // one pass.
        boolean valid = true;
        // All changes happen only while the definition lock is held; otherwise the read-only
        // screen is shown.
        if (BinderService.singleton.checkBinderDefLock(request,binder,viewer)) {

            // バインダが属するデータベースのフォーム情報、変更履歴ビュー情報をロード
            SmartCabinet cabinet = binder.getSmartCabinet();
            TableViewFactoryImpl tvf = (TableViewFactoryImpl) cabinet.getManager().getTableViewFactory();
            TableView tv = HistoryViewUtil.getHistoryView(cabinet, tvf);
            //変更履歴ビューが見つからない場合はエラー
            if(tv == null){
                throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
            }

            // Submitted column keys are resolved against the same candidate columns the screen
            // offered, plus the common columns.
            List<TableViewColumn> selectableList = TableViewHelper.selectableHistoryColumnFilter
                    .retainInCollection(tvf.getCustomOuterColumns(cabinet.getForm(), tv));
            List<TableViewColumn> commonColumns = TableViewHelper.getHistoryCommonColumnList();

            // The loaded view's column list is emptied and rebuilt in the submitted order; if no
            // column keys are submitted, the view ends with no columns.
            tv.getColumnList().clear();
            // 表示項目の設定を行う
            if (actionForm.getDisplayColumn() != null) {
                for (String key : actionForm.getDisplayColumn()) {
                    // Keys that match neither list return null and are skipped.
                    TableViewColumnImpl col = TableViewHelper.findColumn(selectableList, commonColumns, key);
                    if (col != null)
                        tv.getColumnList().add(col);
                }
            }

            // 新しい設定情報をセットする。
            ExtensionPropertyRegistry ext = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer()
                    .getComponent(ExtensionPropertyRegistry.class);
            ((TableViewImpl) tv).setProperties(null);
            // Existing properties were discarded just above, so the view keeps only the submitted
            // detail settings plus compare_items set later. Each value is stored before it is
            // checked, so invalid values still reach the redisplayed edit screen, but they are
            // persisted only when everything is valid.
            for (Map.Entry<String, String> entry : actionForm.getColumnDetails().entrySet()) {
                String value = entry.getValue();
                tv.setProperty(entry.getKey(), value);
                if (!entry.getKey().equals("compare_maxItems") && !entry.getKey().equals("maxNumOfDisplay")) {
                    // The validator group comes from the key's last underscore-separated segment:
                    // for "name_width" the registry is asked for
                    // "smartdb.editview.validation.columnDetails.width", and each property value
                    // names a ValidateString; names that give null are ignored.
                    String[] key_prop = StringUtils.split(entry.getKey(), '_');
                    String prop = key_prop[key_prop.length-1];
                    for (ExtensionProperty property : ext.getProperties("smartdb.editview.validation.columnDetails."+prop)) {

                        ValidateString val = ValidateString.getInstance(property.getValue());
                        if (val != null) {
                            if (!val.validate(entry.getKey(), messages, value)) {
                                valid = false;
                            }
                        }
                    }
                } else { // 件数設定のチェック
                    // The two count settings accept "all" or a positive integer: "10" passes, "0"
                    // gets the range message, and "abc" or a number too large for an int fails
                    // parsing and gets the not-a-number message.
                    if (!"all".equals(value)) { // all の場合は許容.
                        try {
                            int num = Integer.valueOf(value);
                            if (! (num > 0 && num <= Integer.MAX_VALUE)) {
                                valid = false;
                                messages.add(entry.getKey(), new HibikiActionMessage("history.view.num.range.error", "BRD_History", new Integer[]{Integer.valueOf(Integer.MAX_VALUE)}));
                            }
                        } catch (NumberFormatException e) {
                            valid = false;
                            messages.add(entry.getKey(), new HibikiActionMessage("history.view.notNum.error", "BRD_History"));
                        }
                    }
                }
            }
            // 比較対象とするフィールド設定の保存
            saveCompare_items(actionForm.getCompare_items(),tv);
            // Runs after the view has been changed, so the redisplayed screen reflects the
            // submitted settings whether or not they were saved.
            setViewDetailsToRequest(request, actionForm, binder, tvf, tv);

            // 表示項目の更新
            if (valid) {
                // Only here is the rebuilt view persisted.
                tvf.saveHistoryView(tv, viewer);
                messages.add("historyViewTopMsg", new HibikiActionMessage("history.view.update.ok", "BRD_History"));
                saveMessages(request, messages);
                return mapping.findForward("view");
            } else {
                saveMessages(request, messages);
                // Marks the form so the edit screen is redisplayed in edit state together with the
                // error messages.
                actionForm.setEditFlag(true);
                return mapping.findForward("edit");
            }
        } else { //バインダ影響要因ロック取得失敗の場合閲覧モードに戻す
            // Falls back to view, which repeats the binder and permission checks and shows the
            // unchanged view.
            return view(mapping, baseForm, request, response);
        }
    }

    /**
     * Stores the compared item ids as a comma-separated string with a trailing comma, e.g. {3, 7}
     * becomes "3,7,"; an empty array stores an empty string and null leaves the property
     * untouched. The capacity assumes about six characters per id.
     */
    private void saveCompare_items(int[] displayItemId,
            TableView tv)
    {
        if(displayItemId!=null){
            StringBuilder buffer = new StringBuilder(displayItemId.length * 6);
            for (int itemId : displayItemId) {
                buffer.append(String.valueOf(itemId));
                buffer.append(",");
            }
            tv.setProperty("compare_items", buffer.toString());
        }
    }


    /**
     * Extension-point tool for the history view screen that hides the Text column-details
     * templates and passes every other extension point to the base tool.
     */
    static class FilteredExtensionTool extends ExtensionPointTool {

        FilteredExtensionTool() {
            init(ExtensionPoints.getExtensionPoints());
        }

        @Override
        public List<ExtensionProperty> getTemplates(String extensionPoint) {
            // An empty list leaves no template to render for this extension point.
            if ("smartdb.editview.columnDetails.Text".equals(extensionPoint)) {
                return Collections.emptyList();
            }
            return super.getTemplates(extensionPoint);
        }
    }
}
