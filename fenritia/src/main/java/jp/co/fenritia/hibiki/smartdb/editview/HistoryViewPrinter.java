/*
 * Prepares the request for printing a binder's change history with the history view's settings.
 * preparePrintView finds the view and fails when it or the form is missing. It then puts into the
 * current request a form filled from the view's properties, the compared items, and the common and
 * non-common display columns, for the print template.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.history.BinderHistoryViewPrinter;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;

public class HistoryViewPrinter implements BinderHistoryViewPrinter{

    @Override
    public String getVelocityTemplateName() {
       // Velocity template that renders the request attributes set below.
       return "/template/smartdb/history/print.vm";
    }
    /**
     * Throws the same error as the edit screen when the cabinet has no change-history view.
     */
    public void preparePrintView(Binder binder) throws Exception {
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactoryImpl tvf = (TableViewFactoryImpl) cabinet.getManager().getTableViewFactory();
        TableView tv = HistoryViewUtil.getHistoryView(cabinet,tvf);
        if(tv == null)
            throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
        prepairePrintView(tvf,tv,cabinet);
    }

    private void prepairePrintView(TableViewFactoryImpl tvf , TableView tv, SmartCabinet cabinet) throws SmartCabinetException {
        // The request comes from SessionValidator rather than a parameter, so this must be called
        // while a request is being handled.
        HttpServletRequest request = SessionValidator.getRequestContext();
        HistoryViewForm actionForm = new HistoryViewForm();
        // A fresh form has no submitted values, so it holds exactly the view's stored properties
        // apart from changeContext_displayItems.
        actionForm.setDefaultColumnDetails((TableViewImpl) tv);
        request.setAttribute("actionForm", actionForm);
        SmartForm form = cabinet.getForm();
        if (form == null)
            throw new ActionErrorException("Document.message.noForm", "BRD");
        List<FormItem> displayItems = HistoryViewUtil.getCompare_items(form,tv);
        request.setAttribute("displayItems", displayItems);
        List<TableViewColumn> commonColumns = TableViewHelper.getHistoryCommonColumnList();
        // Copied so that removing the common columns does not alter the view's own column list.
        List<TableViewColumn> displayColumns = new ArrayList<TableViewColumn>(tv.getColumnList());
        displayColumns.removeAll(commonColumns);
        request.setAttribute("commonColumns", commonColumns);
        request.setAttribute("displayColumns", displayColumns);
    }
}
