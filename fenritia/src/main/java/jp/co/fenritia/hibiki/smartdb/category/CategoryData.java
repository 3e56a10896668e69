/*
 * Holds the single category chosen in a category form item and converts it to and from the forms
 * the platform uses: a one-element list of ids for caching, an "id name" text string, index text,
 * and a JSON object with the category's path. The selection lives only in the selected field; most
 * methods read it and return an empty or null result when nothing is chosen. Whether a record is
 * saved as top is found by querying the database: the no-argument isSavedAsTop finds the binder
 * for the cabinet id, loads its smart cabinet and passes it to the overload that counts matching
 * rows. Text and JSON output both call that check, and each treats a failure like not saved as
 * top.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ArrayData;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 分類(Category)フォームアイテムのデータクラス。
 * 選択されたCategoryを保持する。
 */
public class CategoryData extends ArrayData<Long> implements CacheableFormItemData, DynaChangeableLabelData, Indexable {
	private static final long serialVersionUID = 8289004384197735411L;
	/** フォームデータ：選択された分類 */
	private Category selected;

	private static Log log = LogFactory.getLog(CategoryData.class);

    /** 分類ID */
	private long classificationId;

    public long getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(long classificationId) {
        this.classificationId = classificationId;
    }

	/**
	 * @see FormItemData#cloneData()
	 */
	@Override
	public FormItemData cloneData() {
		// The clone starts empty and copy fills both the inherited state and the selection.
		CategoryData clone = new CategoryData();
		this.copy(clone);
		return clone;
	}
	/**
	 * The parent copies the array-data state first; because the Category object itself is shared,
	 * changes made to it through either copy show in both.
	 */
	protected void copy(CategoryData copyTo) {
		super.copy(copyTo);
		//選択されたCategoryは同じ参照を共有する
		copyTo.selected = this.selected;
	}
	@Override
	public void clear() {
		// Only the selection is reset; the classification id and the inherited state are left as
		// they are.
		this.selected = null;
	}
	/**
	 * 選択されたCategoryを設定する。
	 * @param choice
	 */
	public void setSelectedCategory(Category choice) {
		this.selected = choice;
	}

    /**
     * カテゴリクラスのフルパスを取得します。
     * @param item
     * @param account
     * @return
     */
	public String getCategoryClassPath(final CategoryItem item, Account account) {
	    // The root is the category whose id is the item's classification id. The nice names of the
	    // path are joined with " >> ", so a path of two categories named A and B gives "A >> B".
	    // With neither a selection nor a root the result is the empty string.
	    Category root = CategoryDAO.singleton.loadCategory(item.getClassificationId());
	    List<Category> path;
	    if ( selected != null ) {
	        //選択されている場合はルートから選択されたカテゴリまでのパス
	        path = selected.getPath(root, true);
	    } else if ( root != null ) {
	        //選択されていないがルートはある場合
	        path = ImmutableList.of(root);
	    } else {
	        path = ImmutableList.of();
	    }
	    return Joiner.on(" >> ").join(Iterables.transform(path, new Function<Category, String>() {
            @Override
            public String apply(Category input) {
                return input.getNiceName();
            }
        }));
	}
	/**
	 * 選択されたCategoryを取得する。
	 * @return
	 */
	public Category getSelectedCategory() {
		return this.selected;
	}
	/**
	 * Constructor
	 */
	protected CategoryData() {}
	/**
	 * @see Indexable#getIndexInfo()
	 */
	@Override
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info;
		// With no selection no index entry is made and null is returned; otherwise the entry holds
		// the selected category's nice name.
		if ( this.selected == null ) {
			info = null;
		} else {
			info = this.createIndexInfo();
			info.addString(this.selected.getNiceName());
		}
		return info;
	}
	@Override
	public String toString(){
	    // Returns an empty string rather than null when nothing is selected.
	    if(this.selected == null)
	        return "";
	    return this.selected.toString();
	}
	/**
	 * @see CacheableFormItemData#setArrayData(ArrayList, FormItem)
	 */
	@Override
	public void setArrayData(ArrayList<Long> data, FormItem item) {
		// The selection is reset first, so a null or empty list leaves nothing selected. Only the
		// first id is used and any further ids are ignored. The id is resolved through the item,
		// which must be a CategoryItem or the cast fails.
		this.selected = null;
		if ( data != null && !data.isEmpty() ) {
			CategoryItem catItem = (CategoryItem)item;
			this.selected = catItem.getCategory(data.get(0));
		}
	}
	@Override
	public List<Long> getArrayData(FormItem item) {
		// Capacity 1 because at most the selected id is added; with no selection the list is
		// empty, which setArrayData turns back into no selection.
		List<Long> result = new ArrayList<Long>(1);
		if ( this.selected != null ) {
			result.add(this.selected.getId());
		}
		return result;
	}
	@Override
	protected String toString(FormItem item, Account account) {
		// 選択値が無く、かつ最上位保存フォームアイテムの場合は最上位のカテゴリ値を返す
	    if (this.selected == null) {
	    	// With no selection the text is null unless the record is saved as top, in which case
	    	// it is the text for category id 0; any exception from the check also yields null.
	    	String retVal = null;
	    	try {
	    		// isSavedAsTop()判定でエラーが起こったら、最上位保存にしない
				if (isSavedAsTop()) {
					retVal = this.toCsvString(new Category (0l));
				}
			} catch (Exception e) {
				retVal = null;
			}
	        return retVal;
	    } else {
	    	// 選択値がある場合は選択されたカテゴリ値を返す。
	    	return this.toCsvString(this.selected);
	    }
	}
	/**
	 * Category→CSVの文字列関数
	 * @param category
	 * @return
	 */
	private String toCsvString(Category category) {
        // Builds "id name", so id 12 with name Sales gives "12 Sales"; fromString reads back only
        // the part before the first whitespace.
        StringBuilder sb = new StringBuilder();
        sb.append(category.getId());
        sb.append(' ');
        sb.append(category.getNiceName());
        return sb.toString();
	}
	@Override
	protected void fromString(FormItem formItem , Account account, String value ) {
		this.clear();
		//値("ID 分類名")からIDを取得
		if ( StringUtils.isBlank(value) ) {
			return;
		}
 		// Only the first whitespace-separated token is parsed, so "12 Sales" yields id 12 and the
 		// name is dropped; the Category is built from the id alone. A first token that is not a
 		// number makes parseLong throw NumberFormatException after the selection was already
 		// cleared.
 		String[] idName = StringUtils.split(value);
		Long id = Long.parseLong(idName[0]);
		Category category = new Category(id);
		this.setSelectedCategory(category);
	}

    /**
     * カテゴリデータが対象のキャビネットで最上位保存された場合trueを返します。<br/>
     * 最上位保存とはフォームアイテムの値が設定されず、最上位カテゴリ(カテゴリID=0)に値が設定されている状態を言う。
     */
    public boolean isSavedAsTop(SmartCabinet cabinet) throws SQLException {
        // Counts rows in the cabinet's table for this record, item and database at version 0 with
        // PARAM3 of 0, not deleted, and DATA_TYPE bound to 20; one or more such rows means saved
        // as top.
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(RECORD_ID) FROM ");
        sql.append(cabinet.getDatabase().getTableName());
        sql.append(" WHERE RECORD_ID=?");
        sql.append(" AND ITEM_ID=?");
        sql.append(" AND DB_ID=?");
        sql.append(" AND VER=0");
        sql.append(" AND PARAM3=0");
        sql.append(" AND DEL_FLAG=0");
        sql.append(" AND DATA_TYPE=?");

        final Object params[] = new Object[4];
        params[0] = getRecordId();
        params[1] = getItemId();
        params[2] = getDatabaseId();
        params[3] = 20;

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

        final Integer count = (Integer) q.query(sql.toString(), (ResultSetHandler) ImprovedScalarHandler.integerHandler, params);
        return count.intValue() > 0;
    }

    /**
     * カテゴリデータが対象のキャビネットで最上位保存された場合trueを返します。<br/>
     * 最上位保存とはフォームアイテムの値が設定されず、最上位カテゴリ(カテゴリID=0)に値が設定されている状態を言う。<br/>
     * キャビネットIDからバインダーを取得し、そのキャビネットで判定する。
     */
	public boolean isSavedAsTop() throws SQLException, BinderException{
	    DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

        // The database id of this data serves as the cabinet id for finding its binder; when no
        // binder row exists a SQLException is thrown, which both callers in this class treat as
        // not saved as top.
        String sql = "SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE CABINET_ID = ?";
        Long binderId = (Long) q.query(sql, (ResultSetHandler) ImprovedScalarHandler.longHandler, new Object[]{Long.valueOf(getDatabaseId())});
        if (binderId == null) throw new SQLException("Cannot find binder from CategoryData");

        // The binder is loaded only to reach its smart cabinet, whose table name the count query
        // needs.
        return isSavedAsTop(BRD.getBinderFactory().loadBinder(binderId.longValue()).getSmartCabinet());
	}

    /**
     * <h1>{@inheritDoc}</h1>
     * 
     * @see jp.co.fenritia.insuite.smartcab.FormItemData#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() {
        // Category keys are added only when a category is selected; otherwise the object is
        // returned as the parent built it.
        JSONObject jsonObj = super.toJSONObject();
        
        // カテゴリ情報付与
        Category selectedCategory = this.getSelectedCategory();
        if (selectedCategory != null) {
        	// The chained puts run in order. If isSavedAsTop throws, the error is logged and the
        	// record is treated as not saved as top. Only SQLException and BinderException are
        	// caught here.
        	boolean savedAsTop = false;
        	try{
        		savedAsTop = this.isSavedAsTop();
        	}catch(SQLException|BinderException e){
        		// isSavedAsTop()判定でエラーが起こったら、最上位保存にしない
        		log.warn("Failed to determine whether category data is saved as top", e);
        	}
        	{
	        	jsonObj.put("selectedCategoryId", selectedCategory.getId())
	        	.put("isSaveAsTop", savedAsTop)
	        	.put("selectedCatNiceName", selectedCategory.getNiceName())
	        	.put("selectedCatDelFlag", selectedCategory.getDeleteFlag());
	        	
	        	// path is an array of objects with id, niceName and delFlag, one per category
	        	// returned by getPath(null), in that order.
	        	JSONArray path = new JSONArray();
	        	for (Category cat : selectedCategory.getPath(null)) {
	        		JSONObject json = new JSONObject();
	        		json.put("id", cat.getId());
	        		json.put("niceName", cat.getNiceName());
	        		json.put("delFlag", cat.getDeleteFlag());
	        		path.put(json);
	        	}
	        	jsonObj.put("path", path);
        	}
        }
        
        return jsonObj;
    }
    
    /**
     * 
     * <h1>{@inheritDoc}</h1>
     * 
     * @see jp.co.fenritia.insuite.smartcab.FormItemData#isEmpty()
     */
    @Override
    public boolean isEmpty() throws Exception{
        // データレコードが紐付かない場合は、対象の保存条件が取得できないため空としない
        SmartCabinet cabinet = getSmartCabinet();
        // Without a cabinet the item's form cannot be read, so the data is reported as not empty.
        if (null == cabinet) {
            return false;
        }
        // カテゴリ未選択か最上位カテゴリ(ID=0)の場合は空
        if (null == getSelectedCategory() || getSelectedCategory().getId() == 0) { return true;}
        // 分類IDと選択したカテゴリIDが同じ値でない場合は空ではない
        if (((CategoryItem) cabinet.getForm().findItem(getItemId())).getClassificationId() != getSelectedCategory().getId()) {
            return false;
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     * フォームアイテムデータとして値を設定します。
     */
    @Override
    public void setGenericValue(Object value) {
        // Null leaves the selection unchanged, unlike clear().
        if (value == null) {
            return;
        }
        if (value instanceof CategoryData) {
            final CategoryData categoryData = (CategoryData) value;
            // Copying from another CategoryData shares its Category object and can set the
            // selection to null.
            this.setSelectedCategory(categoryData.getSelectedCategory());
        } else if (value instanceof String
                || value instanceof Number
                || value instanceof NumberData
                || value instanceof ChoiceData) {
            Long categoryId = null;
            // ChoiceData and String values are trimmed and parsed as an id; text that is not a
            // number is logged and gives no id.
            if (value instanceof ChoiceData) {
                String categoryValue = value.toString();
                categoryValue = StringUtils.trimToNull(value.toString());
                if (categoryValue != null) {
                    try {
                        categoryId = Long.parseLong(categoryValue);
                    } catch (NumberFormatException e) {
                        log.info("NumberFormatException has occurred as categoryId: '"+ categoryValue +"'");
                        categoryId = null;
                    }
                }
            } else if (value instanceof Number) {
                // Number values are truncated by longValue, so 3.7 becomes id 3.
                categoryId = ((Number)value).longValue();
            } else if (value instanceof NumberData) {
                BigDecimal bigNumber = ((NumberData)value).getValue();
                // A NumberData with no value gives no id.
                categoryId = (bigNumber != null ? bigNumber.longValue() : null);
            } else {
                String categoryValue = StringUtils.trimToNull((String) value);
                if (categoryValue != null) {
                    try {
                        categoryId = Long.parseLong(categoryValue);
                    } catch (NumberFormatException e) {
                        log.info("NumberFormatException has occurred as categoryId: '"+ categoryValue +"'");
                        categoryId = null;
                    }
                }
            }
            // The category is loaded through the DAO; when there is no id or no category exists
            // for it, the previous selection is kept.
            if (categoryId != null) {
                Category category = CategoryDAO.singleton.loadCategory(categoryId);
                if (category != null) {
                    this.setSelectedCategory(category);
                }
            }
        } else {
            // Any other type is only logged and leaves the selection unchanged.
            log.info("Unsupported class type=" + value.getClass().getName());
        }
    }
}
