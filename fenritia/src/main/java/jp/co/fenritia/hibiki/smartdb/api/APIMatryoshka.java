package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartBinder;

/**
 * Shared base of APIBinder and APICabinet: name, owner, visibility, viewer and admin lists, and
 * description. setParentId takes the destination cabinet's ID. getDbid declares Exception, while
 * most other members here do not, so callers reading the ID must handle it.
 */
public interface APIMatryoshka extends SmartBinder {
    /**
     * バインダーを移動
     * @param parentId                 移動先キャビネットID
     */
    void setParentId(long parentId);
    
    /**
     * バインダー名を変更
     * @param name                     変更後の新しい名前
     */
    void setName(String name);
    
    /**
     * 所有者の設定
     * @param owner                    所有者
     * @throws Exception               空っぽ例外
     */
    void setOwner(Account owner) throws Exception;

    /**
     * バインダーのIDを取得
     * @return                         バインダーID
     * @throws Exception               空っぽ例外
     */
    long getDbid() throws Exception;

    /**
     * バインダーのフリガナ名を出力
     * @return                         フリガナ名
     */
    String getPhoneticName();

    /**
     * バインダーのフリガナ名を設定
     * @param phoneticName             フリガナ名
     */
    void setPhoneticName(String phoneticName);
    
    /**
     * バインダーの公開非公開の確認
     * @return                         バインダーが公開ならtrue、バインダーが非公開ならfalse
     */
    boolean isPublic();
    
    /**
     * バインダーの公開情報を設定
     * @param isPublic                 バインダーを公開するならtrue
     */
    void setPublic(boolean isPublic);

    /**
     * バインダーの閲覧権者一覧を取得
     * @return                         閲覧権者リスト
     */
    List<Account> getViewerList();
    
    /**
     * バインダーの閲覧権者一覧を設定
     * @param viewers                  閲覧権者一覧
     */
    void setViewerList(List<Account> viewers);
    
    /**
     * バインダーの管理権者一覧を取得
     * @return                         管理権者リスト
     */
    List<Account> getAdminList();
    
    /**
     * バインダーの管理権者一覧を設定
     * @param admins                   管理権者一覧
     */
    void setAdminList(List<Account> admins);
    
    /**
     * バインダーの説明情報を取得
     * @return                         バインダーの説明情報
     */
    String getDescription();
    
    /**
     * バインダーの説明情報を設定
     * @param description              バインダーの説明情報
     */
    void setDescription(String description);
}
