/*
 * Builds a block list of a fixed block, a movable block, and a list-type layout whose upper fixed
 * block is the first one, then moves the middle block up. The expected order 1, 2, 3 shows that
 * the move leaves the order unchanged when only a fixed block lies above. Swapping the block past
 * the fixed one would give 2, 1, 3 instead.
 */
package jp.co.fenritia.insuite.smartcab;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

import org.junit.Test;

/**
 * Moving a block up past the fixed blocks of a list-type layout keeps it in the display order.
 */
public class FormBlockListTest {

    @Test
    public void blockBelowOnlyFixedBlocksStaysWhenMovedUp() {
        SimpleLayoutBlock fixed = new SimpleLayoutBlock(null);
        fixed.setId(1);
        SimpleLayoutBlock moved = new SimpleLayoutBlock(null);
        moved.setId(2);
        ListTypeLayoutBlock list = new ListTypeLayoutBlock(null);
        list.setId(3);
        // Names block 1 as the list layout's upper fixed block, tying the layout to the block
        // added first.
        list.setUpperFixedBlockId(1);
        FormBlockList blocks = new FormBlockList();
        blocks.addBlock(fixed);
        blocks.addBlock(moved);
        blocks.addBlock(list);

        // Block 2 has only block 1 above it, and that block is fixed, so moving up must leave the
        // order as the blocks were added.
        blocks.upBlock(2);

        List<Integer> ids = new ArrayList<Integer>();
        for (FormBlock b : blocks.getList()) {
            ids.add(b.getId());
        }
        assertEquals(Arrays.asList(1, 2, 3), ids);
    }
}
