/*
 * Builds the REST Block beans for a binder's form by picking one of four paths: a workflow
 * activity, a plain layout read when no func is given, an edit-mode preview, or a document screen
 * for insert, view or update. The activity and document paths filter form blocks through
 * isBlockVisible. They then ask every ItemControlService extension for block ids and mark blocks
 * listed under "hideBlockIds" as "hide". Returned lists come from Lists.transform, which gives
 * lazy views: a new Block is built, and session and permission calls run, each time an element is
 * read. Most failures are logged and turn into an empty list.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Block;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.util.GetFormOption.GetFormFunc;
import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBlock;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlock.DisplayView;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.jfree.util.Log;

public class BlockUtil {
    /**
     * ブロックを取得します。
     */
    public static List<Block> getBlocks(@Nonnull GetFormOption options) throws Exception {
        // An activity takes precedence over both func and binder; the func is passed on only to
        // pick the visibility rule.
        if (options.getActivity() != null) {
            return getBlocksForActivity(options.getActivity(), options.getFunc());
        }

        // With no func, blocks are not filtered for visibility and no editable flag is set.
        if (options.getFunc() == null) {
            return getBlocks(options.getBinder());
        }

        if (options.getFunc() == GetFormFunc.PREVIEW) {
            return getPreviewBlocks(options.getBinder());
        }

        // INSERT, VIEW, UPDATE and any other non-preview func reach the document path.
        return getBlocksForDocument(options);
    }

    /**
     * Adds each service's block-control ids to the map under the same key.
     */
    public static void mergeItemControlBlockList(Map<String, List<Integer>> map, Map<String, List<Integer>> result) {
        // Mutates map by appending each result list to the list under the same key; duplicate ids
        // are kept. For example, map {hideBlockIds:[1]} and result {hideBlockIds:[2,1], x:[3]}
        // give {hideBlockIds:[1,2,1], x:[3]}. New keys get a fresh ArrayList, so result's own
        // lists are never stored in map. A null result throws NullPointerException.
        for (Map.Entry<String, List<Integer>> entry : result.entrySet()) {
            List<Integer> ids = map.get(entry.getKey());
            if (ids == null) {
                ids = Lists.newArrayList();
                map.put(entry.getKey(), ids);
            }
            ids.addAll(entry.getValue());
        }
    }

    /**
     * Collects block-control ids from every registered ItemControlService for the given cabinet,
     * record, account and candidate block ids. Callers read only the "hideBlockIds" key, which is
     * absent when no service returns it.
     */
    public static Map<String, List<Integer>> getItemControlBlockList(SmartCabinet cabinet, Session session, DataRecord data,
            Account account, List<Integer> blockIds) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);

        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<>();
        try {
            // The first two arguments are always null here. An exception from any service,
            // including a null result reaching the merge, stops the loop, and later services are
            // not asked.
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                // Each service's ids are merged into the map under the same key.
                Map<String, List<Integer>> result = service.getItemControlBlockList(null, null, cabinet, session, data, account, blockIds);
                mergeItemControlBlockList(itemControlBlockIdsMap, result);
            }
        } catch (Exception e) {
            // 失敗時はそれまでに取得した結果を返す
        }

        return itemControlBlockIdsMap;
    }

    /**
     * Wraps the binder's current layout blocks as Block beans with no visibility check and no
     * editable flag.
     */
    private static List<Block> getBlocks(Binder binder) {
        return Lists.transform(binder._getForm().getLayoutBlocks(), new Function<APIBlockDefn, Block>() {
            @Override
            public Block apply(APIBlockDefn apiBlock) {
                Block block = new Block(apiBlock, binder);
                return block;
            }
        });
    }

    private static List<Block> getPreviewBlocks(Binder binder) {
        try {
            // A failed cast or a failed reflective call is caught below, and the blocks then come
            // from the binder's unchanged form.
            ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();

            // FormDesignAction is looked up by name at run time, and loadEditingCopy is called on
            // a new instance with a null account.
            Class<?> clazz = Class.forName("jp.co.fenritia.hibiki.smartdb.editform.FormDesignAction");
            Method method = clazz.getMethod("loadEditingCopy", jp.co.fenritia.insuite.brd.binder.Binder.class, Account.class);

            SmartForm form = (SmartForm) method.invoke(clazz.newInstance(), _binder, null);
            // When no editing copy is returned, the binder keeps its current form.
            if (form != null) {
                ServerAPIForm apiForm = new ServerAPIForm(form);
                // This mutates the passed binder bean, so callers see the editing copy afterwards.
                // The item map is derived from apiForm before the form is swapped in.
                binder._setRawItemMap(form.getItemMap());

                binder._setItemMap(ItemUtil.getItemMap(apiForm, form.getItemMap()));
                binder._setForm(apiForm);
            }
        } catch (Exception e) {
            // Unlike the other paths, a failure here does not return an empty list; it falls
            // through to the current form's blocks.
            Log.error("Fail to load to editing form" + e.getMessage(), e);
        }
        return Lists.transform(binder._getForm().getLayoutBlocks(), new Function<APIBlockDefn, Block>() {
            @Override
            public Block apply(APIBlockDefn apiBlock) {
                Block block = new Block(apiBlock, binder);
                // Every preview block is marked editable regardless of account permissions.
                block.setEditable(true);

                return block;
            }
        });
    }

    /**
     * Adjusts the form's block permissions in place, as defined by the activity's document task.
     * The cast assumes the activity definition's individual activity is a WfActivity_DocumentTask;
     * otherwise ClassCastException propagates to the caller.
     */
    static void setActivityAuthToForm(Activity activity, SmartForm form) {
        WfStartedActivity wfactivity = activity._getWfactivity();
        WfStartedProcess startedProcess = wfactivity.getStartedProcess();
        WfProcessDefinitionFacade facade = new WfProcessDefinitionManager().loadFacade(startedProcess.getProcessDefinition());
        WfActivity_DocumentTask wdt = (WfActivity_DocumentTask) wfactivity.getActivityDefinition().getIndividualActivity();
        // Internal documents are adjusted block by block with the started activity; external
        // documents are adjusted on the whole form at once.
        if (wdt.isInternalDocument(facade)) {
            for (FormBlock block : form.getBlockList().getList()) {
                wdt.adjustLayoutBlockPermissions_InternalDocument(wfactivity, block);
            }
        } else {
            wdt.adjustLayoutBlockPermissions_ExternalDocument(wfactivity, form);
        }
    }

    /**
     * Returns an immutable list of the blocks that pass the visibility rule for func after the
     * activity permissions are applied. Any exception is logged and yields an empty mutable list.
     */
    static List<FormBlock> getVisiableBlocksForActivity(Activity activity, SmartCabinet cabinet, Document document, GetFormFunc func) {
        try {
            SmartForm form = cabinet.getForm(true);
            // This runs before filtering, so the visibility predicate sees blocks whose
            // permissions were already adjusted for the activity.
            setActivityAuthToForm(activity, form);
            DataRecord dataRecord = ((ServerAPIDocument) document._getAPIDocument()).getDataRecord();
            return FluentIterable.from(form.getBlockList().getList()).filter(getVisibleBlocksPredicate(cabinet, dataRecord, func))
                    .toList();
        } catch (Exception e) {
            Log.error(e.getMessage());
            return Lists.newArrayList();
        }
    }

    /**
     * Loads the binder and document by the ids held in the activity; the document is selected
     * without a visibility check. Each returned block's editable flag comes from canEditIt,
     * whatever func is.
     */
    private static List<Block> getBlocksForActivity(Activity activity, GetFormFunc func) throws Exception {
        Binder binder = BinderUtil.selectBinder(String.valueOf(activity.getBinderId()));
        jp.co.fenritia.insuite.brd.binder.Binder _binder = ((ServerAPIBinder) binder._getAPIBinder()).getAdaptee();
        Document document = DocumentUtil.selectDocumentWithVisibleNotCheck(binder, null, String.valueOf(activity.getDocumentId()));
        // The cabinet is read from a clone of the binder whose cabinet was first set to null. The
        // visibility step and the edit checks both use the clone's cabinet.
        BinderImpl nBinder = ((BinderImpl) _binder).clone();
        nBinder.setSmartCabinet(null);
        final SmartCabinet cabinet = nBinder.getSmartCabinet();
        final List<FormBlock> visiableBlockList = getVisiableBlocksForActivity(activity, nBinder.getSmartCabinet(), document, func);
        // An empty visible list returns early and skips the item-control lookup.
        if (visiableBlockList.isEmpty()) {
            return Lists.newArrayList();
        }

        try {
            final Account account = SessionValidator.getRequestAccount();
            final DataRecord dataRecord = ((ServerAPIDocument) document._getAPIDocument()).getDataRecord();
            Map<String, List<Integer>> layoutBlockControlResult =
                    getItemControlBlockList(cabinet, SessionValidator.getRequestSession(), dataRecord, account,
                            Lists.transform(visiableBlockList, new Function<FormBlock, Integer>() {
                                @Override
                                public Integer apply(FormBlock input) {
                                    return input.getId();
                                }
                            }));
            final List<Integer> hideBlockIds = layoutBlockControlResult.get("hideBlockIds");
            return Lists.transform(visiableBlockList, new Function<FormBlock, Block>() {
                @Override
                public Block apply(FormBlock input) {
                    // Blocks are tied to the REST binder, not to the clone.
                    Block block = new Block(new ServerAPIBlock(input), binder);
                    block.setEditable(input.canEditIt(account, cabinet, dataRecord));
                    // Ids are matched by Integer equality against getIdInteger.
                    if (hideBlockIds != null && hideBlockIds.contains(block.getIdInteger())) {
                        block.setLayoutBLockControl("hide");
                    }

                    return block;
                }
            });
        } catch (Exception e) {
            // Only exceptions raised while building the view are caught here. Because the list is
            // lazy, an exception inside apply, for example from canEditIt, reaches whoever reads
            // the list.
            Log.error(e.getMessage());
            return Lists.newArrayList();
        }
    }

    private static List<Block> getBlocksForDocument(final GetFormOption options) {
        final Binder binder = options.getBinder();
        // This cast runs outside the try, so a failure here reaches the caller.
        jp.co.fenritia.insuite.brd.binder.Binder _binder = ((ServerAPIBinder) binder._getAPIBinder()).getAdaptee();

        try {
            SmartCabinet cab = _binder.getSmartCabinet();

            SmartForm form = cab.getForm();
            final DataRecord dataRecord;

            // With no document, a new default document for the binder is created through a
            // server-side SmartdbAPI for the request account. This gives visibility and edit
            // checks a data record even before a document exists.
            if (options.getDocument() != null) {
                dataRecord = ((ServerAPIDocument) options.getDocument()._getAPIDocument()).getDataRecord();
            } else {
                SmartdbAPI api =
                        new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, SessionValidator.getRequestAccount().getId());
                DocumentManager dman = api.getDocumentManager();

                ServerAPIDocument apiDocument = (ServerAPIDocument) dman.newDefaultDocument(binder.getIdLong());
                dataRecord = apiDocument.getDataRecord();
            }

            ImmutableList<FormBlock> visibleBlocks =
                    FluentIterable.from(form.getBlockList().getList()).filter(getVisibleBlocksPredicate(cab, dataRecord, options.getFunc()))
                            .toList();
            // An empty visible list returns early and skips the item-control lookup.
            if (visibleBlocks.isEmpty()) {
                return Lists.newArrayList();
            }
            Map<String, List<Integer>> layoutBlockControlResult =
                    getItemControlBlockList(cab, SessionValidator.getRequestSession(), dataRecord, SessionValidator.getRequestAccount(),
                            Lists.transform(visibleBlocks, new Function<FormBlock, Integer>() {
                                @Override
                                public Integer apply(FormBlock input) {
                                    return input.getId();
                                }
                            }));
            final List<Integer> hideBlockIds = layoutBlockControlResult.get("hideBlockIds");

            return Lists.transform(visibleBlocks, new Function<FormBlock, Block>() {
                @Override
                public Block apply(FormBlock input) {
                    Block block = new Block(new ServerAPIBlock(input), binder);

                    // UPDATE uses edit permission on the record and INSERT uses create permission.
                    // VIEW and any other func leave the Block's editable flag at its default. The
                    // FormBlock is looked up again in form by id, and the request account is read
                    // each time an element is read.
                    if (GetFormFunc.UPDATE.equals(options.getFunc())) {
                        block.setEditable(form.findBlock(block.getId()).canEditIt(SessionValidator.getRequestAccount(), cab, dataRecord));
                    } else if (GetFormFunc.INSERT.equals(options.getFunc())) {
                        block.setEditable(form.findBlock(block.getId()).canCreateIt(SessionValidator.getRequestAccount(), cab));
                    }

                    if (hideBlockIds != null && hideBlockIds.contains(block.getIdInteger())) {
                        block.setLayoutBLockControl("hide");
                    }

                    return block;
                }
            });
        } catch (Exception e) {
            // Only the message is logged, and an empty mutable list is returned.
            Log.error(e.getMessage());
            return Lists.newArrayList();
        }
    }

    /**
     * Binds cabinet, record and func into a Guava predicate so FluentIterable.filter can apply
     * isBlockVisible.
     */
    private static Predicate<FormBlock> getVisibleBlocksPredicate(final SmartCabinet cabinet, final DataRecord dataRecord,
            final GetFormFunc func) {
        return new Predicate<FormBlock>() {
            @Override
            public boolean apply(FormBlock input) {
                return isBlockVisible(cabinet, dataRecord, input, func);
            }
        };
    }

    /**
     * Blocks marked invisible are excluded first. INSERT needs the ADD view and create permission,
     * which does not look at the record. VIEW needs the DETAIL view and display permission on the
     * record.
     */
    private static boolean isBlockVisible(SmartCabinet cabinet, DataRecord dataRecord, FormBlock input, GetFormFunc func) {
        // 非表示ブロック
        if (input.isInvisibleBlock()) {
            return false;
        } else if (GetFormFunc.INSERT == func) { // 登録画面
            if (!input.isDisplayableFor(DisplayView.ADD) || !input.canCreateIt(SessionValidator.getRequestAccount(), cabinet)) {
                return false;
            }

            return true;
        } else if (GetFormFunc.VIEW == func) { // 表示画面
            if (!input.isDisplayableFor(DisplayView.DETAIL) || !input.canDisplayIt(SessionValidator.getRequestAccount(), cabinet, dataRecord)) {
                return false;
            }

            return true;
        } else { // 更新画面
            if (!input.isDisplayableFor(DisplayView.EDIT) || !input.canDisplayIt(SessionValidator.getRequestAccount(), cabinet, dataRecord)) {
                return false;
            }

            return true;
        }
    }
}
