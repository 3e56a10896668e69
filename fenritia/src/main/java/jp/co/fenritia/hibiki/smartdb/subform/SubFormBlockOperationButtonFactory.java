/*
 * Supplies layout-block operation buttons: for a subform block or a simple layout block it returns
 * a list holding one EditSubFormBlockButton built from the binder and block ids, and an empty list
 * for any other block type.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.layoutblock.LayoutBlockOperationButtonFactory;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormBlock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サブフォームブロック用の操作ボタンファクトリ
 */
public class SubFormBlockOperationButtonFactory implements
        LayoutBlockOperationButtonFactory {
    
    private static final Log log = LogFactory.getLog(SubFormBlockOperationButtonFactory.class);

    public List<OperationButton> getOperationButtonList(Binder binder, FormBlock block) {
        List<OperationButton> btnList = new ArrayList<OperationButton>();
        
        // サブフォームブロックと単純レイアウトブロックが対象
        final String[] targetBlockTypes = new String[]{SubFormBlock.TYPE_DESCRIPTOR, "SimpleLayoutBlock"};
        // Blocks are matched by their type descriptor string, so only "SubForm" and
        // "SimpleLayoutBlock" qualify.
        if (ArrayUtils.contains(targetBlockTypes, block.getTypeDescriptor())) {
            long binderId = binder.getId();
            long blockId = block.getId();
            // If the button constructor throws, the error is logged with both ids and an empty
            // list is returned.
            try {
                EditSubFormBlockButton button = new EditSubFormBlockButton(binderId, blockId);
                btnList.add(button);
            } catch (Exception e) {
                log.error(
                        "Failed to get OperationButtonList. binder: "
                                + binderId + ", block: " + blockId, e);
            }
        }
        return btnList;
    }

    public String getExtraVelocityTemplates(Binder binder) {
        // The same extra property template path is returned for every binder.
        return "/template/smartdb/subform/block-prop-extra.vm";
    }

}
