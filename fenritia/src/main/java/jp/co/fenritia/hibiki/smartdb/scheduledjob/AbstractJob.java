/*
 * Base class for scheduled jobs, holding the settings every job shares: identity and key, enabled
 * flag, monitoring thresholds, mail flags, owning object and audit accounts and dates. Form input
 * enters through parseHttpParameters and is then checked by validate. That order matters because
 * parsing keeps the raw threshold text that validate inspects and clears. Stored jobs move through
 * toJson and fromJson, with the mail and threshold flags nested under "props" through getProps and
 * setProps. Subclasses supply the category, the edit and result templates and the pre-edit step.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.job.Job;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

/**
 * スケジュールされたジョブを表すクラス。 これは抽象クラスで、具体的なジョブはこのクラスを継承して実装する。
 *
 */
public abstract class AbstractJob implements Job {

    /**
     * ID
     */
    protected long id;

    /**
     * キー
     */
    protected String key;

    /**
     * 名前
     */
    protected String name;

    /**
     * Kind of job, as returned by getCategory; each constant carries a fixed int code read through
     * getCode.
     */
    public static enum Category {
        BINDER(0),
        PROCESS(1),
        SUMMARY(2);

        private final int code;

        private Category(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 有効/無効設定値
     */
    protected boolean enabled = true;

    /**
     * 説明
     */
    protected String description;

    /**
     * 閾値監視を有効化するか
     */
    protected boolean thresholdEnabled;

    /**
     * ジョブ実行の閾値
     */
    protected int executeThreshold;

    /**
     * ジョブ実行のスタート遅延閾値
     */
    protected int startDelayThreshold;

    /**
     * ジョブ実行の反応なし閾値
     */
    protected int noReactionThreshold;

    /**
     * ジョブの強制停止する閾値
     */
    protected int forceStopThreshold;

    /**
     * ジョブの所属(ex.バインダのID)
     */
    protected long ownerObjectId;

    /**
     * ジョブの実現クラス名
     */
    protected String className;

    /**
     * upd_date
     */
    protected Date updDate;

    /**
     * upd_account
     */
    protected Account updAccount;

    /**
     * reg_date
     */
    protected Date regDate;

    /**
     * reg_account
     */
    protected Account regAccount;

    /**
     * 成功メール送信フラグ
     */
    protected boolean sendSuccessMail = false;
    
    /**
     * 失敗メール送信フラグ
     */
    protected boolean sendFailMail = true;
    
    /**
     * Bundle name passed with every message created in validate and with the type-name lookup in
     * getTypeName.
     */
    public static final String ScheduledJob = "ScheduledJob";

    /**
     * リクエストのjob.*パラメータの値をプロパティにセットする
     *
     * @param request リクエスト
     */
    public void parseHttpParameters(HttpServletRequest request) {
        // id
        this.id = Long.parseLong(request.getParameter("job.id"));
        // 名前
        this.name = StringUtils.trim(request.getParameter("job.name"));
        // ジョブキー
        this.key = StringUtils.trim(request.getParameter("job.key"));
        // ジョブの説明
        this.description = StringUtils.trim(request.getParameter("job.description"));
        // 有効フラグ
        this.enabled = Boolean.parseBoolean(request.getParameter("job.enabled"));
        // owner object id
        this.ownerObjectId = Long.parseLong(request.getParameter("job.ownerObjectId"));

        // success mail
        this.sendSuccessMail = Boolean.parseBoolean(request.getParameter("job.sendSuccessMail"));
        // fail mail
        this.sendFailMail = Boolean.parseBoolean(request.getParameter("job.sendFailMail"));
        
        this.thresholdEnabled = Boolean.parseBoolean(request.getParameter("job.thresholdEnabled"));
        // With thresholds disabled, the numeric thresholds and their raw strings keep whatever
        // values they already had.
        if (this.thresholdEnabled) {
            // The int is clamped while the raw text is kept for validate. E.g. "abc" gives
            // executeThreshold 0, but executeThresholdStr "abc" later yields an invalid-threshold
            // message.
            this.executeThreshold = parseThreshold(request, "job.executeThreshold");
            executeThresholdStr = request.getParameter("job.executeThreshold");
            this.startDelayThreshold = parseThreshold(request, "job.startDelayThreshold");
            startDelayThresholdStr = request.getParameter("job.startDelayThreshold");
            this.noReactionThreshold = parseThreshold(request, "job.noReactionThreshold");
            noReactionThresholdStr = request.getParameter("job.noReactionThreshold");
        }
    }

    /**
     * 閾値をパースする。空・不正値・負数は0とする。
     *
     * @param request
     * @param name
     * @return
     */
    private int parseThreshold(HttpServletRequest request, String name) {
        int threshold = 0;
        // trimToEmpty turns a missing parameter into "", which leaves the result at 0.
        String strThreshold = StringUtils.trimToEmpty(request.getParameter(name));
        if (!StringUtils.isEmpty(strThreshold)) {
            try {
                // Text that is not an int, including values beyond int range, is swallowed here
                // and leaves 0.
                threshold = Integer.parseInt(strThreshold);
            } catch (Exception e) {

            }
        }
        // Negative input is clamped, e.g. "-5" becomes 0.
        return threshold >= 0 ? threshold : 0;
    }

    /**
     * ジョブの値の検証。
     *
     * @return 結果報
     */
    public ActionMessages validate() throws Exception {
        // Collects every problem rather than stopping at the first; an empty result means the job
        // passed.
        ActionMessages messages = new ActionMessages();
        // 名前のチェック
        if (StringUtils.isEmpty(name)) {
            messages.add("job.name", new HibikiActionMessage("ScheduledJob.job.message.name.empty", ScheduledJob));
        } else if (StringUtil.getUtf8Length(name) > 480) {
            messages.add("job.name", new HibikiActionMessage("ScheduledJob.job.message.name.tooLong", ScheduledJob));
        }
        // ジョブキーのチェック
        if (!StringUtils.isEmpty(key)) {
            try {
                // The value returned by checkKey replaces the field, so validate can change the
                // key it checks.
                key = CABHelper.checkKey(key);
            } catch (IllegalArgumentException e) {
                Throwable cause = e.getCause();
                // An IllegalArgumentException whose cause is not an ActionErrorException adds no
                // message.
                if (cause instanceof ActionErrorException) {
                    ActionErrorException aee = (ActionErrorException) cause;
                    messages.add("job.key", new HibikiActionMessage(aee.getKey(), aee.getBundle(), aee.getValues()));
                }
            }
            // The duplicate lookup runs even when checkKey rejected the key, using the key as it
            // then stands.
            AbstractJob absJob = JobDAO.loadJob(key);
            // A stored job with this key conflicts when this job is new (id 0) or is a different
            // job. E.g. while editing job 7, finding job 7 itself is not a duplicate.
            if (absJob != null && (id == 0L || id != absJob.getId())) {
                messages.add("job.key", new HibikiActionMessage("ScheduledJob.job.message.key.duplicated", ScheduledJob));
            }
        }
        // A null description is not checked; the 2000 limit uses the same UTF-8 length measure as
        // the name.
        if ((description != null) && (StringUtil.getUtf8Length(description) > 2000)) {
            // ジョブの説明
            messages.add("job.description", new HibikiActionMessage("ScheduledJob.job.message.description.tooLong", ScheduledJob));
        }
        // Each raw string is non-null only if parseHttpParameters ran with thresholds enabled and
        // the parameter was sent.
        if (thresholdEnabled) {
            if (executeThresholdStr != null) {
                if (this.checkThreshold(executeThresholdStr)) {
                    // Accepted text is cleared, so after validate a raw-string getter returns
                    // non-null only for rejected input.
                    executeThresholdStr = null;
                } else {
                    messages.add("job.executeThreshold", new HibikiActionMessage("ScheduledJob.job.message.threshold.invalid", ScheduledJob));
                }
            }
            if (startDelayThresholdStr != null) {
                if (this.checkThreshold(startDelayThresholdStr)) {
                    startDelayThresholdStr = null;
                } else {
                    messages.add("job.startDelayThreshold", new HibikiActionMessage("ScheduledJob.job.message.threshold.invalid", ScheduledJob));
                }
            }
            if (noReactionThresholdStr != null) {
                if (this.checkThreshold(noReactionThresholdStr)) {
                    noReactionThresholdStr = null;
                } else {
                    messages.add("job.noReactionThreshold", new HibikiActionMessage("ScheduledJob.job.message.threshold.invalid", ScheduledJob));
                }
            }
        }
        return messages;
    }

    /**
     * 閾値チェック
     *
     * @param thresholdStr 閾値
     * @return true: 数字または空 false 数字以外
     */
    private boolean checkThreshold(String thresholdStr) {
        // Empty text passes. Negative numbers also pass here, although parseThreshold has already
        // turned them into 0.
        if (!StringUtils.isEmpty(thresholdStr)) {
            try {
                Integer.parseInt(thresholdStr.trim());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * 個別予備情報をJSON化する。
     */
    public JSONObject getProps() {
        // Holds only the three flags. toJson nests this object under "props" and fromJson hands it
        // back to setProps, so a subclass can extend both to store more.
        JSONObject props = new JSONObject();
        props.put("thresholdEnabled", thresholdEnabled);
        props.put("sendSuccessMail", sendSuccessMail);
        props.put("sendFailMail", sendFailMail);
        return props;
    }

    /**
     * 個別予備情報プロパティセットする。
     *
     * @param props
     */
    public void setProps(JSONObject props) {
        // Each of the three keys must be present, since getBoolean has no default.
        this.thresholdEnabled = props.getBoolean("thresholdEnabled");
        
        this.sendSuccessMail = props.getBoolean("sendSuccessMail");
        this.sendFailMail = props.getBoolean("sendFailMail");
    }

    /**
     * メール受信者を取得する。
     *
     * @return
     */
    public Recipients getMailRecipients() {
        // The only recipient is the account that last updated the job.
        Recipients recipients = new Recipients();
        recipients.add(this.updAccount);
        return recipients;
    }

    /**
     * ジョブの実行ユーザを取得する。
     *
     * @return
     */
    public Account getExecutor() {
        // Jobs run as the registering account, not the last updater.
        return this.regAccount;
    }

    /**
     * ジョブを編集する画面テンプレートを取得する。
     *
     * @return
     */
    public abstract String getEditVm();

    /**
     * ジョブを編集する画面テンプレートを取得する前に実行の処理
     *
     * @throws Exception 例外
     */
    public abstract void prepareEdit() throws Exception;

    /**
     * ジョブの実行の結果を表示する画面テンプレートを取得する。
     */
    public abstract String getResultVm();

    /**
     * ジョブの補助情報を取得する。
     *
     * @return
     */
    public String getNotice() {
        // Default has no notice; subclasses may override to return one.
        return null;
    }

    /**
     * ジョブのプロパティをJSON化する
     *
     * @return
     */
    public JSONObject toJson() {
        // forceStopThreshold and className are not written. updAccount and regAccount must be set,
        // because their ids are read directly.
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        // putOpt leaves out a null key or description instead of writing a null entry.
        json.putOpt("key", this.key);
        json.putOpt("description", this.description);
        json.put("enabled", this.enabled);
        json.put("ownerObjectId", this.ownerObjectId);
        json.put("executeThreshold", this.executeThreshold);
        json.put("startDelayThreshold", this.startDelayThreshold);
        json.put("noReactionThreshold", this.noReactionThreshold);
        json.put("typeDescriptor", this.getTypeDescriptor());
        json.put("props", getProps());
        json.put("updDate", DateUtil.serializeDate(this.updDate));
        json.put("updAccount", this.updAccount.getId());
        json.put("regDate", DateUtil.serializeDate(this.regDate));
        json.put("regAccount", this.regAccount.getId());
        return json;
    }

    /**
     * Restores only identity, settings and props; the type descriptor and audit fields are not
     * read here and must be set through their setters.
     */
    public void fromJson(JSONObject json) {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        // optString yields "" for an absent entry, and trimToNull turns that back into null, so a
        // key omitted by toJson round-trips as null.
        this.key = StringUtils.trimToNull(json.optString("key"));
        // Unlike the key, an absent description comes back as "" rather than null.
        this.description = json.optString("description");
        this.enabled = json.getBoolean("enabled");
        this.ownerObjectId = json.getLong("ownerObjectId");
        this.executeThreshold = json.getInt("executeThreshold");
        this.startDelayThreshold = json.getInt("startDelayThreshold");
        this.noReactionThreshold = json.getInt("noReactionThreshold");
        setProps(json.getJSONObject("props"));
    }

    /**
     * IDを取得する
     *
     * @return
     */
    public long getId() {
        return id;
    }

    /**
     * IDを設定する。
     *
     * @param id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * キーを取得する。
     *
     * @return
     */
    public String getKey() {
        return key;
    }

    /**
     * キーを設定する。
     *
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 名前を取得する。
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 名前を設定する。
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 有効/無効フラグを取得する。
     *
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 有効/無効フラグを定義する。
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * ジョブの種類を取得する。
     *
     * @return ジョブの種類
     */
    public abstract Category getCategory();

    /**
     * 説明を取得する。
     *
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * 説明を定義する。
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * ジョブ実行の閾値を取得する。
     *
     * @return
     */
    public int getExecuteThreshold() {
        return executeThreshold;
    }

    /**
     * ジョブ実行の閾値を設定する。
     *
     * @param executeThreshold
     */
    public void setExecuteThreshold(int executeThreshold) {
        this.executeThreshold = executeThreshold;
    }

    /**
     * ジョブ実行のスタート遅延閾値を取得する。
     *
     * @return
     */
    public int getStartDelayThreshold() {
        return startDelayThreshold;
    }

    /**
     * ジョブ実行のスタート遅延閾値を設定する。
     *
     * @param startDelayThreshold
     */
    public void setStartDelayThreshold(int startDelayThreshold) {
        this.startDelayThreshold = startDelayThreshold;
    }

    /**
     * ジョブ実行の反応なし閾値を取得する。
     *
     * @return
     */
    public int getNoReactionThreshold() {
        return noReactionThreshold;
    }

    /**
     * ジョブ実行の反応なし閾値を設定する。
     *
     * @param noReactionThreshold
     */
    public void setNoReactionThreshold(int noReactionThreshold) {
        this.noReactionThreshold = noReactionThreshold;
    }

    /**
     * ジョブの強制停止閾値を取得する。
     *
     * @return 強制停止閾値
     */
    public int getForceStopThreshold() {
        // forceStopThreshold is changed only through setForceStopThreshold; the form parser and
        // the JSON methods leave it alone.
        return forceStopThreshold;
    }

    /**
     * ジョブの強制停止閾値を設定する。
     *
     * @param forceStopThreshold 強制停止閾値
     */
    public void setForceStopThreshold(int forceStopThreshold) {
        this.forceStopThreshold = forceStopThreshold;
    }

    /**
     * ジョブの所属(ex.バインダのID)を取得する。
     *
     * @return
     */
    public long getOwnerObjectId() {
        return ownerObjectId;
    }

    /**
     * ジョブの所属(ex.バインダのID)を設定する。
     *
     * @param ownerObjectId
     */
    public void setOwnerObjectId(long ownerObjectId) {
        this.ownerObjectId = ownerObjectId;
    }

    /**
     * 更新日を取得する。
     *
     * @return
     */
    public Date getUpdDate() {
        return updDate;
    }

    /**
     * 更新日を定義する。
     *
     * @param updDate
     */
    public void setUpdDate(String updDate) {
        this.updDate = DateUtil.parseDateString(updDate);
    }

    /**
     * 更新日を定義する。
     *
     * @param updDate
     */
    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    /**
     * 更新ユーザを取得する。
     *
     * @return
     */
    public Account getUpdAccount() {
        return updAccount;
    }

    /**
     * 更新ユーザを定義する。
     *
     * @param updAccount
     */
    public void setUpdAccount(int updAccount) {
        // If the lookup throws, the exception is rethrown unchecked and the previous account
        // stays in place.
        try {
            this.updAccount = Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(updAccount);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 更新ユーザを定義する。
     *
     * @param updAccount
     */
    public void setUpdAccount(Account updAccount) {
        this.updAccount = updAccount;
    }

    /**
     * 登録日を取得する。
     *
     * @return
     */
    public Date getRegDate() {
        return regDate;
    }

    /**
     * 登録日を定義する。
     *
     * @param regDate
     */
    public void setRegDate(String regDate) {
        this.regDate = DateUtil.parseDateString(regDate);
    }

    /**
     * 登録日を定義する。
     *
     * @param regDate
     */
    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    /**
     * 登録ユーザを取得する。
     *
     * @return
     */
    public Account getRegAccount() {
        return regAccount;
    }

    /**
     * 登録ユーザを定義する。
     *
     * @param regAccount
     */
    public void setRegAccount(int regAccount) {
        try {
            // If the lookup throws, the exception is rethrown unchecked and the previous account
            // stays in place.
            this.regAccount = Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(regAccount);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 登録ユーザを定義する。
     *
     * @param regAccount
     */
    public void setRegAccount(Account regAccount) {
        this.regAccount = regAccount;
    }

    /**
     * 成功メール送信フラグを取得する
     */
    public boolean isSendSuccessMail() {
        return sendSuccessMail;
    }

    /**
     * 失敗メール送信フラグを取得する
     */
    public boolean isSendFailMail() {
        return sendFailMail;
    }

    public void setSendSuccessMail(boolean sendSuccessMail) {
        this.sendSuccessMail = sendSuccessMail;
    }

    public void setSendFailMail(boolean sendFailMail) {
        this.sendFailMail = sendFailMail;
    }

    @Override
    public String toString() {
        // E.g. a subclass FooJob with id 12 and name "Daily" prints as "[FooJob#12]Daily".
        return String.format("[%s#%d]%s", this.getTypeDescriptor(), this.id, this.name);
    }

    /**
     * ジョブの型記述子(クラスの単純名)を取得する。
     * @return
     */
    public final String getTypeDescriptor() {
        // Uses the simple class name, so subclasses in different packages with the same simple
        // name share a descriptor and a type-name message.
        return this.getClass().getSimpleName();
    }

    /**
     * ジョブの種類名を取得する。
     * @return
     */
    public final String getTypeName() {
        // Looks up the message key "ScheduledJob.job.type." plus the simple class name in the
        // ScheduledJob bundle.
        return new HibikiMessageTool().get("ScheduledJob.job.type." + getTypeDescriptor(), ScheduledJob);
    }

    public boolean isThresholdEnabled() {
        return thresholdEnabled;
    }

    public void setThresholdEnabled(boolean thresholdEnabled) {
        this.thresholdEnabled = thresholdEnabled;
    }

    /** 以下の３つのプロパティ、画面入力値をそのまま保持する */
    private String executeThresholdStr = null;

    private String startDelayThresholdStr = null;

    private String noReactionThresholdStr = null;

    /**
     * These getters return the raw threshold text kept by parseHttpParameters, or null if none was
     * kept or validate accepted it.
     */
    public String getExecuteThresholdStr() {
        return executeThresholdStr;
    }

    public String getStartDelayThresholdStr() {
        return startDelayThresholdStr;
    }

    public String getNoReactionThresholdStr() {
        return noReactionThresholdStr;
    }

}
