package jp.co.fenritia.insuite.brd.binder;

import java.util.Locale;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * Per-account permissions on one binder and its documents.
 */
public interface BinderAuthorityChecker {

    /**
     * The int access modes 1 to 4 are passed as access_mode to canHaveDocumentACL,
     * findAccessibleRecords and modifyCriteria.
     */
    public static final int ACCESS_MODE_CREATE = 1;
    
    public static final int ACCESS_MODE_READ = 2;
    
    public static final int ACCESS_MODE_UPDATE = 3;
    
    public static final int ACCESS_MODE_DELETE = 4;
    
    /**
     * Enum ordinals start at 0 (create=0 ... delete=3), so they are one less than the ACCESS_MODE_
     * ints. Never convert between them by ordinal.
     */
    public static enum AccessMode {
        create, read, update, delete, unknown
    }

    /**
     * バインダーの構成オブジェクト（プロパティ）を変更してもよいか？ パッケージ構成、create read
     * updateの設定の変更、バインダー名の変更などバインダー構成そのものを変更
     * 
     * @return
     */
    public abstract boolean isEditable();

    /**
     * バインダーのXML形式による入出力を許可しているかを返す
     * 
     * @return
     */
    public abstract boolean isExportAndImport();

    /**
     * バインダーを削除してもよいか？
     * 
     * @return
     */
    public abstract boolean isDeletable();

    /**
     * バインダーの配下にバインダーを追加してもよいか？ CONDITION ドキュメント構成の変更があったときはIDはそのまま
     * 
     * @return
     */
    public abstract boolean isChildCreatable();

    /**
     * バインダーの配下にドキュメントを追加してもよいか？
     * 
     * @return
     */
    public abstract boolean isDocumentCreatable();

    /**
     * 設定：一覧画面の変更ができるか
     * 
     * @return
     */
    public abstract boolean isSettingViewEditable();

    /**
     * 取得:変更権限が存在するか、つまり基本的なバインダー設定を行えるか。 設定：基本情報、管理者権限の設定
     */
    public abstract boolean isBasicInfoEditable();

    /**
     * ドキュメントの管理が出来るか
     * 
     * @return
     */
    public abstract boolean canManageDocument();

    /**
     * バインダーをロックできるか
     * 
     * @return
     */
    public abstract boolean canLock();

    /**
     * バインダーのロックを解除できるか
     * 
     * @return
     */
    public abstract boolean canUnlock();

    /**
     * 設定：システム情報を変更できるか
     * 
     * @return
     */
    public abstract boolean isSystemInfoEditable();

    /**
     * 設定：フィルターの設定が行えるか
     * 
     * @return
     */
    public abstract boolean isSettingFilterEditable();

    /**
     * 設定：フォーム設定が行えるかどうか
     * 
     * @return
     */
    public abstract boolean isSettingFormEditable();

    /**
     * 設定：通知設定を変更できるか
     * 
     * @return
     */
    public abstract boolean isSettingNotifyEditable();

    /**
     * このバインダーが設定者から見えるか？ （admin,baseeditor,formeditorのいずれでも）\n 但し、設定項目のみなので、属するドキュメントは見えるかどうかも
     * isBrowsableDocumentでチェックすること
     * 
     * @return
     */
    public abstract boolean isVisible();

    /**
     * このバインダーが設定者から見えるか？ （admin,baseeditor、によるchildlistの制限用）\n 但し、設定項目のみなので、属するドキュメントは見えるかどうかも
     * isBrowsableDocumentでチェックすること
     * 
     * @return
     */
    public abstract boolean isVisibleBasic();

    /**
     * ドキュメントをgetすべきか
     * 
     * @return
     */
    public abstract boolean canHaveVisibleDocuments();

    /**
     * ドキュメントをgetすべきか
     * 
     * @return
     */
    public abstract boolean canHaveDeletableDocuments();

    /**
     * 配下の全ドキュメントがReadできる。すなわちReadの制限がされていない
     * 
     * @return
     */
    public abstract boolean areAllDocumentsVisible();

    /**
     * 配下の全ドキュメントがDeleteできる。すなわちDeleteの制限がかかっていなり <br/>
     * ドキュメント管理権限を持っているばあいないじゃね。
     * 
     * @return
     */
    public abstract boolean areAllDocumentsDeletable();

    /**
     * ドキュメント各ドキュメントの個別アクセス制御が必要か？<br/> ex1. <br/>
     * Read制限をかけているとき<br/> Delete制限がないとき、各アクセスをチェックする必要あり
     * <br/><br/>
     * 
     * ex1. <br/>
     * Create、Updated制限をかけていないとき<br/>
     * Delete制限がないとき、各アクセスをチェックする必要なし <br/><br/>
     * 
     * ex3. <br/>
     * Delete制限がないとき<br/>
     * すべてのドキュメントが可視がないときじゃいながら??
     * 
     * create，read，update，deleteについて<br/>
     * このバインダーがRead権限が許可されていない場合でも、明示的にその ドキュメントにアクセスするユーザの場合について言及している。<br/>
     * <br/>
     * args AccessMode ドキュメント個別のアクセス制御モード
     * 
     * @return
     */
    public abstract boolean canHaveDocumentACL(int access_mode);

    /**
     * 一括編集の機能が許可されているかを返す
     * 
     * @return
     */
    public abstract boolean isBulkOperationEnabled();

    /**
     * 統計機能が許可されているかを返す
     * 
     * @return
     */
    public abstract boolean isStatEnabled();

    /**
     * バインダー内の個々のインサイドドキュメントに対する ＡＰＩｖｅｒの権限設定のインターフェースをもつ DocumentAuthorityChecker
     * を返す。 また、ドキュメントごとのACLの変更が可能かを取得し、その権限の範囲によって可能範囲が異なる
     * IDocumentAuthorityChecker内のメソッドを使うことによって、 権限の設定、削除・編集などを行うことが出来る。
     * 
     * @return
     */
    public abstract DocumentAuthorityChecker getDocumentAuthorityChecker(
            DataRecord record) throws BinderException;

    /**
     * access_modeを行うことが出来るDataRecordSetを取得します。
     * 
     * @param session
     * @param criteria
     * @param smartCabinet
     * @return
     */
    public abstract DataRecordSet findAccessibleRecords(int access_mode,
            DatabaseSession session, DataRecordFinderCriteria criteria,
            SmartCabinet smartCabinet, Locale locale) throws Exception;

    /**
     * Returns nothing, so any change for access_mode is made on the criteria object passed in.
     */
    public abstract void modifyCriteria(int access_mode,
            DataRecordFinderCriteria criteria) throws Exception;

    /**
     * Item-level access control for the binder's form.
     */
    public abstract FormItemAccessControl getFormItemAccessControl()
            throws Exception;

}
