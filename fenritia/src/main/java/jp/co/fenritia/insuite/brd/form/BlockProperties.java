/*
 * Holds the display and permission settings of one form block as plain fields, filled mostly by
 * setProperties from a SimpleLayoutBlock and a SmartCabinet. Create, view, edit, print and CSV
 * export each get a 0/1 restrict flag and an array of group names, plus a Set view and a linear
 * membership test. View and edit also carry filter conditions stored as strings: the three
 * negative ids of the static magic map are stored by their group expression and every other id by
 * its decimal text. The private newIntegerList and filterNameList convert between the id and
 * string forms.
 */
package jp.co.fenritia.insuite.brd.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.BlockDisplayControllUtil;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterLoginUser;

public class BlockProperties implements Serializable	{

	private static final long serialVersionUID = -4056327942234368136L;

	private String name = null;						// ブロック名称
	private String handle = null;					// ブロックハンドル
	
	// フレームスタイル
	private int frameStyle = 0;
	
	private boolean showBlockName = false;			// ブロック名を表示するか
	
	private int blockWidth = -1;					// ブロック幅（px単位）
	
	private int restrictView = 0;					// 閲覧権限のチェックを行うか（0：チェック無、1：チェック有）
	private String[] viewableGroups = null;			// 閲覧権限を設定するユーザグループ
	private String[] viewableCondition = null;		// 閲覧権限のフィルタ条件
	private int viewableConditionOperator = 0;		// 閲覧権限のフィルタ条件のオペレータ
	
	private int restrictEdit = 0;					// 編集権限のチェックを行うか（0：チェック無、1：チェック有）
	private String[] editableGroups = null;			// 編集権限を設定するユーザグループ
	private String[] editableCondition = null;		// 編集権限のフィルタ条件
	private int editableConditionOperator = 0;		// 編集権限のフィルタ条件のオペレータ
	
	private int restrictCreate = 0;					// 作成権限のチェックを行うか（0：チェック無、1：チェック有）
	private String[] creatableGroups = null;		// 作成権限を設定するユーザグループ

	private boolean useAuthoritySettings = true;		// 権限を使用するか

	private boolean displayControll = false;		// 表示出力項目がコントロールされているか
	private boolean useDisplayOption = false;		// 表示非表示判定(ON/OFFによる)を使用するか
	private boolean displayBlock = false;			// ON/OFFによる判定
	private String[] displayControllViewables = null;	// 表示非表示判定(ユーザ／グループ)
	
	// 印刷権限設定
	private int restrictPrint = 0;
	/**
	 * setProperties fills this only when the block restricts printing; getPrintableGroupSet and
	 * printableGroupsContains read it.
	 */
	private String[] printableGroups = null;
	
	// csvエクスポート権限設定
	private int restrictCsvExport = 0;
	/**
	 * Filled like the print groups, but for the CSV export restriction.
	 */
	private String[] csvExportableGroups = null;
	
	// 特別な利用を想定するフィルタ定義の再利用のため    
	private static Map<Integer, DataFilter.DataFilterDefinition> MagicFilterDefinitionMap;
	static {
		// The map is static, so all instances share it and it is not part of the serialized form;
		// it is filled once here and only read afterwards in this class.
		MagicFilterDefinitionMap = new HashMap<Integer, DataFilter.DataFilterDefinition>();
		DataFilter.DataFilterDefinition defBinderAdmin = new DataFilter.DataFilterDefinition(DataFilterLoginUser.class);
		defBinderAdmin.put("groupExpression", "BinderAdmin");
		// Keys -1, -2 and -3 each map to a DataFilterLoginUser definition whose groupExpression
		// string is what newIntegerList and filterNameList use in place of the number; keys are
		// compared by Integer.equals, so ids from Integer.valueOf find them.
		MagicFilterDefinitionMap.put(new Integer(-1), defBinderAdmin);
		DataFilter.DataFilterDefinition defFormDesigner = new DataFilter.DataFilterDefinition(DataFilterLoginUser.class);
		defFormDesigner.put("groupExpression", "FormDesigner");
		MagicFilterDefinitionMap.put(new Integer(-2), defFormDesigner);
		DataFilter.DataFilterDefinition defDocManager = new DataFilter.DataFilterDefinition(DataFilterLoginUser.class);
		defDocManager.put("groupExpression", "DocManager");
		MagicFilterDefinitionMap.put(new Integer(-3), defDocManager);
	}
	
	/**
	 * @return useAuthoritySettings
	 */
	public boolean isUseAuthoritySettings() {
		return useAuthoritySettings;
	}
	/**
	 * @param useAuthoritySettings セットする useAuthoritySettings
	 */
	public void setUseAuthoritySettings(boolean useAuthoritySettings) {
		this.useAuthoritySettings = useAuthoritySettings;
	}
	/**
	 * @return frameStyle
	 */
	public int getFrameStyle() {
		return frameStyle;
	}
	/**
	 * @param frameStyle セットする frameStyle
	 */
	public void setFrameStyle(int frameStyle) {
		this.frameStyle = frameStyle;
	}
	/**
	 * @return showBlockName
	 */
	public boolean isShowBlockName() {
		return showBlockName;
	}
	/**
	 * @param showBlockName セットする showBlockName
	 */
	public void setShowBlockName(boolean showBlockName) {
		this.showBlockName = showBlockName;
	}
	/**
	 * @return blockWidth
	 */
	public int getBlockWidth() {
		// Starts at -1 until set; setProperties copies the block's value unchanged.
		return blockWidth;
	}
	/**
	 * @param width セットする blockWidth
	 */
	public void setBlockWidth(int width) {
		this.blockWidth = width;
	}
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name セットする name
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return handle
	 */
	public String getHandle() {
		return handle;
	}
	/**
	 * @param handle セットする handle
	 */
	public void setHandle(String handle) {
		this.handle = handle;
	}
	/**
	 * @return restrictCreate
	 */
	public int getRestrictCreate() {
		return restrictCreate;
	}
	/**
	 * @param restrictCreate セットする restrictCreate
	 */
	public void setRestrictCreate(int restrictCreate) {
		this.restrictCreate = restrictCreate;
	}
	/**
	 * @return restrictEdit
	 */
	public int getRestrictEdit() {
		return restrictEdit;
	}
	/**
	 * @param restrictEdit セットする restrictEdit
	 */
	public void setRestrictEdit(int restrictEdit) {
		this.restrictEdit = restrictEdit;
	}
	/**
	 * @return restrictView
	 */
	public int getRestrictView() {
		return restrictView;
	}
	/**
	 * @param restrictView セットする restrictView
	 */
	public void setRestrictView(int restrictView) {
		this.restrictView = restrictView;
	}
	/**
	 * @return creatableGroups
	 */
	public String[] getCreatableGroups() {
		return creatableGroups;
	}
	/**
	 * @param creatableGroups セットする creatableGroups
	 */
	public void setCreatableGroups(String[] creatableGroups) {
		this.creatableGroups = creatableGroups;
	}
	
	/**
	 * 配列をSetに変換
	 */
	private Set<String> asSet(String[] array) {
		// Builds a new HashSet on every call, so callers can change it without touching the stored
		// array; a null array yields an empty set and duplicates collapse, e.g. {"A","B","A"}
		// gives a two-element set.
		Set<String> set = new HashSet<String>();
		if(array != null) {
			set.addAll(Arrays.asList(array));
		}
		return set;
	}

	/**
	 * 作成権限のあるグループのSet
	 */
	public Set<String> getCreatableGroupSet() {
		return asSet(getCreatableGroups());
	}
	
	/**
	 * 作成権限のあるグループを調べる
	 */
	public boolean creatableGroupsContains(String group) {
		// Linear scan with String.equals: a null group or a null array gives false, a null entry
		// never matches, and the match is case-sensitive, so "Admin" does not match "admin".
		if(creatableGroups != null && group != null) {
			for(int i = 0; i < creatableGroups.length; i++) {
				if(group.equals(creatableGroups[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @return editableGroups
	 */
	public String[] getEditableGroups() {
		return editableGroups;
	}
	/**
	 * @param editableGroups セットする editableGroups
	 */
	public void setEditableGroups(String[] editableGroups) {
		this.editableGroups = editableGroups;
	}
	/**
	 * 編集権限のあるグループのSet
	 */
	public Set<String> getEditableGroupSet() {
		return asSet(getEditableGroups());
	}
	
	/**
	 * 編集権限のあるグループを調べる
	 */
	public boolean editableGroupsContains(String group) {
		// Same scan as creatableGroupsContains, over the edit groups.
		if(editableGroups != null && group != null) {
			for(int i = 0; i < editableGroups.length; i++) {
				if(group.equals(editableGroups[i])) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * @param filterId セットする editableCondition
	 */
	public void setEditableCondition(String[] filterId) {
		// The strings should be magic group expressions or decimal ids, because
		// getEditableConditionFilterList parses them back through newIntegerList.
		this.editableCondition = filterId;
	}
	public void setEditableCondition(AbstractBlock block) {
		// The cabinet passed on to the block's getEditableConditionFilter is null here.
		setEditableCondition(null, block);
	}
	public void setEditableCondition(SmartCabinet cabinet, AbstractBlock block) {
		// Converts the block's filter ids to strings through filterNameList and copies its
		// operator, so condition and operator come from the same block in one call; a null id list
		// leaves the condition null.
		setEditableCondition(filterNameList(block.getEditableConditionFilter(cabinet)));
		setEditableConditionOperator(block.getEditableConditionOperator());
	}
	/**
	 * @return editableCondition
	 */
	public String[] getEditableCondition() {
		return editableCondition;
	}
	/**
	 * @return editableConditionOperator
	 */
	public int getEditableConditionOperator() {
		return editableConditionOperator;
	}
	/**
	 * @param editableOperator セットする editableConditionOperator
	 */
	public void setEditableConditionOperator(int editableOperator) {
		this.editableConditionOperator = editableOperator;
	}
	public void setEditableConditionOperator(boolean editableOperator) {
		// true is stored as 1 and false as 0, the same encoding the int getter returns.
		setEditableConditionOperator(editableOperator ? 1 : 0);
	}

	/**
	 * @return restrictPrint
	 */
	public int getRestrictPrint() {
		return restrictPrint;
	}
	/**
	 * @param restrictPrint セットする restrictPrint
	 */
	public void setRestrictPrint(int restrictPrint) {
		this.restrictPrint = restrictPrint;
	}
	/**
	 * @return printableGroups
	 */
	public String[] getPrintableGroups() {
		return printableGroups;
	}
	/**
	 * @param printableGroups セットする printableGroups
	 */
	public void setPrintableGroups(String[] printableGroups) {
		this.printableGroups = printableGroups;
	}
	/**
	 * 印刷権限のあるグループのSet
	 */
	public Set<String> getPrintableGroupSet() {
		return asSet(getPrintableGroups());
	}
	
	/**
	 * 印刷権限のあるグループを調べる
	 */
	public boolean printableGroupsContains(String group) {
		// Same scan as creatableGroupsContains, over the print groups.
		if(printableGroups != null && group != null) {
			for(int i = 0; i < printableGroups.length; i++) {
				if(group.equals(printableGroups[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @return restrictCsvExport
	 */
	public int getRestrictCsvExport() {
		return restrictCsvExport;
	}
	/**
	 * @param restrictCsvExport セットする restrictCsvExport
	 */
	public void setRestrictCsvExport(int restrictCsvExport) {
		this.restrictCsvExport = restrictCsvExport;
	}
	/**
	 * @return csvExportableGroups
	 */
	public String[] getCsvExportableGroups() {
		return csvExportableGroups;
	}
	/**
	 * @param csvExportableGroups セットする csvExportableGroups
	 */
	public void setCsvExportableGroups(String[] csvExportableGroups) {
		this.csvExportableGroups = csvExportableGroups;
	}
	/**
	 * csvエクスポート権限のあるグループのSet
	 */
	public Set<String> getCsvExportableGroupSet() {
		return asSet(getCsvExportableGroups());
	}
	
	/**
	 * csvエクスポート権限のあるグループを調べる
	 */
	public boolean csvExportableGroupsContains(String group) {
		// Same scan as creatableGroupsContains, over the CSV export groups.
		if(csvExportableGroups != null && group != null) {
			for(int i = 0; i < csvExportableGroups.length; i++) {
				if(group.equals(csvExportableGroups[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return viewableGroups
	 */
	public String[] getViewableGroups() {
		return viewableGroups;
	}
	/**
	 * @param viewableGroups セットする viewableGroups
	 */
	public void setViewableGroups(String[] viewableGroups) {
		this.viewableGroups = viewableGroups;
	}
	/**
	 * 閲覧権限のあるグループのSet
	 */
	public Set<String> getViewableGroupSet() {
		return asSet(getViewableGroups());
	}
	
	/**
	 * 閲覧権限のあるグループを調べる
	 */
	public boolean viewableGroupsContains(String group) {
		// Same scan as creatableGroupsContains, over the view groups.
		if(viewableGroups != null && group != null) {
			for(int i = 0; i < viewableGroups.length; i++) {
				if(group.equals(viewableGroups[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param filterId セットする viewableCondition
	 */
	public void setViewableCondition(String[] filterId) {
		this.viewableCondition = filterId;
	}
	public void setViewableCondition(AbstractBlock block) {
		// The cabinet passed on to the block's getViewableConditionFilter is null here.
		setViewableCondition(null, block);
	}
	public void setViewableCondition(SmartCabinet cabinet, AbstractBlock block) {
		// Same conversion as the edit variant: ids become strings via filterNameList, and the
		// operator comes from the same block.
		setViewableCondition(filterNameList(block.getViewableConditionFilter(cabinet)));
		setViewableConditionOperator(block.getViewableConditionOperator());
	}
	/**
	 * @return viewableCondition
	 */
	public String[] getViewableCondition() {
		return viewableCondition;
	}
	/**
	 * @return viewableConditionOperator
	 */
	public int getViewableConditionOperator() {
		return viewableConditionOperator;
	}
	/**
	 * @param viewableOperator セットする viewableConditionOperator
	 */
	public void setViewableConditionOperator(int viewableOperator) {
		this.viewableConditionOperator = viewableOperator;
	}
	public void setViewableConditionOperator(boolean viewableOperator) {
		// true is stored as 1 and false as 0.
		setViewableConditionOperator(viewableOperator ? 1 : 0);
	}

	public List<Integer> getEditableConditionFilterList() {
		// Parses each stored string back to an id, e.g. {"BinderAdmin", "12"} becomes [-1, 12]; a
		// null condition gives an empty list.
		return newIntegerList(editableCondition);
	}
	public List<Integer> getViewableConditionFilterList() {
		return newIntegerList(viewableCondition);
	}
	public Map<Integer, DataFilter.DataFilterDefinition> getEditableConditionParams() {
		Map<Integer, DataFilter.DataFilterDefinition> map = new HashMap<Integer, DataFilter.DataFilterDefinition>();
		
		// Only negative ids are looked up in the magic map, so positive ids add nothing; e.g. [-2,
		// 7] gives a single entry from -2 to the FormDesigner definition, and a negative id absent
		// from the map is entered with a null value.
		List<Integer> idList = newIntegerList(editableCondition);
		for(int i = 0; i < idList.size(); i++) {
			Integer filterId = idList.get(i);
			if(filterId.intValue() < 0) {
				map.put(filterId, MagicFilterDefinitionMap.get(filterId));
			}
		}
		
		return map;
	}
	public Map<Integer, DataFilter.DataFilterDefinition> getViewableConditionParams() {
		Map<Integer, DataFilter.DataFilterDefinition> map = new HashMap<Integer, DataFilter.DataFilterDefinition>();
		
		// Same as getEditableConditionParams, over the view condition.
		List<Integer> idList = newIntegerList(viewableCondition);
		for(int i = 0; i < idList.size(); i++) {
			Integer filterId = idList.get(i);
			if(filterId.intValue() < 0) {
				map.put(filterId, MagicFilterDefinitionMap.get(filterId));
			}
		}
		
		return map;
	}
	
	private List<Integer> newIntegerList(String[] array) {
		List<Integer> filterIdList = new ArrayList<Integer>();
		if(array != null) {
			for(int i = 0; i < array.length; i++) {
				Integer filterId = null;
				// Each string is first matched against the groupExpression of every magic
				// definition; only when none matches is it parsed as a decimal, so "DocManager"
				// becomes -3 and "42" becomes 42.
				for(Map.Entry<Integer, DataFilter.DataFilterDefinition> entry: MagicFilterDefinitionMap.entrySet()) {
					DataFilter.DataFilterDefinition def = entry.getValue();
					if( array[i].equals(def.get("groupExpression")) ) {
						filterId = entry.getKey();
						break;
					}	
				}
				if(filterId == null) {
					// A string that is neither a magic group expression nor a decimal number makes
					// Integer.valueOf throw NumberFormatException, which ends the whole
					// conversion.
					filterId = Integer.valueOf( array[i] );
				}
				filterIdList.add(filterId );
			}
		}
		return filterIdList;
	}
	
	private String[] filterNameList(List<Integer> idList) {
		// A null list gives a null array rather than an empty one, and the callers store that as
		// is.
		if(idList == null) {
			return null;
		}
		String[] array = new String[idList.size()];
		for(int i = 0; i < idList.size(); i++) {
			Integer id = idList.get(i);
			// Positive ids are written as decimal text and other ids are replaced by their magic
			// groupExpression, e.g. [12, -1] becomes {"12", "BinderAdmin"}, the inverse of
			// newIntegerList.
			if(id.intValue() > 0) {
				array[i] = id.toString();
			} else {
				array[i] = (String) MagicFilterDefinitionMap.get(id).get("groupExpression");
			}
		}
		return array;
	}

	
	public void setProperties( SmartCabinet cabinet, SimpleLayoutBlock block ) throws Exception {
		
		// Layout and display fields are copied on every call, whatever useAuthoritySettings says.
		setFrameStyle( block.getFrameStyle() );	// フレームスタイル設定
		setShowBlockName( block.isShowBlockName() );
		setName( block.getTitle() );
		setHandle( block.getHandle() );
		setUseDisplayOption( block.isUseDisplayOption() );
		setDisplayBlock( block.isDisplayBlock() );
		setBlockWidth( block.getBlockWidth() );
		setMobileLayout( block.getMobileLayout() );
		
		setDisplayControll( block.isDisplayControll() );
		// Stored as the string array BlockDisplayControllUtil builds from the block's value;
		// getDisplayControllViewablesSet converts it back through the same utility.
		String[] views = BlockDisplayControllUtil.singleton.getStringArray( block.getDisplayControllViewables() );
		setDisplayControllViewables( views );
		
		
		// Permission fields change only when useAuthoritySettings is true; when it is false they
		// keep whatever values they already had, so set it before calling.
		if( isUseAuthoritySettings() == true ) {
			
			// One factory serves all five actions; each restricted action parses the block's
			// serialized group string with it.
			BinderLocalGroupFactory groupFactory = BRD.getBinderLocalGroupFactory();
			
			// 作成権限設定
			if( block.isRestrictCreate() == true ) {
		
				// 権限設定あり
				setRestrictCreate( 1 );
				Map<String, BinderLocalGroup> groups = groupFactory.parseSerializedString( block.getCreatableGroups() );
				// Only the keys of the parsed map are kept as group names; the BinderLocalGroup
				// values are dropped and the array order follows the map's key iteration.
				String[] groupName = groups.keySet().toArray( new String[groups.size()] );
				// When an action is not restricted only its flag is set to 0; a group array set
				// earlier stays as it was.
				setCreatableGroups( groupName );
				
			} else {
				// 権限設定なし
				setRestrictCreate( 0 );
			}
			
			// 閲覧権限設定
			if( block.isRestrictView() == true ) {
			
				// 権限設定あり
				setRestrictView( 1 );
				Map<String, BinderLocalGroup> groups = groupFactory.parseSerializedString( block.getViewableGroups() );
				String[] groupName = groups.keySet().toArray( new String[groups.size()] );
				setViewableGroups( groupName );
					
			} else {
				// 権限設定なし
				setRestrictView( 0 );
			}
			// The view condition is replaced only when the block reports a non-empty filter list;
			// with a null or empty list the earlier condition and operator stay, independent of
			// the restrictView flag.
			if( block.getViewableConditionFilter(cabinet) != null && block.getViewableConditionFilter(cabinet).size() > 0 ){
				setViewableCondition(cabinet, block);
			}
			
			// 編集権限設定
			if( block.isRestrictEdit() == true ) {
			
				// 権限設定あり
				setRestrictEdit( 1 );
				Map<String, BinderLocalGroup> groups = groupFactory.parseSerializedString( block.getEditableGroups() );
				String[] groupName = groups.keySet().toArray( new String[groups.size()] );
				setEditableGroups( groupName );
					
			} else {
				// 権限設定なし
				setRestrictEdit( 0 );
			}
			// Same rule for the edit condition: it changes only for a non-empty filter list.
			if( block.getEditableConditionFilter(cabinet) != null && block.getEditableConditionFilter(cabinet).size() > 0 ){
				setEditableCondition(cabinet, block);
			}
			
			// 印刷権限設定
			if( block.isRestrictPrint() == true ) {
			
				// 権限設定あり
				setRestrictPrint( 1 );
				// Print and CSV export follow the create pattern and have no filter conditions.
				Map<String, BinderLocalGroup> groups = groupFactory.parseSerializedString( block.getPrintableGroups() );
				String[] groupName = groups.keySet().toArray( new String[groups.size()] );
				setPrintableGroups( groupName );
					
			} else {
				// 権限設定なし
				setRestrictPrint( 0 );
			}
			
			// csvエクスポート権限設定
			if( block.isRestrictCsvExport() == true ) {
			
				// 権限設定あり
				setRestrictCsvExport( 1 );
				Map<String, BinderLocalGroup> groups = groupFactory.parseSerializedString( block.getCsvExportableGroups() );
				String[] groupName = groups.keySet().toArray( new String[groups.size()] );
				setCsvExportableGroups( groupName );
					
			} else {
				// 権限設定なし
				setRestrictCsvExport( 0 );
			}
		}
		

	}


	/**
	 * displayControllを取得します。
	 * @return displayControll
	 */
	public boolean isDisplayControll() {
		return displayControll;
	}


	/**
	 * displayControllを設定します。
	 * @param displayControll displayControll
	 */
	public void setDisplayControll(boolean displayControll) {
		this.displayControll = displayControll;
	}


	/**
	 * displayControllViewablesを取得します。
	 * @return displayControllViewables
	 */
	public String[] getDisplayControllViewables() {
		return displayControllViewables;
	}


	/**
	 * displayControllViewablesを設定します。
	 * @param viewables displayControllViewables
	 */
	public void setDisplayControllViewables( String[] viewables ) {
		this.displayControllViewables = viewables;
	}
	
	public Set<FormBlock.DisplayView> getDisplayControllViewablesSet() {
		// Builds the Set anew from the stored strings on each call.
		return BlockDisplayControllUtil.singleton.getSet( displayControllViewables );
	}

	/**
	 * useDisplayOptionを取得します。
	 * @return useDisplayOption
	 */
	public boolean isUseDisplayOption() {
		return useDisplayOption;
	}


	/**
	 * useDisplayOptionを設定します。
	 * @param useDisplayOption useDisplayOption
	 */
	public void setUseDisplayOption(boolean useDisplayOption) {
		this.useDisplayOption = useDisplayOption;
	}


	/**
	 * displayBlockを取得します。
	 * @return displayBlock
	 */
	public boolean isDisplayBlock() {
		return displayBlock;
	}


	/**
	 * displayBlockを設定します。
	 * @param displayBlock displayBlock
	 */
	public void setDisplayBlock(boolean displayBlock) {
		this.displayBlock = displayBlock;
	}


	/**
	 * mobileLayoutを取得します。
	 * @return mobileLayout
	 */
	public int getMobileLayout() {
		return mobileLayout;
	}


	/**
	 * mobileLayoutを設定します。
	 * @param mobileLayout mobileLayout
	 */
	public void setMobileLayout(int mobileLayout) {
		this.mobileLayout = mobileLayout;
	}
	
	/**
	 * Declared after the methods, but field initialisers run at construction regardless of
	 * position, so it starts at 0 like the other fields.
	 */
	private int mobileLayout = 0;
}
