/*
 * Adapts a list-type form item whose content is a whole block: besides the item's own fields, it
 * records the block's handle and id and wraps each item in the block as a plain ServerAPIItem.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

public class ServerAPIListTypeItem extends ServerAPIItem {
    // Handle and id of the block that makes up this ListType item
    String blockHandle;
    int blockId;

    public String getBlockHandle() {
        return blockHandle;
    }

    public void setBlockHandle(String blockHandle) {
        this.blockHandle = blockHandle;
    }

    public int getBlockId() {
        return blockId;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    @Override
    public ItemTypes getType() {
        // Fixed type regardless of the descriptor, so no ItemTypes.valueOf lookup happens for this
        // adapter.
        return ItemTypes.ListType;
    }

    // ListType key is blockHandle
    @Override
    public String getKey() {
        return blockHandle;
    }

    // Item definitions of the items inside the ListType block
    private List<ServerAPIItem> listTypeItemDefns = new ArrayList<ServerAPIItem>(5);
    public List<ServerAPIItem> getListTypeItemDefns() {
        return listTypeItemDefns;
    }
    public void addItemDefn(ServerAPIItem serverAPIItem) {
        listTypeItemDefns.add(serverAPIItem);
    }

    public ServerAPIListTypeItem(FormItem item) {
        super(item);

        // Assumes the item is an AbstractFormItem attached to a block; the inner definitions list
        // starts empty and receives the block's items in getFormItems order, and later addItemDefn
        // calls append after them.
        FormBlock block = ((AbstractFormItem) item).getBlock();
        List<FormItem> formItems = block.getFormItems();
        this.setBlockHandle(block.getHandle());
        this.setBlockId(block.getId());
        for (FormItem formItem : formItems) {
            listTypeItemDefns.add(new ServerAPIItem((AbstractFormItem) formItem));
        }
    }
}
