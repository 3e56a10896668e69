package jp.co.fenritia.insuite.smartcab;

/**
 * アイテムの権限確認のためのインターフェース。<br>
 * フォームアイテムが持つ権限は、アクションやコンテキストによって変化するので、<br> 
 * フォームに対するアクセスの際に、同じインターフェースから権限の設定に従って、<br>
 * アイテムごとに権限をチェックできるようにしている。
 */
public interface FormAuthorityChecker {
    
    /**
     * 全アイテムを問答無用で、表示・編集・作成できなくする Singleton
     */
    FormAuthorityChecker EVERYTHING_FORBIDDEN = new FormAuthorityChecker() {
        /**
         * {@inheritDoc}
         */
        public boolean canDisplayItem(FormItem item) { return false; }
        
        /**
         * {@inheritDoc}
         */
        public boolean canDisplayItem(FormItem item, int val) { return false; }
        
        /**
         * {@inheritDoc}
         */
        public boolean canEditItem(FormItem item) { return false; }
                
        /**
         * {@inheritDoc}
         */
        public boolean canEditItem(FormItem item, int val) { return false; }
        
        /**
         * {@inheritDoc}
         */
        public boolean canCreateItem(FormItem item) { return false; }
        
        /**
         * ドキュメント型のフィールドにおいて初期値の変更を許可するかを返す
         * @param item - アイテム
         * @return - 変更を許可するならtrue フィールドを編集禁止にするならfalseを返す
         */
        public boolean isCreateChangeDefaultItem(FormItem item){ return false;}

        /**
         * アイテムが、持つべき自由度のレベルに則した状態の権限チェック
         * @param item - アイテム
         * @param level - <i>FormDef.SIMPLE_LAYOUT etc...</i>
         */
        public boolean canCreateItem(FormItem item, int level){return false;}
        
        /**
         * {@inheritDoc}
         */
        public boolean canDisplayBlock(FormBlock block) { return false; };

        /**
         * {@inheritDoc}
         */
        public boolean canEditBlock(FormBlock block) { return false; };

        /**
         * {@inheritDoc}
         */
        public boolean canCreateBlock(FormBlock block) { return false; };

        /**
         * ドキュメント型のブロックにおいて初期値の変更を許可するかを返す
         * @param block - アイテム
         * @return - 変更を許可するならtrue 編集禁止にするとfalseを返す
         */
        public boolean isCreateChangeDefaultBlock(FormBlock block){ return false;  }
    };
    
    /**
     * 指定されたアイテムを表示できるかどうかをチェックする。
     * @param target
     * @return チェックの結果、表示してよい場合にtrue。
     */
    boolean canDisplayItem(FormItem target);
    
    /**
     * 指定されたアイテムを与えられた自由度の状態で表示できるかどうかをチェックする。
     * @param target - 対象のアイテム
     * @param level - <i>FormDef.SIMPLE_LAYOUT etc...</i>
     * @return チェックの結果、表示してよい場合にtrue。
     */
    boolean canDisplayItem(FormItem target, int level);
    
    /**
     * 指定されたアイテムを編集できるかどうかをチェックする。
     * @param target
     * @return チェックの結果、編集してよい場合にtrue。
     */
    boolean canEditItem(FormItem target);
    
    /**
     * 指定されたアイテムを与えられた自由度の状態で編集できるかどうかをチェックする。
     * @param target - 対象のアイテム
     * @param level - <i>FormDef.SIMPLE_LAYOUT etc...</i>
     * @return チェックの結果、編集してよい場合にtrue。
     */
    boolean canEditItem(FormItem target, int level);

    /**
     * 指定されたアイテムを作成できるかどうかをチェックする。
     * @param target
     * @return チェックの結果、作成してよい場合にtrue。
     */
    boolean canCreateItem(FormItem target);
    
    /**
     * アイテムが初期値を持てるかをチェックする。
     * @param target - 対象アイテム
     * @return - 作成できるならtrue
     */
    boolean isCreateChangeDefaultItem(FormItem target);
    
    /**
     * 指定されたアイテムを与えられた自由度の状態で作成できるかどうかをチェックする。
     * @param target - 対象のアイテム
     * @param level - <i>FormDef.SIMPLE_LAYOUT etc...</i>
     * @return チェックの結果、作成してよい場合にtrue。
     */
    boolean canCreateItem(FormItem target, int level);
    
    /**
     * 指定されたブロックを表示できるかどうかをチェックする。
     * @param block - ブロック
     * @return 表示出きるならtrue...
     */
    public boolean canDisplayBlock(FormBlock block);
    
    /**
     * 指定されたブロックを編集できるかどうかをチェックする。
     * @param block - ブロック
     * @return 実行できるならtrue...
     */
    public boolean canEditBlock(FormBlock block);
    
    /**
     * 指定されたブロックを生成できるかどうかをチェックする。
     * @param block - ブロック
     * @return 実行できるならtrue...
     */
    public boolean canCreateBlock(FormBlock block);


    /**
     * ドキュメント型のブロックにおいて初期値の変更を許可するかを返す
     * @param block - ブロック
     * @return - 初期値を書き込ませるならtrue 許可しないならfalseを返す
     */
    public boolean isCreateChangeDefaultBlock(FormBlock block);
}
