package jp.co.fenritia.hibiki.smartdb.lookfeel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * 階層ヘッダに関する付帯情報を扱うクラス
 *
 */
public class HierarchyInfo implements Serializable {

    /** serialVersionUID */
    private static final long serialVersionUID = -5381791665536120285L;

    /**
     * ノード名のアイテムに「文書帳票ID結合」が選択されている時のパラメータ
     *
     */
    public static final String NODE_NAME_ITEM_RECORD_ID = "0";

    /** 属性 - ノード部 - ノードに表示する項目 */
    private String nodeNameItem;

    /** 属性 - ノード部 - ノードのスタイル */
    private String nodeNameStyle;

    /** 属性 - ノード部 - ノードの初期展開フラグ */
    private boolean nodeInitialExpansion = false;

    /** 属性 - ツリー部 - ツリーの初期展開フラグ */
    private boolean treeInitialExpansion = false;

    /** 属性 - ツリー部 - ツリー部をクリックした時のメニュー表示か否かの設定 */
    private boolean enableTreeOperationMenu = true;

    /** 属性 - ツリー部 - ツリーの幅 最小値 */
    public static final int TREE_WIDTH_MIN = 100;

    /** 属性 - ツリー部 - ツリーの幅 最大値 */
    public static final int TREE_WIDTH_MAX = 9999;

    /** 属性 - ツリー部 - ツリーの幅 */
    private String treeWidth = "250";

    /** 属性 - ツリー部 - 子階層の文書帳票を表示する高さ 最小値 */
    public static final int TREE_HEIGHT_MIN = 100;

    /** 属性 - ツリー部 - 子階層の文書帳票を表示する高さ 最大値 */
    public static final int TREE_HEIGHT_MAX = 9999;

    /** 上限階層数 最大値 */
    public static final int HIERARCHY_DEPTH_MAX = 30;

    /** 上限階層数 既定値 */
    public static final int HIERARCHY_DEPTH_DEFAULT = 5;

    /** 上限階層数 最小値 */
    public static final int HIERARCHY_DEPTH_MIN = 2;

    /** 属性 - ツリー部 - 子階層の文書帳票を表示する高さ */
    private String treeHeight = "720";

    /** 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用 */
    private String[] permitPowerGroup = new String[0];

    /** 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザリスト */
    private List<String> permitPowerGroupList;

    /** 属性 - 粒度設定 - 階層構造の作成を許可する文書帳票作成者専用 */
    private AccountList permitAccountList = new AccountList();

    /** 粒度設定を利用するか否か */
    private boolean enable;

    /** 上限階層数を制限する */
    private String hierarchyDepth = null;

    /**
     * 上限階層数を取得する。 個別フォームの設定が存在しない場合は、システムデフォルトで指定した値を返す。
     *
     * @return 上限階層数
     * @throws Exception パラメータ取得エラー、上限階層数のロード中のエラー
     */
    public String getHierarchyDepth() throws Exception {
        // Null, empty and whitespace-only values all count as unset.
        if (StringUtils.isBlank(hierarchyDepth)) {
            // 個別フォームの設定が存在しない場合は、デフォルトの値で初期化する。
            // システムデフォルトで指定した値を取得する。
            int hierarchyDepthDefault = Application.getHibikiApplication().getSystemDefault().getInt("hibiki.brd.hierarchy.depth-restrict.default",
                    HierarchyInfo.HIERARCHY_DEPTH_DEFAULT);

            // デフォルトの値が妥当な範囲内になければ、フォームの既定値を設定する
            if (hierarchyDepthDefault < HierarchyInfo.HIERARCHY_DEPTH_MIN
                    || hierarchyDepthDefault > Application.getHibikiApplication().getSystemDefault()
                            .getInt("hibiki.brd.hierarchy.depth-restrict.max", HierarchyInfo.HIERARCHY_DEPTH_MAX)) {
                // Values below HIERARCHY_DEPTH_MIN or above the configured maximum (30 unless set)
                // are replaced. For example, a system default of 1 or 31 becomes 5, while a default
                // from 2 to the maximum is used as is.
                hierarchyDepthDefault = HierarchyInfo.HIERARCHY_DEPTH_DEFAULT;
            }

            // 上限階層数を設定する
            hierarchyDepth = String.valueOf(hierarchyDepthDefault);
        }
        // The getter writes the filled-in default back into the field, so later calls skip the
        // system default lookup. A serialized copy then carries the resolved number, not null.
        return hierarchyDepth;
    }

    /**
     * 上限階層数を設定する
     *
     * @param hierarchyDepth 上限階層数
     */
    public void setHierarchyDepth(String hierarchyDepth) {
        // Passing null or a blank string makes the next getHierarchyDepth() call load the system
        // default again.
        this.hierarchyDepth = hierarchyDepth;
    }

    /** 子文書作成のフィルタ指定を有効にするかどうかを表す */
    private boolean enableCreateChildFilter = false;

    /**
     * enableCreateChildFilterを取得
     *
     * @return enableCreateChildFilter
     */
    public boolean isEnableCreateChildFilter() {
        return enableCreateChildFilter;
    }

    /**
     * enableCreateChildFilterを設定
     *
     * @param enableCreateChildFilter 設定する
     * enableCreateChildFilter
     */
    public void setEnableCreateChildFilter(boolean enableCreateChildFilter) {
        this.enableCreateChildFilter = enableCreateChildFilter;
    }

    /** 子文書を作成するフィルタ */
    private int[] selectedFilters = new int[0];

    /**
     * 選択されたフィルタを取得
     *
     * @return 選択されたフィルタ
     */
    public int[] getSelectedFilters() {
        // The internal array is returned itself, not a copy, so changes made by the caller alter
        // this object.
        return selectedFilters;
    }

    /**
     * 選択されたフィルタを設定
     *
     * @param selectedFilters 設定するフィルタ
     */
    public void setSelectedFilters(int[] selectedFilters) {
        // The array reference is stored as given; null is accepted and the getter then returns
        // null.
        this.selectedFilters = selectedFilters;
    }

    /** すべてのフィルタでの子作成許可 */
    private boolean allFiltersOk = false;

    /**
     * すべてのフィルタでの子作成許可。
     *
     * @return すべてのフィルタでの子作成許可。
     */
    public boolean isAllFiltersOk() {
        return allFiltersOk;
    }

    /**
     * すべてのフィルタでの子作成許可。
     *
     * @param allFiltersOk allFiltersOk
     */
    public void setAllFiltersOk(boolean allFiltersOk) {
        this.allFiltersOk = allFiltersOk;
    }

    /** 親子データの継承をするか否か */
    private boolean enableDataInheritable = false;

    /**
     * 親子データの継承をするか否か。
     *
     * @return {@code true} 継承する。 {@code false} 継承しない。
     */
    public boolean isEnableDataInheritable() {
        return enableDataInheritable;
    }

    /**
     * 親子データの継承をするか否か。
     *
     * @param enableDataInheritable {@code true} 継承する。 {@code false} 継承しない。
     */
    public void setEnableDataInheritable(boolean enableDataInheritable) {
        this.enableDataInheritable = enableDataInheritable;
    }

    /** 強制設定項目 */
    private int [] forceItems = new int[0];

    /**
     * 強制設定項目
     *
     * @return 強制設定項目
     */
    public int [] getForceItems(){
        // The same array is returned each time, so a caller writing into it changes this object's
        // settings.
        return forceItems;
    }

    /**
     * 強制設定項目
     *
     * @param forceItems 強制設定項目
     */
    public void setForceItems(int [] forceItems){
        // The reference is stored without copying or a null check.
        this.forceItems = forceItems;
    }

    /** 自由設定項目 */
    private int [] freeItems = new int[0];

    /**
     * 自由設定項目を取得
     *
     * @return freeItems 自由設定項目
     */
    public int [] getFreeItems(){
        // The internal array is returned as is, so a caller writing into it changes this object's
        // settings.
        return freeItems;
    }

    /**
     * 自由設定項目を設定
     *
     * @param freeItems 自由設定項目
     */
    public void setFreeItems(int [] freeItems){
        // The reference is stored without copying or a null check.
        this.freeItems = freeItems;
    }

    /**
     * 属性 - ノード部 - ノードに表示する項目を取得
     *
     * @return 属性 - ノード部 - ノードに表示する項目
     */
    public String getNodeNameItem() {
        return nodeNameItem;
    }

    /**
     * 属性 - ノード部 - ノードに表示する項目を設定
     *
     * @param nodeNameItem 属性 - ノード部 - ノードに表示する項目
     */
    public void setNodeNameItem(String nodeNameItem) {
        this.nodeNameItem = nodeNameItem;
    }

    /**
     * 属性 - ノード部 - ノードのスタイルを取得
     *
     * @return 属性 - ノード部 - ノードのスタイル
     */
    public String getNodeNameStyle() {
        return nodeNameStyle;
    }

    /**
     * 属性 - ノード部 - ノードのスタイルを設定
     *
     * @param nodeNameStyle 属性 - ノード部 - ノードのスタイル
     */
    public void setNodeNameStyle(String nodeNameStyle) {
        this.nodeNameStyle = nodeNameStyle;
    }

    /**
     * 属性 - ノード部 - ノードの初期展開フラグを取得
     *
     * @return 属性 - ノード部 - ノードの初期展開フラグ
     */
    public boolean isNodeInitialExpansion() {
        // The field defaults to false until a setter changes it.
        return nodeInitialExpansion;
    }

    /**
     * 属性 - ノード部 - ノードの初期展開フラグを設定
     *
     * @param nodeInitialExpansion 属性 - ノード部 - ノードの初期展開フラグ
     */
    public void setNodeInitialExpansion(boolean nodeInitialExpansion) {
        this.nodeInitialExpansion = nodeInitialExpansion;
    }

    /**
     * 属性 - ツリー部 - ツリーの初期展開フラグを取得
     *
     * @return 属性 - ツリー部 - ツリーの初期展開フラグ
     */
    public boolean isTreeInitialExpansion() {
        return treeInitialExpansion;
    }

    /**
     * 属性 - ツリー部 - ツリーの初期展開フラグを設定
     *
     * @param treeInitialExpansion 属性 - ツリー部 - ツリーの初期展開フラグ
     */
    public void setTreeInitialExpansion(boolean treeInitialExpansion) {
        this.treeInitialExpansion = treeInitialExpansion;
    }

    /**
     * 属性 - ツリー部 - ツリーの幅を取得
     *
     * @return 属性 - ツリー部 - ツリーの幅
     */
    public String getTreeWidth() {
        return treeWidth;
    }

    /**
     * 属性 - ツリー部 - ツリーの幅を設定
     *
     * @param treeWidth 属性 - ツリー部 - ツリーの幅
     */
    public void setTreeWidth(String treeWidth) {
        // The text is stored without parsing; TREE_WIDTH_MIN and TREE_WIDTH_MAX are not applied in
        // this class. The default is "250".
        this.treeWidth = treeWidth;
    }

    /**
     * 属性 - ツリー部 - 子階層の文書帳票を表示する高さを取得
     *
     * @return 属性 - ツリー部 - 子階層の文書帳票を表示する高さ
     */
    public String getTreeHeight() {
        return treeHeight;
    }

    /**
     * 属性 - ツリー部 - 子階層の文書帳票を表示する高さを設定
     *
     * @param treeHeight 属性 - ツリー部 - 子階層の文書帳票を表示する高さ
     */
    public void setTreeHeight(String treeHeight) {
        // The text is stored without parsing; TREE_HEIGHT_MIN and TREE_HEIGHT_MAX are not applied
        // here. The default is "720".
        this.treeHeight = treeHeight;
    }

    /**
     * 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用を設定
     *
     * @param permitPowerGroup 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用
     */
    public void setPermitPowerGroup(String[] permitPowerGroup) {
        // A null array here makes getPermitPowerGroupList() throw NullPointerException, because
        // Arrays.asList needs an array.
        this.permitPowerGroup = permitPowerGroup;
    }

    /**
     * 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用を取得
     *
     * @return 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用
     */
    public String[] getPermitPowerGroup() {
        return permitPowerGroup;
    }

    /**
     * 属性 - 粒度設定 - 階層構造の作成を許可する文書帳票作成者専用を設定
     *
     * @param permitAccountList 属性 - 粒度設定 - 階層構造の作成を許可する文書帳票作成者専用
     */
    public void setPermitAccountList(AccountList permitAccountList) {
        // This replaces the empty AccountList set at construction, and null is stored as given.
        this.permitAccountList = permitAccountList;
    }

    /**
     * 属性 - 粒度設定 - 階層構造の作成を許可する文書帳票作成者専用を取得
     *
     * @return 属性 - 粒度設定 - 階層構造の作成を許可する文書帳票作成者専用
     */
    public AccountList getPermitAccountList() {
        return permitAccountList;
    }

    /**
     * 粒度設定を利用するか否かを設定
     *
     * @param enable 粒度設定を利用するか否か
     */
    public void setEnable(boolean enable) {
        // Until this is called, the granularity setting is off.
        this.enable = enable;
    }

    /**
     * 粒度設定を利用するか否かを取得
     *
     *
     * @return 粒度設定を利用するか否か
     */
    public boolean isEnable() {
        return enable;
    }

    /** 属性 - ツリー部 - ツリーの位置 */
    private int treePosition = 0;

    /**
     * 属性 - ツリー部 - ツリーの位置を設定
     *
     * @param treePosition 属性 - ツリー部 - ツリーの位置
     */
    public void setTreePosition(int treePosition) {
        // The field defaults to 0.
        this.treePosition = treePosition;
    }

    /**
     * 属性 - ツリー部 - ツリーの位置を取得
     *
     * @return 属性 - ツリー部 - ツリーの位置 treePosition
     */
    public int getTreePosition() {
        return treePosition;
    }

    /**
     * 属性 - 粒度設定 - 階層構造の作成を許可する業務ユーザ専用を取得
     *
     * @return Listオブジェクト permitPowerGroupList
     */
    public List<String> getPermitPowerGroupList() {
        // The list is rebuilt on every call as a fixed-size view over permitPowerGroup. set()
        // writes through to the array, while add() and remove() throw
        // UnsupportedOperationException.
        permitPowerGroupList = Arrays.asList(getPermitPowerGroup());
        return permitPowerGroupList;
    }

    /**
     * ツリー部をクリックした時のメニュー表示か否かを設定
     *
     * @param enableTreeOperationMenu ツリー部をクリックした時のメニュー表示か否か
     */
    public void setEnableTreeOperationMenu(boolean enableTreeOperationMenu) {
        this.enableTreeOperationMenu = enableTreeOperationMenu;
    }

    /**
     * ツリー部をクリックした時のメニュー表示か否かを取得
     *
     * @return ツリー部をクリックした時のメニュー表示か否か
     */
    public boolean isEnableTreeOperationMenu() {
        // Unlike the other flags in this class, this one defaults to true.
        return enableTreeOperationMenu;
    }
}
