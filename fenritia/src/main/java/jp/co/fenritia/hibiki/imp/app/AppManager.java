package jp.co.fenritia.hibiki.imp.app;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.insuite.common.account.Account;

import org.apache.struts.action.ActionMessages;

/**
 * IMPアプリマネージャ
 */
public interface AppManager {
    /** 
     * IMPアプリの表示用に使用するモード名
     */
    public static final String VIEW_MODE = "view";

    /**
     * IMPアプリの編集用に使用するモード名
     */
    public static final String EDIT_MODE = "edit";
    
    /**
     * IMPアプリのリスト表示用に使用するモード名
     */
    public static final String LIST_MODE = "list";
    
    /**
     * IMPアプリ定義ファイル名
     */
    public static final String APP_DEFINITION_FILENAME = "app.xml";

    /**
     * 画像データファイル名
     */
    public static final String APP_IMAGE_FILENAME = "image.dat";

    /**
     * 画像データキー 
     */
    public static final String APP_IMAGE_KEY = "image";

    /**
     * リッチテキストファイル名
     */
    public static final String RICHTEXT_FILENAME = "manual.txt";

    /**
     * IMP管理者権限
     */
    public static final int IMP_ROLE_APP_ADMIN = 1;
    
    /**
     * IMP利用者権限
     */
    public static final int IMP_ROLE_APP_USER = 2;

    /**
     * IMPアプリを取得します。
     * ＊読み込み権限があるかの判断はこのメソッド実行前に行なってください。
     * @param  appId  読み込むIMPアプリのID
     * @return IMPアプリ
     */
    public App load(int appId) throws Exception;
    
    /**
     * IMPアプリを取得します。
     * ＊読み込み権限があるかの判断はこのメソッド実行前に行なってください。
     * @param  appId          読み込むIMPアプリのID
     * @param  includeDeleted 削除したIMPアプリも含める場合はtrue
     * @return IMPアプリ
     */
    public App load(int appId, boolean includeDeleted) throws Exception;

    /**
     * IMPアプリ定義を読み込みます。
     * ＊読み込み権限があるかの判断はこのメソッド実行前に行なってください。
     * @param  appId 読み込むIMPアプリのID
     * @return IMPアプリ定義
     */
    public AppDefinition loadDefinition(int appId) throws Exception;

    /**
     * IMPアプリ定義を読み込みます。
     * ＊読み込み権限があるかの判断はこのメソッド実行前に行なってください。
     * @param  appId           読み込むIMPアプリのID
     * @param  includeDeleted  削除したIMPアプリも含める場合はtrue
     * @return IMPアプリ定義
     */
    public AppDefinition loadDefinition(int appId, Boolean includeDeleted) throws Exception;

    /**
     * IMPアプリ定義を保存します。
     * @param  def     保存するIMPアプリ定義
     * @param  owner   IMPアプリのオーナー
     * @param  errors  エラーメッセージ
     */
    public void saveDefinition(AppDefinition def, Account owner, ActionMessages errors) throws SQLException, IOException, InterruptedException, ParserConfigurationException;

    /**
     * IMPアプリを削除します。
     * @param  def     削除するIMPアプリ定義
     * @param  owner   IMPアプリのオーナー
     */
    public void deleteDefinition(AppDefinition def, Account owner, ActionMessages errors) throws SQLException;
    
    /**
     * IMPアプリを削除から復元します。
     * @param def
     * @param owner
     * @param errors
     * @throws SQLException
     */
    public void undeleteDefinition(AppDefinition def, Account owner, ActionMessages errors) throws SQLException;

    /**
     * IMPアプリ定義を読み込んだ後に処理を行います。
     * ここではIMPアプリ定義に格納されている各バインダーIDからバインダーのインスタンスを作成する処理を行います。
     * @param  def       IMPアプリ定義
     * @param  imageRoot IMPアプリの画像が格納されているディレクトリルート
     */
    public void postLoadDefinition(AppDefinition def, String imageRoot);

    /**
     * IMPアプリ定義の同等性をチェックします。<br>
     * @param def1 IMPアプリ定義1
     * @param def2 IMPアプリ定義2
     * @return 同等の場合true
     */
    public boolean isEqualDefinition(AppDefinition def1, AppDefinition def2);

    /**
     * IMPアプリ定義のバリデーションを行います。
     * @param  definition IMPアプリ定義
     * @param  messages   失敗の場合に格納されるメッセージ
     * @return 成功の場合true
     */
    public boolean validateDefinition(AppDefinition definition, ActionMessages messages);
    
    
    /**
     * コメント検証
     * @param title コメントの件名
     * @param body コメント本文
     * @param errors エラーメッセージ
     * @return true=OK
     */
    public boolean checkCommentValidation(String title,
            String parentEmail, String body, ActionMessages errors);
    
    /**
     * コメントを保存します
     * @param comment コメント
     * @param appId アプリID
     * @param accountId アカウントID
     * @param date 日時
     * @throws SQLException 例外
     */
    public void saveComment(Comment comment, int appId, int accountId, Date date) throws SQLException;

    /**
     * アプリに対するコメントを削除する
     * @param appId
     * @param commentIndex
     * @param accountId
     * @throws SQLException
     */
    public void removeComment(int appId, int commentIndex, int accountId) throws SQLException;
    
    /**
     * 対象のアプリに対するコメントを取得する
     * 
     * @param appId
     *            アプリID
     * @return コメントリスト
     */
    public List<Comment> getComments(int appId) throws SQLException;
    
    /**
     * アクセス権限チェッカーを作成します。
     * @param definition IMPアプリ定義
     * @param account    アカウント
     * @return アクセス権限チェッカー
     */
    public AppAuthorityChecker createAppAuthorityChecker(AppDefinition definition, Account account);

    /**
     * アクセス権限チェッカーを作成します。
     * @param account アカウント
     * @return アクセス権限チェッカー
     */
    public AppAuthorityChecker createAppAuthorityChecker(Account account);
    
    /**
     * アプリのベースフォルダのパスを取得する。
     * 
     * @param appId
     *            アプリID
     * @return パス
     */
    public String getBaseDirectory(int appId);
}
