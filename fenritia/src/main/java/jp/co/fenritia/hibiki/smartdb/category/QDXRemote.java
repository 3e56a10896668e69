/*
 * Remote methods, reached through DWR's ExecutionContext, that let a browser-side category
 * selector browse and search the category tree. Each instance runs session checks on the current
 * request while it is built, before any method can be called. Browsing returns a JSBrowseBundle
 * holding a category's children plus a breadcrumb, which is a JSParentTree chain running from that
 * category upward and optionally cut off at a given root. Searching returns one breadcrumb chain
 * per matching category, keeping only those under a top category. JSCategory wraps Category for
 * the script side, with id 0 standing for the top of the tree.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import uk.ltd.getahead.dwr.ExecutionContext;

public class QDXRemote {
	
	/**
	 * Both checks work on the HTTP request taken from DWR, and an exception from either one stops
	 * the object from being built.
	 */
	public QDXRemote() throws Exception {
		HttpServletRequest request = ExecutionContext.get().getHttpServletRequest();
		//ログインチェック
		SessionValidator.verifySession(request);
		SessionValidator.getAccount(request);
	}
	/**
	 * A Category whose name is null is treated as unknown and replaced by the top category 0, so
	 * an unknown id lists the top level instead.
	 */
	public List<JSCategory> getChildren(long parent) throws Exception {
		Category cat = new Category(parent);
		if(cat.getName()==null){
			cat = new Category(0L);
		}
		return JSCategory.wrap(cat.getChildren());
	}
	
	public JSBrowseBundle getBrowseBundle(long bId) throws Exception {
		return new JSBrowseBundle(getChildren(bId), getParentTree(bId));
	}
	/**
	 * Works like getBrowseBundle but is bounded by rootId. An empty selection returns only the
	 * root category as the single child, with no breadcrumb. A selected id that is zero, negative
	 * or not found by the DAO falls back to rootId. For example, "42" with no row and root 7 lists
	 * 7's children with a breadcrumb holding only 7.
	 */
	public JSBrowseBundle getBrowseBundleLimited(String selected,long rootId) throws Exception {
		if(selected==null|| selected.length()==0){
			Category root = new Category(rootId);
			List<Category> list = new ArrayList<Category>();
			list.add(root);
			return new JSBrowseBundle(JSCategory.wrap(list), null);
		}
		// Non-numeric text throws NumberFormatException back to the caller.
		Long cId = Long.valueOf(selected);
		
		
		if (cId > 0) {
			// カテゴリを取得する。
			CategoryDAO dao = CategoryDAO.singleton;
			Category category = dao.loadCategory(cId);
			if( category==null){// 指定カテゴリがない時ルートカテゴリ
				cId = rootId;
			}
		} else {
			// カテゴリがない時ルートカテゴリ
			cId = rootId;
		}
		return new JSBrowseBundle(getChildren(cId), getLimitedParentTree(cId,rootId));
	}
	/**
	 * Same subtree check as DataFilterRecordCategory.isBuildablePath, taking the id as text. An
	 * empty value and a root of 0 both pass, but a selected "0" goes through the path comparison.
	 */
	public boolean isBuildablePath(String selected,long rootId) throws Exception {
		if(selected==null|| selected.length()==0){
			return true;
		}
			long cId = Long.valueOf(selected);
			if( rootId==0 ){
				return true;
			}
			Category category = new Category(cId);
			Category root = new Category(rootId);
			List<Category> list = category.getPath(null);
			list.add(category);
			return list.contains(root);
	}
	
	/**
	 * パンくずナビ表示用バンドル
	 */
	public static class JSBrowseBundle {
		/**
		 * パンくずナビ
		 */
		private JSParentTree parentTree;
		
		/**
		 * 子カテゴリ
		 */
		private List<JSCategory> children;
		
		public List<JSCategory> getChildren() {
			return children;
		}
		public void setChildren(List<JSCategory> children) {
			this.children = children;
		}
		public JSParentTree getParentTree() {
			return parentTree;
		}
		public void setParentTree(JSParentTree parentTree) {
			this.parentTree = parentTree;
		}

		public JSBrowseBundle(List<JSCategory> children, JSParentTree tree) {
			super();
			this.children = children;
			this.parentTree = tree;
		}
		
	}



	/**
	 * Negative ids are clamped to 0, which loads the top category, and a stop id of 0 lets the
	 * breadcrumb climb all the way to the top.
	 */
	public JSParentTree getParentTree(long child) throws Exception {
		CategoryDAO dao = CategoryDAO.singleton;
		// 指定されたIdのカテゴリを取得する。
		// Idに「0」が指定された場合トップカテゴリを取得する
		Category category = dao
				.loadCategory(Long.valueOf(Math.max(0L, child)));
		JSParentTree tree = new JSParentTree(category,0L);
		return tree;
	}
	/**
	 * Ids of 0 or below load nothing, and the null category makes JSParentTree build a lone
	 * top-category node.
	 */
	public JSParentTree getLimitedParentTree(long child,long rootCategoryId) throws Exception {
		CategoryDAO dao = CategoryDAO.singleton;
		// 指定されたIdのカテゴリを取得する。
		// Idに「0」が指定された場合rootカテゴリを取得する
		Category category = null;
		if(child>0){
			category = dao
					.loadCategory(Long.valueOf(child));
		}
			
		JSParentTree tree = new JSParentTree(category,rootCategoryId);
		return tree;
	}
	
	/**
	 * パンくずナビ表示用
	 */
	public static class JSParentTree {
		/**
		 * Singly linked breadcrumb in which each node holds one category and points to its parent
		 * node. The chain ends with a null parent at a top category or at the stop id.
		 */
		private JSCategory category;
		private JSParentTree parent;
		public JSCategory getCategory() {
			return category;
		}
		public void setCategory(JSCategory category) {
			this.category = category;
		}
		public JSParentTree getParent() {
			return parent;
		}
		public void setParent(JSParentTree parent) {
			this.parent = parent;
		}
		
		//再帰的にツリーを生成する
		public JSParentTree(Category target,long id) throws Exception {
			// Recursion climbs parents until it reaches a top category or a node whose id equals
			// the stop id. For example, with stop id 5, building from 12 under 5 > 9 > 12 gives
			// nodes 12, then 9, then 5 with no parent, as long as 9 is not a top category.
			if( target!=null && !target.getId().equals(id) ){
				this.category = new JSCategory(target);
				this.parent = target.isTopCategory() ? null : new JSParentTree(target.getParent(),id);
			}
			
			else if( target==null ){
				createRoot();
			}
			else if(target.getId().equals(id)){
				// The stop node is rebuilt from the id alone rather than reusing target.
				this.category = new JSCategory(new Category(id));
				this.parent = null;
			}

		}
		//再帰的にツリーを生成する
		public JSParentTree(Category target,long id,CachingCategoryLoader loader) throws Exception {
			if( target!=null && !target.getId().equals(id) ){
				this.category = new JSCategory(target);
				// Same walk as the constructor above, but parents and the stop category are
				// fetched through the shared loader, so every search hit uses the same loader.
				this.parent = target.isTopCategory() ? null : new JSParentTree(loader.getParent(target),id,loader);
			}
			
			else if( target==null ){//指定カテゴリがない場合はルートにする
				createRoot();
			}
			else if(target.getId().equals(id)){//targetが指定指定カテゴリの時指定カテゴリにする
				this.category = new JSCategory(loader.getInstance(id));
				this.parent = null;
			}

		}
		/**
		 * Returns true when id is 0, when this node has no parent, or when an ancestor node
		 * carries id; the node's own category is never compared. The climb returns false at the
		 * end of the chain or at a node with id 0. For example, a chain 12 > 9 > 5 built with stop
		 * id 5 finds 5 and returns true.
		 */
		public boolean isContainTopId(long id) {
			if( id==0L || parent==null ){
				return true;
			}else{
				JSParentTree cat = parent;
				while(true)
				{
					if(cat == null || cat.category.getId() == 0L){
						return false;
					}
					if(cat.category.getId() == id){
						return true;
					}
					cat = cat.parent;
				}
			}
		}

		private void createRoot() {
			this.category = new JSCategory(new Category(0L));
			this.parent = null;
		}
	}
	
	/**
	 * 同じき名のカテゴリを検索する
	 * @param searchKey
	 * @return
	 * @throws Exception
	 */
	public Collection<JSParentTree> findCategoriesLike(String searchKey,long topCategoryId) throws Exception {
		// A null key, or one that is blank after wtrim, returns an empty list without searching.
		ArrayList<JSParentTree> al = new ArrayList<JSParentTree>();
		if(searchKey==null)return al;
		String trimmed = StringUtil.wtrim(searchKey);
		if(trimmed.length()==0)return al;
		final long TOO_MANY_LIMIT=1000;
		final CachingCategoryLoader loader = new CachingCategoryLoader();
		// The search is scoped to the top category, which is loaded through the same loader used
		// for the breadcrumbs.
		final List<Category> result = Category.getCategoryList( trimmed, loader.getInstance(topCategoryId));
		for (int i = 0; i < result.size(); i++) {
			final JSParentTree tree = new JSParentTree(result.get(i),topCategoryId, loader);
			// topIdがない場合topId以下のもだけ抽出
			if( tree.isContainTopId(topCategoryId)){
				al.add(tree);
			}
			
			// The loop stops only when at least 1001 hits have been examined and at least 1000
			// kept, so the result can hold up to 1001 entries.
			if(i >= TOO_MANY_LIMIT && al.size() >= TOO_MANY_LIMIT){
				break;
			}
		}
		return al;
	}

	public static class JSCategory {
		public boolean isRoot(){
			if (category.getId() == 0L) {
				return true;
			}else
				return false;
		}
		/**
		 * Null input gives null, not an empty list.
		 */
		public static List<JSCategory> wrap(List<Category> children) {
			if (children == null)
				return null;
			List<JSCategory> wrapped = new ArrayList<JSCategory>(children
					.size());
			for (Category category : children) {
				wrapped.add(new JSCategory(category));
			}
			return wrapped;
		}
		private Category category;
		public JSCategory(Category c ) {
			super();
			this.category = c;
		}

		
		/**
		 * Visible only when the wrapped category's delete flag is 0.
		 */
		public boolean isVisible() {
			boolean isVisible=false;
			if(category.getDeleteFlag()==0){
				isVisible=true;
			}
			return isVisible;
		}

		public boolean isChildCreatable() {
			
			return true;
		}
		public long getId(){
			return this.category.getId();
		}
		public String getName(){
			return this.category.getNiceName();
		}
	}

	/**
	 * 本来のツリーには含まれないがパンくずに表示する必要のあるカテゴリを表現する
	 * 非表示カテゴリ対応です。
	 */
	public static class JSInvisibleCategory extends JSCategory {
		/**
		 * Wraps the top category 0 but reports itself as not root, not visible and unable to have
		 * children, overriding what the base class would answer for id 0.
		 */
		private JSInvisibleCategory() {
			super(new Category(0L));
		}
		@Override
		public boolean isVisible() {
			return false;
		}

		@Override
		public boolean isChildCreatable() {
			return false;
		}
		@Override
		public boolean isRoot() {
			return false;
		}
	}

	public static class JSTableView {
		private TableView tv;
		public int getId() {
			return this.tv.getId();
		}
		public String getName() {
			return this.tv.getName();
		}
		public String getDescription() {
			return this.tv.getDescription();
		}
	}
	
	public static class JSFormItem {
		private int id;
		private String title;
		
		public int getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
	}

}
