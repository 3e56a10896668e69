package jp.co.fenritia.hibiki.smartdb.documentlist.form;

/**
 * ドキュメント一覧支援インターフェイス
 *
 */
public interface DocumentListForm_TreeSupport {

	/**
	 * コンテキストパスを取得します
	 * @return コンテキストパス
	 */
	public String getContext();

	/**
	 * コンテキストパスを設定します
	 * @param context
	 */
	public void setContext(String context);

	/**
	 * Depth and path of the selected folder. DocumentListForm and DocumentSelectorForm both start
	 * these at 0 and an empty string.
	 */
	public int getCurrentSameTree();
	public void setCurrentSameTree(int currentSameTree);
	
	/**
	 * Tree width and height are plain strings. Any unit or format is whatever the caller stores.
	 */
	public String getCurrentTreePath();
	public void setCurrentTreePath(String currentTreePath);
	
	/**
	 * BinderIdを取得します。
	 * @return BinderId
	 */
	public long getBinderId();

	/**
	 * ViewIdを取得します。
	 * @return ViewId
	 */
	public int getViewId() ;
	
	/**
	 * Funcの取得します。
	 * @return Func
	 */
	public String getFunc() ;
	
	/**
	 * Treeの高さを取得します。
	 * @return Treeの高さ
	 */
	public String getTreeHeight(); 
	
	/**
	 * Treeの高さを設定します。
	 * @param treeHeight Treeの高さ
	 */
	public void setTreeHeight(String treeHeight);
	
	/**
	 * Treeの幅を取得します。
	 * @return Treeの幅
	 */
	public String getTreeWidth(); 
	
	/**
	 * Treeの幅を設定します。
	 * @param treeWidth Treeの幅
	 */
	public void setTreeWidth(String treeWidth);
}
