/*
 * Document-list form state that adds tree navigation and layout to the shared list form: the
 * context path, the selected folder's depth and ID, the tree's width and height, and ctx and
 * charset strings. This class is concrete and does not declare the binder ID, view ID and func
 * accessors that DocumentListForm_TreeSupport requires, so they must come from the superclass.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.form;

public class DocumentListForm extends jp.co.fenritia.insuite.brd.form.DocumentListForm implements DocumentListForm_TreeSupport {
	private static final long serialVersionUID = -112593177723103764L;

	/**
	 * ctx and context are separate fields. getCtx overrides a superclass accessor, while
	 * getContext serves the tree-support interface, so setting one leaves the other unchanged.
	 */
	private String ctx = null;

	@Override
	public String getCtx() {
		return ctx;
	}

	@Override
	public void setCtx(String ctx) {
		this.ctx = ctx;
	}

	/**
	 * コンテキストPath
	 * */
	private String context = null;

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * 選択しているフォルダの階層
	 */
	private int currentSameTree = 0;
	/**
	 * 選択しているフォルダのID
	 */
	private String currentTreePath = "";


	/**
	 * Until a setter runs, the depth is 0 and the folder ID is an empty string, not null.
	 */
	@Override
	public int getCurrentSameTree() {
		return currentSameTree;
	}

	@Override
	public void setCurrentSameTree(int currentSameTree) {
		this.currentSameTree = currentSameTree;
	}

	@Override
	public String getCurrentTreePath() {
		return currentTreePath;
	}

	@Override
	public void setCurrentTreePath(String currentTreePath) {
		this.currentTreePath = currentTreePath;
	}

	/**
	 * The tree sizes are held as strings and start as null, unlike the tree path.
	 */
	private String treeWidth;


	private String treeHeight;


	@Override
	public String getTreeWidth() {
		return treeWidth;
	}

	@Override
	public void setTreeWidth(String treeWidth) {
		this.treeWidth = treeWidth;
	}

	@Override
	public String getTreeHeight() {
		return treeHeight;
	}

	@Override
	public void setTreeHeight(String treeHeight) {
		this.treeHeight = treeHeight;
	}
	
	private String charset = null;
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
