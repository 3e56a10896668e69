/*
 * Supplies the operation buttons for a layout block in the block settings screen when the
 * list-type feature is on. A block whose type descriptor is the list or the simple layout block
 * gets one edit-list button, built from the binder and block ids. Any other block type gets an
 * empty list, and when the feature is off no list is returned at all. A fixed extra template is
 * added for every binder.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.layoutblock.LayoutBlockOperationButtonFactory;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.FormBlock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListTypeLayoutBlockOperationButtonFactory implements
        LayoutBlockOperationButtonFactory {
    private static final Log log = LogFactory.getLog(ListTypeLayoutBlockOperationButtonFactory.class);

    public List<OperationButton> getOperationButtonList(Binder binder, FormBlock block) {
        try {
            // A false check returns null rather than an empty list; an exception is swallowed, so
            // the method goes on as if the feature were on.
            if (!BinderService.singleton.isListTypeFeatureOn())
                return null;
        } catch (Exception e) {
            //判定で例外が発生した場合は、フィーチャーが有効とみなしてボタン表示を続ける
        }
        List<OperationButton> btnList = new ArrayList<OperationButton>();
        long binderId = binder.getId();
        long blockId = block.getId();
        // Only these two block type descriptors get the button; for other blocks the empty list is
        // returned.
        String[] targetBlockTypes = new String[]{"ListTypeLayoutBlock", "SimpleLayoutBlock"};
        if (ArrayUtils.contains(targetBlockTypes, block.getTypeDescriptor())) {
            // If building the button fails, the failure is logged and the list goes back empty
            // instead of raising an error.
            try {
                EditListBlockButton button = new EditListBlockButton(binderId, blockId);
                btnList.add(button);
            } catch (Exception e) {
                log.error("Failed to get OperationButtonList. binder: " + binderId + ", block: " + blockId, e);
            }
        }
        return btnList;
    }

    public String getExtraVelocityTemplates(Binder binder) {
        // The same template path is returned for every binder.
        return "/template/smartdb/item/listtype/block-prop-extra.vm";
    }

}
