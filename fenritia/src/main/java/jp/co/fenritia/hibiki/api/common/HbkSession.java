/*
 * Wraps one servlet request's platform session for API callers. The session is looked up lazily by
 * checkLoggedIn() or checkLoggedInForMobile() and then cached. Every accessor below reads that
 * cached session, so one of the check methods must succeed first. Extended account attributes are
 * loaded once per type and kept in the session itself.
 */
package jp.co.fenritia.hibiki.api.common;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.insuite.common.exception.NoSessionException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** セッション */
public abstract class HbkSession {

    /** LOGGER */
    private static Log log = LogFactory.getLog(HbkSession.class);

    /** session */
    private Session session = null;

    /** request */
    private HttpServletRequest request = null;

    /**
     * コンストラクタ
     * @param request サーブレットリクエスト
     */
    protected HbkSession(HttpServletRequest request) {
        // Only the request is kept here; the session stays null until a check method resolves it.
        this.request = request;
    }

    /**
     * セッションをチェックします。<br>
     */
    public void checkLoggedIn() throws NoSessionException {
        // Once a session is found, later checks reuse it without another lookup.
        if (session == null) {
            session = SessionValidator.getSession(this.request);
        }
        if (session == null) {
            try {
                // 検証に失敗した場合は警告ログのみ出力する
                session = SessionValidator.verifySession(this.request);
            } catch (Exception e) {
                log.warn(e);
            }
        }
        if (session == null) {
            // The browser check starts linked authentication before it fails; the mobile variant
            // below skips both this and the verify fallback.
            SessionValidator.startLiaison(this.request); // 連携認証を開始する。
            throw new NoSessionException();
        }
    }

    /**
     * 連携認証を開始せずにセッションをチェックします。<br>
     */
    public void checkLoggedInForMobile() throws NoSessionException {
        if (session == null) {
            session = SessionValidator.getSession(this.request);
        }
        if (session == null) {
            throw new NoSessionException();
        }
    }

    /**
     * セッションからログインユーザIDを取得する。<br>
     * @return ログインユーザID
     */
    public int getLoggedInUserId() {
        // Requires that a prior check has set the session.
        return session.getOwner();
    }

    /**
     * ログインユーザ情報を取得します。<br>
     * @return アカウント情報
     */
    public Account getLoggedInUser() {
        return HbkAccountCache.getCache().getAccount(getLoggedInUserId());
    }

    /**
     * アカウントテーブルの拡張属性カラム値を取得するためのenum定数です。
     */
    public enum UserExtAttrColumn {
        /** infoカラムの1列目 */
        INFO01,
        
        /** infoカラムの2列目 */
        INFO02,
        
        /** infoカラムの3列目 */
        INFO03,
        
        /** infoカラムの4列目 */
        INFO04,
        
        /** infoカラムの5列目 */
        INFO05,
        
        /** infoカラムの6列目 */
        INFO06,
        
        /** infoカラムの7列目 */
        INFO07,
        
        /** infoカラムの8列目 */
        INFO08,
        
        /** infoカラムの9列目 */
        INFO09,
        
        /** infoカラムの10列目 */
        INFO10,

        /** profカラムの1列目 */
        PROF01,
        
        /** profカラムの2列目 */
        PROF02,
        
        /** profカラムの3列目 */
        PROF03,
        
        /** profカラムの4列目 */
        PROF04,
        
        /** profカラムの5列目 */
        PROF05,
        
        /** profカラムの6列目 */
        PROF06,
        
        /** profカラムの7列目 */
        PROF07,
        
        /** profカラムの8列目 */
        PROF08,
        
        /** profカラムの9列目 */
        PROF09,
        
        /** profカラムの10列目 */
        PROF10,
    };

    /**
     * ログインユーザのアカウントテーブルの拡張属性カラム値を取得します。<br>
     * @param column アカウントテーブルカラム
     * @return カラムの値
     */
    public String getLoggedinUserExtAttrValue(UserExtAttrColumn column) {
        // The first four characters of the constant name, INFO or PROF, must match an
        // Account.ExtType constant for valueOf to succeed.
        String extTypeStr = column.toString().substring(0, 4);
        Account.ExtType extType = Account.ExtType.valueOf(extTypeStr);
        // The cache key includes the concrete subclass name and the type, so INFO and PROF arrays
        // are cached separately.
        String key = this.getClass().getName() + ".getLoggedinUserExtAttrValue." + extTypeStr;
        String[] attributes = this.getArrayAttribute(key, String.class);

        if (attributes == null) {
            Account user = this.getLoggedInUser();
            attributes = user.getExtAttributes(extType);
            // The whole array for that type is stored in the session, so later calls for any
            // column of that type skip the account lookup.
            this.setAttribute(key, attributes);
        }

        String numStr = column.toString().substring(4);
        int num = Integer.valueOf(numStr);
        // The suffix is used directly as the index; for example, INFO03 gives "03", then 3, and
        // reads attributes[3].
        return attributes[num];
    }

    /**
     * セッションに属性を持たせます。<br>
     * @param name 属性名
     * @param obj 属性値
     */
    public void setAttribute(String name, Object obj) {
        session.setAttribute(name, obj);
    }

    /**
     * セッションから属性を取得します。<br>
     * @param name 属性名
     * @return 属性値
     */
    public Object getAttribute(String name) {
        try {
            return session.getAttribute(name);
        } catch (Exception e) {
            // Exceptions from the session are rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * セッションから属性を取得します。<br>
     * 可能な限りこちらを使用してください。<br>
     * @param name 属性名
     * @param clazz 属性値の型
     * @return 属性値
     */
    public <T> T getAttribute(String name, Class<T> clazz) {
        // clazz only guides type inference; the unchecked cast does not check it, so a wrong type
        // fails with ClassCastException where the caller assigns the result.
        return (T) getAttribute(name);
    }

    /**
     * セッションから属性を取得します。<br>
     * セッションに格納された配列を取得する場合には本メソッドを使用してください。<br>
     * 一般的にはgetAttribute(String, Class)が使用されるべきです。<br>
     * @param <T> 要素の型
     * @param name 属性名
     * @param clazz 属性値の型
     * @return 属性値
     */
    public <T> T[] getArrayAttribute(String name, Class<T> clazz) {
        // Same unchecked cast for arrays; a stored non-array value fails at the caller's use of
        // the result.
        return (T[]) getAttribute(name);
    }

    /**
     * セッションの属性を削除します。<br>
     * @param name 属性名
     */
    public void removeAttribute(String name) {
        try {
            session.removeAttribute(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ログインユーザの言語を取得します。<br>
     * @return 言語
     */
    public Locale getLocale() {
        // Like the other accessors, this needs a session set by a prior successful check.
        return session.getLocale();
    }

    /**
     * CSRFのトークンを取得します。<br>
     * @return CSRFのトークン
     */
    public String getCSRFToken() {
        return session.getCSRFToken();
    }

}
