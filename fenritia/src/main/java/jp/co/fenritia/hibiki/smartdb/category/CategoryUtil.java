/*
 * Reads and writes the selected category of a category item inside a data record, finding the item
 * either by numeric id or by handle. The record-id overloads first load the record from the
 * binder's cabinet database as the account given to the constructor, then pass it to the
 * DataRecord overloads. When no item or data is found, an error is logged and null or false is
 * returned instead of an exception. getParentPath builds a category's path up to the item's root
 * classification.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Categoryアイテム用ユーティリティー
 */
public class CategoryUtil {
	private static final Log log = LogFactory.getLog(CategoryUtil.class);
	
	/** カテゴリデータ取得の動作アカウント */
	private Account loadAccount = null;

	public static final String TREE_TOP = "treeTop";
	public static final String TREE_DEFAULT = "treeDefault";

	public CategoryUtil(Account account) {
		this.loadAccount = account;
	}

	/** カテゴリデーター取得
	 */
	public Category getCategoryData(Binder binder, long recordId,
			Integer iid) throws Exception {
		SmartCabinet cab = binder.getSmartCabinet();
		SmartDatabase db = cab.getDatabase();
		DataRecord record = db.get(recordId, loadAccount, null);
		return getCategoryData(binder, record, iid);
	}

	/** カテゴリデータ抽出
	 */
	public Category getCategoryData(Binder binder, DataRecord record,
			Integer iid) throws Exception {
		// The cast expects the item with this id to hold CategoryData; data of another type throws
		// ClassCastException.
		CategoryData data = (CategoryData) record.getData(iid);
		if (data == null) {
			log.error("no item data " + iid.toString());
			return null;
		}

		return getCategoryData(data);
	}
	
	/** カテゴリデータ取得
	 */
	public Category getCategoryData(Binder binder, long recordId,
			String handle) throws Exception {
		SmartCabinet cab = binder.getSmartCabinet();
		SmartDatabase db = cab.getDatabase();
		DataRecord record = db.get(recordId, loadAccount, null);
		return getCategoryData(binder, record, handle);
	}
	
	/** カテゴリデータ取得
	 */
	public Category getCategoryData(Binder binder, DataRecord record,
			String handle) throws Exception {
		// 設置されたアイテム取得用ハンドル名称からアイテムのデータを取得
		CategoryData data = (CategoryData) getDataByHandle(binder, record,
				handle);
		if (data == null) {
			log.error("no item data " + handle);
			return null;
		}

		return getCategoryData(data);
	}
	
	private Category getCategoryData(CategoryData data) {
		return data.getSelectedCategory();
	}
	
	/**
	 * 取得したカテゴリから上位階層のカテゴリを取得
	 * 
	 */
	public List<Category> getParentPath(Category category, CategoryItem categoryItem) {
		
		long rootId = categoryItem.getClassificationId();
		// The root is built from the item's classification id and given to getPath as the path's
		// root.
		Category root = new Category(rootId);
		return category.getPath(root);
		
	}
	
	
	/** カテゴリデータ抽出 （汎用）
	 */
	private FormItemData getDataByHandle(Binder binder, DataRecord record,
			String handle) throws BinderException {
		// The handle is looked up on the cabinet's form; an unknown handle is logged and gives
		// null, which callers treat as missing data.
		FormItem item = binder.getSmartCabinet().getForm().findItem(handle);
		if (item == null) {
			log.error("no item with handle " + handle);
			return null;
		}

		return record.getData(item);
	}
	
	/** カテゴリのアイテムにカテゴリーをセットする
	 */
	public boolean setCategoryData(Binder binder, DataRecord record,
			Integer iid, long categoryId) throws Exception {
		CategoryData data = (CategoryData) record.getData(iid);
		if (data == null) {
			log.error("no item data " + iid.toString());
			return false;
		}
		// Clearing first drops the data's previous state before the new category is set on the
		// record's in-memory data.
		data.clear();
		data.setSelectedCategory(new Category(Long.valueOf(categoryId)));
		return true;
	}
	
	/** カテゴリのアイテムにカテゴリーをセットする
	 */
	public boolean setCategoryData(Binder binder, DataRecord record,
			String handle, long categoryId) throws Exception {
		CategoryData data = (CategoryData) getDataByHandle(binder,
				record, handle);
		if (data == null) {
			log.error("no item data " + handle);
			return false;
		}
		data.clear();
		data.setSelectedCategory(new Category(categoryId));
		return true;
	}
}
