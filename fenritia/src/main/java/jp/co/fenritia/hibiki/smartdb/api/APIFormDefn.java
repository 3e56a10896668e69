package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.itemdefns.CheckBoxItemDefn;

import org.w3c.dom.Document;

/**
 * Form definition: items and layout blocks, each looked up by String key or int ID.
 */
public interface APIFormDefn {
    // Return the item defined by the given key.
    APIItemDefn getItem(String key);
    
    // Return the item defined by the given ID.
    APIItemDefn getItem(int id);

    // Return the layout block defined by the given key.
    APIBlockDefn getLayoutBlock(String key);

    // Return the layout block defined by the given ID.
    APIBlockDefn getLayoutBlock(int id);

    // Get a list of all layout blocks.
    List<APIBlockDefn> getLayoutBlocks();

    // Get a list of all items.
    List<APIItemDefn> getItems();

    //Get information for the entire form layout.
    FullLayoutInfo getFullLayout();
    
    // Return a map from keys to item defns.
    Map<String,APIItemDefn> getKeyItemMap();

    //Access the checkbox item with the given item ID.
    CheckBoxItemDefn getCheckBoxItem(int itemId);

    //Access the checkbox item with the given item key.
    CheckBoxItemDefn getCheckBoxItem(String itemKey);

    /**
     * Base layout holder. Both methods only throw, so a usable instance must be a subclass
     * overriding them.
     */
    public static class FullLayoutInfo {
        // Return JSON representing this full layout
        public String toJSON() {
            // Any instance that does not override this fails here rather than returning empty
            // JSON.
            throw new UnsupportedOperationException();
        }

        // Return a DOM Document representing this full layout
        public Document toDOM() {
            // Any instance that does not override this fails here rather than returning an empty
            // Document.
            throw new UnsupportedOperationException();
        }
    }

}
