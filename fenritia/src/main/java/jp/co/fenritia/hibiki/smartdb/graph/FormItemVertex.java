/*
 * Wraps one form item as a graph vertex. getFormItem casts the item to AbstractFormItem, so the
 * vertex must be built from one, or the getter throws.
 */
package jp.co.fenritia.hibiki.smartdb.graph;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

/**
 * スマートDB 項目頂点
 *
 * 項目位置点
 */
public class FormItemVertex {

    /** 項目 */
    private FormItem formItem;
    /**
     *初期化処理
     */
    public FormItemVertex(FormItem item) {
        formItem = item;
    }

    /**
     * 項目
     * @return 項目
     */
    public AbstractFormItem getFormItem() {
        return (AbstractFormItem)formItem;
    }
}
