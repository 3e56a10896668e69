package jp.co.fenritia.insuite.brd.binder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * Model of one binder: identity, tree position, type, permissions, properties and SmartDB master
 * links.
 */
public interface Binder {
    
    /**
     * Type value for a binder whose kind is not set; setType lists only TYPE_BINDER, TYPE_CABINET
     * and TYPE_INVISBLE as valid.
     */
    public static final int TYPE_UNKNOWN = 0;

    /** バインダー */
    public static final int TYPE_BINDER = 1;

    /**
     * Smart Cabinetバインダー
     * 
     * 下位にバインダーを配下に持つことはできない。
     */
    public static final int TYPE_CABINET = 2;
    
    /** バインダーリスト上にひょうじされないバインダー */
    public static final int TYPE_INVISBLE = 3;
    
    /**
     * バインダーテンプレート後
     * 
     * テンプレート用バインダーは、すべてルート直下に配置され、
     * トップページや、バインダー一覧画面には表示されない。
     */
    public static final int TYPE_TEMPLATE = 4;
	
    /**
     * この値以上は予約領域<br/><br/>
     * 
     * FormEventtDelegateはこの値より小さい値しか利用できない
     */
    public static final int RESERVED_ITEM_ID_BASE = 9900; 

    /**
     * 予約領域の上限<br/>
     */
    public static final int RESERVED_ITEM_ID_MAX= 10000;
    
    /**
     * バインダーフォーム コメント欄ブロック設定キー
     */
    public static final String PROP_USE_COMMENT_BLOCK = "useCommentBlock";

    /**
     * ドキュメント印刷機能の許可可否設定キー
     */
    public static final String PROP_ALLOW_PRINT_DOCUMENT = "allowPrintDocument";

    /**
     * Property key passed to getProperty/setProperty.
     */
    public static final String PROP_TITLE_ITEM = "titleItem";

    /**
     * Property key passed to getProperty/setProperty.
     */
    public static final String PROP_TITLE_EXPRESSION = "titleExpression"; 
    
    /**
     * フォーム編集の上部/下部ボタン表示位置の設定キー<br/><br/>
     */
    public static final String PROP_BUTTON_POSITION = "buttonPosition"; 
    
    /**
     * ドキュメント変更の上部/下部ボタン表示位置の設定キー<br/><br/>
     */
    public static final String PROP_EDIT_BUTTON_POSITION = "editButtonPosition";

    /**
     * バインダーフォーム コメント欄内ブロック(ID:9001固定)
     */
    public static final int COMMENT_AREA_ITEM_ID = 9001;
  
    /**
     * ドキュメントタイトルブロック(ID:9002固定)
     */
    public static final int DOCUMENT_TITLE_ITEM_ID = 9002;
    
    /**
     * The values getFileStoreType can be compared against.
     */
    public static final String FILE_STORE_TYPE_SMARTDB_LOCAL = "SmartDBLocal";
    public static final String FILE_STORE_TYPE_BINDER_LOCAL = "BinderLocal";

    /** 未保存のバインダーのID */
    public static final long NOT_SAVED = -1L;
    
    /**
     * Returns NOT_SAVED (-1) until the binder has been saved.
     */
    public abstract long getId();

    public abstract void setId(long id);

    /**
     * Builds a permission checker for the given account. AbstractBinderPermission stores the
     * result in the permission context, so one checker is reused per check.
     */
    public abstract BinderAuthorityChecker getAuthorityChecker(Account account);

    /**
     * 親のバインダーを返す<br/>
     * 親バインダーがない場合（カビネットの場合）は、nullを返す。
     */
    public abstract Binder getParent();

    /**
     * 親のバインダーを設定する<br/>
     * <br/>
     * 親バインダーがない場合（カビネットの場合）は、nullを設定する<br/>
     * <br/>
     * 
     * MODEL RULE <br/>
     * 親バインダーと他のバインダーでSIDが同じにならないように。これをDBでは制御できないため
     * MODELでそれを保証したい。 MODELの処理として、最終的にsave()が呼び出されるため、setIdか
     * setParentBinderIdの処理として以下のような処理を追加するといいです。しかし、根本的な問題は DBにフィールド（親バインダー
     * のsid）が二重に持てないため発生するものです。 他にフレキシブルに対応する方法も考えてください。
     * 
     * テーブル単位の遅延ロックを使った場合、binderに対してもロックするべきではないか。newしたままsetIdされた場合など考慮しないといけない。
     * 他オブジェクト（accountGroupなど）もBinderに依存している。そのためロックするべき可能性がある。
     */
    public void setParent(Binder binder);

    /**
     * 親バインダーのバインダーIDを返します。<br/>
     * <br/>
     * 親バインダーが存在しない場合は、-1を返すこと<br/>
     * <br/>
     * 
     * @return
     */
    public long getParentId();

    /**
     * 親バインダーのバインダーIDを設定します。<br/>
     * 親バインダーが存在しない場合は、-1を設定すること<br/>
     * <br/>
     * 
     * MODEL RULE <br/>
     * 親バインダーと他のバインダーでSIDが同じにならないように。これをDBでは制御できないため
     * MODELでそれを保証したい。 MODELの処理として、最終的にsave()が呼び出されるため、setIdか
     * setParentBinderIdの処理として以下のような処理を追加するといいです。しかし、根本的な問題は DBにフィールド（親バインダー
     * のsid）が二重に持てないため発生するものです。 他にフレキシブルに対応する方法も考えてください。
     * 
     * テーブル単位の遅延ロックを使った場合、binderに対してもロックするべきではないか。newしたままsetIdされた場合など考慮しないといけない。
     * 他オブジェクト（accountGroupなど）もBinderに依存している。そのためロックするべき可能性がある。
     * 
     * 親バインダーが存在しない場合は、-1を返すこと
     * 
     * @param binderId
     */
    public void setParentId(long binderId);

    /**
     * バインダーの種別を返します
     * 
     * @return
     */
    public int getType();

    /**
     * バインダーの種別を設定します。<br/>
     * <br/>
     * 有効な型は、以下のいずれか<br/>
     * <br/>
     * TYPE_BINDER<br/>
     * TYPE_CABINET<br/>
     * TYPE_INVISBLE<br/>
     * <br/>
     * MODEL RULE<br/>
     * バインダーの種別が変更された場合、これの親バインダーの種別も同期させる。<br/>
     * TYPE_CABINETの場合は、親に持てないので親はnullとする。<br/>
     * TYPE_INVISBLEや、TYPE_BINDERの場合は、親を同期させる。<br/>
     * <br/>
     * caution<br/>
     * 
     * ＤＢの実装の仕方によっては、MODEL間の整合性をダイレクトにチェックするために例外処理が複雑となる可能性がある<br/>
     * このような場合もかんがみて\n この種別に応じたMODEL間の整合性処理を行うsetupType(オプショナル引数でtypeを受け取る)のような\n
     * メソッドを導入するのも面白いかもしれない。<br/>
     * setIdやsetParentIdだけでは、ひとつのセットの中の整合性が取れない気がする。
     * 
     * ParentAccessorをつくって、これをいじれるようにするとか色々ありそう。 それをBinder内部にもってくるか外部にもってくるか。
     * 
     * @param type
     */
    public void setType(int type);
    
    /**
     * ステータスの取得
     * 
     * @return ステータス
     */
    public int getStatus();
    
    /**
     * ステータスの設定
     * 
     * @param status ステータス
     */
    public void setStatus(int status);

    /**
     * バインダー名
     * 
     * @return
     */
    public String getName();

    /**
     * バインダー名を設定します
     * 
     * @param name
     */
    public void setName(String name);

    /**
     * バインダー概要 説明
     * 
     * @return
     */
    public String getDescription();

    /**
     * バインダー概要 説明を設定します。
     * 
     * @param description
     */
    public void setDescription(String description);

    /**
     * ＸＭＬ設定ファイルを保存する絶対ディレクトリパスを返す。
     * 
     * @return file
     */
    public abstract String getBaseDirectory();

    /** 
     * 属するSmartCabinetオブジェクトへ参照を返す<br/>
     * <br/>
     * 属するSmartCabinetがない場合は、nullを返す<br/>
     *      
     */
    public SmartCabinet getSmartCabinet() throws BinderException;

    /**
     * 
     * @param smartCabinet
     */
    public void setSmartCabinet(SmartCabinet smartCabinet);
    
    /**
     * バインダーを永続化します
     * 
     */
    public long update(DatabaseSession session, Account account) throws BinderException;

    /**
     * 新規作成したときの作成者を返す
     * @return
     */
    public Account getOwner();
    
    /**
     * The owner's account id, without loading the Account.
     */
    public int getOwnerId();

    /**
     * 新規作成したときの作成者を設定
     * @param owner
     */
    public void setOwner(Account owner);

    /**
     * バインダーの管理の管理権限を持つログインアカウントを返す<br/>
     * <br/>
     * あるバインダーの管理権限を許可されたユーザは、これの配下のバインダーの読み取り、変更、削除、それにバインダーの作成、バインダーの権限変更が
     * 可能になるものとする。（配下のバインダーの権限に”read”が付けられていないものなど含む。）但し、上位より制限されている項目は上位の制限が
     * 優先される。 そのバインダーの管理権限設定者は除く。つまり、それはトップページにも表示されないということであり、管理者以外はアクセス
     * できない。
     * 
     * @return
     */
    public AccountList getAdminList();

    /**
     * バインダーの管理の管理権限を持つログインアカウントを設定します。<br/>
     * <br/> 
     * PERMISSION 可能<br/>
     * CONDITION 渡された要素はすとりんぐ表現はBinderCollectionから取得出来ること<br/>
     * 
     * @param adminList
     */
    public void setAdminList(AccountList adminList);

    /**
     * バインダーのフォーム編集者権限を持つログインアカウントを返す。コレクションは次のようにマルチキーをもってアクセスできる
     * アカウントはＳＩＤのコレクション：例) "#sid\d+" バインダーはすとりんぐ表現のコレクション "#groupsid\d+" "#group/sid/account"のように
     * 公開仕様を検討する<br/>
     * <br/>
     * PERMISSION 可能 <br/>
     * 
     * @return
     */
    public AccountList getFormDesignerList() throws RoleException;

    /**
     * バインダーのフォーム編集者権限を持つログインアカウントを設定します。コレクションは次のようにマルチキーをもってアクセスできる
     * アカウントはＳＩＤのコレクション：例) "#sid\d+" バインダーはすとりんぐ表現のコレクション "#groupsid\d+" 
     * キーも取得できる "#group/sid/account"のように公開仕様を検討する<br/>
     * <br/>
     * PERMISSION 可能 <br/>
     * CONDITION 渡された要素はすとりんぐ表現はBinderCollectionから取得出来ること<br/>
     * 
     * @param formDesignerList
     */
    public void setFormDesignerList(AccountList formDesignerList)
            throws RoleException;

    /**
     * まだ未定 表現はまだ仮 バインダーのドキュメントの管理権限を持つログインアカウントを返す。<br/>
     * <br/>
     * PERMISSION 可能<br/>
     * 
     * @return
     */
    public AccountList getDocumentManagerList() throws RoleException;

    /**
     * まだ未定 表現はまだ仮 バインダーのドキュメントの管理権限を持つログインアカウントを設定します。<br/>
     * <br/> 
     * PERMISSION 可能<br/>
     * 
     * @param documentManagerList
     */
    public void setDocumentManagerList(AccountList documentManagerList)
            throws RoleException;

    /**
     * Compared by BinderComparator under the "restrictView" key.
     */
    public boolean isRestrictView();
    public void setRestrictView(boolean restrictView);
    
    /**
     * 閲覧者権限を持つログインアカウントを返します。<br/>
     * 閲覧の許可の意味はない場合も、 すべての配下のオブジェクトのRead権限に付加されるため一貫性を持たせるためにこのような仕様とする。<br/>
     * 
     * つまり、このバインダーに所属するドキュメントは閲覧できなくても、\n それに付随するコメントやSmartBuilderオブジェクトの
     * インサイド領域のフォーム上に表示されるものも 見ることが出来るし、それはＲｅａｄ権限と同じになる
     * <br/>
     * DEFAULT:未指定の場合は禁止<br/>
     * 
     * @return
     */
    public AccountList getViewerList();

    /**
     * 閲覧者権限を持つログインアカウントを設定します。<br/>
     * <br/>
     * 閲覧の許可の意味はない場合も、\n すべての配下のオブジェクトのRead権限に付加されるため一貫性を持たせるためにこのような仕様とする。<br/>
     * つまり、このバインダーに所属するドキュメントは閲覧できなくても、\n それに付随するコメントやSmartBuilderオブジェクトの\n
     * インサイド領域のフォーム上に表示されるものも \n 見ることが出来るし、それはＲｅａｄ権限と同じになる<br/>
     * <br/>
     * DEFAULT:未指定の場合は禁止<br/>
     * 
     * CONDITION 渡された要素はすとりんぐ表現はBinderCollectionから取得出来ること<br/>
     * 
     * @param viewerList
     */
    public void setViewerList(AccountList viewerList);
    
    
    /**
     * ドキュメントの閲覧権限を持つログインアカウントを返す。<br/>
     * <br/>
     * バインダーに所属するドキュメントを参照できるユーザ、１人も指定しない場合は すべてのユーザがそのドキュメントを参照できる。<br/>
     * 但しバインダーより制限がかけられている場合は、そのユーザは参照できない。\n そのドキュメントの作成者も同様に参照できる。<br/>
     * バインダーの参照権限者は、このバインダーに所属するドキュメントはすべて参照権限付きのモードで参照できる ような仕様になる。\n
     * つまり、ドキュメントの参照権限を持てないようなユーザの場合は、バインダーに関してもReadしか出来ない。\n
     * これは、ドキュメント管理権限を持てないユーザにも、\n ドキュメント管理権限者と同じようなＵＩを提供するという意味でそのように設計される。<br/>
     * <br/>
     * ＜まだメモ＞<br/>
     * 内部に持っている要素が１つの場合、後段でユーザからアクセスする場合の面倒さ（いつ持たせるか で変わるが、ミドルウェア間の仕様に特化した取り決めルール などが必要）<br/>
     * MODELから独立するようなデータ構造も必要。ミドルウェアで同じインターフェイスを提供したい。<br/>
     * <br/>
     * モース入るインターフェイス含めコアな部分の検討
     * 
     * @return AccountList 参照権限を持つアカウントのリスト
     */
    public AccountList getDocumentReaderList() throws RoleException;

    /**
     * ドキュメント作成権限を持つログインアカウントを返す。<br/>
     * この場合も以下の設定を許可する。<br/>
     * <br/>
     * PATTERN1:未指定の場合は全員に作成を許可する<br/>
     * PATTERN2:指定した場合は、そのリストに含まれるアカウントのみが作成可能<br/>
     * PATTERN3:すべてのユーザの作成を禁止する<br/>
     * <br/>
     * 項目指定のＩＤと、属性、作成者などのための作成モード+SIDでコレクション管理<br/>
     * binder_permitをコレクションとする（本当はここが廃れるべきではない？）<br/>
     * ちゃんとコレクション管理出来るような実装は必要だろう<br/>
     * ⇒できれば、データベース格納用だけのコレクションを扱うようにし、他のモデルになるべくないようにしたい<br/>
     * <br/>
     * CONDITION UI上はReadの場合、配下のもまではチェックしないが、それによる実態項目のセキュリティ上の問題はない<br/>
     * 但し、ドキュメントの作成者やドキュメント管理権限者の個々のアクセス権限についても作成権限では\n
     * 制御しない（DocumentReadListはReadのみに関わるものであり、そこにアクセスさせる場合は、制限外とせざるをえない。）
     * 
     * 
     * @return AccountList 作成権限を持つアカウントのリスト
     */
    public AccountList getDocumentCreatorList() throws RoleException;

    
    /**
     * ドキュメントの閲覧権限を持つログインアカウントを設定します。<br/>
     * 全角？\n 設定しない場合は、一人も指定しないことと同じになります。そのため、すべてのユーザが永遠にそのバインダーにあるドキュメントを見ることが\n
     * できません。すべてのユーザに見せることをデフォルトとするので、Nullを指定することで全員が閲覧可能というふうにそのように担保すること。
     * 
     * @param documentReaderList
     */
    public void setDocumentReaderList(AccountList documentReaderList)
            throws RoleException;

    /**
     * ドキュメント作成権限を持つログインアカウントを設定します。<br/>
     * 以下の次項を次す。<br/>
     * ＞全角？\n
     * ＞設定しない場合は、一人も指定しないことと同じになります。そのため、すべてのユーザが永遠にそのバインダーにあるドキュメントを作成することができません。\n
     * →デフォルトのバインダーの作成者権限は、すべてのユーザがそのバインダーに所属するドキュメントを作成することができることとする。<br/>
     * <br/>
     * 項目指定のＩＤと、属性、作成者などのための作成モード+SIDでコレクション管理 下記の通り<br/>
     * CustomFolder_FormBuilderConstantsのPermit<br/>
     * 
     * CONDITION
     * UI上はReadの場合、配下のもまではチェックしないが、それによる実態項目のセキュリティ上の問題はない\n 但し、ドキュメントの作成者やドキュメント管理権限者の個々のアクセス権限\n
     * についても作成権限では制御しない（DocumentReadListはReadのみに関わる ものであり、そこにアクセスさせる場合は、制限外とせざるをえない。）<br/>
     * <br/>
     * CONDITION 渡された要素はすとりんぐ表現はBinderCollectionから取得出来ること<br/>
     * 
     * @param documentCreatorList
     */
    public void setDocumentCreatorList(AccountList documentCreatorList)
            throws RoleException;

    /**
     * バインダーの開業日を返します
     * 
     * @return
     */
    public Date getOpenDate();

    /**
     * バインダーの開業日を設定します
     * 
     * @param openDate
     */
    public void setOpenDate(Date openDate);

    /**
     * バインダーの閉鎖日を返します<br/>
     * バインダーの閉鎖日がNULLの場合、開業日から現在日時の間を開業時間とします。<br/>
     * 
     * @return
     */
    public Date getCloseDate();

    /**
     * 
     * @param date
     */
    public void setCloseDate(Date date);

    /**
     * Whether the binder counts as open at the given time. Per getCloseDate, a null close date
     * means open from the open date onward.
     */
    public boolean isOpened(Date now);
    
    /**
     * Account of the last update.
     */
    public Account getUpdAccount();
    
    /**
     * Time of the last update; BinderComparator sorts on it under the "updDate" key.
     */
    public Date getUpdDate();
    
    /**
     * Account that registered the binder.
     */
    public Account getRegAccount();

    /**
     * Time of registration.
     */
    public Date getRegDate();

    /**
     * バインダーの読み方を返します
     * 
     * @return
     */
    public String getPhoneticName();

    /**
     * バインダーの読み方を設定します
     * 
     * @param phoneticName
     */
    public void setPhoneticName(String phoneticName);

    /**
     * Client-side label set through setClSystem.
     */
    public String getClSystem();
    
    /**
     * クライアントが管理しやすいようにするためのプロパティ。
     * マスタ連携のときはマスタのバインダーにこれをつけておいて、
     * マスタのインターフェースに来たコイツが付いているリクエストはこのバインダーに来たと
     * 判断するようにするのだ。
     * 
     * @param clSystem
     */
    public void setClSystem(String clSystem);

    /**
     * すべてのオブジェクト上に"lock"権限が付加される。指定すれば解除する場合も付加される。<br/>
     * 一旦Lockをかければすべての参照権限がないように見えて、すべての変更操作が不可能になる。<br/>
     * <br/>
     * 但し、下位のオブジェクトにREADが許可されているものは、 見えてしまうのはどうしようもない。
     * 
     * 
     * 
     * @throws BinderException
     */
    public void lock() throws BinderException;

    /**
     * すべてのオブジェクト上に"lock"権限が付加される。指定すれば解除する場合も付加される。<br/> 
     * 一旦Lockをかければすべての参照権限がないように見えて、\n すべての変更操作が不可能になる。<br/>
     * <br/>
     * 但し、下位のオブジェクトにREADが許可されているものは、\n 見えてしまうのはどうしようもない。<br/>
     * <br/>
     * 
     * @throws BinderException
     */
    public void unlock() throws BinderException;
    
    /**
     * Takes settings from the given binder into this one.
     */
    public void copy(Binder binder);

    /**
     * Creates a copy for the given locale; the result can return the binder it came from.
     */
    public CopiedBinder copy(Locale locale) throws BinderException;

    /**
     * Permission maps come one per operation: create, read, update, delete and bulk operation.
     * Each maps a String key to a BinderLocalGroup.
     */
    public Map<String, BinderLocalGroup> getPermitCreate();
    public void setPermitCreate(Map<String, BinderLocalGroup> permit_create);

    public Map<String, BinderLocalGroup> getPermitRead();
    public void setPermitRead(Map<String, BinderLocalGroup> permit_read);
    
    public Map<String, BinderLocalGroup> getPermitUpdate();
    public void setPermitUpdate(Map<String, BinderLocalGroup> permit_update);
    
    public Map<String, BinderLocalGroup> getPermitDelete();
    public void setPermitDelete(Map<String, BinderLocalGroup> permit_delete);
    
    public Map<String, BinderLocalGroup> getPermitBulkOperation();
    public void setPermitBulkOperation(Map<String, BinderLocalGroup> permit_bulk_operation);
    
    /**
     * Restriction flag of the basic settings, separate from isRestrictView.
     */
    public boolean isRestrictViewBasic();
    public void setRestrictViewBasic(boolean restrict_view);

    /**
     * update()の前にこれをチェックしないと、バインダーコレクションが壊れる。
     * 
     * @throws InsaneException
     */
    public void sanityCheck() throws InsaneException;

    /**
     * 論理キー文字列から設定値文字列を取得します
     * 
     * @return
     */
    public String getProperty(String key);
    /**
     * Same as getProperty(key), but returns defaultValue when nothing is stored.
     */
    public String getProperty(String key, String defaultValue);

    /**
     * 設定値文字列を論理キー文字列のキーで保存します
     * 
     * @param key
     */
    public void setProperty(String key, String value);
    
    
    /*
	 * フォームリソースの出力（エクスポート）用メソッド群
	 */
    
    /**
     * データ連携用キーの取得。<br>
     * システム間でデータ連携を行う際にPKとして利用することを想定している。<br>
     * 設計メモ<br>
     * <br>
     * ここではKeyとだけしか指定していない。ID（現在long型を想定）のため、DBごとに取りうる値が
     * 限られており、Java的には数字の大きい小さいが区別されないからだ。<br>
     * 例えばMySQLのIDを想定した場合。IDはintegerを使う。IDはバックアップの復帰やエクスポート/
     * インポートすると再利用されたりする。このようなシステムのIDを連携データ取り込み時にPKとして 使うことはできない。例えバックアップ
     * からの復帰だとしても、独立したユニークなKeyを持っておかないと、ほかの全然別のデータを比較してしまうなどみたいな動作が発生してしまう。<br>
     * 
     * @return データ連携用キー
     */
    String getKey();
    
    /**
     * 【フォームリソースの出力用メソッド】
     * データ連携用キーの設定。
     *
     */
    void setKey(String key);
    
    /**
     * SmartDB master data linked to this binder.
     */
    Master getMaster() throws java.sql.SQLException;
    
    /**
     * Interfaces of the linked master; getInterface(int) picks one by position.
     */
    List<jp.co.fenritia.hibiki.smartdb.master.Interface> getInterfaces() throws java.sql.SQLException, IOException;

    Interface getInterface(int index) throws java.sql.SQLException, IOException;

    /**
     * Master view of the linked master.
     */
    MasterView getMasterSuperView() throws java.sql.SQLException;
    
    /**
     * Interfaces imported into this binder; may throw any exception.
     */
    List<Interface> getImportedInterfaces() throws Exception;
    
    /**
     * Compare the result with the FILE_STORE_TYPE_ constants.
     */
    String getFileStoreType();
    
    /**
     * Thrown by sanityCheck; it carries no message or fields of its own.
     */
    static public class InsaneException extends Exception {

        private static final long serialVersionUID = 4130360260998605386L;
    }
    
    /**
     * A binder made by copy(Locale) that can return its source binder.
     */
    static interface CopiedBinder extends Binder {
        public Binder getBinderCopiedFrom() throws BinderException;
    }
    
    /**
     * Button placement stored as the text "1", "2" or "3": BOTTOM=1, TOP=2, BOTH=3.
     */
    public enum ButtonPosition {
        BOTTOM(1), TOP(2), BOTH(3);

        /**
         * The initial 1 is always overwritten by the constructor.
         */
        private int location = 1;
        private ButtonPosition(int location) {
            this.location = location;
        }

        /**
         * Returns the numeric code, not the constant name. instanceOf matches against this text,
         * so the two must change together.
         */
        public String toString() {
            return String.valueOf(location);
        }

        /**
         * Null or any unrecognised text, such as "0" or "BOTH", gives BOTTOM.
         */
        public static final ButtonPosition instanceOf(String location) {
            if (BOTH.toString().equals(location)) {
                return BOTH;
            } else if (TOP.toString().equals(location)) {
                return TOP;
            } else {
                return BOTTOM;
            }
        }

        /**
         * True for TOP (2) and BOTH (3).
         */
        public boolean canShowTop() {
            if (location == 2 || location == 3) {
                return true;
            }
            return false;
        }

        /**
         * True for BOTTOM (1) and BOTH (3).
         */
        public boolean canShowBottom() {
            if (location == 1 || location == 3) {
                return true;
            }
            return false;
        }
    }
}
