package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The input form of a binder: its blocks of rows of cells.
 */
@XmlRootElement
public class Form extends BaseBean {
    private List<Block> blocks;

    @XmlElement(name = "block")
    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    /**
     * The item of the form whose id or key is the handle, or null.
     */
    public Item getItem(String handle) {
        for (Block block : blocks) {
            for (BlockRow row : block.getRows()) {
                for (Cell cell : row.getCells()) {
                    Item item = cell.getItem();
                    if (item != null && (handle.equals(item.getId()) || handle.equals(item.getKey()))) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
