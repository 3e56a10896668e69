/*
 * Holds one approval level's settings (key, level ID, sort order, title, type and a
 * comma-separated string of designated account IDs) and checks them before use. The designated IDs
 * are kept as a raw string and are only turned into Account objects on demand, through the account
 * manager of this object's generation, so the text given to setSpecAccount must be in the format
 * getSpecAccountList parses. isValid adds range, length and type rules to the base class check.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 階層情報クラス
 */
public class SanctionLevel extends SanctionData implements Serializable {


    /**
     * デフォルトシリアルID
     */
    private static final long serialVersionUID = 4388989197705580292L;

    /**
     * キーID
     */
    private long keyId = 0L;

    /**
     * 階層ID
     */
    private long levelId = 0L;

    /**
     * ソート順
     */
    private int sort = 0;

    /**
     * 階層タイトル
     */
    private String levelTitle = null;

    /**
     * タイプ
     */
    private int type = 0;

    /**
     * 指定ユーザアカウント
     */
    private String specAccount = null;



    /**
     * キーID取得
     * @return キーID
     */
    public long getKeyId() {
        return keyId;
    }


    /**
     * キーID設定
     * @param keyId
     */
    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }


    /**
     * 階層ID取得
     * @return 階層ID
     */
    public long getLevelId() {
        return levelId;
    }


    /**
     * 階層ID設定
     * @param levelId 階層ID
     */
    public void setLevelId(long levelId) {
        this.levelId = levelId;
    }

    /**
     * ソート順取得
     * @return ソート順
     */
    public int getSort() {
        return sort;
    }

    /**
     * ソート順設定
     * @param sort ソート順
     */
    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * 階層タイトル取得
     * @return 階層タイトル
     */
    public String getLevelTitle() {
        return levelTitle;
    }

    /**
     * 階層タイトル設定
     * @param levelTitle 階層タイトル
     */
    public void setLevelTitle(String levelTitle) {
        // The title goes through StringUtil.wtrim before it is stored, so isValid checks the
        // stored result rather than the raw input.
        this.levelTitle = StringUtil.wtrim(levelTitle);
    }

    /**
     * ユーザーアカウントリスト取得
     * @return ユーザーアカウントリスト
     * @throws SanctionException
     */
    public AccountList getSpecAccountList() throws SanctionException {
        AccountList al = createAccountList();
        // A null string gives an empty list rather than an error.
        if (specAccount != null) {
            try {
                // Example: "12,34" becomes accounts 12 and 34; a token that is not an integer,
                // such as the empty one in "12,,34", makes Integer.parseInt throw and the whole
                // call fails.
                String[] splitStr = specAccount.split(",");
                AccountManager manager = Sanction.getAccountManager(getGenerationId());

                for (String id : splitStr) {
                    Account account = manager.getAccountInstance(Integer.parseInt(id));
                    al.add(account);
                }

            } catch(Exception e) {
                // Any failure in the manager lookup, the parse or the add is wrapped in a
                // SanctionException with code -4, so callers never get a partial list.
                throw new SanctionException(-4, e);
            }

        }

        return al;
    }

    /**
     * ユーザーアカウント取得
     * @return ユーザーアカウント
     */
    public String getSpecAccount() {
        return specAccount;
    }

    /**
     * ユーザーアカウント設定
     * @param specAccount ユーザーアカウント
     */
    public void setSpecAccount(String specAccount) {
        this.specAccount = specAccount;
    }

    /**
     * タイプ取得
     * @return タイプ
     */
    public int getType() {
        return type;
    }

    /**
     * タイプ設定
     * @param type タイプ
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean isValid() {
        /* null チェック */
        if (!super.isValid()) {
            return false;
        }

        /* 1 <= levelId <= 9999999999 */
        if (getUpdateFlg() != 1 && ((levelId < 1) || (levelId > 9999999999L))) {
            return false;
        }

        /* 1 <= sort <= 999 */
        if ((sort < 1) || (sort > 999)) {
            return false;
        }

        /* 文字長チェック：UTF-8（１文字 ＝ ３バイト）
         * levelTitle == null または 1文字以上300バイト以内でないならfalse */
        if (levelTitle == null) {
            return false;
        } else {
            // The limit is in UTF-8 bytes, not characters: 100 three-byte characters give 300 and
            // pass, 101 give 303 and fail.
            int len = StringUtil.getUtf8Length(levelTitle);
            if (len == 0 || len > 300) {
                return false;
            }
        }

        if (type != 1 && type != 0) {
            return false;
        }

        // Only type 1 needs designated accounts, and only null is rejected; the string's content
        // is not parsed here.
        if (type == 1) {
            if (specAccount == null) {
                return false;
            }
        }

        return true;
    }

}
