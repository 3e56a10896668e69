package jp.co.fenritia.insuite.smartcab;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * フォームブロックのためのインターフェース。
 */
public interface FormBlock {
    
    /**
     * このフォームブロックの種類を表す型を返す。
     * <p>フォームブロックをこのメソッドの戻り値の文字列で区別できる。
     * @return フォームブロックの種類を表す型
     */
    String getTypeDescriptor();
    
    /**
     * ブロックのIDを返す。
     * @return ブロックのID
     */
    int getId();
    
    /**
     * ブロックのIDをセットする。
     * @param id - ID
     */
    void setId(int id);
    
    /**
     * ブロック識別のためのkeyを返す。
     * @return ブロック識別のためのkey
     */
    String getHandle();

    /**
     * スラッグ化されたハンドルを返す
     * @return - handle
     */
    String getPrettyHandle();

    /**
     * ブロックのタイトルを返す。
     * @return ブロックのタイトル
     */
    String getTitle();
    
    
    /** 
     * ブロックのタイトルをセットする。
     * @param title タイトル
     */
    void setTitle(String title);
    
    /** 
     * ブロックの説明文を返す。
     * @return ブロックの説明文
     */
    String getDescription(); 
    
    /** 
     * ブロックの説明文をセットする。
     * @param description 説明文
     */
    void setDescription(String description);
    
    /**
     * ブロックの表示についての制限を返す。
     * @return ブロックの表示についての制限
     */
    boolean isRestrictView();
    
    
    /**
     * ブロックの表示についての制限をセットする。
     * @param restrictViewFlag ブロックの表示についての制限
     */
    void setRestrictViewFlag(boolean restrictViewFlag);
    
    /**
     * ブロックの表示閲覧グループを取得する。
     * @return ブロックの閲覧グループ
     */
    String getViewableGroups();

    /**
     * ブロックの表示閲覧グループをセット
     * @param groups - アクセス可能なグループ
     */
    void setViewableGroups(String groups);
    
    /**
     * 表示閲覧条件のフィルターのIDリストを取得
     * @param cab - cabinet
     * @return - IDリスト
     */
    List<Integer> getViewableConditionFilter(SmartCabinet cab);

    /**
     * 表示権限の条件時のオペレータ取得
     * @return - 論理積か論理和か 論理積はtrue
     */
    boolean getViewableConditionOperator();
    
    /**
     * アカウントがブロックの参照を許可されているかを返す。
     * @param account アカウント
     * @return チェックの結果、閲覧のための権限を持っている場合にはtrue。
     */
    boolean canDisplayIt(Account account, SmartCabinet cabinet);
    
    /**
     * アカウントがブロックの参照を許可されているかを返す。
     * 表示条件を持っていれば、データレコードからも条件を引っ張る
     * @param account - アカウント
     * @param cabinet - cab
     * @param record - レコード
     * @return - 表示可能な場合true
     */
    boolean canDisplayIt(Account account, SmartCabinet cabinet, DataRecord record);
    
    /**
     * ブロックの編集についての制限を返す
     * @return ブロックの編集についての制限
     */
    boolean isRestrictEdit();
    
    
    /**
     * ブロックの編集についての制限をセットする。
     * @param restrictViewFlag - ブロックの編集についての制限
     */
    void setRestrictEditFlag(boolean restrictViewFlag);
    
    /**
     * ブロックの表示編集グループを取得する。
     * @return ブロックの編集グループ
     */
    String getEditableGroups();

    /**
     * ブロックの表示編集グループをセット
     * @param groups - アクセス可能なグループ
     */
    void setEditableGroups(String groups);

    /**
     * 編集条件のフィルターのIDリストを取得
     * @param cab - cabinet
     * @return - IDリスト
     */
    List<Integer> getEditableConditionFilter(SmartCabinet cab);

    /**
     * 編集実行する条件のオペレータを取得
     * @return - 編集条件のオペレータ true:論理積 false:論理和
     */
    boolean getEditableConditionOperator();
    
    /**
     * ブロックの印刷についての制限を取得する
     * @return ブロックの印刷時の制限
     */
    boolean isRestrictPrint();
    
    /**
     * ブロックの印刷についての制限を設定する
     * @param restrictPrintFlag 印刷についての制限
     */
    void setRestrictPrintFlag(boolean restrictPrintFlag);

    /**
     * ブロックの印刷を行えるアカウントリストを取得する。
     * @return ブロックの印刷グループ
     */
    String getPrintableGroups();
    
    /**
     * ブロックのCSVエクスポートについての制限を取得する
     * @return ブロックのCSVエクスポート時の制限
     */
    boolean isRestrictCsvExport();
    
    /**
     * ブロックのCSVエクスポートについての制限を設定する
     * @param restrictCsvExportFlag CSVエクスポートについての制限
     */
    void setRestrictCsvExportFlag(boolean restrictCsvExportFlag);

    /**
     * ブロックの印刷を行えるアカウントリストを設定する。
     * @param printGroups カンマ区切りのアカウントリスト
     */
    void setPrintableGroups(String printGroups);
    
    /**
     * ブロックのCSVエクスポートを行えるアカウントリストを取得する。
     * @return ブロックのCSVエクスポートグループ
     */
    String getCsvExportableGroups();
    
    /**
     * ブロックのCSVエクスポートを行えるアカウントリストを設定する。
     * @param csvExportGroups カンマ区切りのアカウントリスト
     */
    void setCsvExportableGroups(String csvExportGroups);

    /**
     * アカウントがブロックの内容を編集・更新できるかを返す。
     * @param account アカウント
     * @return ブロックの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet);

    /**
     * アカウントがブロックの内容を編集・更新できるかを返す。
     * @param account - アカウント
     * @param cabinet - cab
     * @param rec - rec
     * @return ブロックの内容を編集・更新できる場合にはtrue。
     */
    boolean canEditIt(Account account, SmartCabinet cabinet, DataRecord rec);
    
    /**
     * アカウントがこのブロックにアイテムを作成できるかをチェック。
     * @param account アカウント
     * @return ブロックにアイテムを登録できる場合はtrue。
     */
    boolean canCreateIt(Account account, SmartCabinet cabinet);
    
    /**
     * このフォーム・ブロックが印刷できる状態かを返す。
     * @param account
     * @return フォーム・ブロック印刷可能な場合にはtrue。
     */
    boolean canPrintIt(Account account, SmartCabinet cabinet);
    
    /** 
     * CSV形式でエクスポートできる状態かを返す。
     * @param account
     */
    boolean canCsvExportIt(Account account, SmartCabinet cabinet);
    
    /**
     * ブロックに含まれているフォームアイテムを取得する
     * @return ブロックに含まれているフォームアイテム
     */
    List<FormItem> getFormItems();
    
    /**
     * 指定されたプロパティを取得する。
     * @param key プロパティ
     * @return 指定されたプロパティの値
     */
    String getExtraProperty(String key); 
    
    /**
     * 指定のキーにプロパティをセットする。
     * @param key プロパティ
     * @param value セットする値
     */
    void setExtraProperty(String key, String value);
    
    /**
     * 非表示ブロックで編集不可にするか
     * @return 非表示ブロックで編集不可にするかを返す
     */
    public boolean isInvisibleBlock();
    
    /**
     * アカウントがそのブロックの表示・非表示を制御できる権限を持っているかどうか
     * @return ブロックの表示・非表示が制御できる場合はtrue
     */
    boolean isDisplayControll();
    /**
     * Display check against one of the DisplayView constants below.
     */
    public boolean isDisplayableFor(DisplayView view);
    
    /**
     * Name-based form. DisplayView.fromString maps names such as "detail_print" to a constant and
     * throws IllegalArgumentException for any other string.
     */
    public boolean isDisplayableFor(String viewName);
    /**
     * 隠しHTMLを含むかどうかを返す。
     */
    public boolean isContainHiddenHTML();

    /**
     * Views a block can be shown in. Each view has a sort value and a lower-case name that serves
     * as its string form.
     */
    enum DisplayView {
        /**
         * Order values rise in declaration order, in steps of 10, with the receipt variants at the
         * 5s in between. Sorting by getOrder therefore gives the same order as the enum's ordinal.
         */
        ADD (10, "add"),
        ADD_RECEIPT (15,"add_receipt"),
        EDIT (20,"edit"),
        EDIT_RECEIPT (25,"edit_receipt"),
        DETAIL (30,"detail"),
        /**
         * The name here is "detail_print", not "view_print". fromString must be given that exact
         * string.
         */
        VIEW_PRINT (40,"detail_print"),
        LIST (50,"list"),
        LIST_SEARCH (60,"list_search"),
        LIST_PRINT (70,"list_print"),
        CSV (80,"csv");

        private int order; 
        /**
         * This field is separate from Enum.name(), which still returns the constant name, such as
         * "VIEW_PRINT".
         */
        private String name;

        private DisplayView(int order, String name){
            this.order = order;
            this.name = name;
        }

        /**
         * Returns the lower-case view name, not the constant name. DisplayView.valueOf("detail")
         * therefore throws; use fromString for these names.
         */
        public String toString(){
            return name;
        }

        /**
         * 順番で並び替えるための値
         * @return 並び順番
         */
        public int getOrder(){
            return order;
        }

        /**
         * Linear, case-sensitive scan over all views. A null viewName matches nothing and reaches
         * the throw.
         */
        public static DisplayView fromString(String viewName){
            for (DisplayView v : values()){
                if (v.name.equals(viewName)){
                    return v;
                }
            }

            // The exception message is the unmatched name. For a null input it is "null".
            throw new IllegalArgumentException(viewName);
        }
    };
}
