/*
 * Stores, checks and runs one server-side JavaScript hook for one binder and one hook type. load
 * and save move four values between this object and an XML file under the cabinet's hooks
 * directory: the enabled flag, the script source, the update date and the updating account. save
 * writes a temporary file first and keeps a timestamped backup of the old one. validate and
 * execute both wrap the source in the fixed prelude from getEnhancedSource. execute runs the
 * wrapped script in a SandboxedRhino whose scope setGlobalObjects fills, then maps the script's
 * return value to a ReturnType, falling back to DECLINED.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.impl.SandboxedRhino;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Server Side Javascript
 * 
 */
public class SimpleDocumentActionHookPoint {

    /**
     * Constant names are used verbatim in the definition file name, the lock name, the hook key in
     * logs and the message keys of getTitle and getDesc, so renaming one orphans its saved script
     * and messages.
     */
    public enum HookType {
        server_defaultData, server_beforeInsert, server_afterInsert, server_beforeUpdate, server_afterUpdate, 
        server_beforeView, server_loadData, server_beforeReuse, server_refreshData, server_beforeConfirmDelete, 
        server_beforeDelete, server_afterDelete
    }

    /**
     * Each definition pairs a script global name with the Java type a supplied object must be an
     * instance of; getRequiredGlobalObjects picks which apply to a hook type, and setGlobalObjects
     * checks supplied objects against them by key.
     */
    private static final GlobalObjectDefinition GlobalObjectDefinition_api = new GlobalObjectDefinition("api",
            SmartdbAPI.class);
    private static final GlobalObjectDefinition GlobalObjectDefinition_doc = new GlobalObjectDefinition("doc",
            APIDocument.class);
    private static final GlobalObjectDefinition GlobalObjectDefinition_newDoc = new GlobalObjectDefinition(
            "newDoc", APIDocument.class);
    private static final GlobalObjectDefinition GlobalObjectDefinition_reuseDoc = new GlobalObjectDefinition(
            "reuseDoc", APIDocument.class);
    private static final GlobalObjectDefinition GlobalObjectDefinition_oldDoc = new GlobalObjectDefinition(
            "oldDoc", APIDocument.class);
    private static final GlobalObjectDefinition GlobalObjectDefinition_log = new GlobalObjectDefinition("log",
            Log.class);
    /**
     * Names of the helper functions that the prelude in getEnhancedSource defines, reported
     * through getRequiredGlobalMethods.
     */
    private static final GlobalMethodDefinition GlobalMethodDefinition_getParam = new GlobalMethodDefinition(
            "getParam");
    private static final GlobalMethodDefinition GlobalMethodDefinition_getParams = new GlobalMethodDefinition(
            "getParams");
    private static final GlobalMethodDefinition GlobalMethodDefinition_addDirectErrorMessageForDisplay = new GlobalMethodDefinition(
            "addDirectErrorMessageForDisplay");

    private static final String ELM_HOOK_POINT = "hookPoint";
    private static final String ELM_ENABLED = "enabled";
    private static final String ELM_SOURCE = "source";
    private static final String ELM_UPD_DATE = "updDate";
    private static final String ELM_UPD_ACCOUNT = "updAccountId";

    private Binder binder;
    private SmartdbAPI api;

    /**
     * Starts false with a null source until load finds a file, so a hook that has no definition
     * file does not run.
     */
    private boolean enabled;
    private HookType hookType;
    private String source;
    private Date updDate;
    private Account updAccount;
    private static final Log log = LogFactory.getLog(SimpleDocumentActionHookPoint.class);

    public SimpleDocumentActionHookPoint(Binder binder, HookType hookType) {
        this(binder, hookType, null);
    }

    /**
     * api may stay null while a hook is only edited and saved, but execute throws if it is null
     * when an enabled hook with source runs.
     */
    public SimpleDocumentActionHookPoint(Binder binder, HookType hookType, SmartdbAPI api) {
        this.binder = binder;
        this.hookType = hookType;
        this.api = api;
        // Checked after assignment; a null hook type would break every file path, lock name and
        // message key built from it.
        if (hookType == null) {
            throw new RuntimeException("HookType should not be null.");
        }
    }

    /**
     * Reads <data dir>/<cabinet base dir>/hooks/<hookType>.xml; when that file is absent no field
     * changes.
     */
    public void load() throws Exception {
        String defFilePath = getDefinitionFileDirectory() + hookType + ".xml";
        File f = new File(defFilePath);
        if (f.exists()) {
            Document dom = XmlTools.parse(defFilePath, true);
            this.fromDom(dom);
        }
    }

    public void save() throws Exception {

        // Only an enabled hook must compile, so a disabled one can be saved with unfinished
        // source.
        if (enabled) {
            ActionErrorException err = validate();
            if (err != null) {
                throw err;
            }
        }

        // The lock name combines hook type and binder id, so saves of the same hook run one at a
        // time while other hooks or binders proceed; unlock sits in finally so a failed write does
        // not leave the lock held.
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
                .getLock("saveSimpleDocumentActionHookPoint-" + hookType + "-" + binder.getId());
        try {
            lock.lock();
            String directory = getDefinitionFileDirectory();
            String defFilePath = directory + hookType + ".xml";
            FileUtil.mkdirs(defFilePath);

            // テンポラリに出力
            Document dom = this.toDom();
            FileOutputStream ostream = new FileOutputStream(defFilePath + ".tmp");
            try {
                XmlTools.marshalize(ostream, dom);
            } finally {
                ostream.close();
            }

            // 旧ファイルのバックアップを取る
            String bakFilePath = directory + "bak/" + hookType + "." + System.currentTimeMillis() + ".xml";
            // Every save over an existing file adds a new backup under bak/, named with the
            // current millisecond time; no backups are removed here.
            FileUtil.mkdirs(bakFilePath);
            File f = new File(defFilePath);
            if (f.exists()) {
                FileUtil.copyFile(defFilePath, bakFilePath);
                // The old file is only deleted after its backup copy has been made.
                f.delete();
            }

            // テンポラリからコピー
            FileUtil.copyFile(defFilePath + ".tmp", defFilePath);
            // Once its content has been copied into place, the temporary file is deleted.
            new File(defFilePath + ".tmp").delete();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ends with a slash so callers append the file name directly; binder.getSmartCabinet() may
     * throw BinderException, which load and save pass on.
     */
    private String getDefinitionFileDirectory() throws BinderException {
        return Application.getHibikiApplication().getDataDirectory() + "/"
                + binder.getSmartCabinet().getBaseDirectory() + "/hooks/";
    }

    /**
     * Writes enabled as true or false text, the trimmed source inside a CDATA section so
     * characters such as < and & need no escaping, updDate through DateUtil, and the account id as
     * text. updAccount must be set before save, because its id is read here.
     */
    private Document toDom() throws ParserConfigurationException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();

        Element root = dom.createElement(ELM_HOOK_POINT);

        Element eleEnabled = dom.createElement(ELM_ENABLED);
        eleEnabled.setTextContent(String.valueOf(this.enabled));
        root.appendChild(eleEnabled);

        Element eleSource = dom.createElement(ELM_SOURCE);
        CDATASection cdata = dom.createCDATASection(StringUtils.trimToEmpty(this.source));
        eleSource.appendChild(cdata);
        root.appendChild(eleSource);

        Element eleUpdDate = dom.createElement(ELM_UPD_DATE);
        eleUpdDate.setTextContent(DateUtil.serializeDate(this.updDate));
        root.appendChild(eleUpdDate);

        Element eleUpdAccountId = dom.createElement(ELM_UPD_ACCOUNT);
        eleUpdAccountId.setTextContent(String.valueOf(this.updAccount.getId()));
        root.appendChild(eleUpdAccountId);

        dom.appendChild(root);

        return dom;
    }

    /**
     * Reads only direct element children of the root and ignores unknown names, so a missing
     * element leaves its field unchanged. An account id that cannot be resolved is only logged,
     * and the previous updAccount is kept.
     */
    private void fromDom(Document dom) {
        Element root = dom.getDocumentElement();
        NodeList elements = root.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                switch (nodeName) {
                    case ELM_ENABLED:
                        this.enabled = XmlTools.getBooleanValue(node, false);
                        break;
                    case ELM_SOURCE:
                        this.source = XmlTools.getTextContent(node);
                        break;
                    case ELM_UPD_DATE:
                        this.updDate = XmlTools.getDateValue(node);
                        break;
                    case ELM_UPD_ACCOUNT:
                        int updAccountId = XmlTools.getIntValue(node);
                        try {
                            this.updAccount = Application.getHibikiApplication().getAccountManager()
                                    .getAccountInstance(updAccountId);
                        } catch (Exception e) {
                            log.warn(e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns null when the source is empty or compiles, otherwise an error carrying the message
     * key, the bundle and the cause text. Any occurrence of getClass, even inside a comment or
     * string, is rejected before compiling. Compiling the enhanced source instead of the raw text
     * checks the script inside the same wrapper that execute runs, so a top-level return is
     * accepted.
     */
    public ActionErrorException validate() {
        if (!StringUtils.isEmpty(source)) {
            // Context.enter binds a Rhino context to this thread; the matching Context.exit in
            // finally releases it on every path.
            Context cx = Context.enter();
            try {
                if (source.contains("getClass")) {
                    throw new Exception("Cannot access Java classes by 'getClass'.");
                }
                cx.initStandardObjects();
                cx.compileString(getEnhancedSource(), null, 0, null);
            } catch (Exception e) {
                return new ActionErrorException("DocumentControl.message.compileError", "DocumentControl",
                        e.getMessage());
            } finally {
                Context.exit();
            }
        }
        return null;
    }

    /**
     * Returns DECLINED without running anything when the hook is disabled or has no source. When
     * the script runs, an evaluation error, a null result or text that is not a ReturnType name
     * also yields DECLINED, so only a recognised return value changes the outcome. Missing or
     * wrongly typed required objects throw from setGlobalObjects instead.
     */
    public ReturnType execute(Map<String, Object> objects) {
        if (this.enabled && !StringUtils.isEmpty(source)) {
            if (this.api == null) {
                throw new RuntimeException("Api should not be null when to execute " + getHookKey());
            }

            SandboxedRhino rhino = new SandboxedRhino();

            // グローバルオブジェクトを追加
            this.setGlobalObjects(rhino, objects);

            // システム設定値取得
            Configuration defaults = Application.getHibikiApplication().getSystemDefault();

            // Java クラスの使用許可
            String[] packages = StringUtils.split(
                    defaults.defaultString("hibiki.brd.documentControl.serverJs.packages", ""), ',');
            // The list comes from the system defaults, split on commas; an empty setting splits to
            // an empty array and setEnabledJavaClasses is not called. Entries equal to * after
            // trimming become null, so "java.util,*" is passed as {"java.util", null}.
            if (packages != null && packages.length > 0) {
                for (int i = 0; i < packages.length; i++) {
                    if ("*".equals(StringUtils.trim(packages[i]))) {
                        packages[i] = null; // ワイルドカード
                    }
                }
                rhino.setEnabledJavaClasses(packages);
            }

            // 最大命令数
            rhino.setInstructionCountLimit(
                    defaults.defaultInt("hibiki.brd.documentControl.serverJs.instructionLimit", 1000000));

            // 実行
            Object result = null;
            // The value is that of the wrapping function call built in getEnhancedSource, that is,
            // whatever the user source returns. Errors during evaluation are logged and treated as
            // DECLINED.
            try {
                result = rhino.evaluateString(getEnhancedSource(), "");
            } catch (Exception e) {
                log.error("Unknown error occurred when to execute " + getHookKey(), e);
                return ReturnType.DECLINED;
            }

            if (result != null) {

                try {
                    // A script ending with return ReturnType.OK yields the string 'OK', which
                    // valueOf maps to the constant of that name; any other text makes valueOf
                    // throw and falls through to DECLINED.
                    ReturnType ret = ReturnType.valueOf(result.toString());
                    log.debug(getHookKey() + " is executed with ReturnType " + ret);
                    return ret;
                } catch (Exception e) {
                    log.warn(getHookKey() + " is executed with invalid ReturnType " + result
                            + ".Use ReturnType.DECLINED as default.");
                }

            } else {
                log.warn(getHookKey() + " is executed without ReturnType..Use ReturnType.DECLINED as default.");
            }

        }

        return ReturnType.DECLINED;
    }

    /*
     * 渡されたオブジェクトと api, log, ErrorHandler をスコープに追加
     */
    private void setGlobalObjects(SandboxedRhino rhino, Map<String, Object> objects) {
        // A fresh map is built for each call, so the removals below do not affect later runs; api
        // and log are dropped because this object supplies them, not the caller.
        Map<String, GlobalObjectDefinition> requiredObjects = this.getRequiredGlobalObjectsMap();
        requiredObjects.remove(GlobalObjectDefinition_api.key); // remove api
        requiredObjects.remove(GlobalObjectDefinition_log.key); // remove log
        // Every supplied entry is put in the scope, required or not; a required key must map to a
        // non-null instance of its declared type, and is then removed from the map.
        for (String key : objects.keySet()) {
            Object obj = objects.get(key);
            if (requiredObjects.containsKey(key)) {
                GlobalObjectDefinition def = requiredObjects.get(key);
                if ((obj == null || !def.type.isInstance(obj))) {
                    throw new RuntimeException("Invalid global object " + key + "=" + obj + ". " + this.getHookKey());
                } else {
                    requiredObjects.remove(key);
                }
            }
            rhino.addObjectToScope(key, obj);
        }
        // set remained api, log object
        rhino.addObjectToScope(GlobalObjectDefinition_api.key, api);
        rhino.addObjectToScope(GlobalObjectDefinition_log.key, log);

        // check remained objects
        if (!requiredObjects.isEmpty()) {
            throw new RuntimeException("Some required global object were not provided. " + this.getHookKey());
        }

        // Bound under the name that the prelude's addDirectErrorMessageForDisplay function calls.
        rhino.addObjectToScope("ErrorHandler", new ErrorHandler(this.api));
    }

    /**
     * Exposed to scripts as the ErrorHandler global; messages collect in the api context under the
     * key errors.
     */
    public class ErrorHandler {
        /**
         * SmartdbAPI
         */
        private SmartdbAPI sdbApi;

        /**
         * constractor
         * 
         * @param sdbApi SmartdbAPI
         */
        public ErrorHandler(SmartdbAPI sdbApi) {
            this.sdbApi = sdbApi;
        }

        /**
         * エラーメッセージを表す文字列を画面表示用エラーリストに追加する
         * 
         * @param message エラーメッセージ文字列
         */
        public void addDirectErrorMessageForDisplay(String message) {
            // The list is created and stored on first use, so later messages in the same api
            // context are appended to it; each is wrapped with key Message.asit in bundle BRD,
            // with the text as its only argument.
            @SuppressWarnings("unchecked")
            List<DocumentActionHookPoints.ErrorForDisplay> errors = (List<DocumentActionHookPoints.ErrorForDisplay>) sdbApi.getContext("errors");
            if (errors == null) {
                errors = new ArrayList<DocumentActionHookPoints.ErrorForDisplay>();
                sdbApi.setContext("errors", errors);
            }
            errors.add(new DocumentActionHookPoints.ErrorForDisplay("Message.asit", "BRD", new String[] {message}));
        }
    }

    /**
     * api and log come first for every hook type. After them come newDoc and reuseDoc for
     * server_beforeReuse, doc and oldDoc for the two update hooks, and doc alone for all others.
     */
    public List<GlobalObjectDefinition> getRequiredGlobalObjects() {
        List<GlobalObjectDefinition> list = Lists.newArrayList();
        list.add(GlobalObjectDefinition_api);
        list.add(GlobalObjectDefinition_log);

        // add doc, newDoc, reuseDoc and oldDoc
        GlobalObjectDefinition[] defs = null;
        switch (this.hookType) {
            case server_beforeReuse:
                defs = new GlobalObjectDefinition[] {GlobalObjectDefinition_newDoc, GlobalObjectDefinition_reuseDoc};
                break;
            case server_beforeUpdate:
            case server_afterUpdate:
                defs = new GlobalObjectDefinition[] {GlobalObjectDefinition_doc, GlobalObjectDefinition_oldDoc};
                break;
            default:
                defs = new GlobalObjectDefinition[] {GlobalObjectDefinition_doc};
                break;
        }
        for (GlobalObjectDefinition def : defs) {
            list.add(def);
        }
        return list;
    }

    /**
     * Keyed by definition key; a new map is returned on each call, so callers may remove entries
     * from it.
     */
    private Map<String, GlobalObjectDefinition> getRequiredGlobalObjectsMap() {
        Map<String, GlobalObjectDefinition> map = Maps.newHashMap();
        for (GlobalObjectDefinition obj : this.getRequiredGlobalObjects()) {
            map.put(obj.key, obj);
        }

        return map;
    }

    /**
     * Matches the functions that the prelude in getEnhancedSource defines.
     */
    public List<GlobalMethodDefinition> getRequiredGlobalMethods() {
        List<GlobalMethodDefinition> list = Lists.newArrayList();
        list.add(GlobalMethodDefinition_getParam);
        list.add(GlobalMethodDefinition_getParams);
        list.add(GlobalMethodDefinition_addDirectErrorMessageForDisplay);
        return list;
    }

    /**
     * The prelude defines a ReturnType object whose values are the plain strings execute passes to
     * ReturnType.valueOf. It also defines getParam, getParams and addDirectErrorMessageForDisplay,
     * which use the api and ErrorHandler globals. The user source is wrapped in an immediately
     * called function, so a top-level return works and its value becomes the script result. The
     * source begins after 17 lines of prelude, which shifts the line numbers in compile and
     * runtime errors.
     */
    private String getEnhancedSource() {
        StringBuilder builder = new StringBuilder();

        // ReturnType
        builder.append("  var ReturnType = {                                               \n");
        builder.append("      DECLINED : 'DECLINED',                                       \n");
        builder.append("      OK : 'OK',                                                   \n");
        builder.append("      ERROR : 'ERROR',                                             \n");
        builder.append("      ESCAPE : 'ESCAPE',                                           \n");
        builder.append("      EXCEPTION : 'EXCEPTION'                                      \n");
        builder.append("  };                                                               \n");

        // getParam
        builder.append("  function getParam(name) {                                        \n");
        // Reads request from the api context, so getParam and getParams work only where that
        // context holds a request entry.
        builder.append("      return api.getContext('request').getParameter(name);         \n");
        builder.append("  }                                                                \n");

        // getParams
        builder.append("  function getParams(name) {                                       \n");
        builder.append("      return api.getContext('request').getParameterValues(name);   \n");
        builder.append("  }                                                                \n");

        // addDirectErrorMessageForDisplay
        builder.append("  function addDirectErrorMessageForDisplay(message) {              \n");
        builder.append("      ErrorHandler.addDirectErrorMessageForDisplay(message);       \n");
        builder.append("  }                                                                \n");

        // source
        builder.append("\n");
        builder.append("(function(){");
        // The newlines around the source stop a trailing line comment in it from swallowing the
        // closing })();.
        builder.append("\n" + this.source + "\n");
        builder.append("})();");
        return builder.toString();
    }

    /**
     * The message key is built from the hook type and resolved in the DocumentControl bundle for
     * the current request's locale.
     */
    public String getTitle() {
        return new HibikiMessageTool(SessionValidator.getRequestLocale()).get(
                "DocumentControl.hookpoint.title." + this.hookType, "DocumentControl");
    }

    public String getDesc() {
        return new HibikiMessageTool(SessionValidator.getRequestLocale())
                .get("DocumentControl.hookpoint.desc." + this.hookType, "DocumentControl");
    }

    /**
     * Used in log and exception messages, in the form server_beforeUpdate[<binder id>].
     */
    private String getHookKey() {
        return this.hookType + "[" + binder.getId() + "]";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HookType getHookType() {
        return hookType;
    }

    /**
     * Trimmed and never null, so an unset source reads as an empty string.
     */
    public String getSource() {
        return StringUtils.trimToEmpty(source);
    }

    /**
     * Removes every literal <script> and </script> tag, case-sensitively, before storing; source
     * must not be null.
     */
    public void setSource(String source) {
        String[] regexs = {"<script>", "</script>"};
        for (String regex : regexs) {
            source = source.replaceAll(regex, "");
        }
        this.source = source;
    }

    public Date getUpdDate() {
        return updDate;
    }

    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    public Account getUpdAccount() {
        return updAccount;
    }

    public void setUpdAccount(Account updAccount) {
        this.updAccount = updAccount;
    }

    /**
     * Counts line terminators plus one: null or empty gives 1, and "a\nb\n" gives 3 because the
     * trailing newline opens an empty last line.
     */
    public int getSourceRowCount() throws IOException {
        if (this.source == null) {
            return 1;
        } else {
            LineNumberReader reader = new LineNumberReader(new StringReader(source));
            reader.skip(Long.MAX_VALUE);
            return reader.getLineNumber() + 1;
        }
    }

}
