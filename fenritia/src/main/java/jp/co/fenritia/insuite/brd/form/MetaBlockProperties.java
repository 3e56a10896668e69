/*
 * Keeps a meta block's settings in a string-keyed map with typed bean accessors, and moves them to
 * and from a MetaBlock. unmarshalize copies the block's property map in, then rereads the known
 * settings under the block's names and stores them under this class's keys with defaults.
 * marshalize builds or reuses the title item with id 9002, validates its expression, writes the
 * settings back under the block names, then copies remaining entries as text. The overridden put
 * turns flag values into Boolean and the title item value into Integer, which the typed getters
 * rely on.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * MetaBlockに対して各種プロパティを追加したもの。
 *
 *<b>[HashMapとJavaBeans]</b>
 * このクラスは汎用MetaBlockの各種プロパティをHashMapとして持つのみではなく、
 * JavaBeansとしてもプロパティにアクセスできる。
 */
public class MetaBlockProperties extends HashMap<String, Object> {
    private static final Log log = LogFactory.getLog(MetaBlockProperties.class);

    private static final long serialVersionUID = -292950956116432639L;

    /**
     * Several map keys differ from the names stored on the MetaBlock, e.g. allowComment is written
     * as useCommentBlock and docTitleItem as titleItem; marshalize and unmarshalize translate
     * between them.
     */
    private static final String _allowComment = "allowComment";
    public static final String commentPosition = "commentPosition";
    private static final String _allowPrintDocument = "allowPrintDocument";
    private static final String _buttonPosition = "buttonPosition";
    private static final String _editButtonPosition = "editButtonPosition";
    private static final String _docTitleItem = "docTitleItem";
    private static final String _titleExpression = "titleExpression";
    private static final String _allowExecRealtimeLayoutFilter = "allowExecRealtimeLayoutFilter";
    private static final String _usedrealtimeLayoutFilterItems = "usedrealtimeLayoutFilterItems";
    private static final String _allowLock = "allowLock";

    /**
     * Used by put to coerce flag values to Boolean and the title item value to Integer.
     */
    private ConvertUtilsBean convert = new ConvertUtilsBean();

    /**
     * コンストラクタ。
     * デフォルトではコメントと印刷を有効とする。
     */
    public MetaBlockProperties() {
        // The position defaults are needed by getCommentPosition, getButtonPosition and
        // getEditButtonPosition, which call toString on the stored value and throw
        // NullPointerException when it is absent.
        super(20);
        put(_allowComment, true);
        put(_allowPrintDocument, true);
        put(commentPosition, "1");
        put(_buttonPosition, Binder.ButtonPosition.BOTTOM);
        put(_editButtonPosition, Binder.ButtonPosition.BOTTOM);
    }

    private List<FormItem> formItems = null;
    /**
     * Used by unmarshalize when the block has no titleItem or it does not parse; differs from the
     * 0 that getDocTitleItem returns for an absent entry.
     */
    private static final int DOC_TITLE_ITEM_DEFAULT_VALUE = 1;

    @Override
    public Object put(String key, Object value) {
        // Converting here means the primitive setters and any other put store a Boolean or
        // Integer, so the Boolean.TRUE.equals checks and the Integer cast in getDocTitleItem see
        // the expected type.
        if (_allowComment.equals(key) || _allowExecRealtimeLayoutFilter.equals(key)
                || _allowPrintDocument.equals(key) || _allowLock.equals(key)) {
            return super.put(key, convert.convert(value, Boolean.class));
        } else if (_docTitleItem.equals(key)) {
            return super.put(key, convert.convert(value, Integer.class));
        }
        return super.put(key, value);
    }

    public boolean isAllowComment() {
        return Boolean.TRUE.equals(get(_allowComment));
    }

    public void setAllowComment(boolean allowComment) {
        put(_allowComment, allowComment);
    }

    public boolean isAllowExecRealtimeLayoutFilter() {
        return Boolean.TRUE.equals(get(_allowExecRealtimeLayoutFilter));
    }

    public void setAllowExecRealtimeLayoutFilter(boolean allowExecRealtimeLayoutFilter) {
        put(_allowExecRealtimeLayoutFilter, allowExecRealtimeLayoutFilter);
    }

    public boolean isAllowPrintDocument() {
        return Boolean.TRUE.equals(get(_allowPrintDocument));
    }

    public void setAllowPrintDocument(boolean allowPrintDocument) {
        put(_allowPrintDocument, allowPrintDocument);
    }

    public String getButtonPosition() {
        return get(_buttonPosition).toString();
    }

    private void setButtonPosition(Binder.ButtonPosition buttonPosition) {
        put(_buttonPosition, buttonPosition);
    }

    public void setButtonPosition(String pos) {
        // Passes the text through Binder.ButtonPosition.instanceOf so the map holds that type, not
        // the raw string; the getter turns it back into text with toString.
        setButtonPosition(Binder.ButtonPosition.instanceOf(pos));
    }

    public String getEditButtonPosition() {
        return get(_editButtonPosition).toString();
    }

    private void setEditButtonPosition(Binder.ButtonPosition buttonPosition) {
        put(_editButtonPosition, buttonPosition);
    }

    public void setEditButtonPosition(String pos) {
        setEditButtonPosition(Binder.ButtonPosition.instanceOf(pos));
    }

    public int getDocTitleItem() {
        // The cast relies on put having converted the value to Integer; an absent entry reads as
        // 0, which marshalize treats as no title item.
        Integer i = (Integer) get(_docTitleItem);
        if (i == null) {
            return 0;
        }
        return i.intValue();
    }

    public void setDocTitleItem(int docTitleItem) {
        put(_docTitleItem, docTitleItem);
    }

    public String getTitleExpression() {
        // ObjectUtils.toString maps null to an empty string, so this never returns null.
        return ObjectUtils.toString(get(_titleExpression));
    }

    public void setTitleExpression(String titleExpression) {
        put(_titleExpression, titleExpression);
    }

    public List<FormItem> getFormItems() {
        return this.formItems;
    }

    /**
     * Rebuilds the list on every call from the form's outer items, sorted by item id ascending
     * whatever order the map returns; only trigger or data source items with an id above 10000 are
     * kept. getFormItems returns null until this has run.
     */
    public void setFormItems(SmartForm form) {
        formItems = new ArrayList<FormItem>();
        ArrayList<Map.Entry<Integer, FormItem>> entries = new ArrayList<Map.Entry<Integer, FormItem>>(
                CABHelper.getOuterItemMap(form).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, FormItem>>() {
            @Override
            public int compare(Map.Entry<Integer, FormItem> e1, Map.Entry<Integer, FormItem> e2) {
                FormItem l1 = e1.getValue();
                FormItem l2 = e2.getValue();
                return NumberUtils.compare(l1.getId(), l2.getId());
            }
        });
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<Integer, FormItem> entry = entries.get(i);
            FormItem item = entry.getValue();
            // 動的選択項目のみ
            if ((item instanceof DynaChangeableTriggerItem || item instanceof DataRecordSource)
                    && item.getId() > 10000) {
                formItems.add(item);
            }
        }
    }

    public String getUsedrealtimeLayoutFilterItemsStr() {
        // Joins the stored ids with commas, e.g. {"3","7"} gives "3,7"; a null array gives an
        // empty string.
        String str = "";
        String[] usedrealtimeLayoutFilterItems = getUsedrealtimeLayoutFilterItems();
        for (int i = 0; usedrealtimeLayoutFilterItems != null
                && i < usedrealtimeLayoutFilterItems.length; i++) {
            if (i != 0) {
                str += ",";
            }
            str += usedrealtimeLayoutFilterItems[i];
        }
        return str;
    }

    public Set<Integer> getUsedrealtimeLayoutFilterItemsSet() {
        Set<Integer> itemSet = new HashSet<Integer>();
        String[] usedrealtimeLayoutFilterItems = getUsedrealtimeLayoutFilterItems();
        // Empty and unparsable tokens are dropped silently and duplicates collapse, so
        // {"3","","x","3"} gives {3}.
        for (int i = 0; usedrealtimeLayoutFilterItems != null
                && i < usedrealtimeLayoutFilterItems.length; i++) {
            try {
                if (!StringUtils.isEmpty(usedrealtimeLayoutFilterItems[i])) {
                    itemSet.add(Integer.valueOf(usedrealtimeLayoutFilterItems[i]));
                }
            } catch (Exception e) {
            }
        }
        return itemSet;
    }

    public String[] getUsedrealtimeLayoutFilterItems() {
        // unmarshalize stores either the split array or null under this key.
        return (String[]) get(_usedrealtimeLayoutFilterItems);
    }

    public void setUsedrealtimeLayoutFilterItems(String[] realtimeItems) {
        put(_usedrealtimeLayoutFilterItems, realtimeItems);
    }

    /**
     * MetaBlockに対し、プロパティをマーシャルする。
     * - titleExpression
     * - titleItem
     * - useCommentBlock
     * - allowPrintDocument
     * をここで取得して設定する。また、これに対応するFormItemにも値が設定される。
     * @param form MetaBlockが所属するフォーム
     * @param metaBlock プロパティを設定するMetaBlock
     * @param actionMessages 実際にExprRevをするのでエラーのおそれがある
     * @return 正常終了の場合はtrue、エラーが存在する場合はfalse
     * @throws Exception
     */
    public boolean marshalize(SmartForm form, MetaBlock metaBlock, ActionMessages actionMessages)
            throws Exception {
        // titleExpressionのためにtitleItemを取得する。無ければ新設する。
        DynaChangeableLabelItem titleItem = (DynaChangeableLabelItem) addTitleItem(form, metaBlock);

        MetaBlockProperties props = this;
        // 9002 is the id addTitleItem gives the title item and selects the free-form expression;
        // any other value becomes the expression "[n]", e.g. 5 gives "[5]".
        if (props.getDocTitleItem() == 9002) { // タイトル用の式
            // 前後の空白をトリムする。
            String titleExpression = props.getTitleExpression() != null ? StringUtil.wtrim(props
                    .getTitleExpression()) : null;
            // A blank expression leaves the title item's current expression unchanged and skips
            // validation.
            if (!StringUtils.isEmpty(titleExpression)) {
                titleItem.setExpression(titleExpression, form);
                if (!titleItem.isValid(actionMessages)) {
                    // Returning here writes no properties to the block, though the title item may
                    // already have been added and its expression changed.
                    return false;
                }
            }
        } else {
            String titleExpression = "[" + props.getDocTitleItem() + "]";

            titleItem.setExpression(titleExpression, form);
            // A value of 0 means no title: the "[0]" expression set above is not validated and is
            // replaced by an empty one.
            if (props.getDocTitleItem() != 0) {
                if (!titleItem.isValid(actionMessages)) {
                    return false;
                }
            } else {
                // 未設定にする。
                titleItem.setExpression("");
            }
        }

        // プロパティを設定
        metaBlock.setProperty("titleExpression", props.getTitleExpression());
        // The stored titleExpression is the untrimmed one, though the title item received the
        // trimmed form; the id is stored as decimal text.
        metaBlock.setProperty("titleItem", String.valueOf(props.getDocTitleItem()));

        // Flags are written as "true" or "false" under the block's names, matching the
        // case-insensitive reads in unmarshalize.
        if (props.isAllowComment()) {
            metaBlock.setProperty("useCommentBlock", Boolean.TRUE.toString());
        } else {
            metaBlock.setProperty("useCommentBlock", Boolean.FALSE.toString());
        }

        String cp = props.getCommentPosition();
        if (cp != null) {

            metaBlock.setProperty(commentPosition, cp);
        }

        if (props.isAllowPrintDocument()) {
            metaBlock.setProperty("allowPrintDocument", Boolean.TRUE.toString());
        } else {
            metaBlock.setProperty("allowPrintDocument", Boolean.FALSE.toString());
        }

        String pos = props.getButtonPosition();
        if (pos != null) { // もし設定されていれば
            metaBlock.setProperty("buttonPosition", pos);
        }

        String editPos = props.getEditButtonPosition();
        if (editPos != null) { // もし設定されていれば
            metaBlock.setProperty("editButtonPosition", editPos);
        }

        // リアルタイムレイアウトフィルタ実行可否プロパティ
        if (props.isAllowExecRealtimeLayoutFilter()) {
            metaBlock.setProperty("allowExecRealtimeLayoutFilter", Boolean.TRUE.toString());
        } else {
            metaBlock.setProperty("allowExecRealtimeLayoutFilter", Boolean.FALSE.toString());
        }

        // リアルタイムレイアウトフィルタ実行項目
        String strUsedExecLayoutFilterItems = props.getUsedrealtimeLayoutFilterItemsStr();
        // Written on every call, as an empty string when nothing is chosen; unmarshalize splits it
        // back on commas.
        metaBlock.setProperty("realtimeLayoutFilterItems",
                strUsedExecLayoutFilterItems);

        // Copies every other entry in its string form, so properties this class does not model are
        // written back as well. The typed keys and their block names are skipped because they were
        // written above under their block names; allowLock is left to the binder attribute screen.
        for (Map.Entry<String, Object> me : this.entrySet()) {
            String k = me.getKey();
            if (!_allowComment.equals(k) && !_allowPrintDocument.equals(k)
                    && !"useCommentBlock".equals(k) && !"titleItem".equals(k)
                    && !"realtimeLayoutFilterItems".equals(k)
                    && !commentPosition.equals(k) && !_buttonPosition.equals(k)
                    && !_editButtonPosition.equals(k) && !_docTitleItem.equals(k)
                    && !_titleExpression.equals(k)
                    && !_allowExecRealtimeLayoutFilter.equals(k)
                    && !_usedrealtimeLayoutFilterItems.equals(k) && !_allowLock.equals(k)) {
                metaBlock.setProperty(k, String.valueOf(me.getValue()));
            }
        }
        return true;
    }

    private FormItem addTitleItem(SmartForm form, MetaBlock block) throws Exception {
        SmartFormFactory smartFormFactory = form.getFactory();
        // 既存の表題項目を探す
        for (FormItem item : block.getFormItems()) {
            // Reusing an existing 9002 item keeps repeated marshalize calls from adding another
            // title item to the block each time.
            if (item.getId() == 9002) {
                // すでにある。
                return item;
            }
        }
        DynaChangeableLabelItem item = (DynaChangeableLabelItem) smartFormFactory.createFormItem(
                form, block, "DynaChangeableLabel");
        // A null from the factory is returned as is and nothing is added to the block.
        if (item != null) {
            item.setId(9002);
            item.setDataType(2); // MetaBlockに対するTitleItemはText型固定とする
            block.addItem(item);
        }
        return item;
    }

    /**
     * MetaBlockからプロパティをアンマーシャルし、メンバ変数にセットする。
     * @param metaBlock
     */
    public void unmarshalize(MetaBlock metaBlock) {
        // Copies the map from getProperties first, so keys this class does not model are kept and
        // written back by marshalize's last loop, and block-named keys such as useCommentBlock
        // also land in the map; the known settings are reset below.
        MetaBlockProperties props = this;
        // 一度すべて格納してから基本的なプロパティをキャストする
        props.putAll(metaBlock.getProperties());

        // メタブロックのプロパティを反映
        String strUseComment = metaBlock.getProperty("useCommentBlock");
        // Only a case-insensitive "true" enables a flag; absent or other text gives false, so a
        // block without the property loses the constructor's true default for comments and
        // printing.
        if (strUseComment != null && Boolean.TRUE.toString().equalsIgnoreCase(strUseComment)) {
            props.setAllowComment(true);
        } else {
            props.setAllowComment(false);
        }

        String strCommentPosition = metaBlock.getProperty(commentPosition);
        if (strCommentPosition != null) {
            props.setCommentPosition(strCommentPosition);
        } else {
            // Missing positions fall back to the constructor's defaults: comment position "1" and
            // BOTTOM for both buttons.
            props.setCommentPosition("1");
        }

        String strAllowPrintDoc = metaBlock.getProperty("allowPrintDocument");
        if (strAllowPrintDoc != null && Boolean.TRUE.toString().equalsIgnoreCase(strAllowPrintDoc)) {
            props.setAllowPrintDocument(true);
        } else {
            props.setAllowPrintDocument(false);
        }

        String strButtonPosition = metaBlock.getProperty("buttonPosition");
        if (strButtonPosition != null) {
            props.setButtonPosition(strButtonPosition);
        } else {
            props.setButtonPosition(Binder.ButtonPosition.BOTTOM.toString()); // BOTTOMをセットする
        }

        String strEditButtonPosition = metaBlock.getProperty("editButtonPosition");
        if (strEditButtonPosition != null) {
            props.setEditButtonPosition(strEditButtonPosition);
        } else {
            props.setEditButtonPosition(Binder.ButtonPosition.BOTTOM.toString()); // BOTTOMをセットする
        }

        // リアルタイムレイアウトフィルタ実行可否プロパティ
        String strAllowExecLayoutFilter = metaBlock
                .getProperty("allowExecRealtimeLayoutFilter");
        if (strAllowExecLayoutFilter != null
                && Boolean.TRUE.toString().equalsIgnoreCase(strAllowExecLayoutFilter)) {
            props.setAllowExecRealtimeLayoutFilter(true);
        } else {
            props.setAllowExecRealtimeLayoutFilter(false);
        }

        // リアルタイムレイアウトフィルタ実行項目
        String strUsedExecLayoutFilterItems = metaBlock
                .getProperty("realtimeLayoutFilterItems");
        String[] realtimeItems = null;
        if (strUsedExecLayoutFilterItems != null) {
            // A missing property leaves the array null, which both derived getters treat as no
            // items; an empty string gives one empty token, which the set getter skips.
            realtimeItems = strUsedExecLayoutFilterItems.split(",");
        }
        props.setUsedrealtimeLayoutFilterItems(realtimeItems);

        int titleItemId = DOC_TITLE_ITEM_DEFAULT_VALUE; // 1がデフォルト
        String strTitleItemId = metaBlock.getProperty("titleItem");
        if (strTitleItemId != null) {
            try {
                // Text that does not parse is logged and the default is kept, e.g. "abc" gives 1.
                titleItemId = Integer.parseInt(strTitleItemId);
            } catch (NumberFormatException e) {
                log.error("Invalid titleItem format: " + strTitleItemId);
            }
        }
        props.setDocTitleItem(titleItemId);
        if (titleItemId == 9002) {
            // For other title modes no expression is read here, so the map keeps only what putAll
            // copied.
            props.setTitleExpression(metaBlock.getProperty("titleExpression"));
        }

        // allowLock is read here but skipped by marshalize, so it only flows from block to map.
        String strAllowLock = metaBlock.getProperty("allowLock");
        if (strAllowLock != null && Boolean.TRUE.toString().equalsIgnoreCase(strAllowLock)) {
            props.setAllowLock(true);
        } else {
            props.setAllowLock(false);
        }
    }

    public boolean isAllowLock() {
        return Boolean.TRUE.equals(get(_allowLock));
    }

    public void setAllowLock(boolean allowLock) {
        put(_allowLock, allowLock);
    }

    public String getCommentPosition() {
        // Relies on the entry being present, which the constructor and unmarshalize both ensure by
        // falling back to "1".
        return get(commentPosition).toString();
    }

    public void setCommentPosition(String cp) {
        this.put(commentPosition, cp);
    }
}
