/*
 * Holds the selected choices of a choice item as a map from choice ID to stored value, kept in
 * ascending ID order. Load and save pass the data to the ChoiceDataDAO singleton through a query
 * runner that wraps the session. setGenericValue turns an incoming ChoiceData, String, Number or
 * NumberData into a selection by matching it against optionMap, by choice name or ID as handleAs
 * says. Radio and select controls keep one choice; checkbox controls keep many. optionMap must be
 * set before setGenericValue or the selectable-option methods run, because they read it directly.
 * toString, toJSONObject and getIndexInfo all read the same selection.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ChoiceDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 選択肢項目用値格納クラス。
 */
public class ChoiceData extends AbstractFormItemData implements Indexable, CacheableFormItemData, DynaChangeableLabelData{
	private static final long serialVersionUID = 8289004384197735411L;
	
	private static final String SmartFormException = null;
	/**
	 * Compared with value.getClass().getName() in setGenericValue; the test is an exact name
	 * match, so a subclass of that class does not match.
	 */
	private static final String CATEGORYDATA = "jp.co.fenritia.hibiki.smartdb.category.CategoryData";

	private static Log log = LogFactory.getLog(ChoiceData.class);
	/**
	 * TreeMap keeps entries sorted by choice ID, so toString, getIndexInfo and the JSON output
	 * list values in ascending ID order, not in the order they were checked. The field is final,
	 * so copy and clear change this one map in place.
	 */
	private final Map<Long, String> selectedMap = new TreeMap<Long, String>();

	@Override
	public FormItemData cloneData() {
		ChoiceData clone = new ChoiceData();
		// copy replaces the new instance's empty selection with this one's entries.
		copy(clone);
		return clone;
	}
	
	/**
	 * このインスタンスをコピーします。
	 * @param copyTo
	 */
	protected void copy(ChoiceData copyTo){
		// After the base fields, the target's selection is emptied before putAll, so it ends up
		// with exactly this instance's entries and none of its own.
		super.copy(copyTo);
		copyTo.selectedMap.clear();
		copyTo.selectedMap.putAll(this.selectedMap);
	}

	/**
	 * 選択されているもの選択肢をクリアします。
	 */
	public void clear(){
		selectedMap.clear();
	}
	
	/**
	 * 指定のIDと選択値のペアを選択された項目として保存します。
	 * <p>
	 * 存在するかどうかは判定しません。カテゴライズ等の固定値を選択したい場合に使用してください。
	 * </p>
	 * @param id
	 * @param value
	 */
	public void setChecked(long id, String value){
		// put replaces any value already stored for the same ID, so each ID appears at most once.
		selectedMap.put(id, value);
	}
	
	public void setChecked(Choice choice){
		// The int ID is widened to match the Long key, and the choice name becomes the stored
		// value that toString and the index later show.
		selectedMap.put((long)choice.getId(), choice.getName());
	}

	/**
	 * 指定されたIDの選択肢が選択されているかどうかを返します。
	 * @param id
	 * @return 選択されているかどうか
	 */
	public boolean contains(long id){
		return selectedMap.containsKey(id);
	}

	/**
	 * 指定されたIDの選択肢が選択されているかどうかを返します。
	 * @param id
	 * @return 選択されているかどうか
	 */
	public boolean contains(int id){
		// Without the widening cast, the TreeMap would have to compare a boxed Integer with its
		// Long keys, which throws ClassCastException.
		return selectedMap.containsKey((long)id);
	}

	/**
	 * 選択肢の個数を返します。
	 * @return 選択肢の個数
	 */
	public int getSize(){
		return selectedMap.size();
	}

	/**
	 * 選択されたIDのセットを返します。
	 * @return 選択されたIDのセット
	 */
	public Set<Long> keySet(){
		// This is a live view of the map, so removing an ID here also removes it from the
		// selection.
		return selectedMap.keySet();
	}

	/**
	 * 選択肢のID/値の組を返します。
	 * @return 選択肢のID/値の組
	 */
	public Map<Long, String> getSelectedMap(){
		// The field itself is returned, so callers that change it change this instance's
		// selection.
		return selectedMap;
	}

	/**
	 * 指定された選択肢保存時の項目値を返します。
	 * <p>
	 * 選択されていない場合は空文字列を返します。nullは返しません。
	 * </p>
	 * @param id
	 * @return エントリの指定された項目値
	 */
	public String getSelected(int id){
		if (contains(id)) {
			return selectedMap.get((long)id);
		}
		return "";
	}

	// チェックボックス、ラジオ、セレクトの共通メソッド (以降のメソッドにおいて)
	Map<Integer,Choice>  optionMap = null;
	/**
	 * optionMapを返します。
	 * @return Map<Integer,Choice>
	 */
	public Map<Integer,Choice> getOptionMap() {
		return optionMap;
	}
	/**
	 * optionMapを設定します。
	 * @param optionMap Map<Integer,Choice>
	 */
	public void setOptionMap(Map<Integer,Choice> optionMap) {
		this.optionMap = optionMap;
	}
	/**
	 * optionMapのkeyset(=選択肢IDのSet)を返します。
	 * @return Set<Integer>
	 */
	public Set<Integer> getOptionIdList() {
		// Needs setOptionMap first; the set is a view backed by the given map.
		return optionMap.keySet();
	}

	/**
	 * setGenericValue understands only "name" and "id"; any other value is logged and matches
	 * nothing.
	 */
	private String handleAs = "name";
	/**
	 * 選択肢データ（optionMapとoptionName）の照合対象を返します。
	 * @return String
	 */
	public String getHandleAs() {
		return handleAs;
	}
	/**
	 * 選択肢データ（optionMapとoptionName）の照合対象を設定します。
	 * @param handleAs String
	 */
	public void setHandleAs(String handleAs) {
		this.handleAs = handleAs;
	}
	
	/**
	 * When true, the select-box fallback in setGenericValue does not pick the first selectable
	 * choice and leaves the selection empty.
	 */
	private boolean haveBlankOption = false;
	/**
	 * 選択肢の先頭に空白を持つかどうかを返します。
	 * @return boolean
	 */
	public boolean isHaveBlankOption() {
		return haveBlankOption;
	}
	/**
	 * 選択肢の先頭に空白を持つかどうかを設定します。
	 * @param haveBlankOption boolean
	 */
	public void setHaveBlankOption(boolean haveBlankOption) {
		this.haveBlankOption = haveBlankOption;
	}
	
	/**
	 * setGenericValue compares this with the three constants below; null or any other value is
	 * logged and the input is ignored.
	 */
	public String typeDescriptor = null;
	public static final String RADIO_TYPE_DESCRIPTOR = "Radio";
	public static final String SELECT_TYPE_DESCRIPTOR = "Select";
	public static final String CHECKBOX_TYPE_DESCRIPTOR = "CheckBox";
	/**
	 * コントロールの種類（RADIO, SELECT, CHECKBOX）を返します。
	 * @return String
	 */
	public String getTypeDescriptor() {
		return typeDescriptor;
	}
	/**
	 * コントロールの種類（RADIO, SELECT, CHECKBOX）を設定します。
	 * @param typeDescriptor String
	 */
	public void setTypeDescriptor(String typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}
	// チェックボックス、ラジオ、セレクトの共通メソッド (以上のメソッドにおいて)
	
	/**
	 * コンストラクタ。
	 */
	protected ChoiceData(){
		super();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#_load(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl, jp.co.fenritia.insuite.smartcab.FormItem, jp.co.fenritia.insuite.common.account.Account)
	 */
	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account loadAccount)
			throws SQLException {
		ChoiceItem choiceItem = (ChoiceItem) formItem;
		// The cast requires a ChoiceItem; any other FormItem type throws ClassCastException.
		ChoiceDataDAO.singleton.load(this, choiceItem, new DatabaseSessionQueryRunner(db), database, loadAccount);
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#_save(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl, jp.co.fenritia.insuite.smartcab.FormItem, jp.co.fenritia.insuite.common.account.Account, java.util.Date)
	 */
	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate)
			throws SQLException {
		return ChoiceDataDAO.singleton.save(this, new DatabaseSessionQueryRunner(db), database, formItem, updAccount, updDate);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.common.search.Indexable#getIndexInfo()
	 */
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info = createIndexInfo();
		// Returns null, not an empty IndexInfo, when nothing is selected; otherwise each stored
		// value is added in ascending ID order.
		if (selectedMap != null && !selectedMap.isEmpty()) {
			for (String s : selectedMap.values()) {
				info.addString(s);
			}
		} else {
			return null;
		}
		return info;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#getDAO()
	 */
	@Override
	public FormItemDataDAO getDAO() {
		return ChoiceDataDAO.singleton;
	}
	
	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		//アイテムの値をカンマ区切りでつなげる
		StringBuilder buf = new StringBuilder();
		// Joins values with commas and wraps only values that contain a comma in quotes. For
		// example, {1:"A", 2:"B,C"} gives A,"B,C", and x"y,z is written as "x\"y,z".
		for(String val : this.selectedMap.values()){
			// The separator is added even before a null value, so a null becomes an empty field.
			if(buf.length()>0){buf.append(",");}
			if(val != null) {
				//カンマを含んでいる項目値の場合はダブルクオーテーションで括る
				if(val.indexOf(',') > -1) {
					buf.append("\"");
					// Backslashes are doubled before quotes are escaped; in the other order, the
					// backslash added in front of each quote would be doubled too.
					val = val.replaceAll("\\\\", "\\\\\\\\");
					val = val.replaceAll("\"", "\\\\\"");
					buf.append(val);
					buf.append("\"");
				}else{
					buf.append(val);
				}
			}
		}

		return buf.toString();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject(){
		JSONObject jsonObj = super.toJSONObject();
		jsonObj.put("selectedMap", getSelectedMap());
		// "value" carries the comma-joined text built by toString, alongside the raw ID-to-value
		// map.
		jsonObj.put("value", this.toString());

		return jsonObj;
	}
	
	@Override
	public boolean isEmpty() throws Exception {
		// Only the selection counts; optionMap and the other settings are not checked.
		if(getSelectedMap().isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public void setGenericValue(Object value) {
		// 何も渡されないときは何もしない
		if (value == null) {
			return;
		}
		
		// ChoiceDataクラスを渡された場合
		if (value instanceof ChoiceData) {
			if (RADIO_TYPE_DESCRIPTOR.equals(getTypeDescriptor()) 
			|| SELECT_TYPE_DESCRIPTOR.equals(getTypeDescriptor())) {
				//ラジオボタンまたはセレクトボックスの場合
				//選択したかどうかをチェック
				boolean isChecked = false;
				// An empty source map skips this loop and leaves the current selection unchanged.
				// Each entry clears first. With "name" or "id" the first enabled match returns at
				// once and skips the select fallback.
				for(Map.Entry<Long, String> entry : ((ChoiceData) value).getSelectedMap().entrySet()) {
					//値が１つしかない想定なのでクリアしている
					clear();
					//項目値と選択肢のIDが一致するかチェック
					if("name".equals(getHandleAs())) {
					  // Takes the first enabled choice, in optionMap's iteration order, whose name
					  // equals the incoming value; the return leaves the whole method.
					  for (Choice c : optionMap.values()) {
						  if (c != null && !c.isDisabled() && entry.getValue().equals(c.getName())){
							  setChecked(c);
							  isChecked = true;
							  return;
						  }
					  }
					}else if("id".equals(getHandleAs())) {
					  // The Long key is narrowed with intValue to look up the Integer-keyed
					  // optionMap.
					  Choice c = optionMap.get(entry.getKey().intValue());
					  if (c != null && !c.isDisabled()){
						  setChecked(c);
						  isChecked = true;
						  return;
					  }
					}else {
					  log.info("Unsupported handle as=" + getHandleAs());
					}
					//セレクトボックスの場合に選択肢が１つもないとなった場合の処理
					//先頭の選択できる選択肢を選択済みにする　※セレクトボックス
					if (SELECT_TYPE_DESCRIPTOR.equals(getTypeDescriptor()) && !isChecked) {
						// This runs when no enabled choice matched. It picks the first selectable
						// choice in Choice's natural order, unless a blank option is allowed, in
						// which case the selection stays cleared.
						if(!isHaveBlankOption()){
						  List<Integer> optionIdList = getSelectableSortedOptionIdList();
						  if (optionIdList != null && optionIdList.size() > 0) {
								setChecked(optionMap.get(optionIdList.get(0)));
						  }
						}
					}
				}
			} else if (CHECKBOX_TYPE_DESCRIPTOR.equals(getTypeDescriptor())) {
			  //チェックボックスの場合
			  //クリアしたかどうかをチェック
			  boolean isClear = false;
			  // Clears only before the first entry, so an empty source keeps the current
			  // selection. In name mode there is no break, so every enabled choice with a matching
			  // name is checked. For example, source {3:"Red", 9:"Blue"} checks the choices named
			  // Red and Blue.
			  for(Map.Entry<Long, String> entry : ((ChoiceData) value).getSelectedMap().entrySet()) {
			    //最初の１回だけクリアする
			    if(!isClear){
			      clear();
			      isClear = true;
			    }
			    //項目値と選択肢のIDが一致するかチェック
			    if("name".equals(getHandleAs())) {
			      for (Choice c : optionMap.values()) {
			        if (c != null && !c.isDisabled() && entry.getValue().equals(c.getName())){
			          setChecked(c);
			        }
			      }
			    }else if("id".equals(getHandleAs())) {
			      Choice c = optionMap.get(entry.getKey().intValue());
			      if (c != null && !c.isDisabled()){
			        setChecked(c);
			      }
			    }else {
			      log.info("Unsupported handle as=" + getHandleAs());
			    }
			  }
			} else {
			  // Any other typeDescriptor, including null, leaves the selection unchanged.
			  log.info("Unsupported class type=" + getTypeDescriptor());
			}
		}else if ((value instanceof String) || (value instanceof Number)
       || (value instanceof NumberData)) {
   	  	//Stringクラスを渡された場合
	  	String optionName = null;
	  	//カテゴリの場合はsetter処理があるので文字列として判定する
        if(value.getClass().getName().equals(CATEGORYDATA)){
          optionName = value.toString();
        } else {
          optionName = String.valueOf(value);
        }
			// A null or empty optionName skips the block entirely, so the existing selection is
			// kept and is not cleared.
			if (RADIO_TYPE_DESCRIPTOR.equals(getTypeDescriptor()) 
			 || SELECT_TYPE_DESCRIPTOR.equals(getTypeDescriptor())) {
          //ラジオボタンまたはセレクトボックスの場合
          //プロパティの保存値に値がある場合
          if (!StringUtils.isEmpty(optionName)) {
            //値が１つしかない想定なのでクリアしている
            clear();
            //選択したかどうかをチェック
            boolean isChecked = false;
            //項目値と選択肢のIDが一致するかチェック
            if("name".equals(getHandleAs())) {
              //項目値と選択肢の名前が一致するかチェック
              for (Choice c : optionMap.values()) {
                // break keeps only the first enabled choice whose name matches, even when several
                // share that name.
                if (c != null && !c.isDisabled() && optionName.equals(c.getName())){
                  setChecked(c);
                  isChecked = true;
                  break;
                }
              }
            //選択肢のIDをチェック
            }else if("id".equals(getHandleAs())) {
              Integer optionId = null;
              // Only the first comma-separated token is used: "4,7" selects ID 4. An unparsable
              // token leaves optionId null, nothing matches, and select boxes fall through to the
              // fallback below.
              String[] optionNames = optionName.split(",");
              try {
                optionId = Integer.parseInt(optionNames[0]);
              } catch (NumberFormatException e) {
                // 文字列のフォーマット不正
                log.info("NumberFormatException has occurred for '" + String.valueOf(value) + "'");
              }
              //選択肢にあるIDか判定
              for (Integer id : getOptionIdList()) {
                // Checks against optionMap's keys before the lookup, so an ID that is absent or
                // disabled checks nothing.
                if (id.equals(optionId)){
                  Choice c = optionMap.get(optionId);
                  if (c != null && !c.isDisabled()){
                    setChecked(c);
                    isChecked = true;
                  }
                }
              }
            }else {
              log.info("Unsupported class type=" + getTypeDescriptor());
            }
            
            //セレクトボックスの場合に選択肢が１つもないとなった場合の処理
            //先頭の選択できる選択肢を選択済みにする　※セレクトボックス
            if (SELECT_TYPE_DESCRIPTOR.equals(getTypeDescriptor()) && !isChecked) {
              // Same fallback as the ChoiceData branch: the first selectable choice in sorted
              // order, unless a blank option is allowed.
              if(!isHaveBlankOption()){
                List<Integer> optionIdList = getSelectableSortedOptionIdList();
                if (optionIdList != null && optionIdList.size() > 0) {
                  setChecked(optionMap.get(optionIdList.get(0)));
                }
              }
            }
          }
        } else if (CHECKBOX_TYPE_DESCRIPTOR.equals(getTypeDescriptor())) {
          //チェックボックスの場合
          //クリアしたかどうかをチェック
          boolean isClear = false;
          //チェックボックスの値はカンマ区切りで設定されてくる
          String[] valueArray = null;
          //カテゴリの場合はsetter処理があるのでカテゴリ値を配列としてみなす
          if(value.getClass().getName().equals(CATEGORYDATA)){
        	  // A category value is split from its toString text, the same way as any other
        	  // string.
        	  if(value.toString() != null){
                  valueArray = value.toString().split(",");
        	  }
          } else {
            // For example, "1,,3" splits into "1", "" and "3"; the empty token is skipped below.
            valueArray = optionName.split(",");
          }
          
          //項目値があるかチェック
          if (valueArray != null) {
            //値をコンマ区切りでループする
            for (String choiceStr : valueArray) {
              // The selection is cleared on the first token. Because splitting "" still gives one
              // empty token, an empty string clears the checkbox selection and checks nothing.
              if(!isClear){
                clear();
                isClear = true;
              }
              //値をチェックする
              if (choiceStr != null && !StringUtils.isEmpty(choiceStr)){
                //項目値と選択肢のIDが一致するかチェック
                if("name".equals(getHandleAs())) {
                  // Here break keeps one choice per token, unlike the ChoiceData checkbox branch,
                  // which checks every choice with that name.
                  for (Choice c : optionMap.values()) {
                    if (c != null && !c.isDisabled() && choiceStr.equals(c.getName())){
                      setChecked(c);
                      break;
                    }
                  }
                }else if("id".equals(getHandleAs())) {
                  Integer optionId = null;
                  try {
                    // A token that is not a number is logged and leaves optionId null, so it
                    // matches no ID and the loop moves on to the next token.
                    optionId = Integer.parseInt(choiceStr);
                  } catch (NumberFormatException e) {
                    // 文字列のフォーマット不正
                    log.info("NumberFormatException has occurred for '" + String.valueOf(value) + "'");
                  }
                  for (Integer id : getOptionIdList()) {
                    if (id.equals(optionId)){
                      Choice c = optionMap.get(optionId);
                      if (c != null && !c.isDisabled()){
                        setChecked(c);
                      }
                    }
                  }
                }else {
                  log.info("Unsupported class type=" + getTypeDescriptor());
                }
              }
            }
          }
        } else {
          log.info("Unsupported class type=" + getTypeDescriptor());
        }
		} else {
	  	// Types such as Boolean or Date reach this line and are ignored.
	  	log.info("Unsupported class type=" + value.getClass().getName());
		}
	}

	/**
	 * 選択可能な選択肢IDのリストを選択肢の順序でソートして返します。
	 * @return 整理後の選択肢IDのリスト
	 */
	public List<Integer> getSelectableSortedOptionIdList(){
	  // Needs optionMap to be set; an empty map gives an empty list.
	  List<Choice> list = getSelectableOptionMapList();
	  return sortToIdList(list);
	}
	  
	/**
	 * 選択肢のリストから選択可能なもののみ抽出して返します。
	 * @return 選択可能な選択肢のリスト
	 */
	public List<Choice> getSelectableOptionMapList(){
	  List<Choice> optionList = new ArrayList<Choice>();
	  //無効な選択肢はリストに含めない。
	  for (Choice c : optionMap.values()) {
	    if (c != null && !c.isDisabled()) {
	      optionList.add(c);
	    }
	  }
	  return optionList;
	}
	
	/**
	 * 渡されたChoiceのリストをソートしてIdのリストにして返します。
	 * @param list
	 * @return ソート後の選択肢IDのリスト
	 */
	private List<Integer> sortToIdList(List<Choice> list) {
		// Sorts the given list in place using Choice's natural ordering, then maps each choice to
		// its ID in that order.
		Collections.sort(list);
		List<Integer> idList = new ArrayList<Integer>();
		for (Choice c : list) idList.add(c.getId());
	  
		return idList;
	}
	
	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> rowList) throws Exception{
		// The cast requires a ChoiceItem; the rows go to the DAO, which fills this instance from
		// them.
		ChoiceItem choiceItem = (ChoiceItem) formItem;
		ChoiceDataDAO.singleton.set(this, choiceItem, new DatabaseSessionQueryRunner(db), rowList);
	}
}
