/*
 * Defines a chain of hook objects whose method names pair a binder action with a stage, such as
 * before or after a document insert, update, delete or view, a database transaction, list or form
 * preparation, or the choice of an authority checker or search indexer. Each instance holds its
 * successor, and every hook in this base class first hands the call to that successor when one
 * exists, returning its answer unchanged. Only the last link, whose successor is null, supplies a
 * default: null for most value hooks, nothing for void hooks, the caller's own list, the form's
 * checker, or a shared indexer. A subclass overrides the hooks it needs and decides for itself
 * whether to call the inherited version and so continue down the chain. Two reflective helpers
 * find controllers among the public no-parameter methods of this object's runtime class, and they
 * are not forwarded.
 */
package jp.co.fenritia.insuite.brd;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.action.SearchBoxController;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.form.EditFormForm;
import jp.co.fenritia.insuite.brd.form.FormDesignForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormAuthorityChecker;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.search.FullTextSearchIndexer;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataLuceneIndexer;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessages;

/**
 * Not abstract, yet its only constructor is protected, so links are created through subclasses or
 * from code in this package.
 */
public class BinderHookPoints {

    /**
     * Static and keyed to this class rather than the runtime class, so messages logged through it
     * by subclasses appear under this class's name.
     */
    protected static final Log log = LogFactory.getLog(BinderHookPoints.class);

    /**
     * Public string keys for other code to share; nothing in this class reads any of them.
     * Changing a value changes the key seen by every user of the constant, while code that spells
     * the literal out directly would no longer match.
     */
    public static final String REQ_APP_TITLE = "appTitle";
    public static final String REQ_WINDOW_TITLE = "windowTitle";
    public static final String REQ_UNVISIBLE_DOCUMENTLIST =
            "unvisibleDocumentList";
    public static final String REQ_TOP_CUSTOM_TEMPLATE = "topCustomTemplate";
    public static final String REQ_BOTTOM_CUSTOM_TEMPLATE =
            "bottomCustomTemplate";
    public static final String REQ_LEFT_CUSTOM_TEMPLATE = "leftCustomTemplate";
    public static final String REQ_CUSTOM_ACTION_BUTTON_TEMPLATE =
            "customActionButtonTemplate";
    public static final String REQ_CUSTOM_ACTION_BUTTON_LEFT_TEMPLATE =
            "customActionButtonLeftTemplate";
    public static final String REQ_CHECKBOXLIST = "checkboxList";
    public static final String REQ_RADIO_BUTTON_LIST = "radioButtonList";
    public static final String REQ_NOTVISIBLEVIEWNAVI = "notVisibleViewNavi";
    public static final String REQ_CUSTOM_TEMPLATE_UPPERTITLE =
            "customTemplateUpperTitle";
    public static final String REQ_CUSTOM_TEMPLATE_LOWERTITLE =
            "customTemplateLowerTitle";
    public static final String REQ_CUSTOM_TEMPLATE_UPPERSEARCH =
            "customTemplateUpperSearch";
    public static final String REQ_CUSTOM_TEMPLATE_UPPERLIST =
            "customTemplateUpperList";
    public static final String REQ_CUSTOM_TEMPLATE_UPPERFOOTERBUTTON =
            "customTemplateUpperFooterButton";
    public static final String REQ_TREE_CUSTOM_TEMPLATE =
            "treeCustomTemplate";
    public static final String REQ_CUSTOM_TEMPLATE_LIST_LOWER =
            "customTemplateListLower";
    public static final String REQ_CUSTOM_TEMPLATE_LIST_LOWER_ALIGN =
            "customTemplateListLowerAlign";

    /**
     * Declared like the template keys above and, like them, only defined here.
     */
    public static final String REQ_SUBSCRIBE_TO_SELECTOR_EVENTS =
            "subscribeToSelectors";

    public static final String REQ_LIST_NOTLINK_INDEX = "listNotLinkIndex";

    public static final String REQ_DOC_LOCK_SKIP = "docLockSkip";

    /**
     * Successor link, fixed at construction. When it is null this object is the last link, the
     * only one whose base hooks produce defaults instead of forwarding. A chain is built tail
     * first, because each link needs its successor when it is created.
     */
    private final BinderHookPoints nextDelegate;

    /**
     * Stores the successor exactly as given; passing null makes this the last link.
     */
    protected BinderHookPoints(BinderHookPoints next) {
        this.nextDelegate = next;
    }

    /**
     * Static, so one cached indexer serves every chain and every binder once any last link has
     * resolved it.
     */
    private static FullTextSearchIndexer indexer;

    /**
     * At the end of the chain the binder argument is not consulted, so every binder gets the same
     * default indexer. The cached
     * value is returned without locking. Two threads arriving before it is set may each run the
     * lookup, and the last assignment is the one kept.
     */
    public FullTextSearchIndexer brdFullTextSearchIndexer(Binder binder) {
        // Forwarding comes first, so the cache test and the lookup below run only on the last
        // link. A subclass that overrides this method and calls the inherited version still ends
        // up here at the tail.
        if (nextDelegate != null)
            return nextDelegate.brdFullTextSearchIndexer(binder);
        if (indexer != null)
            return indexer;
        try {
            // Loading by name keeps a compile-time dependency out of this class. If the class is
            // absent, Class.forName throws and the catch below takes over.
            Class<?> c =
                    Class.forName("jp.co.fenritia.insuite.qdx.search.DefaultWISEIndexer");
            // Reads the public static field named singleton, passing null as the receiver as
            // reflection does for static fields, and caches the result in the same expression. A
            // missing or non-public field, or a value of another type, throws and also lands in
            // the catch. If the field holds null, null is returned and the next call looks it up
            // again, because the cache test sees null.
            return indexer =
                    (FullTextSearchIndexer) c.getField("singleton").get(null);
        } catch (Exception e) {
            log.error("failed to load WiSE indexer. Maybe you need WiSEsearch.jar in /var/hibiki/modules?",
                      e);
            // The fallback is cached as well, so after one failure later calls return it directly
            // and neither retry the lookup nor log again.
            return indexer = FormItemDataLuceneIndexer.singleton;
        }
    }

    /**
     * The tail returns null, so a binder gets no checker unless some link supplies one. The viewer
     * is passed on untouched.
     */
    public BinderAuthorityChecker brdBinderAuthorityChecker(Binder binder,
                                                            Account viewer) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdBinderAuthorityChecker(binder, viewer);
        return null;
    }

    /**
     * Boolean hooks like this one return null at the tail, so null is what the caller gets when no
     * link answers. A link that returns a value without calling the inherited method keeps the
     * call from reaching later links. Here the record is identified by id, while the insert and
     * update variants pass the DataRecord itself.
     */
    public Boolean brdDocumentAction_afterDoDelete(HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   DocumentForm actionForm,
                                                   ActionMessages actionMessages,
                                                   Binder binder, Long recordId) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_afterDoDelete(request,
                                                                response,
                                                                actionForm,
                                                                actionMessages,
                                                                binder,
                                                                recordId);
        return null;
    }

    /**
     * The same DataRecord reference is forwarded, so any change a link makes to it is visible to
     * every later link and to the caller.
     */
    public Boolean brdDocumentAction_afterDoInsert(HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   DocumentForm actionForm,
                                                   ActionMessages actionMessages,
                                                   Binder binder,
                                                   DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_afterDoInsert(request,
                                                                response,
                                                                actionForm,
                                                                actionMessages,
                                                                binder,
                                                                dataRecord);
        return null;
    }

    /**
     * Same pattern as the insert case: forward first, null at the tail, one shared DataRecord.
     */
    public Boolean brdDocumentAction_afterDoUpdate(HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   DocumentForm actionForm,
                                                   ActionMessages actionMessages,
                                                   Binder binder,
                                                   DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_afterDoUpdate(request,
                                                                response,
                                                                actionForm,
                                                                actionMessages,
                                                                binder,
                                                                dataRecord);
        return null;
    }

    /**
     * This hook and brdDocumentAction_beforeDoDelete take the same arguments but are separate.
     * Neither base method calls the other, so a link that overrides one is not reached through the
     * other.
     */
    public Boolean brdDocumentAction_beforeDelete(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  DocumentForm actionForm,
                                                  ActionMessages actionMessages,
                                                  Binder binder,
                                                  DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeDelete(request,
                                                               response,
                                                               actionForm,
                                                               actionMessages,
                                                               binder,
                                                               dataRecord);
        return null;
    }

    public Boolean brdDocumentAction_beforeDoDelete(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    DocumentForm actionForm,
                                                    ActionMessages actionMessages,
                                                    Binder binder,
                                                    DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeDoDelete(request,
                                                                 response,
                                                                 actionForm,
                                                                 actionMessages,
                                                                 binder,
                                                                 dataRecord);
        return null;
    }

    /**
     * Receives the record, unlike brdDocumentAction_beforeUpdate, which gets only the form and the
     * binder.
     */
    public Boolean brdDocumentAction_beforeDoUpdate(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    DocumentForm actionForm,
                                                    ActionMessages actionMessages,
                                                    Binder binder,
                                                    DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeDoUpdate(request,
                                                                 response,
                                                                 actionForm,
                                                                 actionMessages,
                                                                 binder,
                                                                 dataRecord);
        return null;
    }

    /**
     * Takes no DataRecord, so a link here can work only from the request, the form and the binder.
     */
    public Boolean brdDocumentAction_beforeUpdate(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  DocumentForm actionForm,
                                                  ActionMessages actionMessages,
                                                  Binder binder) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeUpdate(request,
                                                               response,
                                                               actionForm,
                                                               actionMessages,
                                                               binder);
        return null;
    }

    /**
     * Like the update hook above, it carries no record; the tail answer is null.
     */
    public Boolean brdDocumentAction_beforeView(HttpServletRequest request,
                                                HttpServletResponse response,
                                                DocumentForm actionForm,
                                                ActionMessages actionMessages,
                                                Binder binder) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeView(request,
                                                             response,
                                                             actionForm,
                                                             actionMessages,
                                                             binder);
        return null;
    }

    /**
     * The DatabaseSession is passed down unchanged. This base method does not open, commit or roll
     * it back, so every link that works with it shares the caller's session.
     */
    public Boolean brdDocumentAction_transactionForDelete(HttpServletRequest request,
                                                          HttpServletResponse response,
                                                          DocumentForm actionForm,
                                                          ActionMessages actionMessages,
                                                          DatabaseSession db,
                                                          Binder binder,
                                                          Long recordId) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_transactionForDelete(request,
                                                                       response,
                                                                       actionForm,
                                                                       actionMessages,
                                                                       db,
                                                                       binder,
                                                                       recordId);
        return null;
    }

    /**
     * Same session handling as the delete variant. None of the links catches exceptions, so an
     * exception from any link passes back out through every earlier link that uses the inherited
     * forwarding.
     */
    public Boolean brdDocumentAction_transactionForUpdate(HttpServletRequest request,
                                                          HttpServletResponse response,
                                                          DocumentForm actionForm,
                                                          ActionMessages actionMessages,
                                                          DatabaseSession db,
                                                          Binder binder,
                                                          DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_transactionForUpdate(request,
                                                                       response,
                                                                       actionForm,
                                                                       actionMessages,
                                                                       db,
                                                                       binder,
                                                                       dataRecord);
        return null;
    }

    /**
     * Void hooks forward and otherwise do nothing, so at the tail the controller stays as the
     * caller built it. This hook has no throws clause, unlike most others, so overrides may throw
     * only unchecked exceptions.
     */
    public void brdDocumentListAction_addSearchBox(HttpServletRequest request,
                                                   SearchBoxController searchBoxController) {
        if (nextDelegate != null)
            nextDelegate.brdDocumentListAction_addSearchBox(request,
                                                            searchBoxController);
    }

    /**
     * Links add to one shared criteria object in chain order. A link that does its own work before
     * calling the inherited method runs ahead of later links. One that calls it first sees their
     * additions already in place.
     */
    public void brdDocumentListAction_addFilters(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 AbstractDocumentListForm actionForm,
                                                 ActionMessages actionMessages,
                                                 Binder binder,
                                                 FormItemFinderCriteria formItemCriteria) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdDocumentListAction_addFilters(request, response,
                                                          actionForm,
                                                          actionMessages,
                                                          binder,
                                                          formItemCriteria);
    }

    /**
     * Void and forward-only. At the tail the form and request are left as they arrived.
     */
    public void brdDocumentListAction_beforeList(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 AbstractDocumentListForm actionForm,
                                                 Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdDocumentListAction_beforeList(request, response,
                                                          actionForm, binder);
    }

    /**
     * Forward-only, with no default action. A link changes the outcome only through the request,
     * the response or the form it is given.
     */
    public void brdEditFormAction_beforePropEdit(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 EditFormForm actionForm,
                                                 Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdEditFormAction_beforePropEdit(request, response,
                                                          actionForm, binder);
    }

    /**
     * Same forward-only shape as the edit-form hook above.
     */
    public void brdFormDesignAction_beforeEdit(HttpServletRequest request,
                                               HttpServletResponse response,
                                               FormDesignForm actionForm,
                                               Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdFormDesignAction_beforeEdit(request, response,
                                                        actionForm, binder);
    }

    /**
     * Null at the tail means no link produced an editing copy. tmpFilename reaches every link
     * unchanged.
     */
    public SmartForm brdFormDesignAction_makeEditingCopy(HttpServletRequest request,
                                                         Binder binder,
                                                         String tmpFilename) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdFormDesignAction_makeEditingCopy(request,
                                                                    binder,
                                                                    tmpFilename);
        return null;
    }

    /**
     * Same contract as the editing-copy hook: the first link that returns without forwarding
     * decides, and the tail gives null.
     */
    public SmartForm brdFormDesignAction_updateBinderForm(HttpServletRequest request,
                                                          Binder binder,
                                                          String tmpFilename) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdFormDesignAction_updateBinderForm(request,
                                                                     binder,
                                                                     tmpFilename);
        return null;
    }

    /**
     * Unlike the other value hooks, the tail returns the caller's own list rather than null or a
     * copy. With no overriding link, a caller that passes [a, b] gets back that same list object.
     * A link that edits the list in place therefore also changes the caller's list.
     */
    public List<String> brdEditFormItemAction_filterAvailableItems(HttpServletRequest request,
                                                                   Binder binder,
                                                                   List<String> defaultList) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdEditFormItemAction_filterAvailableItems(request,
                                                                           binder,
                                                                           defaultList);
        return defaultList;
    }

    /**
     * Like brdDocumentAction_beforeUpdate, it takes no record; null at the tail.
     */
    public Boolean brdDocumentAction_beforeInsert(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  DocumentForm actionForm,
                                                  ActionMessages actionMessages,
                                                  Binder binder) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeInsert(request,
                                                               response,
                                                               actionForm,
                                                               actionMessages,
                                                               binder);
        return null;
    }

    /**
     * Receives the DataRecord about to be inserted, and forwards it as the same reference.
     */
    public Boolean brdDocumentAction_beforeDoInsert(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    DocumentForm actionForm,
                                                    ActionMessages actionMessages,
                                                    Binder binder,
                                                    DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_beforeDoInsert(request,
                                                                 response,
                                                                 actionForm,
                                                                 actionMessages,
                                                                 binder,
                                                                 dataRecord);
        return null;
    }

    /**
     * Void, so a link can act only by changing its arguments, for example by filling in the
     * DataRecord. The tail leaves the record as given.
     */
    public void brdDocumentAction_defaultData(HttpServletRequest request,
                                              HttpServletResponse response,
                                              DocumentForm actionForm,
                                              ActionMessages actionMessages,
                                              Binder binder,
                                              DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdDocumentAction_defaultData(request, response,
                                                       actionForm,
                                                       actionMessages,
                                                       binder, dataRecord);
    }

    /**
     * Gets HttpFormParameters instead of the request, and takes its arguments in a different order
     * from the other document hooks. An override with the usual order adds an overload instead and
     * is never called through the chain.
     */
    public void brdDocumentAction_onSelectorEvent(Binder binder,
                                                  FormItem targetItem,
                                                  DataRecord dataRecord,
                                                  HttpFormParameters params,
                                                  HttpServletResponse response,
                                                  DocumentForm actionForm,
                                                  ActionMessages actionMessages) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdDocumentAction_onSelectorEvent(binder, targetItem,
                                                           dataRecord, params,
                                                           response,
                                                           actionForm,
                                                           actionMessages);
    }

    /**
     * Same session handling as the update and delete transaction hooks.
     */
    public Boolean brdDocumentAction_transactionForInsert(HttpServletRequest request,
                                                          HttpServletResponse response,
                                                          DocumentForm actionForm,
                                                          ActionMessages actionMessages,
                                                          DatabaseSession db,
                                                          Binder binder,
                                                          DataRecord dataRecord) throws Exception {
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_transactionForInsert(request,
                                                                       response,
                                                                       actionForm,
                                                                       actionMessages,
                                                                       db,
                                                                       binder,
                                                                       dataRecord);
        return null;
    }

    /**
     * An empty parameter-type array, so getMethod below matches only a method declared with no
     * parameters.
     */
    private static final Class<?>[] noParameters = new Class[] {};

    /**
     * Finds a public method called name with no parameters on the runtime class, including
     * inherited public ones, invokes it on this object and returns its result. For example, a
     * subclass declaring a public no-parameter method named searchController yields that method's
     * return value for the name searchController. This method does not follow the successor link,
     * so only this link's methods count.
     */
    public <ControllerT> ControllerT getController(String name,
                                                   Class<ControllerT> type) {
        Method m = null;
        // A missing method is an expected outcome and gives null without logging, while a failing
        // invocation below is logged.
        try {
            m = getClass().getMethod(name, noParameters);
        } catch (Exception e) {
            return null;
        }
        if (m == null)
            return null;
        try {
            // The type argument is not consulted; under erasure this cast checks nothing here, so
            // a result of another type shows up as a ClassCastException where the caller uses it.
            // An exception thrown inside the invoked method arrives wrapped and is handled by the
            // catch below.
            return (ControllerT) m.invoke(this, ArrayUtils.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            log.error("failed to create controller instance by invoking " +
                              m,
                      e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <ControllerT> Map<String, Class<ControllerT>> getAvailableControllers(Class<ControllerT> type) {
        Map<String, Class<ControllerT>> result =
                new HashMap<String, Class<ControllerT>>();
        // getMethods lists the public methods of the class and of its supertypes, so methods
        // inherited from Object are candidates too.
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            Class<?> returnType = method.getReturnType();
            if (Modifier.isPublic(method.getModifiers()) &&
                    type.isAssignableFrom(returnType) &&
                    method.getParameterTypes().length <= 0) {
                // A later entry with the same name replaces an earlier one, in the order
                // getMethods returns, and that order is not defined.
                result.put(method.getName(), (Class<ControllerT>)returnType);
            }
        }
        return result;
    }

    /**
     * The form is typed as the generic Struts ActionForm, so an override that needs a particular
     * form class has to cast.
     */
    public void brdFrameAction_beforeDocumentList(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  ActionForm actionForm,
                                                  Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdFrameAction_beforeDocumentList(request, response,
                                                           actionForm, binder);
    }

    /**
     * Same forward-only shape as the document-list frame hook, with the same generic form type.
     */
    public void brdFrameAction_beforeDocumentDetail(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    ActionForm actionForm,
                                                    Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdFrameAction_beforeDocumentDetail(request, response,
                                                             actionForm,
                                                             binder);
    }

    /**
     * Forward-only, with no default action at the tail.
     */
    public void brdFrameAction_beforeDocumentSimple(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    ActionForm actionForm,
                                                    Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdFrameAction_beforeDocumentSimple(request, response,
                                                             actionForm,
                                                             binder);
    }

    /**
     * Forward-only; the title bar is prepared as the caller arranged unless a link changes the
     * request or the form.
     */
    public void brdTitleAction_beforeBar(HttpServletRequest request,
                                         HttpServletResponse response,
                                         ActionForm actionForm, Binder binder) throws Exception {
        if (nextDelegate != null)
            nextDelegate.brdTitleAction_beforeBar(request, response, actionForm,
                                                  binder);
    }

    /**
     * 指定したレコードに対するフォーム権限を調べるためのFormAuthorityCheckerインスタンスを返します.
     * デフォルト実装はフォームに設定されたFormAuthorityCheckerインスタンスをそのまま返します.
     * @param accessMode 権限を調べるアクセスモード
     * @param binder 対象のキャビネット
     * @param viewer アクセスするユーザーを表すAccountインスタンス
     * @param dataRecord 対象のレコード
     * @return フォーム権限群チェック用のFormAuthorityCheckerインスタンス
     */
    public FormAuthorityChecker brdFormAuthorityChecker(BinderAuthorityChecker.AccessMode accessMode,
                                                        Binder binder,
                                                        Account viewer,
                                                        DataRecord dataRecord) throws Exception {
        // Forwarding comes first, so the default described above applies only on the last link.
        if (nextDelegate != null)
            return nextDelegate.brdFormAuthorityChecker(accessMode, binder,
                                                        viewer, dataRecord);
        // accessMode is not passed to the form's checker, so at the tail the same kind of checker
        // comes back for every mode. The binder must be non-null, and so must the cabinet and form
        // reached from it, or a NullPointerException results.
        return binder.getSmartCabinet().getForm().getAuthorityChecker(binder.getSmartCabinet(),
                                                                      viewer,
                                                                      dataRecord);
    }

    /**
     * コメントを追加した場合に呼び出されます.
     * @param binder 対象のキャビネット
     * @param recordId レコードID
     * @param bean Comment
     */
    public Boolean brdDocumentAction_afterDoComment(Binder binder,
                                                    long recordId,
                                                    CommentAreaData.Comment bean) throws Exception {
        // recordId is a primitive long here, unlike the Long of the delete hooks, so null cannot
        // be passed. At the tail the answer is null, as for the other Boolean hooks.
        if (nextDelegate != null)
            return nextDelegate.brdDocumentAction_afterDoComment(binder,
                                                                 recordId,
                                                                 bean);
        return null;
    }

}
