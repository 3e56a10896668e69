/*
 * Routes a smartdb data record to a URL chosen per record and per dispatcher type. A record is
 * keyed by a PrimaryKey built from its database id and record id. registerDispatcher stores a
 * relation from that key to the target string under the dispatcher class name. forward and
 * getDispatcherUrl later read that relation back under the same name. The static block installs
 * the DataRecord-to-PrimaryKey adapter when the class loads, and saveMessages hands Struts
 * messages to the request.
 */
package jp.co.fenritia.hibiki.smartdb.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.platform.IAdapterFactory;
import jp.co.fenritia.hibiki.platform.Platform;
import jp.co.fenritia.hibiki.platform.entity.Dispatcher;
import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.Log;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionMessages;

/**
 * smartdbのdispatch用ツール
 * dispatchしたい先のクラス名をRegistryに登録する
 */
public class DispatchActionTool {
    static {
        // Registered for DataRecord.class, so the cast below expects a DataRecord; adapterType is
        // not checked, and a PrimaryKey is returned whatever type is asked for.
        Platform.getAdapterManager().registerAdapters(
            new IAdapterFactory() {
                public <T> T getAdapter(Object adaptableObject,
                        Class<? super T> adapterType) {
                    DataRecord rec = (DataRecord) adaptableObject;
                    // Both ids become strings, so a record with db id 3 and record id 42 yields
                    // the key (DataRecord, "3", "42").
                    return (T) new PrimaryKey<DataRecord>(
                            DataRecord.class,
                            String.valueOf(rec.getDbId()),
                            String.valueOf(rec.getRecordId()));
                }

                public Class<?>[] getAdapterList() {
                    return new Class[] { PrimaryKey.class };
                }
            },
            DataRecord.class);
    }

    /**
     * ActionErrors/ActionMessagesを引数のmessagesからリクエストへ受け渡す
     *
     * @param request httpのreq
     * @param messages messages
     */
    public static void saveMessages(HttpServletRequest request, ActionMessages messages) {
        // Null or empty messages remove the attribute, so messages left by an earlier step of the
        // same request are not shown.
        if (messages == null || messages.isEmpty()) {
            request.removeAttribute(Globals.MESSAGE_KEY);
        } else {
            request.setAttribute(Globals.MESSAGE_KEY, messages);
        }
    }

    /**
     * Returns true once the request has been forwarded to the registered URL. Returns false when
     * nothing is registered for this record and type, or when the lookup or the forward throws.
     * The binder is used only in the log message.
     */
    public static boolean forward(HttpServletRequest req, HttpServletResponse res, Log log, Binder binder, DataRecord rec,
            Class<? extends Dispatcher<DataRecord,? extends Action>> dispatcherType) {
        try {
            PrimaryKey<?> dispatcher = Platform.getRelationRegistry().getRelated(PrimaryKey.getPrimaryKey(rec), dispatcherType.getName());
            if (dispatcher == null) return false;
            // The related key's entity instance is the dispatchTo string given to
            // registerDispatcher, used here as the dispatch path.
            req.getRequestDispatcher((String) dispatcher.getEntityInstance()).forward(req, res);
        } catch (Exception e) {
            log.error("failed to get the per-data-record dispatcher for " +
                binder.getId() + " " + rec.getRecordId() + " " + dispatcherType, e);
            return false;
        }
        return true;
    }

    public static void registerDispatcher(
            DataRecord rec,
            Class<? extends Dispatcher<DataRecord,? extends Action>> dispatcherType,
            String dispatchTo) {
        Platform.getRelationRegistry().register(
                PrimaryKey.getPrimaryKey(rec),
                PrimaryKey.getPrimaryKey(dispatchTo),
                dispatcherType.getName(), false);
    }

    /**
     * Same as the overload above, for callers that already hold the record's key.
     */
    public static void registerDispatcher(
            PrimaryKey<DataRecord> rec,
            Class<? extends Dispatcher<DataRecord,? extends Action>> dispatcherType,
            String dispatchTo) {
        Platform.getRelationRegistry().register(
                rec,
                PrimaryKey.getPrimaryKey(dispatchTo),
                dispatcherType.getName(), false);
    }


    public static String getDispatcherUrl(PrimaryKey<DataRecord> rec,
            Class<? extends Dispatcher<DataRecord,? extends Action>> dispatcherType) {
        // Unlike forward, lookup errors are not caught here and reach the caller; null means
        // nothing is registered.
        PrimaryKey<?> dispatcher = Platform.getRelationRegistry().getRelated(rec, dispatcherType.getName());
        if (dispatcher == null) return null;
        return (String) dispatcher.getEntityInstance();
    }
}
