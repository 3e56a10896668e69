/*
 * Holds the state every item control definition shares: its id, its available, deleted and edited
 * flags, its definition file name, an AND/OR filter condition with filter ids, and who registered
 * and last updated it. The two dates are kept as strings made by DateUtil and are parsed back into
 * Date on each read. A registrant id of 0 together with no registration date marks a definition
 * kept only in the session. Instances compare by id with the larger id first.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.io.Serializable;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * テンプレート部品制御定義のデータ構造.
 *<br>
 * フィールドデータを保持する。
 */
public abstract class AbstractItemControlData implements ItemControlData, Comparable<AbstractItemControlData>, Serializable {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;

    /** 制御定義のID. */
    protected int id;

    /** 条件指定がAND。ID定義のため変更禁止。 */
    public static final int COND_AND = 0;

    /** 条件指定がOR。ID定義のため変更禁止。 */
    public static final int COND_OR = 1;

    /** 有効・無効を表す。 */
    private boolean available = true;

    /** 定義が格納されたファイル名。 有効なファイル名でない場合、nullとする。 */
    private String definitionFileName = null;

    /** 削除フラグ。 */
    private boolean deleted = false;

    /** 編集状態を表す。 */
    private boolean edited = false;

    /** 条件指定。 */
    private int filterCondition = COND_AND;

    /** フィルタID一覧 */
    private int[] filterIds;

    /** 登録ユーザID */
    private int regAccountId = 0;

    /** 登録日 */
    private String regDate = null;

    /** 最終更新ユーザID */
    private int updAccountId = 0;

    /** 最終更新日 */
    private String updDate = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAvailable(final boolean available) {
        this.available = available;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefinitionFileName() {
        return definitionFileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefinitionFileName(final String definitionFileName) {
        this.definitionFileName = definitionFileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEdited() {
        return edited;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEdited(final boolean edited) {
        this.edited = edited;
    }

    /**
     * 条件指定。
     *
     * @return 条件指定
     */
    public int getFilterCondition() {
        return filterCondition;
    }

    /**
     * 条件指定。
     *
     * @param filterCondition 条件指定
     */
    public void setFilterCondition(final int filterCondition) {
        // Stored unchecked, so any value other than COND_AND (0) or COND_OR (1) passes through as
        // it is.
        this.filterCondition = filterCondition;
    }

    /**
     * フィルタID一覧。
     *
     * @return フィルタID一覧
     */
    public int[] getFilterIds() {
        // Returns the stored array itself, not a copy, so changing its elements changes this
        // definition; it is null until setFilterIds is called.
        return filterIds;
    }

    /**
     * フィルタID一覧。
     *
     * @param filterIds フィルタID一覧
     */
    public void setFilterIds(final int[] filterIds) {
        // Keeps the caller's array by reference, so later changes to that array show through
        // getFilterIds.
        this.filterIds = filterIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRegAccountId() {
        return regAccountId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRegAccountId(final int regAccountId) {
        this.regAccountId = regAccountId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getRegDate() {
        // Parsed from the stored string on each call rather than held as a Date.
        Date regDate = DateUtil.parseDateString(this.regDate);
        return regDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRegDate(final Date regDate) {
        // Stores DateUtil's string form; whether that string is null is what isTempSaveInSession
        // tests.
        this.regDate = DateUtil.serializeDate(regDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUpdAccountId() {
        return updAccountId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUpdAccountId(final int updAccountId) {
        this.updAccountId = updAccountId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getUpdDate() {
        Date updDate = DateUtil.parseDateString(this.updDate);
        return updDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUpdDate(final Date updDate) {
        this.updDate = DateUtil.serializeDate(updDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTempSaveInSession() {
        boolean result = false;
        // Both must be unset. regAccountId 0 with regDate null gives true; regAccountId 12, or a
        // stored date with id 0, gives false.
        if ((regAccountId == 0) && (regDate == null)) {
            // 登録ユーザIDと登録日が設定されていない場合、セッションに保持している
            result = true;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Account getRegAccount() {
        try {
            // Looks the registrant up through the application's account manager by regAccountId.
            return Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(this.regAccountId);
        } catch (Exception e) {
            // Any exception from the lookup is swallowed and reported as null, so callers must
            // handle a null account.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final AbstractItemControlData abstractItemControlData) {
        // Compares the other id with this one, which reverses natural order. With this.id 3 and
        // the other's id 5 the result is positive, so 3 sorts after 5 and sorted lists run from
        // the highest id down.
        int sort = Integer.valueOf(abstractItemControlData.getId())
                .compareTo(this.id);
        return sort;
    }
}
