package jp.co.fenritia.hibiki.smartdb.api.items;

/**
 * アイテム種別を表す列挙型。
 */
public enum ItemTypes {

    /** テキストタイプ */
    Text,
    /** 数値タイプ */
    Number,
    /** 長文アイテム */
    LongText,
    /** リッチテキスト */
    RichText,

    /** チェックボックスタイプ */
    CheckBox,
    /** ラジオボタンタイプ */
    Radio,
    /** プルダウンタイプ */
    Select,
    /** プルダウン入力タイプ */
    SelectInput,

    /** 日付アイテム */
    Date,

    /** ファイル/フォルダアイテム */
    FileFolder,
    /** 画像アイテム */
    Image,
    /** アカウント選択リスト */
    AccountList,
    /** アカウント選択ボタン群 */
    AccountChoice,
    /** URLアイテム */
    Link,
    /** 文書リンク */
    DocLink,
    /** バインダーリンク */
    BinderLink,
    /** カウンター */
    Counter,
    /** 選択可能リスト */
    DataRecordSelector,
    /**
     * Reordering or inserting constants changes ordinal() values for every later constant.
     * ItemDefn defaults to Dummy, which must stay defined.
     */
    DynaChangeableLabel,
    /** アップロードタイプ */
    FileUpload,
    CommentArea,
    /** 分類アイテム */
    Category,
    /** ラベル */
    Label,
    /** デザインリンク */
    DesignLink,
    /** デザイン画像*/
    DesignImage,
    Template,
    /** 承認履歴アイテム */
    WorkflowHistory,
    /** リスト型 */
    ListType,
    /** サブフォーム */
    SubForm,
    /** ダミー */
    Dummy;

}
