/*
 * Snapshot of a history view's display settings, read once at construction, plus filters that
 * choose which item versions a history page shows. The comparison filter keeps only the configured
 * items, up to a limit. The two display-control filters keep items whose form block is displayable
 * in the detail view. Later changes to the view do not affect an instance that already exists.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.history.DataRecordVersion.ItemVersion;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

public class HistoryViewTool
{
    // 比較対象のフィールドID
    private List<Integer> compare_itemIdList;
    // 変更箇所のハイライトを行うかを決める変数
    private boolean highlight;
    // 前バージョンとの比較結果を表示するかを決める変数
    private boolean showComparation;
    // 各バージョンにおいて変更のあったフィールド数を表示するかを決める変数
    private boolean compare_showDiffCount;
    // 変更のあったフィールドを詳細表示するかを決める変数
    private boolean compare_enableShowDetails;
    // 比較を行うフィールド数の上限
    // 0以下:上限なし
    private int compare_maxItems;

    // コンストラクタ
    HistoryViewTool(TableView tv)
    {
        // 変数にHistoryViewUtilの各値を代入
        this.highlight = HistoryViewUtil.isHighlight(tv);
        this.showComparation = HistoryViewUtil.isShowComparation(tv);
        this.compare_showDiffCount =
            HistoryViewUtil.isCompare_showDiffCount(tv);
        this.compare_enableShowDetails =
            HistoryViewUtil.isCompare_enableShowDetails(tv);
        this.compare_itemIdList =
            HistoryViewUtil.getCompare_itemIdList(tv);
        this.compare_maxItems =
            HistoryViewUtil.getCompare_maxItems(tv);
    }

    // getter
    public boolean isHighlight()
    {
        return highlight;
    }
    // getter
    public boolean isShowComparation()
    {
        return showComparation;
    }
    // getter
    public boolean isCompare_showDiffCount()
    {
        return compare_showDiffCount;
    }
    // getter
    public boolean isCompare_enableShowDetails()
    {
        return compare_enableShowDetails;
    }

    // メソッド
    // 各バージョンの項目リストから、表示可能な上限数までで、比較対象とする項目リストを取り出す
    public List<ItemVersion> grepDisplayItemsForComparation(List<ItemVersion> itemVersionList) {
        List<ItemVersion> displayItems = new ArrayList<ItemVersion>();
        int count = 0;
        // Input order is kept and only kept items count toward the limit: with ids [1, 5, 2, 9],
        // compared ids {1, 2, 9} and compare_maxItems 2, the result holds 1 and 2; with a limit of
        // 0 or less, all three are kept.
        for (ItemVersion itemVersion : itemVersionList) {
            if (!compare_itemIdList.contains(itemVersion.getItemId()))
                continue;
            displayItems.add(itemVersion);
            if(compare_maxItems <= 0)
                continue;
            if(++count >= compare_maxItems)
                break;
        }
        return displayItems;
    }
    // 各バージョンの項目リストから、表示制御機能で詳細表示可能項目を取り出す
    public List<ItemVersion> grepDisplayItemsByDisplayControl(SmartCabinet cabinet,List<ItemVersion> itemVersionList) {
        List<ItemVersion> displayItems = new ArrayList<ItemVersion>();
        for (ItemVersion itemVersion :itemVersionList) {
            // Each version's item is looked up by id in the cabinet's current form and cast to
            // AbstractFormItem so that its block can be checked.
            AbstractFormItem item = (AbstractFormItem) cabinet.getForm().findItem(itemVersion.getItemId());
            if (item.getBlock().isDisplayableFor(FormBlock.DisplayView.DETAIL))
                displayItems.add(itemVersion);
        }
        return displayItems;
    }
    // 項目リストから、表示制御機能で詳細表示可能な項目を取り出す
    public List<FormItem> grepFormItemsByDisplayControl(List<FormItem> itemList) {
        List<FormItem> displayItems = new ArrayList<FormItem>();
        for (FormItem formItem : itemList) {
            AbstractFormItem item = (AbstractFormItem) formItem;
            // Same detail-view test as above, applied to the form items directly instead of
            // looking them up by id.
            if (item.getBlock().isDisplayableFor(FormBlock.DisplayView.DETAIL))
                displayItems.add(item);
        }
        return displayItems;
    }
}
