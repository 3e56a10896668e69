package jp.co.fenritia.hibiki.smartdb.api.csv;

import java.util.List;

/**
 * CSV出力ボタン作成用のファクトリクラス(インターフェース)。
 */
public interface APICSVOutputButtonFactory {

    /**
     * APICSVOutputButtonのリストを返す
     *
     * @param binderId バインダーID。
     * @param sysAccountUserId システムアカウントのユーザID
     * @param currentPage 現在表示されているページ番号
     * @return APICSVOutputButtonのリスト
     */
    public List<APICSVOutputButton> getCSVOutputButtonList(long binderId, String sysAccountUserId, int currentPage );

}
