/*
 * Holds the request state for editing a binder's form layout: which binder and block are being
 * edited, the requested mode, action and parameter, and which JSP view to render. The binder is
 * tracked by id. setBinder keeps the id in step with the object, and getBinder reloads the binder
 * from the binder factory on every call using that id, so setting binderId alone is enough for a
 * later load. The block, meta-block, selector and column/row holders are created with the form and
 * have no setters, so their getters never return null. Colour fields, a background-clearing flag
 * and two property-clear settings carry heading styling.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.hibiki.smartdb.editform.column.propertyclear.PropertyClearSettings;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.smartcab.TableView;

/**
 * フォーム編集 ActionForm。
 */
public class EditFormForm extends _BRDActionForm {
	private static final long serialVersionUID = -2095016250601964722L;
	/**
	 * Zero is the value setBinder stores when it is given null.
	 */
	private long binderId = 0L;
	private Binder binder = null;
	private int blockId = 0;
	private int mode = 0;
	private String action = null;
	private String param = null;
	/**
	 * Starts at VIEW_FRAME, which is also the value getView falls back to.
	 */
	private String view = VIEW_FRAME;

	/**
	 * Each holder here is created once with the form and exposed without a setter, so callers fill
	 * it in place rather than replacing it.
	 */
	private BlockProperties blockProperties = new BlockProperties() ;

	private MetaBlockProperties metaBlockProperties = new MetaBlockProperties() ;

	private SelectorBean selector = new SelectorBean();

	private ColumnProperties column = new ColumnProperties();
	private ColumnProperties row = new ColumnProperties();

	private int scrollPosition = 0 ;

	// JSPの画面制御
	public static final String VIEW_FRAME = "frame" ;
	public static final String VIEW_BLOCK = "block" ;
	public static final String VIEW_ITEM_FRAME = "itemFrame" ;
	public static final String VIEW_LAYOUT = "layout" ;
	public static final String VIEW_COLUMN_PROP = "columnProp" ;
	public static final String VIEW_ROW_PROP = "rowProp" ;
	public static final String VIEW_BLOCK_PROP = "blockProp" ;
	public static final String VIEW_COMMIT = "commit" ;

	public static final String VIEW_META_BLOCK = "meta" ;

	private String titleColor = null;
	private String descriptionColor = null;
	private String bgColor = null;
	private boolean isClearBgColor = false;

	/**
	 * フォーム見出しのプロパティクリア設定
	 */
	private PropertyClearSettings titleClearSettings = new PropertyClearSettings();

	/**
	 * セクション見出しのプロパティクリア設定
	 */
	private PropertyClearSettings descriptionClearSettings = new PropertyClearSettings();

	public EditFormForm() {
		super();
	}

	public int getBlockId() {
		return this.blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParam() {
		return this.param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * Ignores whatever binder is cached and loads again by binderId on every call, overwriting the
	 * field. A binder passed to setBinder is therefore replaced by the loaded one, and a failed
	 * load surfaces as BinderException.
	 */
	public Binder getBinder() throws BinderException {
		synchronized (this) {
			binder = BRD.getBinderFactory().loadBinder(binderId);
		}
		return binder;
	}

	/**
	 * Changes the object and the id together under the same lock getBinder uses, so a getBinder
	 * running concurrently sees a matching pair. Null resets the id to 0.
	 */
	public void setBinder(Binder binder) {
		synchronized (this) {
			this.binder = binder;
			binderId = ((binder != null) ? binder.getId() : 0L);
		}
	}

	/**
	 * Maps the stored string onto one of the VIEW_ constants by case-sensitive comparison; null or
	 * any unrecognised value yields VIEW_FRAME. Example: "layout" returns VIEW_LAYOUT, while
	 * "Layout" or "frame2" returns "frame".
	 */
	public String getView() {
		if (view != null) {
			if (VIEW_BLOCK.equals(view)) {
				return VIEW_BLOCK;
			} else if (VIEW_ITEM_FRAME.equals(view)) {
				return VIEW_ITEM_FRAME;
			} else if (VIEW_LAYOUT.equals(view)) {
				return VIEW_LAYOUT;
			} else if (VIEW_COLUMN_PROP.equals(view)) {
				return VIEW_COLUMN_PROP;
			} else if (VIEW_ROW_PROP.equals(view)) {
				return VIEW_ROW_PROP;
			} else if (VIEW_BLOCK_PROP.equals(view)) {
				return VIEW_BLOCK_PROP;
			} else if (VIEW_COMMIT.equals(view)) {
				return VIEW_COMMIT;
			} else if (VIEW_META_BLOCK.equals(view)) {
				return VIEW_META_BLOCK;
			}
		}
		return VIEW_FRAME;
	}

	public void setView(String view) {
		this.view = view;
	}

	public int getScrollPosition() {
		return this.scrollPosition;
	}

	public void setScrollPosition(int position) {
		this.scrollPosition = position ;
	}

	public BlockProperties getBlockProperties() {
		return this.blockProperties ;
	}

	public MetaBlockProperties getMetaBlockProperties() {
		return this.metaBlockProperties ;
	}

	/**
	 * Writes straight into the shared metaBlockProperties holder, so the value is also visible
	 * through getMetaBlockProperties.
	 */
	public void setMetaBlockProperty(String key, Object value) {
		this.metaBlockProperties.put(key, value) ;
	}

	public Object getMetaBlockProperty(String key) {
		return this.metaBlockProperties.get(key) ;
	}

	public SelectorBean getSelector() {
		return this.selector;
	}

	public ColumnProperties getColumn() {
		return this.column;
	}

	public ColumnProperties getRow() {
		return this.row;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getDescriptionColor() {
		return descriptionColor;
	}

	public void setDescriptionColor(String color) {
		this.descriptionColor = color;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * Bean-style pair that exposes the flag as the property clearBgColor, because the accessor
	 * names drop the "is" of the field name.
	 */
	public boolean isClearBgColor() {
		return isClearBgColor;
	}
	public void setClearBgColor(boolean isClearBgColor) {
		this.isClearBgColor = isClearBgColor;
	}

	/**
	 * フォーム見出しのプロパティクリア設定を取得。
	 */
	public PropertyClearSettings getTitleClearSettings() {
		return titleClearSettings;
	}

	/**
	 * フォーム見出しのプロパティクリア設定をセット。
	 */
	public void setTitleClearSettings(PropertyClearSettings titleClearSettings) {
		this.titleClearSettings = titleClearSettings;
	}

	/**
	 * セクション見出しのプロパティクリア設定を取得。
	 */
	public PropertyClearSettings getDescriptionClearSettings() {
		return descriptionClearSettings;
	}

	/**
	 * セクション見出しのプロパティクリア設定をセット。
	 */
	public void setDescriptionClearSettings(
			PropertyClearSettings descriptionClearSettings) {
		this.descriptionClearSettings = descriptionClearSettings;
	}
	
	/**
	 * 物理削除済み文章を見ようとしているか
	 */
	public boolean isDeletedDocView(Object viewGroup) {
		// Accepts either the view group's string form or the enum itself. A String is compared
		// with DELETED_DOC_VIEW.toString(); null or any other type returns false.
		if (viewGroup instanceof String) {
			return TableView.ViewGroup.DELETED_DOC_VIEW.toString().equals(viewGroup);
		} else if (viewGroup instanceof TableView.ViewGroup) {
			return TableView.ViewGroup.DELETED_DOC_VIEW.equals(viewGroup);
		}
		return false;
	}
}
