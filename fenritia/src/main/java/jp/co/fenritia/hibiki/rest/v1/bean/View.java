/*
 * A JAXB-bound bean describing one view: besides the id and name kept by BaseBean, it carries a
 * display flag, a permission, a deleted-document flag and a list cache table flag. Items live in
 * two separate stores. One is the collection set by setItems and serialized as item elements. The
 * other is an id-keyed map filled by addItem and read through _getItems and _getItem, and neither
 * store sees what is put in the other.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class View extends BaseBean {
    
    private Collection<Item> items;
    /**
     * Keyed by item id in insertion order; adding an item whose id is already present replaces the
     * stored item but keeps its first position.
     */
    private final Map<Integer,Item> _items = new LinkedHashMap<Integer,Item>();
    private boolean display;
    private Permission permission;
    private boolean isForDeletedDocument;
    private boolean useCacheTable;

    public View() {
        super();
    }
    
    public View(int id, String name) {
        super();
        setId(id);
        this.name = name;
    }

    @XmlElement(name="item")
    public Collection<Item> getItems() {
        return items;
    }

    public void setItems(Collection<Item> items) {
        this.items = items;
    }
    
    /**
     * ItemのIDをキーにしてアイテムを追加します。
     * @param item
     */
    public void addItem(Item item) {
        _items.put(item.getIdInteger(), item);
    }
    
    /**
     * addItemで追加したアイテム一覧を追加順に返します。
     */
    public Collection<Item> _getItems() {
        // The returned collection is a live view of the map, so later addItem calls show up in it.
        return _items.values();
    }
    
    /**
     * ID指定でItemを返します。
     * @param id
     */
    public Item _getItem(Integer id) {
        // Returns null when no item was added under that id.
        return _items.get(id);
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean isDisplay) {
        this.display = isDisplay;
    }

    @XmlElement(name="permission")
    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public boolean isForDeletedDocument() {
        return isForDeletedDocument;
    }

    public void setForDeletedDocument(boolean isForDeletedDocument) {
        this.isForDeletedDocument = isForDeletedDocument;
    }
    
    /**
     * 一覧表示のキャッシュテーブルを利用するフラグ
     */
    public boolean isUseCacheTable() {
        return useCacheTable;
    }
    
    /**
     * 一覧表示のキャッシュテーブルを利用するフラグを設定
     * @param useCacheTable
     */
    public void setUseCacheTable(boolean useCacheTable) {
        this.useCacheTable = useCacheTable;
    }
}
