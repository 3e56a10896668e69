package jp.co.fenritia.hibiki.smartdb.api;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartdbRole;

public interface APIBinder extends APIMatryoshka {
    /**
     * バインダーがキャビネットか否か判定
     * @return             キャビネットならtrue
     * @throws Exception   空っぽ例外
     */
    boolean isCabinet() throws Exception;
    
    /**
     * バインダーキー取得
     * @return             バインダーキー
     */
    String getBinderKey();
    
    /**
     * バインダーキー設定
     * @param binderKey    バインダーキー
     */
    void setBinderKey(String binderKey);
    
    /**
     * 公開開始日時を取得
     * @return                         公開開始日時
     * @throws Exception               空っぽ例外
     */
    Date getOpenDate() throws Exception;
    
    /**
     * 公開開始日時を設定
     * @param openDate                 公開開始日時
     * @throws Exception               空っぽ例外
     */
    void setOpenDate(Date openDate) throws Exception;
    
    /**
     * 閉鎖日時を取得
     * @return                         閉鎖日時
     * @throws Exception               空っぽ例外
     */
    Date getCloseDate() throws Exception;
    
    /**
     * 閉鎖日時を設定
     * @param closeDate                閉鎖日時
     * @throws Exception               空っぽ例外
     */
    void setCloseDate(Date closeDate) throws Exception;
    
    /**
     * バインダーのフォーム編集者の一覧を取得
     * @return                         フォーム編集者リスト
     */
    List<Account> getFormDesignerList();
    
    /**
     * バインダーのフォーム編集者を設定
     * @param formDesigners            フォーム編集者リスト
     */
    void setFormDesignerList(List<Account> formDesigners);
    
    /**
     * バインダーのドキュメント管理者の一覧を取得
     * @return                         ドキュメント管理者リスト
     */
    List<Account> getDocumentManagerList();
    
    /**
     * Set the list of accounts additionally allowed to view documents.
     * @param accounts List of accounts.
     */
    void setDocumentExtraViewableAccountList(List<Account> accounts);
    
    /**
     * Get the list of accounts additionally allowed to view documents.
     * @return                         List of accounts.
     */
    List<Account> getDocumentExtraViewableAccountList();
    
    /**
     * Set the list of accounts additionally allowed to create documents.
     * @param accounts List of accounts.
     */
    void setDocumentExtraCreatableAccountList(List<Account> accounts);
    
    /**
     * Get the list of accounts additionally allowed to create documents.
     * @return                         List of accounts.
     */
    List<Account> getDocumentExtraCreatableAccountList();
    
    /**
     * バインダーのドキュメント管理者を設定
     * @param documentManagers         ドキュメント管理者リスト
     */
    void setDocumentManagerList(List<Account> documentManagers);
    
    /**
     * バインダーに設定したプロパティをMapとして出力
     * @return                         プロパティの一覧を連想配列に変換
     * @throws Exception               空っぽ例外
     */
    Map<String, String> getProperties() throws Exception;
    
    /**
     * バインダーのプロパティをキーから呼び出す
     * @param key                      プロパティキー
     * @return                         プロパティ
     * @throws Exception               空っぽ例外
     */
    String getProperty(String key) throws Exception;
    
    // ユーザフォーム周りのAPI
    /**
     * バインダーに設定されているフォームを出力
     * @return                         ユーザーフォーム情報
     * @throws Exception               空っぽ例外
     */
    APIFormDefn getForm() throws Exception;
    
    /**
     * ドキュメント作成可能ロールの一覧を取得
     * @return                         ドキュメント作成権ロール一覧
     */
    List<SmartdbRole> getDocumentCreatableRoles();
    
    /**
     * ドキュメント作成可能ロールを設定
     * @param roles                    ドキュメント作成権ロール一覧
     */
    void setDocumentCreatableRoles(List<SmartdbRole> roles);
    
    /**
     * ドキュメント閲覧可能ロールの一覧を取得
     * @return                         ドキュメント閲覧権ロール一覧
     */
    List<SmartdbRole> getDocumentViewableRoles();
    
    /**
     * ドキュメント閲覧可能ロールを設定
     * @param roles                    ドキュメント閲覧権ロール一覧
     */
    void setDocumentViewableRoles(List<SmartdbRole> roles);
    
    /**
     * 閲覧可能なロールを持つユーザーを示す項目のIDリストの取得
     * @return                         ユーザー項目ID一覧
     */
    List<Integer> getDocumentViewableAccountItemIds();
    
    /**
     * 閲覧可能なロールを持つユーザーを示す項目のIDリストを設定
     * @param itemIds                  ユーザー項目ID一覧
     */
    void setDocumentViewableAccountItemIds(List<Integer> itemIds);
    
    /**
     * ドキュメント編集可能ロールの一覧を取得
     * @return                         ドキュメント編集権ロール一覧
     */
    List<SmartdbRole> getDocumentEditableRoles();
    
    /**
     * ドキュメント編集可能ロールを設定
     * @param roles                    ドキュメント編集権ロール一覧
     */
    void setDocumentEditableRoles(List<SmartdbRole> roles);
    
    /**
     * 編集可能なロールを持つユーザーを示す項目のIDリストの取得
     * @return                         ユーザー項目ID一覧
     */
    List<Integer> getDocumentEditableAccountItemIds();
    
    /**
     * 編集可能なロールを持つユーザーを示す項目のIDリストを設定
     * @param itemIds                  ユーザー項目ID一覧
     */
    void setDocumentEditableAccountItemIds(List<Integer> itemIds);
    
    /**
     * ドキュメント削除可能ロールの一覧を取得
     * @return                         ドキュメント削除権ロール一覧
     */
    List<SmartdbRole> getDocumentDeletableRoles();
    
    /**
     * ドキュメント削除可能ロールを設定
     * @param roles                    ドキュメント削除権ロール一覧
     */
    void setDocumentDeletableRoles(List<SmartdbRole> roles);
    
    /**
     * 削除可能なロールを持つユーザーを示す項目のIDリストの取得
     * @return                         ユーザー項目ID一覧
     */
    List<Integer> getDocumentDeletableAccountItemIds();
    
    /**
     * 削除可能なロールを持つユーザーを示す項目のIDリストを設定
     * @param itemIds                  ユーザー項目ID一覧
     */
    void setDocumentDeletableAccountItemIds(List<Integer> itemIds);
    
    /**
     * ドキュメント一括処理可能ロールの一覧を取得
     * @return                         ドキュメント一括処理権ロール一覧
     */
    List<SmartdbRole> getDocumentBulkOperatableRoles();
    
    /**
     * ドキュメント一括処理可能ロールを設定
     * @param roles                    ドキュメント一括処理権ロール一覧
     */
    void setDocumentBulkOperatableRoles(List<SmartdbRole> roles);
    
    /**
     * バインダーにユーザーフォームを設定
     * @param form                     ユーザーフォーム情報
     * @throws Exception               空っぽ例外
     */
    void saveForm(APIFormDefn form) throws Exception;
    
    /**
     * バインダーのデータディレクトリを出力
     * @return                         ディレクトリ
     */
    File getDirectory();
}
