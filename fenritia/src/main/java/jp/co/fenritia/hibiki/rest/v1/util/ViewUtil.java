/*
 * Lists the table views of a binder's cabinet that the request's account may see, and finds one of
 * them by id or key. selectView calls selectViews, which reaches the cabinet through getCabinet
 * and asks its factory for the normal-group views and then the deleted-group views. Each view is
 * turned by toView into a View bean that carries the binder's items for its columns.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;

/**
 * The document list views (一覧表示) of a binder that the request's account may see.
 */
public class ViewUtil {

    public static List<View> selectViews(Binder binder) throws Exception {
        SmartCabinet cabinet = getCabinet(binder);
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        Account user = SessionValidator.getRequestAccount();
        List<View> views = new ArrayList<View>();
        // Normal-group views come first in the list and deleted-group views after them, so list
        // order decides which view a lookup finds.
        for (TableView tv : tvf.getNormalGroupVisibleViews(cabinet, user)) {
            views.add(toView(binder, tv, false));
        }
        for (TableView tv : tvf.getDeletedGroupVisibleViews(cabinet, user)) {
            views.add(toView(binder, tv, true));
        }
        return views;
    }

    /**
     * The view whose id or key is viewId.
     *
     * @throws RestErrorException 404 if the account sees no such view
     */
    public static View selectView(Binder binder, String viewId) throws Exception {
        // The list is rebuilt on each call and searched in order, so the first view whose id or
        // key equals viewId wins. viewId must not be null, since equals is called on it.
        for (View view : selectViews(binder)) {
            if (viewId.equals(view.getId()) || viewId.equals(view.getKey())) {
                return view;
            }
        }
        throw new RestErrorException(404, "view " + viewId + " in binder " + binder.getId() + " not found.");
    }

    private static SmartCabinet getCabinet(Binder binder) throws Exception {
        // The cast holds only when the binder's API binder is a ServerAPIBinder, otherwise a
        // ClassCastException is thrown.
        return ((ServerAPIBinder) binder._getAPIBinder()).getAdaptee().getSmartCabinet();
    }

    private static View toView(Binder binder, TableView tv, boolean forDeletedDocument) {
        View view = new View(tv.getId(), tv.getName());
        view.setKey(tv.getKey());
        view.setDisplay(tv.isDisplay());
        view.setUseCacheTable(tv.isUseCacheTable());
        view.setForDeletedDocument(forDeletedDocument);
        // The columns of form items become the view's items; the common columns have no item.
        for (TableViewColumn column : tv.getColumnList()) {
            FormItem formItem = column.getFormItem();
            // A form item that is missing from the binder's item map also adds nothing, so such
            // columns are dropped from the view.
            Item item = (formItem != null) ? binder._getItemMap().get(formItem.getId()) : null;
            if (item != null) {
                view.addItem(item);
            }
        }
        return view;
    }
}
