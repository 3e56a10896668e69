/*
 * Manages the master table definitions of one binder through Struts dispatch handlers: listing
 * them, showing a detail or edit page, saving or deleting table definitions, importing column
 * definitions from CSV, mapping an existing database table, and persisting, unpersisting or
 * synchronizing the whole master. Before any handler runs, beforeDispatch requires setting-form
 * edit rights on the binder. For the eight names isAdminOperation accepts, it also requires master
 * administrator rights and the binder definition lock. list and the detail variants fill request
 * attributes and return a Struts forward; most other handlers write one UTF-8 JSON object to the
 * response and return null. Most handlers also record operation, objective, target and result
 * audit values on the request under "BRD".
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterAdministrators;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterTable;
import jp.co.fenritia.hibiki.smartdb.master.MasterTableColumn;
import jp.co.fenritia.hibiki.smartdb.master.MasterTree;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.ColumnInfo;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Holds no fields, so handlers share no state; each handler builds its own MasterDAO from the
 * form's binder id on every request.
 */
public class MasterAction extends HibikiDispatchAction {
    /**
     * Returns list, which isAdminOperation does not match, so this handler passes beforeDispatch
     * with setting-form edit rights alone.
     */
    public String defaultFunctionName() {
        return "list";
    }

    /**
     * Each refusal throws ActionErrorException with Error.message.accessDenied, so the handler
     * named by methodName never runs. The super call comes last and is reached only after every
     * check passes.
     */
    @Override
    protected void beforeDispatch(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String methodName) {
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        // The binder's authority checker is built for the session account, so the edit-rights test
        // is per user.
        Binder binder = new BinderDAO().findById(binderId);
        Account account = SessionValidator.getAccount(request);
        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        if (!bac.isSettingFormEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // Check Master operation authority
        try {
            MasterAdministrators admins = MasterAdministrators.getInstance();
            // A null administrator registry becomes a RoleException, so it ends in the same
            // access-denied path as a failing lookup in the catch below.
            if (admins == null) {
                throw new RoleException("Master has been disabled!");
            }
            
            boolean isMasterAdministrator = admins.isAdministrator(account);
            // Stored for every method, including non-admin ones such as list and detail, before
            // the admin-only checks run.
            request.setAttribute("isMasterAdministrator", isMasterAdministrator);
            if (isAdminOperation(methodName)) {
                if (!isMasterAdministrator) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
                // Admin operations also need checkBinderDefLock to pass for this binder and
                // account. _detail calls the same check to set isEditableAgainstLock instead of
                // refusing the request.
                if (!BinderService.singleton.checkBinderDefLock(request, binder, account)) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
            }
        }
        catch (RoleException e) {
            log.error("Failed to get master administrator", e);
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }            
        
        super.beforeDispatch(mapping, form, request, response, methodName);
    }


    /**
     * Loads the binder's master, which may be null, and forwards to the list view. The persisted
     * attribute is set only when a master exists; otherwise the view gets master as null and no
     * persisted attribute.
     */
    public ActionForward list (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "listMaster", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        // Load master definition
        MasterDAO dao = new MasterDAO(binderId);
        Master master = dao.loadMaster();
        request.setAttribute("master", master);
        if (master != null) {
            request.setAttribute("persisted", master.isPersisted());
        }
        request.setAttribute("binder", BRD.getBinderFactory().loadBinder(binderId));
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
        return mapping.findForward("list");
    }


    public ActionForward create (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        // Forces _detail down its new-table path.
        return _detail(mapping, form, request, response, true);
    }
    
    public ActionForward detail (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        // Forces _detail down its existing-table path, which throws when the master or the table
        // is missing.
        return _detail(mapping, form, request, response, false);
    }
    
    public ActionForward createOrDetail (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        // Passing null lets _detail choose between new and existing from whether a table exists
        // under the form's master key.
        return _detail(mapping, form, request, response, null);
    }
    
    /**
     * Validates and persists the whole master, then answers with JSON. The error field is empty on
     * success, holds a localized message on a validation failure, or holds a generic message plus
     * the exception text when persistMaster throws.
     */
    public ActionForward persist (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        Account account = SessionValidator.getAccount(request);
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "persistMaster", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        MasterDAO dao = new MasterDAO(binderId);
        Master master = dao.loadMaster();
        
        String exception = null;
        HibikiMessageTool msgs = new HibikiMessageTool();
        // validatePersist returns null when the master is valid, or an array whose first entry is
        // a message key and whose other entries are its arguments. A missing master yields the
        // notExisted key with no arguments.
        String[] error = master == null ? new String[] {"Master.message.notExisted"} : master.validatePersist();
        String errmsg = null;
        if (error == null) {
            // begin persist table
            try {
                dao.persistMaster(master, account, new Date());
                log.info(String.format("Persist masters of binder %d successful", binderId));
                
                //Audit
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
            } catch (Exception e) {
                exception = e.getMessage();
                log.error("Error on persist Master for binder " + binderId, e);
                
                //Audit
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
            }
        }
        else {
            String key = error[0];
            // Example: {key, "A", "B"} looks up key in BRD_Master with arguments "A" and "B",
            // which ArrayUtils.subarray takes from index 1 to the end.
            if (error.length > 1) {
                errmsg = msgs.get(key, "BRD_Master", ArrayUtils.subarray(error, 1, error.length));
            } else {
                errmsg = msgs.get(key, "BRD_Master");
            }
            log.info(String.format("Failed on persist masters of binder %d: %s", binderId, (Object)error));
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
        }
        
        JSONObject data = new JSONObject();

        // An exception outranks a validation message. The error key is always present, and an
        // empty string is the success signal.
        if (exception != null) {
            data.put("error", msgs.get("Master.message.persistMasterError", "BRD_Master"));
            data.put("exception", exception);
        }
        else if (errmsg != null) {
            data.put("error", errmsg);
        }
        else {
            data.put("error", "");
        }
        
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        data.write(o);
        o.flush();
        
        // Returning null means Struts forwards nowhere; the JSON written above is the whole
        // response.
        return null;        
    }
    
    /**
     * isNew may be null, in which case it is derived from the loaded master. The method always
     * fills the request attributes the detail view reads, then picks between the detail and
     * print-preview forwards.
     */
    private ActionForward _detail (
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        Boolean isNew
    ) throws Exception {
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        Master master = new MasterDAO(binderId).loadMaster();
        
        String masterKey = actionForm.getMasterKey();
        MasterTable mtable;
        boolean persisted;
        boolean isEditableAgainstLock;
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        if (isNew == null) {
            // New when there is no master or no table under masterKey. The form's func is set to
            // create in both outcomes of this test, but only when the caller passed null.
            isNew = (master == null || master.getMasterTable(masterKey) == null);
            // need set func
            actionForm.setFunc("create");
        }
        
        if (isNew) {
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "createMasterTable", "BRD");
            
            // A new table cannot be added once the master is persisted.
            if (master != null && master.isPersisted()) {
                throw new ActionErrorException("Master.message.alreadyPersisted", "BRD_Master");
            }
            
            // A blank table that carries only the requested master key, with zero flags, null
            // names and null columns.
            mtable = new MasterTable();
            mtable.setMasterKey(masterKey);
            mtable.setTableName(null);
            mtable.setMasterTitle(null);
            mtable.setTableComment(null);
            mtable.setMainFlag(0);
            mtable.setMultiFlag(0);
            mtable.setPersisted(0);
            mtable.setColumns(null);
            
            persisted = false;
            // A new table skips the lock check and is treated as editable.
            isEditableAgainstLock = true;
        }
        else {
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewMasterTable", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, masterKey, "BRD");
              
            if (master == null) {
                throw new ActionErrorException("Master.message.notExisted", "BRD_Master");
            }
            
            mtable = master.getMasterTable(masterKey);
            if (mtable == null) {
                throw new ActionErrorException("Master.message.keyNotExisted", "BRD_Master");
            }
            
            persisted = master.isPersisted();
            
            Binder binder = new BinderDAO().findById(binderId);
            Account account = SessionValidator.getAccount(request);
            // An existing table stays viewable without the lock; the result only sets
            // isEditableAgainstLock.
            isEditableAgainstLock = BinderService.singleton.checkBinderDefLock(request, binder, account);
        }

        request.setAttribute("persisted", persisted);
        // Every JSON string placed on the request goes through escapeJSONStringForVelocity first.
        request.setAttribute("masterInJSON", escapeJSONStringForVelocity(mtable.toJSON().toString()));
        
        // primary key columns by master key
        Map<String, MasterTableColumn> primaryKeyColumnMap = createPrimaryKeyColumnMap(master);
        // master key
        request.setAttribute("masterKeyMapInJSON", escapeJSONStringForVelocity(JSONObject.fromMap(primaryKeyColumnMap).toString()));
        // master key list
        request.setAttribute("masterKeyListInJSON", escapeJSONStringForVelocity(JSONArray.fromCollection(primaryKeyColumnMap.keySet()).toString()));
        // master title map
        Map<String, String> masterTitleMap = createMasterTitleMap(master, primaryKeyColumnMap.keySet());
        // Titles are looked up only for keys in the primary-key map, so tables without a primary
        // key get no entry here.
        request.setAttribute("masterTitleMapInJSON", escapeJSONStringForVelocity(JSONObject.fromMap(masterTitleMap).toString()));
        
        request.setAttribute("isEditableAgainstLock", isEditableAgainstLock);
        
        // data type title map
        Map<String, String> dataTypeTitleMap = Maps.newHashMap();
        HibikiMessageTool msgs = new HibikiMessageTool();
        // One title for each of the four types that normalizeDataType accepts, sent both as a map
        // and as escaped JSON.
        dataTypeTitleMap.put("VARCHAR2", msgs.get("Master.dataType.VARCHAR2", "BRD_Master"));
        dataTypeTitleMap.put("NUMBER", msgs.get("Master.dataType.NUMBER", "BRD_Master"));
        dataTypeTitleMap.put("DATE", msgs.get("Master.dataType.DATE", "BRD_Master"));
        dataTypeTitleMap.put("DATETIME", msgs.get("Master.dataType.DATETIME", "BRD_Master"));
        request.setAttribute("dataTypeTitleMap", dataTypeTitleMap);
        request.setAttribute("dataTypeTitleMapInJSON", escapeJSONStringForVelocity(JSONObject.fromMap(dataTypeTitleMap).toString()));
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
        // Only the exact string "true" selects the print preview; a null or any other value gives
        // the normal detail forward.
        if ("true".equals(actionForm.getPrint())) {
            return mapping.findForward("detailPrintPreview");
        }
        else {
            return mapping.findForward("detail");
        }
    }
    
    /**
     * The three replacements run in this order. First each backslash is doubled, then each single
     * quote gets a backslash in front, then each backslash-quote pair gets another backslash in
     * front. Example: the JSON text x\"y becomes x\\"y after the first step and x\\\"y after the
     * third step.
     */
    private String escapeJSONStringForVelocity(String json) {
        return StringUtils.replace(
            StringUtils.replace(
                StringUtils.replace(json, "\\", "\\\\")
                , "'", "\\'")
            , "\\\"", "\\\\\"");
    }
    
    /**
     * Returns an empty immutable map for a null master. Otherwise it keeps the tables whose
     * getPrimaryKey is non-null, takes each one's primary-key column, and indexes those columns by
     * the column's own master key.
     */
    private Map<String, MasterTableColumn> createPrimaryKeyColumnMap(Master master) {
        if (master == null) {
            return ImmutableMap.<String, MasterTableColumn>of();
        }
        
        FluentIterable<MasterTableColumn> primaryKeyColumns = FluentIterable
            .from(master.getTables())
            .filter(new Predicate<MasterTable>() {
                @Override
                public boolean apply(MasterTable input) {
                    return input.getPrimaryKey() != null;
                }
            })
            .transform(new Function<MasterTable, MasterTableColumn>() {
                @Override
                public MasterTableColumn apply(MasterTable input) {
                    return input.getPrimaryKeyColumn();
                }
            });
        
        // Maps.uniqueIndex throws IllegalArgumentException if two columns report the same master
        // key, and NullPointerException on a null key. The resulting map keeps the order of
        // master.getTables().
        return Maps.uniqueIndex(primaryKeyColumns, new Function<MasterTableColumn, String>() {
            @Override
            public String apply(MasterTableColumn input) {
                return input.getMasterKey();
            }
        });
    }
    
    /**
     * Keys come from createPrimaryKeyColumnMap, which indexes by each column's getMasterKey. The
     * loop relies on each of those keys naming a table in master, since it calls getMasterTitle on
     * the lookup result.
     */
    private Map<String, String> createMasterTitleMap(Master master, Set<String> masterKeys) {
        if (master == null) {
            return ImmutableMap.<String, String>of();
        }
        Map<String, String> titleMap = Maps.newHashMap();
        for (String masterKey : masterKeys) {
            titleMap.put(masterKey, master.getMasterTable(masterKey).getMasterTitle());
        }
        return titleMap;       
    }

    /**
     * Deletes the table definition named by the origMasterKey request parameter, not by the form's
     * master key, and answers with JSON whose error field is empty on success.
     */
    public ActionForward delete(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        String origMasterKey = request.getParameter("origMasterKey");
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "deleteMasterTable", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(((MasterForm) form).getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, origMasterKey, "BRD");
        
        String exception = null;
        try {
            // The static delete receives only the key; the form's binder id is used only for the
            // audit objective.
            MasterDAO.deleteMasterTable(origMasterKey);
            log.info(String.format("Delete masters table definition %s: successful", origMasterKey));
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
        } catch (Exception e) {
            exception = e.getMessage();
            log.error("Error on delete Master " + origMasterKey, e);
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
        }
        JSONObject data = new JSONObject();
        if (exception != null) {
            // The localized message gets origMasterKey as its argument, and the raw exception text
            // is added beside it.
            data.put("error", new HibikiMessageTool().get("Master.message.deleteMasterKeyError", "BRD_Master", origMasterKey));
            data.put("exception", exception);
        }
        
        else {
            data.put("error", "");
        }
        
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        data.write(o);
        o.flush();
        
       
        return null;
    }

    /**
     * Saves one table definition sent as JSON. It inserts the table when there is no stored table
     * under the old key, and otherwise updates that table, possibly renaming its key. The reply is
     * the table as reloaded after the save, or a JSON error.
     */
    public ActionForward save(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        MasterDAO dao = new MasterDAO(binderId);
        Account account = SessionValidator.getAccount(request);

        String json = request.getParameter("masterInJSON");
        // origMasterKey is the key the table had before editing; it is empty or absent for a table
        // that has not been saved yet.
        String origMasterKey = request.getParameter("origMasterKey");
        
        MasterTable mtable = MasterTable.fromJSON(JSONObject.fromString(json));
        String masterKey = mtable.getMasterKey();
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "saveMasterTable", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, masterKey, "BRD");
        
        
        HibikiMessageTool msgs = new HibikiMessageTool();
        
        // StringUtils.equals is null-safe, so the key-clash check runs only when the key differs
        // from the original, which includes the first save of a new table.
        if (!StringUtils.equals(masterKey, origMasterKey)) {
            boolean duplicated = dao.validateDuplicateMasterKey(masterKey, origMasterKey);
            // A false result from validateDuplicateMasterKey is answered with duplicatedMasterKey,
            // and nothing is saved.
            if (!duplicated) {
                //Audit
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
                
                JSONObject data = new JSONObject();
                data.put("error", msgs.get("Master.message.duplicatedMasterKey", "BRD_Master", masterKey));
                response.setContentType("application/json; charset=utf-8");
                Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                data.write(o);
                o.flush();
                return null;
            }
        }
        
        // Runs on every save. A false result is answered with duplicatedColumnName, and nothing is
        // saved.
        boolean duplicated = dao.validateDuplicateColumns(mtable);
        if (!duplicated) {
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
            
            JSONObject data = new JSONObject();
            data.put("error", msgs.get("Master.message.duplicatedColumnName", "BRD_Master"));
            response.setContentType("application/json; charset=utf-8");
            Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            data.write(o);
            o.flush();
            return null;            
        }
        
        // Insert when there is no original key or no stored table under it; otherwise update the
        // table stored under origMasterKey to the new definition.
        if (StringUtils.isEmpty(origMasterKey) || MasterDAO.loadMasterTable(origMasterKey) == null) {
            dao.insertMasterTable(mtable, account);
        } else {
            dao.updateMasterTable(mtable, origMasterKey, account);
        }
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
        
        // Reloaded by the new key, so a renamed table is read back under its new name.
        mtable = MasterDAO.loadMasterTable(masterKey);
        JSONObject data = new JSONObject();
        data.put("mtable", mtable.toJSON());
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        data.write(o);
        o.flush();
        return null;
    }
    
    /**
     * Reads an uploaded CSV of column definitions and answers with JSON. It returns either a
     * columns array of name, title, type and size, or a single error for the first invalid line.
     * Nothing is stored.
     */
    public ActionForward importColumns(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        final JSONObject jsonResponse = new JSONObject();
        final JSONArray array = new JSONArray();

        MasterForm actionForm = (MasterForm)form;
        FormFile file = actionForm.getFile();
        String encoding = request.getParameter("encoding");
        
        // The encoding parameter must name a charset the JVM supports, or the reader constructor
        // throws UnsupportedEncodingException.
        final CSVReader reader = new CSVReader(new InputStreamReader(file.getInputStream(), encoding));
        String[] line;
        String error = null;
        try {
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                // lineNum counts records returned by readLine, starting at 1, and is reported in
                // the error message.
                lineNum ++;
                
                // validate csv column data format
                final int errorCol = validateCSVColumnData(line);
                // Zero means the line is valid. The first bad line stops the loop, and the columns
                // collected before it are not sent, because only the error is written.
                if (errorCol > 0) {
                    error = new HibikiMessageTool().get("Master.message.columnCSV.error",  "BRD_Master", lineNum, errorCol, reader.getOriginalLine());
                    break;
                }
                
                final MasterTableColumn column = parseMasterTableColumn(line);
                // parseMasterTableColumn can still return null for a line that passed validation,
                // for example a name whose normalized form starts with an underscore; such rows
                // are skipped without an error.
                if (column != null) {
                    // ImmutableMap.of rejects null values; all four are non-null here because
                    // parseMasterTableColumn returns null otherwise, and DATE sizes are the empty
                    // string.
                    array.put(new JSONObject(ImmutableMap.of(
                        "columnName", column.getColumnName(),
                        "columnTitle", column.getColumnTitle(),
                        "dataType", column.getDataType(),
                        "dataSize", column.getDataSize())));
                }
            }
        } finally {
            reader.close();
        }

        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        if (error == null) {
            jsonResponse.put("columns", array);
        } else {
            jsonResponse.put("error", error);
        }
        jsonResponse.write(o);
        o.flush();

        return null;
    }
    
    /**
     * Needs at least three fields: name, title and type, with an optional fourth for size. It
     * returns null when the line is short or any normalized part is null.
     */
    private MasterTableColumn parseMasterTableColumn(String[] line) {
        if (line == null || line.length < 3) {
            return null;
        }

        final String columnName = normalizeColumnName(line[0]);
        final String columnTitle = normalizeColumnTitle(line[1]);
        final String dataType = normalizeDataType(line[2]);
        final String dataSize = normalizeDataSize(line.length > 3 ? line[3] : null, dataType);
        
        if (columnName == null || columnTitle == null || dataType == null || dataSize == null) {
            return null;
        }

        final MasterTableColumn column = new MasterTableColumn();
        column.setColumnName(columnName);
        column.setColumnTitle(columnTitle);
        column.setDataType(dataType);
        column.setDataSize(dataSize);
        return column;
    }

    /**
     * Returns the 1-based number of the first invalid field, or 0 when the line is valid. Checks
     * run in field order, so a line with a bad name and a bad type reports 1.
     */
    private int validateCSVColumnData(String[] line) {
        String columnTitle;
        String dataType;
        String dataSize;
        
        // column 个数不对
        if (line == null || line.length < 3) {
            // A null line counts as valid and is later skipped by parseMasterTableColumn. A short
            // line reports the first missing field: two fields give 3.
            return line == null ? 0 : (line.length + 1);
        }

        // column name check
        try {
            // Only an exception from normalizeColumnName fails the name here; a null result
            // passes.
            normalizeColumnName(line[0]);
        } catch (Exception e) {
            return 1;
        }
        
        // column title check
        columnTitle = line[1];
        // The title is trimmed before the length test, matching the 33-character limit in
        // normalizeColumnTitle.
        if (columnTitle.trim().length() > 33) {
           return 2; 
        }
        
        // data type check
        dataType = normalizeDataType(line[2]);
        if (dataType == null) {
           return 3; 
        }
        
        // date/date time column has no size
        if (dataType.matches("^DATE|DATETIME$")) {
            return 0;
        }

        // data size check
        dataSize = normalizeDataSize(line.length == 3 ? null : line[3], dataType);
        if (dataSize == null) {
           return 4; 
        }
        // VARCHAR2 must not carry a scale part.
        if (dataType.equals("VARCHAR2")) {
            if (dataSize.indexOf(',') >= 0) {
                return 4;
            }
        }
        
        return 0;
    }

    /**
     * The name is upper-cased before and after CABHelper.checkKey, which is called with 31. The
     * result is null when it starts with an underscore. A null name or an empty checkKey result
     * makes this method throw, which validateCSVColumnData reports as column 1.
     */
    private String normalizeColumnName(final String rawName) {
        // NAME field, make upper
        String ret = CABHelper.checkKey(rawName.toUpperCase(), 31);
        if (ret.charAt(0) == '_') {
            return null;
        }
        
        ret = ret.toUpperCase();
        return ret;
    }

    /**
     * Trims the title and treats null as empty, so an empty title is allowed. A trimmed title over
     * 33 characters gives null.
     */
    private String normalizeColumnTitle(String rawTitle) {
        String title = StringUtils.trimToEmpty(rawTitle);
        return title.length() <= 33 ? title : null;
    }

    /**
     * Trims and upper-cases the type, so " number " becomes NUMBER. Anything other than the four
     * supported types, including null, gives null.
     */
    private String normalizeDataType(final String rawType) {
        final String dataType = StringUtils.trimToEmpty(rawType).toUpperCase();
        final String ret;

        if (dataType.equals("VARCHAR2")) {
            ret = "VARCHAR2";
        } else if (dataType.equals("NUMBER")) {
            ret =  "NUMBER";
        } else if (dataType.equals("DATE")) {
            ret = "DATE";
        } else if (dataType.equals("DATETIME")) {
            ret = "DATETIME";
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns "" for DATE and DATETIME whatever the raw size is. Otherwise it returns a normalized
     * "precision" or "precision,scale" string, or null when the size is blank, malformed or out of
     * range.
     */
    private String normalizeDataSize(String rawSize, String dataType) {
        if (dataType.matches("^DATE|DATETIME$")) {
            return "";
        }
        
        if (StringUtils.isBlank(rawSize)) {
            return null;
        }

        // Parts are trimmed, so "10, 2" splits into "10" and "2". Three or more parts, as in
        // "1,2,3", give null.
        final List<String> arr = Splitter.on(',').trimResults().splitToList(rawSize);
        if (arr.size() > 2) {
            return null;
        }

        // isNumeric accepts an empty string
        if (StringUtils.isEmpty(arr.get(0)) || !StringUtils.isNumeric(arr.get(0))) {
            return null;
        }

        // A digit string too long for an int makes Integer.parseInt throw NumberFormatException,
        // which propagates to the caller.
        final int digitPart = Integer.parseInt(arr.get(0));
        // Precision must be 1 to 38 for NUMBER and 1 to 4000 for VARCHAR2.
        if (digitPart <= 0 || (dataType.equals("NUMBER") && digitPart > 38) || (dataType.equals("VARCHAR2") && digitPart > 4000)) {
            return null;
        }

        int decimalPart = 0;
        if (arr.size() == 2) {
            if (StringUtils.isEmpty(arr.get(1)) || !StringUtils.isNumeric(arr.get(1))) {
                return null;
            }

            decimalPart = Integer.parseInt(arr.get(1));
            // The scale must be 0 to 27.
            if (decimalPart < 0 || decimalPart > 27) {
                return null;
            }
        }
        
        if (decimalPart != 0) {
            // A non-zero scale is refused for VARCHAR2, while "100,0" is accepted and normalized
            // to "100".
            if (dataType.equals("VARCHAR2")) {
                return null;
            }
        }

        // Examples: NUMBER "10,2" gives "10,2", NUMBER "10,0" gives "10", and VARCHAR2 " 50 "
        // gives "50".
        return decimalPart == 0 ? String.valueOf(digitPart) : String.format("%d,%d", digitPart, decimalPart);
    }

    /**
     * Echoes the request's parameter names under param-names as JSON; it sets no audit values and
     * reads no master data.
     */
    public ActionForward exportColumns(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        Enumeration<String> names = request.getParameterNames();
        JSONObject data = new JSONObject();
        data.put("param-names", names);
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        data.write(o);
        o.flush();
        return null;
    }
    
    /**
     * Maps the master key to an existing database table. It returns that table's column
     * definitions as JSON and, unless the table already has the master's table name, calls
     * MasterDAO.createViewFromTable with TBL_MST_ plus the master key.
     */
    public ActionForward mapping(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        JSONObject result = new JSONObject();
        String masterKey = ((MasterForm) form).getMasterKey();
        String tableName = request.getParameter("tableName");
        
        // make sure table exists
        if (!TableUtils.tableExists(tableName)) {
            result.put("error", String.format("Table %s not found.", tableName));
            
            response.setContentType("application/json; charset=utf-8");
            Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            result.write(o);
            o.flush();
            return null;
        }
        
        List<ColumnInfo> columnInfos = TableUtils.getColumnDefinition(tableName);

        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "mappingMasterTable", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(((MasterForm) form).getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, masterKey, "BRD");

        if (columnInfos != null) {
            JSONArray array = new JSONArray();
            for (ColumnInfo info : columnInfos) {
                JSONObject json = new JSONObject();
                json.put("masterKey", masterKey);
                json.put("columnName", info.columnName);
                if (info.remarks != null) {
                    // Falls back to the column name as the title when the column has no remarks.
                    json.put("columnTitle", info.remarks);
                } else {
                    json.put("columnTitle", info.columnName);
                }
                json.put("dataType", info.typeName);
                // Example: a column size of 10 with 2 decimal digits gives "10,2"; with 0 decimal
                // digits it gives "10".
                json.put("dataSize", info.decimalDigits > 0 ? String.format("%d,%d", info.columnSize, info.decimalDigits) : String.valueOf(info.columnSize));
                array.put(json);
            }
            
            result.put("columns", array);
        }
        
        OperationResult auditResult = OperationResult.OK;
        // create view of table
        if (!tableName.equals("TBL_MST_" + masterKey)) {
            try {
                MasterDAO.createViewFromTable("TBL_MST_" + masterKey, tableName);
            }
            catch (SQLException e) {
                log.error("create view for table mapping failed", e);
                result.put("error", e.getMessage());
                auditResult = OperationResult.NG;
            }
        }
        
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        result.write(o);
        o.flush();
        
        // The audit result is recorded after the response is written, and is NG only when the view
        // creation threw SQLException.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, auditResult, "BRD");

        return null;
    }
    
    /**
     * Synchronizes a persisted master through syncMainPrimaryKeyAndRecordId and answers with JSON
     * success OK or an error string. A missing or unpersisted master gets a fixed error. This
     * handler records no audit result.
     */
    public ActionForward sync(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        Account account = SessionValidator.getAccount(request);
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        // Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "synchronizeMaster", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        MasterDAO dao = new MasterDAO(binderId);
        Master master = dao.loadMaster();
        if (master != null && master.isPersisted()) {
            String mode = request.getParameter("mode");
            // An explicit mode parameter wins; fast=true only supplies the mode "fast" when mode
            // is absent.
            if (mode == null && "true".equals(request.getParameter("fast"))) {
                mode = "fast";
            }

            // A null return means success; any other string is sent as the error.
            String error = dao.syncMainPrimaryKeyAndRecordId(master, account, mode);
            JSONObject data = new JSONObject();
            if (error != null) {
                data.put("error", error);
            } else {
                data.put("success", "OK");
            }
            response.setContentType("application/json; charset=utf-8");
            Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            data.write(o);
            o.flush();            
            return null;
        } else {
            response.setContentType("application/json; charset=utf-8");
            Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            JSONObject data = new JSONObject();
            data.put("error", "no master or not persisted");
            data.write(o);
            o.flush();
            return null;
        }
    }
    
    /**
     * Unpersists the binder's master, optionally dropping its table, and answers with JSON whose
     * error field is empty on success.
     */
    public ActionForward unpersist(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        Account account = SessionValidator.getAccount(request);
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        // 是否删除表
        boolean dropTable = Boolean.valueOf(request.getParameter("dropTable"));
        
        //Audit 
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "unpersistMaster", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        String exception = null;
        try {
            MasterDAO dao = new MasterDAO(binderId);
            Master master = dao.loadMaster();
            // The loaded master is passed on even when it is null.
            dao.unpersistMaster(master, account, new Date(), dropTable);
            log.info(String.format("Unpersist masters of binder %d: successful", binderId));
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
        } catch (Exception e) {
            exception = e.getMessage();
            log.error("Error on persist Master for binder " + binderId, e);
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
        }
        
        JSONObject data = new JSONObject();

        if (exception != null) {
            // The failure message takes the binder id as its argument, with the raw exception text
            // alongside it.
            data.put("error", new HibikiMessageTool().get("Master.message.unpersistFailureOnBinderId", "BRD_Master", binderId));
            data.put("exception", exception);
        }
        
        else {
            data.put("error", "");
        }
        
        response.setContentType("application/json; charset=utf-8");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        data.write(o);
        o.flush();
        
       
        return null;
    }
    
    /**
     * Builds the master tree and prints its ASCII dump to standard output. It writes no response
     * body in any path and only records the audit outcome.
     */
    public ActionForward dumptree(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        MasterForm actionForm = (MasterForm)form;
        long binderId = actionForm.getBinderId();
        
        //Audit
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "dumpMasterTree", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId), "BRD");
        
        try {
            MasterDAO dao = new MasterDAO(binderId);
            Master master = dao.loadMaster();
            // With no master, the audit result is NG and nothing is printed.
            if (master == null) {
                log.info("Master not defined for binder:" + binderId);
                
                //Audit
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
                
                return null;
            }
            
            MasterTree tree = master.newMasterTree();
            final String asciiTree = tree.dumpAsciiTree();
            System.out.println(asciiTree);
            
            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, master.getMainMasterKey(), "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.OK, "BRD");
            
        } catch (Exception e) {
            log.error(String.format("Failed loading master for binder %d, abort", binderId), e);

            //Audit
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, OperationResult.NG, "BRD");
            // On failure the exception object itself is recorded as an audit value beside the NG
            // result.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
        }
        
        return null;
    }

    // 管理员功能操作
    private boolean isAdminOperation(String methodName) {
        // String.matches needs the whole name to match, so this is true only for create, delete,
        // save, importColumns, mapping, persist, unpersist and sync; list, detail, createOrDetail,
        // exportColumns and dumptree are not admin operations.
        return methodName.matches("^create|delete|save|importColumns|mapping|persist|unpersist|sync$"); 
    }
}
