/*
 * Models one category with lazily loaded fields. A null id means a new, unsaved category, id 0 is
 * a virtual top category whose fields are fixed in the constructor, and any positive id leaves
 * fields null until a getter finds one missing and asks CategoryDAO to load this object. Setters
 * reject the top category, save and delete open a database session per call, and the static init
 * registers the category form item, the data finder and the settings menu. Equality and hashing
 * use the id alone, and getPath walks parent links to build root-first paths.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * カテゴリーを表します。
 * CategoryDAOを利用してデータベースのアクセスが行われます。
 * @see CategoryItem
 * @see CategoryDAO
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(Category.class);
	private Long id;
	private Long parentId;
	/**
	 * Resolved parent object, filled lazily by getParent or by setParentIfBlank; parentId is the
	 * link that decides which object may go here.
	 */
	private Category parent;
	private String name;
	/**
	 * Display name cached by getNiceName; setName resets it to null so it is worked out again on
	 * the next call.
	 */
	private String niceName;
	private Long owner;
	private Integer sortPosition;
	private Integer deleteFlag;

	/**
	 * Only getSortStr checks this flag; the other getters decide whether to load by testing their
	 * own field for null.
	 */
	boolean loaded;

	/**
	 * 指定したIDのカテゴリーを生成します。IDがnullなら新規カテゴリーです。
	 * @param id
	 */
	public Category(Long id) {
		// Negative ids are refused here, so the only non-positive id an instance can hold is 0,
		// the top category, while null marks a new category.
		if (id != null && id < 0)
			throw new UnsupportedOperationException("Cannot create a category with ID < 0");
		this.id = id;
		if (isTopCategory()) {
			// top category is virtual
			owner = null;
			// The top category reports parent id -1, but getParent returns null for it before that
			// id is ever used.
			parentId = -1L;
			sortPosition = null;
			deleteFlag = 0;
			loaded = true;
		} else if (isNewCategory()) {
			// new category has no data
			name = null;
			owner = 0l;
			parentId = 0l;
			sortPosition = null;
			deleteFlag = 0;
			loaded = true;
		} else {
			// An existing category starts with every field null and loaded false, so the first
			// getter that meets a null field triggers a load.
			name = null;
			owner = null;
			parentId = null;
			sortPosition = null;
			deleteFlag = null;
			loaded = false;
		}
	}

	public Category() {
		this(null);
	}

	/**
	 * カテゴリークラスを初期化します。CABのSmartFormFactoryImplを利用します。
	 * @throws Exception
	 */
	public static final void init() throws Exception {
		init ( (SmartFormFactoryImpl) CAB.getInstance().getSmartCabinetManager().getFormFactory());
	}

	/**
	 * カテゴリークラスを初期化します。引数にCategoryItemを登録するSmartFormFactoryImplを指定します。
	 * 以下の初期化処理が実行されます。
	 * <ul>
	 * <li>CategoryDAOでのテーブルを確認。</li>
	 * <li>SmartFormFactoryImplにCategoryItemを登録。</li>
	 * <li>CategoryItemをBRDから利用するように登録。</li>
	 * <li>CategoryDataFinderを初期化。</li>
	 * <li>システム設定メニューでカテゴリ設定ができるようにCategory.class.getResourceAsStream("BRD-CABINET.xml")を登録。</li>
	 * </ul>
	 * @throws Exception
	 * @see CategoryDAO
	 * @see CategoryItem
	 * @see SmartFormFactoryImpl
	 * @see BRD
	 * @see CategoryDataFinder
	 * @see SideMenuManager
	 */
	public static final void init(SmartFormFactoryImpl sff) throws Exception {
		// The steps run in this order: the database check, then the item type is registered with
		// the form factory, then its type descriptor is added to BRD, and then the data finder is
		// initialised.
		CategoryDAO.singleton.checkDatabase();
		FormItem category = new CategoryItem();
		sff.registerItemType(category);
		BRD.getInstance().addCustomItem(category.getTypeDescriptor(), "");
		CategoryDataFinder.init();

		//システム設定メニュー登録
		if (Application.getHibikiApplication().getServletContext() != null) {
			SideMenuManager smm = Application.getHibikiApplication().getSideMenuManager();
			// The clusters read from BRD-CABINET.xml are appended to the existing side menu that
			// has the same key, and loadMenu is then called with the merged menu.
			SideMenuImpl extra = new SideMenuImpl(Category.class.getResourceAsStream("BRD-CABINET.xml"));
			SideMenuImpl brd = (SideMenuImpl) smm.getSideMenu(extra.getKey());
			for (SideMenuItemCluster c : extra.getClusterList()) {
				brd.addCluster(c);
			}
			smm.loadMenu(brd);
		}
	}

	/**
	 * カテゴリーのIDを取得します。
	 * IDがnullなら新規カテゴリー、0ならTop Categoryです。
	 * @return
	 */
	public Long getId() {
		return id;
	}

	protected void setId(Long id) {
		// The id can be set only while it is still null, that is once, when a new category first
		// receives its id.
		if (!isNewCategory())
			throw new UnsupportedOperationException("Cannot modify Category ID");
		this.id = id;
	}

	/**
	 * 指定したカテゴリーの名前を取得します。<br>
	 * @return
	 */
	public String getName() {
		if (isTopCategory()) {
			// The top category has no stored name; its name comes from the message resources for
			// the current request locale on every call.
			HibikiMessageTool messages = new HibikiMessageTool(SessionValidator.getRequestLocale());
			return messages.get("category.root.name", "BRD_Category");
		}
		if (isNewCategory())
			return name;
		// A null name on an existing category means it has not been loaded yet; after the load the
		// field is returned as it is, which may still be null.
		if (name == null) {
			CategoryDAO.singleton.loadCategory(this);
		}
		return name;
	}

	/**
	 * アカウントのカテゴリーの表示用のチェック チェック仕様
	 * (1)カテゴリ名が[__ACCT_xxxxxxx]という条件ならば(2)へ。 [x]は任意の数値
	 * (2)AccountManagerからアカウントオブジェクトを取得する。その後 詰め替えし、NiceNameとする。
	 */
	public String getNiceName() {
		if (isTopCategory()) {
			return getName();
		}
		if (niceName != null) {
			return niceName;
		}
		String nam = getName();
		// An account category has a name of exactly 16 characters that starts with __ACCT_.
		// Characters 7 to 13 are parsed as the account id and the last two are ignored. For
		// example, __ACCT_0000042ab gives 42, and that account's name becomes the nice name.
		if ((nam != null) && (nam.length() == 16) && (nam.startsWith("__ACCT_"))) {
			// アカウントのカテゴリー
			try {
				int mid = Integer.parseInt(nam.substring(7, 14));
				niceName = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid).getName();
			} catch (Exception e) {
				log.error("failed to resolve account " + name);
				niceName = nam;
			}
		} else {
			// 通常はそのまま
			niceName = nam;
		}
		return niceName;
	}

	/**
	 * 指定のカテゴリーの名前を変更します。
	 * @param name
	 */
	public void setName(String name) {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot set Top Category's name");
		this.name = name;
		// force recalculate niceName
		niceName = null;
	}

	/**
	 * 指定したカテゴリーの親カテゴリーを返却します。
	 * 親カテゴリーはCategoryです。
	 * 指定したカテゴリーがTop Categoryなら親カテゴリーはnullです。
	 * @return
	 */
	public Category getParent() {
		if (isTopCategory())
			return null;
		if (parent != null) {
			return parent;
		}
		// When parentId is unknown, an existing category loads itself first. A new category keeps
		// whatever parentId was set on it. The parent object is then loaded by that id and kept in
		// parent.
		if (parentId == null) {
			if (!isNewCategory())
				CategoryDAO.singleton.loadCategory(this);
		}
		if (parentId != null) {
			parent = CategoryDAO.singleton.loadCategory(parentId);
		}
		return parent;
	}

	/**
	 * Called by CachingCategoryLoader. It attaches the given object only when no parent is set yet
	 * and the object's id equals this category's known parentId, so a mismatched parent, or one
	 * offered before parentId is known, is ignored.
	 */
	void setParentIfBlank(Category parent) {
		if (isTopCategory())
			return;
		if (this.parent == null && parent != null) {
			if (parentId != null && parent.getId().equals(parentId)) {
				this.parent = parent;
			}
		}
	}

	/**
	 * 指定したカテゴリーの親カテゴリーのIDを返却します。
	 * @return
	 */
	public Long getParentId() {
		if (isTopCategory() || isNewCategory())
			return parentId;
		if (parentId == null)
			CategoryDAO.singleton.loadCategory(this);
		return parentId;
	}

	/**
	 * 指定したカテゴリーの親カテゴリーのIDを設定します。
	 * @param parentId
	 */
	public void setParentId(Long parentId) {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot set Top Category's parent ID");
		this.parentId = parentId;
	}

	/**
	 * カテゴリーオーナーのアカウントのMIDを取得
	 * Top Categoryはnullです。
	 */
	public Long getOwner() {
		if (isTopCategory() || isNewCategory())
			return owner;
		if (owner == null)
			CategoryDAO.singleton.loadCategory(this);
		return owner;
	}

	/**
	 * カテゴリーオーナーのアカウントのMIDを設定
	 * @param owner
	 */
	public void setOwner(Long owner) {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot set Top Category's owner");
		this.owner = owner;
	}

	/**
	 * 指定したカテゴリー一覧の順序を取得します。
	 * 順番をInteger型で返却します。
	 * Top Categoryポジションは常にvoidです、つまりnullを返却します。
	 * @return
	 */
	public Integer getSortOrder() {
		if (isTopCategory() || isNewCategory())
			return sortPosition;
		// The sort position is worked out once: this object is loaded, then CategoryDAO computes
		// the position, and on any exception the position defaults to 1 and is kept.
		if (sortPosition == null) {
			CategoryDAO.singleton.loadCategory(this);
			try {
				sortPosition = CategoryDAO.singleton.getNiceCurrentSortPosition(new DatabaseSessionQueryRunner(),
						this);
			} catch (Exception e) {
				log.error("failed to get sort position", e);
				sortPosition = 1;
			}
		}
		return sortPosition;
	}

	/**
	 * 指定したカテゴリー一覧の順序を設定します。
	 * Top Categoryには設定できません。
	 * @param pos
	 */
	public void setSortOrder(Integer pos) {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot set Top Category's sort order");
		sortPosition = pos;
	}

	/**
	 * カテゴリ内の順序を文字列で取得します。<br>
	 * ルートカテゴリはnullを返します。<br>
	 * @return
	 */
	public String getSortStr() {
		if (isTopCategory())
			return null;
		// Unlike getSortOrder, the string is not cached: each call queries CategoryDAO again and
		// returns null if that query fails.
		if (!loaded) {
			CategoryDAO.singleton.loadCategory(this);
		}
		String str = null;
		try {
			str = CategoryDAO.singleton.getCurrentSortPositionStr(new DatabaseSessionQueryRunner(), this);
		} catch (Exception e) {
			log.error("failed to get sort position", e);
		}
		return str;
	}

	/**
	 * 指定したカテゴリーに属するChild Categoryを取得します。Listで結果を返却します。
	 * @return
	 */
	public List<Category> getChildren() {
		return CategoryDAO.singleton.getChildren(this);
	}

	/**
	 * 指定したカテゴリーのChild Categoryが存在すればtrueを返却します。
	 * @return 子供があるならtrue、なければfalse
	 */
	public boolean hasChildren() {
		return CategoryDAO.singleton.hasChildren(this);
	}

	/**
	 * rootとthisの間にあるカテゴリーのPath listを返却します。
	 * すなわちrootからthisまでのパスです。rootとthis以外のcategoryをlistにいれます。
	 * @param root
	 * @return
	 */
	public List<Category> getPath(Category root) {
		return getPath(root, false);
	}

	/**
	 * rootとthisの間にあるカテゴリーのPath listを返却します。
	 * rootをincludeするならinclusiveの値をtrueにします。
	 * rootとthisが同じならば空のリストを返却します。
	 * @param root
	 * @param inclusive
	 * @return
	 */
	public List<Category> getPath(Category root, boolean inclusive) {
		// Walks up the parent links from this category's parent and collects each ancestor until
		// root is met; root itself is kept only when inclusive is true. The list is reversed so it
		// runs from root downward. For a chain 5 → 3 → 0 with root 0, inclusive gives [0, 3] and
		// exclusive gives [3]. If root is null or never met, the walk stops when getParent returns
		// null, which happens after the top category.
		List<Category> result = Lists.newArrayList();
		if (this.equals(root)) {
			return result;
		}
		Category p = this.getParent();
		while (p != null) {
			if (!p.equals(root)) {
				result.add(p);
			} else {
				if (inclusive) {
					result.add(p);
				}
				break;
			}
			p = p.getParent();
		}
		return Lists.reverse(result);
	}

	/**
	 * topCategoryIdのカテゴリーからこのカテゴリーの親までのパスを、
	 * 各カテゴリーの表示名を「>>」で連結した文字列にして返却します。
	 * @param topCategoryId
	 * @return
	 */
	public String getParentPathStr(final long topCategoryId) {
		// A fresh Category with the given id can serve as root because equality uses the id only.
		// With ancestors 0 → 3, the result is the top category's name, then >>, then category 3's
		// nice name.
		Category root = new Category(topCategoryId);
		List<Category> paths = this.getPath(root, true);
		// Lists.transform returns a lazy view, so getNiceName runs while Joiner iterates over the
		// list.
		List<String> strPaths = Lists.transform(paths, new Function<Category, String>() {

			@Override
			public String apply(Category input) {
				return input.getNiceName();
			}
		});
		return Joiner.on(">>").join(strPaths);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Category))
			return false;
		// Identity is the id alone (a new category equals only itself); names, parents and flags are ignored.
		return id == null ? obj == this : id.equals(((Category) obj).id);
	}

	@Override
	public int hashCode() {
		// Every new category hashes to 0, which stays consistent with equals because a new
		// category equals only itself.
		return id == null ? 0 : id.hashCode();
	}

	public static List<Category> getCategoryList(String keyword) throws SQLException {
		return CategoryDAO.singleton.getCategoryList(keyword, null);
	}

	public static List<Category> getCategoryList(String keyword, Category searchRoot) throws SQLException {
		return CategoryDAO.singleton.getCategoryList(keyword, searchRoot);
	}

	/**
	 * カテゴリーを保存します。
	 * @throws Exception
	 */
	public void save() throws Exception {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot save Top Category");
		// The session is closed in finally whether the save succeeds or fails. SQL errors are
		// logged and rethrown; other exceptions pass through without logging.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			CategoryDAO.singleton.saveCategory(db, SessionValidator.getRequestAccount(), this);
		} catch (SQLException ex) {
			log.error("failed to save category " + this, ex);
			throw ex;
		} finally {
			db.close();
		}
	}

	/**
	 * カテゴリーを削除します。
	 * @throws Exception
	 */
	public void delete() throws Exception {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot save Top Category");
		// Same session handling as save: the session is always closed, and only SQL errors are
		// logged before being rethrown.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			CategoryDAO.singleton.deleteCategory(db, SessionValidator.getRequestAccount(), this);
		} catch (SQLException ex) {
			log.error("failed to delete category " + this, ex);
			throw ex;
		} finally {
			db.close();
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * 削除フラグを取得します。
	 * @return 削除フラグ
	 */
	public int getDeleteFlag() {
		if (isTopCategory() || isNewCategory())
			return deleteFlag;
		// Unlike the other getters, an existing category is reloaded on every call here rather
		// than only when the field is null.
		CategoryDAO.singleton.loadCategory(this);
		return deleteFlag;
	}

	/**
	 * 削除フラグを設定します。
	 * @param deleteFlag 削除フラグ
	 */
	public void setDeleteFlag(int deleteFlag) {
		if (isTopCategory())
			throw new UnsupportedOperationException("Cannot set delete flag for Top Category");
		this.deleteFlag = deleteFlag;
	}

	public boolean isChildOf(long parentId) {
		if (isTopCategory())
			return false;
		// Collects every ancestor up to the top category and checks membership by id through
		// equals, so a throwaway Category is enough for the lookup. The category itself is not
		// counted as its own child.
		List<Category> list = getPath(null);
		Category parent = new Category(parentId);
		return list.contains(parent);
	}

	/**
	 * The IfBlank setters test the raw field, so they never trigger a load and leave any value
	 * already present untouched.
	 */
	public void setParentIdIfBlank(Long parentId) {
		if (this.parentId == null)
			setParentId(parentId);
	}

	public void setNameIfBlank(String name) {
		if (this.name == null)
			setName(name);
	}

	public void setOwnerIfBlank(Long owner) {
		if (this.owner == null)
			setOwner(owner);
	}

	public void setDeleteFlagIfBlank(int deleteFlag) {
		if (this.deleteFlag == null)
			setDeleteFlag(deleteFlag);
	}

	public boolean isTopCategory() {
		return id != null && id.longValue() == 0L;
	}

	boolean isNewCategory() {
		return id == null;
	}
}
