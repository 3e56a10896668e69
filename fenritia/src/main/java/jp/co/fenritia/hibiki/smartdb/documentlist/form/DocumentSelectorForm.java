/*
 * Document-selector form state that holds the selected folder's depth and ID and the tree's width
 * and height for the tree-support interface. This class does not declare the context path, binder
 * ID, view ID or func accessors that the interface requires, so they must come from the
 * superclass.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.form;

/**
 *
 * ドキュメント選択画面のフォーム。
 *
 */
public class DocumentSelectorForm extends jp.co.fenritia.insuite.brd.form.DocumentSelectorForm implements DocumentListForm_TreeSupport{

	private static final long serialVersionUID = 3741754077719582736L;
	
	/**
	 * 選択しているフォルダの階層
	 */
	private int currentSameTree = 0;
	/**
	 * 選択しているフォルダのID
	 */
	private String currentTreePath = "";

	/**
	 * The depth starts at 0 and the folder ID at an empty string rather than null until they are
	 * set.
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
}
