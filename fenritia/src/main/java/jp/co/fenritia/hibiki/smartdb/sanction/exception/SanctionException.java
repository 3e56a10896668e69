/*
 * Checked exception for approval and route settings that carries an error number, an object type,
 * an operation type and optional detail data, and turns them into a localized screen message.
 * getMsgToView joins three parts, all read from the BRD_Sanction resources for the request locale.
 * The first is the error text from getErrorMsg. The second is an object-type string. That string
 * is passed as the argument of an operation-type string, and the result is passed into a trailing
 * "operation stopped" text. The setters must run before getMsgToView, because ERR_OTHER_USED reads
 * otherUsedParam and the two copy errors read detailObjs.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.exception;

import java.util.Locale;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.util.MessageResources;
import org.seasar.framework.util.StringUtil;

/**
 * 原議・ルート設定に関する例外
 */
public class SanctionException extends Exception {
    /*
     * 例外種別
     */
    public static final int ERR_DB = -1;

    public static final int ERR_VALID_CHECK = -2;

    /**
     * ERR_UNKNOW is the starting errno and has no case in getErrorMsg, so it falls through to the
     * default unknown-error key.
     */
    public static final int ERR_UNKNOW = -3;

    public static final int ERR_INSUTE_ACCOUNT = -4;

    public static final int ERR_CONFIG_FILE = -5;

    public static final int ERR_OTHER_SAVED = -6;

    public static final int ERR_OTHER_USED = -7;

    public static final int ERR_ROUTE_GENLIMIT = -8;

    public static final int ERR_NO_LEVELS = -9;
    
    public static final int ERR_NO_SOAP = -10;
    
    public static final int ERR_PROCESS_COPY = -11;
    
    public static final int ERR_PROCESS_TEMPLATE_NOSANCTIONROUTE = -12;

    public static final int ERR_DELEGATION_COPY = -13;

    public static final int ERR_FILE_CREATE = -14;

    public static final int ERR_SEND_MAIL = -15;

    public static final int ERR_FILE_TEMPLATEFILE = -16;
    
    
    /**
     * 処理種別
     */
    public static final int OPER_TYPE_NONE = 0;

    /**
     * Operation codes 1 to 11 each map to one message key in getOperationTypeResourceString;
     * OPER_TYPE_NONE (0), the default, maps to none, so no operation text is produced.
     */
    public static final int OPER_TYPE_NEW = 1;

    public static final int OPER_TYPE_DEL = 2;

    public static final int OPER_TYPE_GETTING = 3;

    public static final int OPER_TYPE_SETTING = 4;

    public static final int OPER_TYPE_SAVE = 5;

    public static final int OPER_TYPE_MODIFY = 6;
    
    public static final int OPER_TYPE_EXPAND = 7;
    
    public static final int OPER_TYPE_GENCOPY = 8;
    
    public static final int OPER_TYPE_SIMULATION = 9;
    
    public static final int OPER_TYPE_IMPORT = 10;
    
    public static final int OPER_TYPE_SENDMAIL = 11;
    /**
     * オブジェクト種別
     */
    public static final String OBJ_TYPE_SANCTION = "sanction";

    /**
     * These strings are matched with equals in getObjectTypeResourceString; a value not listed
     * there yields no object text and therefore no operation text either.
     */
    public static final String OBJ_TYPE_ROUTE = "route";

    public static final String OBJ_TYPE_ROUTE_STATUS = "routestatic";

    public static final String OBJ_TYPE_LEVEL = "level";

    public static final String OBJ_TYPE_CONFIRM = "confirm";

    public static final String OBJ_TYPE_CATEGORY = "category";

    public static final String OBJ_TYPE_ROUTE_BRANCH = "branch";

    public static final String OBJ_TYPE_ROUTE_STEP = "step";

    public static final String OBJ_TYPE_ROUTE_PROCESS = "process";

    public static final String OBJ_TYPE_GENERATION = "generation";

    public static final String OBJ_TYPE_STARTGROUP = "startgroup";

    public static final String OBJ_TYPE_ISEGROUPTREE = "isegrouptree";

    /**
     * Stored as "principal" but resolved through the SanctionRoute.title.roletypeleader key.
     */
    public static final String OBJ_TYPE_SUPERIOR = "principal";

    public static final String OBJ_TYPE_DELEGATION_CONFIRM = "delegationconfirm";

    public static final String OBJ_TYPE_DELEG_BASIC_INFO = "delegbasicinfo";

    public static final String OBJ_TYPE_DELEGATION = "delegation";
    
    public static final String OBJ_TYPE_TEMPLATE = "template";
    

    /**
     * シリアライズID
     */
    private static final long serialVersionUID = 1L;


    /**
     * 例外番号
     */
    private int errno = ERR_UNKNOW;

    /**
     * オブジェクト種別
     */
    private String objType = "";

    /**
     * 処理種別
     */
    private int operType = OPER_TYPE_NONE;

    /**
     * 処理種別を補足する対象オブジェクト
     */
    private Object[] detailObjs = null;

    /**
     * 原議拒否用パラメータ
     */
    private OtherUsedParam otherUsedParam = null;
    
    /**
     * 内部例外のラップ
     *  @param errno 例外番号
     *  @param cause 内部例外
     */
    public SanctionException(int errno, Throwable cause) {
        // Keeps the cause for the stack trace; only errno, not the cause, decides the message
        // text.
        super(cause);
        this.errno = errno;
    }

    /**
     * 内部例外のラップ
     * @param cause 内部例外
     */
    public SanctionException(Throwable cause) {
        // errno stays ERR_UNKNOW, so getMsgToView shows the unknown-error text.
        super(cause);
    }

    /**
     * コンストラクタ
     * @param errno 例外番号
     */
    public SanctionException(int errno) {
        // No cause is attached; errno alone picks the error key.
        this.errno = errno;
    }

    /**
     * 例外番号を取得します。
     * @return int 例外番号
     */
    public int getErrNo() {
        return errno;
    }

    /**
     * 例外番号を設定します。
     * @param errno 例外番号
     */
    public void setErrNo(int errno) {
        // Changing errno after construction changes which key getErrorMsg resolves and whether the
        // stop text is appended.
        this.errno = errno;
    }

    /**
     * 処理種別を設定します。
     */
    public void setOperationType(int operType) {
        this.operType = operType;
    }

    /**
     * オブジェクト種別を設定します。
     */
    public void setObjectType(String objType) {
        // objType must not be null, because getObjectTypeResourceString calls equals on it.
        this.objType = objType;
    }

    /**
     * オブジェクト情報を設定します。（画面表示に対応するオブジェクトの情報を入れる。）
     */
    public void setDetailObjs(Object[] detailObjs) {
        // Read only when errno is ERR_PROCESS_COPY or ERR_DELEGATION_COPY, and then each element
        // must be non-null for toString.
        this.detailObjs = detailObjs;
    }

    /**
     * メッセージを取得する
     * @return　メッセージ（String）
     */
    public String getMsgToView() {
        String msg = null;
        String obj = null;
        String oper = "";
        // The lookup runs twice, once for the null test and once for the value; a null result
        // becomes "" so later concatenation never prints "null".
        obj = getObjectTypeResourceString() == null ? ""
                : getObjectTypeResourceString();
        //オブジェクト種別の文字列を取得できた場合のみ、処理種別の文字列を取得する。
        if (!StringUtil.isEmpty(obj)) {
            oper = getOperationTypeResourceString(obj) == null ? ""
                    : getOperationTypeResourceString(obj);
        }
        // The error text comes first and the stop text is appended after it with no separator.
        msg = getErrorMsg();
        //他で使用中の場合以外は、処理中断メッセージを付加する。
        String stop = "";
        // An in-use refusal is not treated as an interrupted operation, so only ERR_OTHER_USED
        // omits the stop text.
        if (ERR_OTHER_USED != errno) {
            MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
            Locale locale = SessionValidator.getRequestLocale();
            // The operation string becomes the argument; for example objType route with operType
            // DEL passes the delete text, which itself has the route text inserted into it.
            stop = resources.getMessage(locale, "Error.message.SanctionRoute.operationstop", oper);
        }

        return msg + stop;
    }

    /**
     * オブジェクト種別に対応する日本語文字列を取得します。
     * @return String オブジェクト種別に対応する日本語文字列
     */
    private String getObjectTypeResourceString() {
        // msgId stays null only in the final else branch, which returns before any lookup.
        String msgId = null;
        //オブジェクト種別によって、取得できるメッセージが異なる。
        if (objType.equals(OBJ_TYPE_SANCTION)) {
            msgId = "";
        } else if (objType.equals(OBJ_TYPE_ROUTE)) {
            msgId = "Message.object.type.route";
        } else if (objType.equals(OBJ_TYPE_ROUTE_STATUS)) {
            msgId = "Message.object.type.route.status";
        } else if (objType.equals(OBJ_TYPE_LEVEL)) {
            // OBJ_TYPE_LEVEL resolves through the sanction key rather than a level-specific one.
            msgId = "Message.object.type.sanction";
        } else if (objType.equals(OBJ_TYPE_CONFIRM)) {
            msgId = "Message.object.type.confirm";
        } else if (objType.equals(OBJ_TYPE_CATEGORY)) {
            msgId = "Message.object.type.category";
        } else if (objType.equals(OBJ_TYPE_ROUTE_BRANCH)) {
            msgId = "Message.object.type.route.branch";
        } else if (objType.equals(OBJ_TYPE_ROUTE_STEP)) {
            msgId = "Message.object.type.step";
        } else if (objType.equals(OBJ_TYPE_ROUTE_PROCESS)) {
            msgId = "Message.object.type.process";
        } else if (objType.equals(OBJ_TYPE_GENERATION)) {
            msgId = "Message.object.type.generation";
        } else if (objType.equals(OBJ_TYPE_STARTGROUP)) {
            msgId = "Message.object.type.startGroup";
        } else if (objType.equals(OBJ_TYPE_ISEGROUPTREE)) {
            msgId = "Message.object.type.insuiteGroupTree";
        } else if (objType.equals(OBJ_TYPE_SUPERIOR)) {
            msgId = "SanctionRoute.title.roletypeleader";
        } else if (objType.equals(OBJ_TYPE_DELEGATION_CONFIRM)) {
            msgId = "Sanction.Delegation.Confirm";
        } else if (objType.equals(OBJ_TYPE_TEMPLATE)) {
            msgId = "Sanction.Process.Template";
        } else if (objType.equals(OBJ_TYPE_DELEG_BASIC_INFO)) {
            msgId = "Sanction.Delegation.delegbasicinfo";
        } else if (objType.equals(OBJ_TYPE_DELEGATION)) {
            msgId = "Sanction.Delegation";
        } else {
            // Unmatched types return null rather than a key, which getMsgToView turns into "".
            return null;
        }

        // A resource tool is created on every call; the locale comes from the current request
        // through SessionValidator.
        MessageResources resources = new HibikiMessageTool()
                .getMessageResources("BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();

        return resources.getMessage(locale, msgId);
    }

    /**
     * 操作種別と操作対象に対応する日本語文字列を取得します。
     * @param param 操作対象に対応する日本語文字列
     * @return String 操作種別と操作対象に対応する日本語文字列
     */
    private String getOperationTypeResourceString(String param) {
        String msgId = null;

        // Switching on operType picks the key, and param, the object string, is passed as the
        // message argument.
        switch (operType) {
        case OPER_TYPE_NEW:
            msgId = "Message.operation.type.new";
            break;
        case OPER_TYPE_DEL:
            msgId = "Message.operation.type.delete";
            break;
        case OPER_TYPE_GETTING:
            msgId = "Message.operation.type.getting";
            break;
        case OPER_TYPE_SETTING:
            msgId = "Message.operation.type.setting";
            break;
        case OPER_TYPE_SAVE:
            msgId = "Message.operation.type.save";
            break;
        case OPER_TYPE_MODIFY:
            msgId = "Message.operation.type.modify";
            break;
        case OPER_TYPE_EXPAND:
            msgId = "Message.operation.type.expand";
            break;
        case OPER_TYPE_GENCOPY:
            msgId = "Message.operation.type.copy";
            break;
        case OPER_TYPE_SIMULATION:
            msgId = "Message.operation.type.Simulation";
            break;
        case OPER_TYPE_IMPORT:
            msgId = "Message.operation.type.import";
            break;
        case OPER_TYPE_SENDMAIL:
            msgId = "Message.operation.type.sendmail";
            break;
        default:
            // Covers OPER_TYPE_NONE and any unlisted value, leaving the operation text empty.
            return null;
        }

        MessageResources resources = new HibikiMessageTool()
                .getMessageResources("BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();

        return resources.getMessage(locale, msgId, param);
    }

    /**
     * 例外種別に対応する文字列を取得します。
     * @return String 例外種別に対応する文字列
     */
    private String getErrorMsg() {
        String msgId = null;
        // Every error constant except ERR_UNKNOW has its own key; ERR_UNKNOW and any unlisted
        // number use the default key.
        switch (errno) {
        case ERR_DB:
            msgId = "Error.message.SanctionRoute.db";
            break;
        case ERR_VALID_CHECK:
            msgId = "Error.message.SanctionRoute.validcheck";
            break;
        case ERR_INSUTE_ACCOUNT:
            msgId = "Error.message.SanctionRoute.iseaccount";
            break;
        case ERR_CONFIG_FILE:
            msgId = "Error.message.SanctionRoute.configfile";
            break;
        case ERR_OTHER_SAVED:
            msgId = "Error.message.SanctionRoute.othersaved";
            break;
        case ERR_OTHER_USED:
            msgId = "Error.message.SanctionRoute.otherused";
            break;
        case ERR_ROUTE_GENLIMIT:
            msgId = "Error.message.SanctionRoute.generationlimit";
            break;
        case ERR_NO_LEVELS:
            msgId = "Error.message.SanctionRoute.nolevels";
            break;
        case ERR_NO_SOAP:
            msgId = "Error.message.SanctionRoute.soap";
            break;
        case ERR_PROCESS_COPY:
            msgId = "Error.message.SanctionRoute.processcopy";
            break;
        case ERR_PROCESS_TEMPLATE_NOSANCTIONROUTE:
            msgId = "Error.message.process.template.import.noSanctionRoute";
            break;
        case ERR_DELEGATION_COPY:
            msgId = "Error.message.SanctionRoute.delegationcopy";
            break;
        case ERR_FILE_CREATE:
            msgId = "Error.message.SanctionRoute.filecreate";
            break;
        case ERR_SEND_MAIL:
            msgId = "Error.message.SanctionRoute.mailsend";
            break;
        case ERR_FILE_TEMPLATEFILE:
            msgId = "Error.message.SanctionRoute.templatefile";
            break;
        default:
            msgId = "Error.message.SanctionRoute.unknow";
            break;
        }

        MessageResources resources = new HibikiMessageTool()
                .getMessageResources("BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();

        // The in-use message takes four arguments built from otherUsedParam, so that object and
        // its name arrays must be set before this runs.
        if (ERR_OTHER_USED == errno) {
            Object[] params = new Object[4];
            //パラメータに詳細オブジェクト種別を設定する。
            String beUsedObjNameStr = "";
            // Joins the refusing names with commas and no trailing comma; for example {"A","B"}
            // becomes "A,B".
            for (Object objName : otherUsedParam.getBeUsedObjName()) {
                if (beUsedObjNameStr.length() > 0) {
                    beUsedObjNameStr += "," + objName.toString();
                } else {
                    beUsedObjNameStr = objName.toString();
                }
            }
            params[0] = beUsedObjNameStr;
            // useObjType is not shown as it stands; it is itself used as a message key and
            // resolved to display text.
            params[1] = resources.getMessage(locale, otherUsedParam.getUseObjType());
            String detailStr = "";
            Object[] detailObjsName = otherUsedParam.getBeUsedDetailObjsName();
            // At most three detail names are listed; for example {"a","b","c","d"} gives "a,b,c"
            // and then "..." is added, giving "a,b,c...".
            if (detailObjsName.length > 3) {
                for (int i = 0; i < 3; i++) {
                    detailStr += detailObjsName[i].toString() + ",";
                    // The value is rewritten on each pass, and only the third pass leaves the
                    // final text, with its trailing comma replaced by "...".
                    params[2] = detailStr.substring(0, detailStr.length() - 1) + "...";
                }
            } else {
                for (int i = 0; i < detailObjsName.length; i++) {
                    detailStr += detailObjsName[i].toString() + ",";
                }
                // Drops the trailing comma; for example {"a","b"} builds "a,b," and this yields
                // "a,b".
                params[2] = detailStr.substring(0, detailStr.length() - 1) ;
            }
            // Like useObjType, beUsedObjType is a message key resolved to display text before it
            // is inserted.
            params[3] = resources.getMessage(locale, otherUsedParam.getBeUsedObjType());
            return resources.getMessage(locale, msgId, params);
        }

        //詳細オブジェクト種別によってメッセージのフォーマットを指定する。
        if (ERR_PROCESS_COPY == errno || ERR_DELEGATION_COPY == errno) {
            //コピーする場合は対象オブジェクト名の一覧をメッセージに埋め込む
            String detailStr = "";
            // Each copied object becomes a line break plus the name in 「」 brackets; for example
            // {"X","Y"} builds "</br>「X」</br>「Y」".
            for (int i = 0; i < this.detailObjs.length; i++) {
                detailStr += "</br>「" + this.detailObjs[i].toString() + "」";
            }
            // A closing line break is added, so the example becomes "</br>「X」</br>「Y」</br>" before
            // it goes in as the only argument.
            detailStr += "</br>";

            return resources.getMessage(locale, msgId, detailStr);
        }else if(ERR_PROCESS_COPY == errno){
            String detailStr = "";
            for (int i = 0; i < this.detailObjs.length; i++) {
                detailStr += "</br>「" + this.detailObjs[i].toString() + "」";
            }
            detailStr += "</br>";
            return resources.getMessage(locale, msgId, detailStr);
        }else{
            // All other errors use a fixed text with no arguments.
            return resources.getMessage(locale, msgId);
        }
    }

    /**
     * 原議使用中・未使用原議ルート用パラメータ
     * @return　原議使用中・未使用原議ルート用パラメータ
     */
    public OtherUsedParam getOtherUsedParam() {
        // Returns the same object that was set, or null if setOtherUsedParam was never called.
        return otherUsedParam;
    }

    /**
     * 原議使用中・未使用原議ルート用パラメータ をセット
     * @param otherUsedParam 原議使用中・未使用原議ルート用パラメータ
     */
    public void setOtherUsedParam(OtherUsedParam otherUsedParam) {
        // Must be set, with non-null name arrays, before getMsgToView is called for
        // ERR_OTHER_USED.
        this.otherUsedParam = otherUsedParam;
    }
}
