package jp.co.fenritia.insuite.smartcab;

import java.util.Locale;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.utils.RGB;
import jp.co.fenritia.insuite.system.utils.ZipCompress;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

/**
 * フォームアイテムのためのインターフェース。
 */
public interface FormItem extends Comparable {
    
    // モードの状態。
    /** 通常のアイテムの状態。*/
    int MODE_NORMAL = 0;
    
    /** マスタアイテムとなっている場合の状態。*/
    int MODE_MASTER = 1;
    
    /** マスタアイテムを参照するアイテムの場合の状態。*/
    int MODE_MASTER_REF = 2;  
    
    // テキストの配置方向。
    /** テキストの配置が左寄している場合の状態。*/
    int ALIGN_LEFT = 0;
    
    /** テキストの配置が中央寄している場合の状態。*/
    int ALIGN_CENTER = 1;
    
    /** テキストの配置が右寄している場合の状態。*/
    int ALIGN_RIGHT = 2;
    
    
    /**
     * このフォームアイテムの種類を表す型を返す。
     * <p>フォームアイテムをこのメソッドの戻り値の文字列で区別できる。
     * @return フォームアイテムの型
     */
    String getTypeDescriptor();
    /**
     * Locale-dependent display form of the type. Use getTypeDescriptor, not this method, to tell
     * item kinds apart, because this text can vary with the locale.
     */
    String getLocalizedTypeDescriptor(Locale pLocale);
    /**
     * Form without a locale argument. The locale it uses is decided by the implementation.
     */
    String getLocalizedTypeDescriptor();
    
    /**
     * アイテム型のlocalized titleのbundle名をかえす
     * @return bundle名
     */
    String getBundle();
    
    /**
     * アイテムのIDを返す。
     * @return アイテムのID
     */
    int getId();  
    
    /**
     * アイテムのIDをセットする。
     * @param id アイテムのID
     */
    void setId(int id);

    /**
     * アイテムの修正の際にもとになる、インストールパッケージの ID を返す
     * パッケージからインストールされたものでないなら -1<br> 
     * 接続方法等に影響が及ぶことがあるので SmartCabinet.isPackageInstalled で利用しないこと
     * @return - 定義インストール ID
     */
    int getDefId();

    /**
     * アイテムの修正の際にもとになる、インストールパッケージの ID をセットする
     * @param pId - id
     */
    void setDefId(int pId);
    
    /**
     * アイテム識別のための key を返す。
     * String型。
     * @return アイテム識別のための key
     */
    String getHandle();
    
    /**
     * マスタアイテムのkeyの設定値を返す
     * String型
     * @return マスタアイテムのkey
     */
    String getMasterItemKey();
    
    /**
     * モードを返す。
     * int型。
     * @return モード
     */
    int getMode();
    
    /**
     * 読めるハンドルを返す
     * @return - h
     */
    String getPrettyHandle();
    /**
     * アイテム識別のための key をセットする。
     * String型。
     * @param handle - key
     */
    void setHandle(String handle);
    
    /**
     * マスタアイテムのkeyをセットする
     * @param pMasterItemKey - マスタアイテムのkey
     */
    void setMasterItemKey(String pMasterItemKey);
    
    /**
     * 指定されたモードをセットする。
     * 不正なモードが指定されたときには、何もしない。
     * @param pMode セットするモード                            
     */
    void setMode(int pMode);
    
    /**
     * アイテムの必須フラグを返す。
     * フラグは更新系でのみ利用する。
     * @return アイテムの必須フラグ
     */
    int getMustInputFlag();
    
    /**
     * アイテムの必須フラグをセットする。
     * @param mustFlag アイテムの必須フラグ
     */
    void setMustInputFlag(int mustFlag);
    
    /**
     * アイテムのタイトルを返す。 
     * @return アイテムのタイトル
     */
    String getTitle();  
    
    /**
     * 指定されたロケールのアイテムタイトルを返す
     * @param pLocale - ロケール
     * @return アイテムのタイトル
     */
    String getLocalizedTitle(Locale pLocale); 
    
    /**
     * アイテムのタイトルを国際化したものを返す
     * @return アイテムのタイトル
     */
    String getLocalizedTitle(); 
    
    /**
     * アイテムのタイトルをセットする。
     * @param title アイテムのタイトル
     */
    void setTitle(String title) throws Exception;
    
    /**
     * アイテムのタイトルのスタイル値を返す。
     * @return アイテムのタイトルのスタイル値
     */
    int getTitleStyle();
    
    /**
     * アイテムのタイトルのスタイルをセットする。
     * @param style アイテムのタイトルのスタイル値
     */
    void setTitleStyle(int style);
    
    /**
     * アイテムの説明を返す。
     * @return アイテムの説明
     */
    String getDescription(); 
    
    /**
     * アイテムの説明をセットする。
     * @param description アイテムの説明
     */
    void setDescription(String description);
    
    /**
     * アイテムの説明のスタイル値を返す。
     * @return アイテムの説明のスタイル値
     */
    int getDescriptionStyle();
    
    /**
     * アイテムの説明のスタイル値をセットする。
     * @param style アイテムの説明のスタイル値
     */
    void setDescriptionStyle(int style);
    
    /**
     * アイテムの編集画面専用の説明を返す。
     * @return アイテムの説明
     */
    String getDescriptionForEditingOnly(); 
    
    /**
     * アイテムの編集画面専用の説明をセットする。
     * @param description アイテムの説明
     */
    void setDescriptionForEditingOnly(String description);
    
    /**
     * アイテムの説明を編集画面のみで表示するかどうかを返す。
     * @return 編集画面のみで表示する場合はtrue
     */
    boolean isDisplayItemDescriptionForEditingOnly();    
    
    /**
     * 実際に配置されているアイテムのコンフィギュレーション固有の自由度レベルを返す
     * @return アイテムが持つ自由度のレベル
     */
    public int getLevel();
    
    /**
     * 実際に配置されているアイテムのコンフィギュレーション固有の自由度レベルを変更する
     * @param level - アイテムが持つべき自由度のレベル
     */
    public void setLevel(int level);


    /**
     * 背景色
     * @return - rgb
     */
    public RGB getBgColor();

    /**
     * 背景色の設定
     * @param bgColor - rgb
     */
    public void setBgColor(RGB bgColor);
    
    /**
     * アイテムの表示についての制限を返す。
     * @return アイテムの表示についての制限
     */
    boolean isRestrictView();
    
    /**
     * アイテムの表示についての制限をセットする。
     * @param restrictViewFlag アイテムの表示についての制限
     */
    void setRestrictViewFlag(boolean restrictViewFlag);
    
    /**
     * アイテムの表示閲覧グループを取得する。
     * @return アイテムの閲覧グループ
     */
    String getViewableGroups();

    /**
     * アイテムの表示閲覧グループをセット
     * @param groups - アクセス可能なグループ
     */
    void setViewableGroups(String groups);
    
    /**
     * アカウントがアイテムの参照を許可されているかを返す。
     * アカウントの表示権限のみで判定
     * @param account アカウント
     * @return チェックの結果、閲覧のための権限を持っている場合にはtrue。
     */
    boolean canDisplayIt(Account account, SmartCabinet cabinet);

    /**
     * アカウントがアイテムの参照を許可されているかを指定した権限レベルで判断して返す
     * @return チェックの結果、閲覧のための権限を持っている場合にはtrue
     */
    boolean canDisplayIt(Account account, SmartCabinet cabinet, int formDef);

    /**
     * レコードが持つ、FormItemDataとDefinitionの固有の参照条件と、レコードの状態を記録するレコード状態レコードと、
     * カスタムデータから参照できるものであれば、チェックもする、参照チェック
     * @param account - アカウント
     * @param smartCabinet - このアイテムが配置されていたインスタンス
     * @param dataRecord - データレコードのインスタンス
     * @return - アクセスが条件に合致するならtrue
     */
    boolean canDisplayIt(Account account, SmartCabinet smartCabinet, DataRecord dataRecord);

    /**
     * レコードが持つ、FormItemDataとDefinitionの固有の参照条件と、レコードの状態を記録するレコード状態レコードと、
     * カスタムデータから参照できるものであれば、チェックもする、参照チェック
     * @param account - アカウント
     * @param smartCabinet - このアイテムが配置されていたインスタンス
     * @param dataRecord - データレコードのインスタンス
     * @param formDef - FormDef
     * @return - アクセスが条件に合致するならtrue
     */
    boolean canDisplayIt(Account account, SmartCabinet smartCabinet, DataRecord dataRecord, int formDef);
    
    /**
     * アイテムの編集についての制限を返す
     * @return アイテムの編集についての制限
     */
    boolean isRestrictEdit();
    
    
    /**
     * アイテムの編集についての制限をセットする。
     * @param restrictViewFlag アイテムの編集についての制限
     */
    void setRestrictEditFlag(boolean restrictViewFlag);
    
    /**
     * アイテムの表示編集グループを取得する。
     * @return アイテムの編集グループ
     */
    String getEditableGroups();

    /**
     * アイテムの表示編集グループをセット
     * @param groups - アクセス可能なグループ
     */
    void setEditableGroups(String groups);

    /**
     * アカウントがアイテムの内容を編集・更新できるかを返す。
     * @param account アカウント
     * @return アイテムの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet);

    /**
     * アカウントがアイテムの内容を編集・更新できるかを返す。
     * @param account アカウント
     * @return アイテムの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet, int formDef);

    /**
     * アカウントがアイテムの内容を編集・更新できるかを返す。
     * @param account アカウント
     * @return アイテムの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet, DataRecord e);

    /**
     * アカウントがアイテムの内容を編集・更新できるか、指定したレベルで返す。
     * @param account アカウント
     * @return アイテムの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet, DataRecord e, int formDef);
    
    /**
     * アカウントがそのアイテムのあるブロックにアイテムを作成できるかをチェック。
     * @return ブロックにアイテムを登録できる場合はtrue。
     */
    boolean canCreateIt(Account account, SmartCabinet cabinet);

    /**
     * アカウントがアイテムを作成できるかを表示レベルを加味してチェックする。
     * @param account - アカウント
     * @param cabinet - 表示
     * @param formDef - フォーム定義
     * @return 作成可能であればtrue
     */
    boolean canCreateIt(Account account, SmartCabinet cabinet, int formDef);

    /**
     * HTMLのフォームの名前で使う文字列を返す。
     * @param id - id
     * @return フォームの名前に使う文字列。
     */
    String getHtmlFormName(long id);

    /**
     * httpからのリクエストからの情報を、FormItemの属性セットに用いるメソッド
     *
     * HTTPリクエストからパラメータに読み込む、SmartFormAction限定のメソッド
     * @param httpParams - httpから
     * @param formBlock - フォーム
     */
    void setProperties(HttpFormParameters httpParams, SmartForm formBlock, boolean isshort);

    /**
     * フォームからのリクエストから、DataRecordのフィールドデータにparse処理を、アイテムごとにする。<br>
     * 主にエラーの処理をアクションに投げるため
     * @param httpParams - httpから
     * @param database - データベース
     * @param isInsert - データレコードに追加するならtrue
     * @return - parseされたデータ
     * @throws Exception - parseエラーが発生し、例外による処理が必要な場合
     */
    FormItemData parseHttpFormParameters(HttpFormParameters httpParams, SmartDatabase database, boolean isInsert) throws Exception;

    /**
     * 新しいインスタンスを生成する
     * @param database - database
     * @return 新しいインスタンス
     */
    FormItemData createNewDataObject(SmartDatabase database);

    /**
     * 新しいインスタンスを生成する
     * @return 新しいインスタンス
     * @deprecated 画面遷移やほかのモードへの権限受け渡しが出来なくなるので非推奨
     */
    @Deprecated
    FormItemData createNewDataObject();

    /**
     * このアイテムの持つ入力値をバリデーションした際に投げられたエラーを返す
     * @param actionMessages - バリデーションエラーを取得
     * @return - エラーが無ければtrue
     */
    boolean isValid(ActionMessages actionMessages);
    
    /**
     * 静的アイテムかどうかを返す。
     * @return 静的アイテムであればtrue
     */
    boolean isStaticItem();
    
    /**
     * 一覧に表示可能な状態を返す。
     * @return 一覧に表示可能な場合にtrue。
     */
    boolean isListable();
    
    /**
     * 詳細検索可能な状態を返す。
     * @return 詳細検索可能な場合にtrue。
     */
    boolean isSearchable();
    
    
    /**
     * アイテムタイトルのHTMLを返す
     * @return アイテムタイトルのHTML
     */
    String getHtmlForTitle();
    
    
    /**
     * アイテム説明のHTMLを返す
     * @return アイテム説明のHTML
     */
    String getHtmlForDescription();
    
    
    /**
     * DB上のソートが可能かどうかを返す。
     * @return DB上のソートが可能な場合にはtrue
     */
    boolean isSortable();
    
    
    /**
     * 指定されたアイテムのTitle部分のスタイルを処理するクラスインスタンスを取得する
     * @return スタイルを処理するクラスインスタンス
     */
    FormItemDecorator getTitleDecorator();
    
    
    /**
     * 指定されたアイテムのDescription部分のスタイルを処理するクラスインスタンスを取得する
     * @return スタイルを処理するクラスインスタンス
     */
    FormItemDecorator getDescriptionDecorator();
    
    
    /**
     * 指定されたアイテムのTitle部分のスタイルを処理するクラスインスタンスをセットする
     * @param pDecorator スタイルを処理するクラスインスタンス
     */
    void setTitleDecorator(FormItemDecorator pDecorator);
    
    
    /**
     * 指定されたアイテムのDescription部分のスタイルを処理するクラスインスタンスをセットする
     * @param pDecorator スタイルを処理するクラスインスタンス
     */
    void setDescriptionDecorator(FormItemDecorator pDecorator);
    
    
    /**
     * アイテムがHTMLテーブル要素を持っているかどうかを返す。
     * デフォルト値はtrue。
     * @return アイテムがHTMLテーブル要素を持っている場合はtrue
     */
    boolean isFullWidthHtml();
    
    
    /**
     * アイテムのタイトルと説明文部分を画面に表示するかどうかを返す。
     * デフォルト値はfalse、画面詳細表示だけに決まったわけでは無いので要注意
     * @return アイテムのタイトルと説明文部分を表示しない場合はtrue
     */
    boolean hideTitleAndDescription();
    
    
    /**
     * (コピーされた新しい)SmartFormオブジェクトの中に格納される、フォームアイテムオブジェクトのコピーに対して、フォームアイテムとして適切な処理を行う
     * @param srcSmartForm - copy前のSmartForm
     * @param newSmartForm - copy後のSmartForm
     * @throws SmartFormException - アイテムをコピーできない場合
     */
    void copyFormItemHandler(SmartForm srcSmartForm, SmartForm newSmartForm) throws SmartFormException;
    
    
    /**
     * FormItemの属性セットを終了した後に、そのFormItemに対し、コミットの直前にしたい事を行う。ちなみに全てのFormItemにメソッドが定義されているため、何も実装しない場合もあるので注意
     */
    void setPropertiesOnCommit();
    
    
    /**
     * FormItemのTextが寄る方向を返す。
     * @return 左右中央
     */
    int getHalign();


    /**
     * FormItemのTextが寄る方向をセット
     * @param halign - 左右中央
     */
    void setHalign(int halign);
    
    
    /**
     * CSVExport出来るかどうか
     * @return CSVExport出来る場合はtrue
     */
    boolean isCSVExportable();

    /**
     * Item一つ分の処理を行う
     * @param zip - 圧縮先
     * @param form - フォーム
     * @throws SmartCabinetException - 例外
     */
    void compressFormItemHandler(ZipCompress zip, SmartForm form) throws SmartCabinetException;

    /**
     * プロパティの取得
     * @param key - プロパティの名前
     * @return - 値 
     */
    public String getProperty(String key);

    /**
     * 指定のキーに該当するアイテムが存在しない場合に、デフォルト値を返すgetProperty()
     * @param key - プロパティ
     * @param defaultValue - デフォルト
     * @return - 値
     */
    public String getProperty(String key, String defaultValue);

    /**
     * プロパティの削除
     * @param key - プロパティの名前
     */
    public void removeProperty(String key);

    /**
     * プロパティの追加
     * @param key - プロパティの名前
     * @param value - 値
     */
    public void setProperty(String key, String value);

    /**
     * JSONObjectの取得
     * @return - JSONObject
     */
    public JSONObject toJSONObject();
}
