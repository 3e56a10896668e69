/*
 * Holds the state of the form design screen: binder id, operation name with a string parameter,
 * edited flag, layout definition, title, three button switches and a property map. The parameter
 * can be read raw, as one Integer or as a comma-separated int array. Active block ids are kept in
 * a list that works as a toggle set and can also be read or written by index, padding with zeros
 * as needed.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.form.utils.ClassCastForActionFormMapUtils;

/**
 * フォームデザイン画面のActionForm。
 */
public class FormDesignForm extends HibikiActionForm {
    private static final long serialVersionUID = 1285752044817373951L;
    private long binderId = 0L;
    private String op = null;
    private String param = null;
    private boolean edited = false;
    /**
     * Final, so only the toggle and indexed methods change its contents; ids stay in insertion
     * order, with 0 entries where indexed access padded it.
     */
    private final List<Integer> activeBlockList = new ArrayList<Integer>();
    private String layoutDef = null;

    private String appTitle = null;
    //フォームデザイン画面でのボタン表示
    private boolean useReturnToSummary = false;// 集計表へ戻るボタン
    private boolean useEditMetaBlock = true; // 本文項目の編集ボタン
    private boolean useCancel = false; // キャンセルボタン

    public boolean isUseEditMetaBlock() {
        return useEditMetaBlock;
    }

    public void setUseEditMetaBlock(boolean useEditMetaBlock) {
        this.useEditMetaBlock = useEditMetaBlock;
    }

    public boolean isUseReturnToSummary() {
        return useReturnToSummary;
    }

    public void setUseReturnToSummary(boolean useReturnToSummary) {
        this.useReturnToSummary = useReturnToSummary;
    }

    public boolean isUseCancel() {
        return useCancel;
    }

    public void setUseCancel(boolean useCancel) {
        this.useCancel = useCancel;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public String getLayoutDef() {
        return layoutDef;
    }

    public void setLayoutDef(String layout) {
        this.layoutDef = layout;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Integer getParamAsInteger() {
        // A null param gives null, not 0; a param that is not a decimal integer throws
        // NumberFormatException.
        return param != null ? new Integer(param) : null;
    }

    public int[] getParamAsIntArray() {
        if (param == null) {
            return null;
        }
        // Each token is parsed on its own and a bad token becomes -1 instead of failing the call,
        // so "3,x,5" gives [3, -1, 5] and an empty param gives [-1].
        String[] toks = param.split(",");
        int[] a = new int[toks.length];
        for (int i = 0; i < toks.length; i++) {
            try {
                a[i] = Integer.parseInt(toks[i]);
            } catch (NumberFormatException e) {
                a[i] = -1;
            }
        }
        return a;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isActiveBlock(int blockId) {
        return activeBlockList.contains(blockId);
    }

    public void toggleActiveBlock(int blockId) {
        // Boxed so that contains and remove use the Object overloads; remove(int) would treat the
        // id as a list position. Toggling the same id twice restores the list.
        Integer blkId = new Integer(blockId);
        if (activeBlockList.contains(blkId)) {
            activeBlockList.remove(blkId);
        } else {
            activeBlockList.add(blkId);
        }
    }

    public Integer getActiveBlock(int index) {
        // This getter grows the list: with size 2 and index 4, addSize is 3 and three zeros are
        // appended, giving size 5. A negative index is not padded and get throws.
        if (index >= activeBlockList.size()) {
            // 0で足りないところを埋めておく
            int addSize = index - activeBlockList.size() + 1;
            for (int i = 0; i < addSize; i++) {
                activeBlockList.add(new Integer(0));
            }
        }
        return activeBlockList.get(index);
    }

    /**
     * 指定位置のアクティブブロックを設定する。
     * @param index
     * @param blkId
     */
    public void setActiveBlock(int index, Integer blkId) {
        // 存在チェック
        getActiveBlock(index);
        // The index exists because the call above padded the list; without it set would throw
        // IndexOutOfBoundsException for any index at or past the old size.
        activeBlockList.set(index, blkId);
    }

    private Map<String, String> itemProperties = new HashMap<String, String>();

    public Map<String, String> getItemProperties() {
        return ClassCastForActionFormMapUtils.mapValueClassCast(itemProperties);
    }

    public void setItemProperties(Map<String, String> itemProperties) {
        this.itemProperties = itemProperties;
    }

}
