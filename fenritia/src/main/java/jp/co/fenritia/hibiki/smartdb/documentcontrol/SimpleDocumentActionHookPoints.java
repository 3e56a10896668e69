/*
 * Connects the DocumentActionHookPoints callbacks to the per-binder script hooks. Each callback
 * builds and loads the matching SimpleDocumentActionHookPoint from disk again, puts its documents
 * into a map under the names that hook type requires, and returns what execute yields. The servlet
 * request and response are not put in the map; scripts reach request parameters through the api
 * context instead.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.binder.Binder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one api and binder for its lifetime and hands both to every hook it builds.
 */
public class SimpleDocumentActionHookPoints extends DocumentActionHookPoints {

    private Binder binder;
    private SmartdbAPI api;
    private static final Log log = LogFactory.getLog(SimpleDocumentActionHookPoints.class);

    public SimpleDocumentActionHookPoints(SmartdbAPI api, Binder binder) {
        this.api = api;
        this.binder = binder;
    }

    /**
     * Returns the api given at construction, the same one each loaded hook runs with.
     */
    @Override
    public SmartdbAPI getAPI() {
        return this.api;
    }

    /**
     * A failed read is logged and the hook is returned anyway, keeping whatever fields were read
     * before the failure. A hook with nothing read stays disabled, so its execute returns
     * DECLINED.
     */
    private SimpleDocumentActionHookPoint loadHookPoint(SimpleDocumentActionHookPoint.HookType hookType) {
        SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(this.binder, hookType, api);
        try {
            hook.load();
        } catch (Exception e) {
            log.error("Failed to load hookpinit. [" + this.binder.getId() + "]" + hookType, e);
        }
        return hook;
    }

    /**
     * The keys newDoc and reuseDoc match what server_beforeReuse requires; a null document makes
     * execute throw when the script is enabled.
     */
    @Override
    public ReturnType beforeReuse(HttpServletRequest request, HttpServletResponse response, APIDocument newDoc,
            APIDocument reuseDoc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeReuse);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("newDoc", newDoc);
        objects.put("reuseDoc", reuseDoc);
        return hook.execute(objects);
    }

    /**
     * The definition is read again on every call, so a saved change applies to the next callback.
     */
    @Override
    public ReturnType defaultData(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_defaultData);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType loadData(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_loadData);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType refreshData(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_refreshData);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    /**
     * server_beforeUpdate requires both doc and oldDoc; if either is null, execute throws when the
     * script is enabled.
     */
    @Override
    public ReturnType beforeUpdate(HttpServletRequest request, HttpServletResponse response, APIDocument doc,
            APIDocument oldDoc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeUpdate);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        objects.put("oldDoc", oldDoc);
        return hook.execute(objects);
    }

    /**
     * Supplies the same pair as beforeUpdate, because server_afterUpdate requires doc and oldDoc
     * too.
     */
    @Override
    public ReturnType afterUpdate(HttpServletRequest request, HttpServletResponse response, APIDocument doc,
            APIDocument oldDoc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_afterUpdate);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        objects.put("oldDoc", oldDoc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType beforeInsert(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeInsert);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType afterInsert(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_afterInsert);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType beforeView(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeView);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType beforeConfirmDelete(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeConfirmDelete);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    @Override
    public ReturnType beforeDelete(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_beforeDelete);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

    /**
     * Like every single-document callback here, this one supplies only doc, which is all its hook
     * type requires.
     */
    @Override
    public ReturnType afterDelete(HttpServletRequest request, HttpServletResponse response, APIDocument doc) {
        SimpleDocumentActionHookPoint hook = this.loadHookPoint(SimpleDocumentActionHookPoint.HookType.server_afterDelete);
        Map<String, Object> objects = Maps.newHashMap();
        objects.put("doc", doc);
        return hook.execute(objects);
    }

}
