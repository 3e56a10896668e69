/*
 * Builds SmartForm objects and their form items, mapping item type descriptors to item classes.
 * The constructor fills ITEM_CLASS_MAP with the built-in types, and registerItemType and
 * replaceItemType add or swap entries. createFormItem looks a descriptor up in that map and calls
 * the class's static createInstance method by reflection. Forms are either built directly or
 * fetched through a static SmartFormCache shared by every factory instance, which clearCache
 * empties fully or for one file. Helpers find the items removed between two forms and copy forms
 * or items.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.selector.InlineSelectorAction;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionServlet;
import org.w3c.dom.Element;

/**
 * <p>
 * The default factory instance of {@link SmartFormFactoryImpl}.
 * 
 */
public class SmartFormFactoryImpl implements SmartFormFactory {
    private static Log log = LogFactory.getLog(SmartFormFactory.class);
    /**
     * Maps a descriptor to an item class. Only the class of a registered item is kept, so each
     * create call makes a fresh instance by reflection.
     */
    private final Map<String, Class<?>> ITEM_CLASS_MAP = new HashMap<String, Class<?>>();
    /**
     * Maps a descriptor to a selector action and is filled only by the two-argument
     * registerItemType; the stored instance itself is handed out on every lookup.
     */
    private final Map<String, InlineSelectorAction> INLINE_SELECTOR_MAP = new HashMap<String, InlineSelectorAction>();

    /**
     * constructor
     * 
     */
    public SmartFormFactoryImpl(SmartCabinetManager cabMan) {
        // These are the built-in descriptors. registerItemType rejects any of these names, while
        // replaceItemType can swap the classes behind them.
        ITEM_CLASS_MAP.put("Number", NumberItem.class);
        ITEM_CLASS_MAP.put("Text", TextItem.class);
        ITEM_CLASS_MAP.put("LongText", LongTextItem.class);
        ITEM_CLASS_MAP.put("RichText", RichTextItem.class);
        ITEM_CLASS_MAP.put("CheckBox", CheckBoxItem.class);
        ITEM_CLASS_MAP.put("Radio", RadioItem.class);
        ITEM_CLASS_MAP.put("Select", SelectItem.class);
        ITEM_CLASS_MAP.put("Date", DateItem.class);
        ITEM_CLASS_MAP.put("FileUpload", FileUploadItem.class);
        ITEM_CLASS_MAP.put("FileFolder", FileFolderItem.class);
        ITEM_CLASS_MAP.put("AccountList", AccountListItem.class);
        ITEM_CLASS_MAP.put("AccountChoice", AccountChoiceItem.class);
        ITEM_CLASS_MAP.put("Link", LinkItem.class);
        ITEM_CLASS_MAP.put("DesignLink", DesignLinkItem.class);
        ITEM_CLASS_MAP.put("DesignImage", DesignImageItem.class);
        ITEM_CLASS_MAP.put("Label", LabelItem.class);
        ITEM_CLASS_MAP.put("SelectInput", SelectInputItem.class);
        ITEM_CLASS_MAP.put("Image", ImageItem.class);
        ITEM_CLASS_MAP.put("Counter", CounterItem.class);
        ITEM_CLASS_MAP.put("DynaChangeableLabel", DynaChangeableLabelItem.class);
        ITEM_CLASS_MAP.put("Null", NullItem.class);
    }
    
    public void registerItemType(FormItem item) {
        String t = item.getTypeDescriptor();
        if (ITEM_CLASS_MAP.containsKey(t)) {
            throw new IllegalArgumentException(
                    "there is already an item registered for the descriptor "
                            + t
                            + ": "
                            + ITEM_CLASS_MAP.get(t));
        }
        ITEM_CLASS_MAP.put(t, item.getClass());
    }

    public void replaceItemType(FormItem item) {
        String t = item.getTypeDescriptor();
        if (!ITEM_CLASS_MAP.containsKey(t)) {
            throw new IllegalArgumentException(
                    "there is no item can be replaced for the descriptor "
                            + t
                            + ": "
                            + item.getClass());
        }
        // put returns the class that was mapped before, and the info log names it; the check above
        // guarantees that it is not null.
        Class<?> clazz = ITEM_CLASS_MAP.put(t, item.getClass());
        if(log.isInfoEnabled()) {
            log.info(String.format("Class %s has been replaced by %s on type %s.", clazz.getName(), item.getClass().getName(), t));
        }
        
    }

    public void registerItemType(FormItem item, InlineSelectorAction selectorAction) {
        // Registering first means a duplicate descriptor throws before any selector is stored for
        // it.
        registerItemType(item);
        INLINE_SELECTOR_MAP.put(item.getTypeDescriptor(), selectorAction);
    }
    
    public InlineSelectorAction getInlineSelectorAction(String itemTypeDescriptor, ActionServlet servlet) {
        InlineSelectorAction result = INLINE_SELECTOR_MAP.get(itemTypeDescriptor);
        // An Action selector gets the servlet set on the shared instance each time it is fetched;
        // an unregistered descriptor returns null.
        if(result instanceof Action) {
            ((Action)result).setServlet(servlet);
        }
        return result;
    }
    
    /**
     * Static, so all factory instances share one cache; a cached form is returned to any factory,
     * even if another instance built it.
     */
    private static SmartFormCache cache = new SmartFormCache();

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.fenritia.insuite.smartcab.SmartFormFactory#createInstance(String, boolean)
     */
    public SmartForm createInstance(String xmlFilename, boolean noCache) throws Exception {
        // With noCache true, the form is built from the file every time and the cache is neither
        // read nor filled.
        if (noCache) {
            return new SmartFormImpl(this, xmlFilename);
        } else {
            return cache.getSmartFormObject(this, xmlFilename);
        }
    }

    public void clearCache() {
        cache.clear();
    }


    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.SmartFormFactory#createInstance()
     */
    public SmartForm createInstance() throws SmartFormException {
        return new SmartFormImpl(this);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.SmartFormFactory#createFormItem(
     * jp.co.fenritia.insuite.smartcab.SmartForm, jp.co.fenritia.insuite.smartcab.FormBlock, java.lang.String)
     */
    public FormItem createFormItem(SmartForm form, FormBlock block, String typeDescriptor) throws Exception {
        AbstractFormItem item = null;
        // A null descriptor and a descriptor with no registered class both give null rather than
        // an exception.
        if (typeDescriptor == null) {
            return null;
        }
        if (typeDescriptor != null) {
            Class<?> itemClass = ITEM_CLASS_MAP.get(typeDescriptor);
            if (itemClass != null) {
                Method createInstanceMethod = null;
                try {
                    // getDeclaredMethod finds only methods declared on that exact class, not
                    // inherited ones, and invoke with a null target requires the method to be
                    // static. The two-argument factory method is tried first.
                    createInstanceMethod = itemClass.getDeclaredMethod("createInstance", SmartForm.class, FormBlock.class);
                    item = (AbstractFormItem)createInstanceMethod.invoke(null, form, block);
                } catch (NoSuchMethodException e) {
                    // If the class lacks the two-argument method, the no-argument one is used, and
                    // form and block are set on the new item afterwards.
                    createInstanceMethod = itemClass.getDeclaredMethod("createInstance");
                    item = (AbstractFormItem)createInstanceMethod.invoke(null);
                    item.setForm(form);
                    item.setBlock(block);
                }
            }
        }
        return item;
    }
    
    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.SmartFormFactory#createFormItem(
     * jp.co.fenritia.insuite.smartcab.SmartForm, jp.co.fenritia.insuite.smartcab.FormBlock, org.w3c.dom.Element)
     */
    public FormItem createFormItem(SmartForm form, FormBlock block, Element itemElement) throws Exception {     
        return this.createFormItem(form, block, itemElement, true);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.SmartFormFactory#createFormItem(
     * jp.co.fenritia.insuite.smartcab.SmartForm,
     *  jp.co.fenritia.insuite.smartcab.FormBlock, org.w3c.dom.Element, boolean)
     */
    public FormItem createFormItem(SmartForm form, FormBlock block, Element itemElement, boolean resolveDefItem)
            throws Exception {
        AbstractFormItem _item = null;

        // A type with no registered class leads to IllegalArgumentException below.
        String attrType = itemElement.getAttribute("type");

        // The def-id rejection applies only when resolveDefItem is true, which the three-argument
        // overload always passes.
        if (resolveDefItem) {
            if (itemElement.hasAttribute("def-id")) {
                throw new UnsupportedOperationException("Defined Form Items are not supported by SmartDB");
            }
        }
        if (attrType != null) {
            Class<?> itemClass = ITEM_CLASS_MAP.get(attrType);
            if (itemClass == null) {
                throw new IllegalArgumentException("Cannot find java class for item \"" + attrType + "\"");
            }
            // Unlike the descriptor overload, there is no fallback here: a class lacking the
            // static three-argument createInstance makes this throw NoSuchMethodException.
            Method createInstanceMethod = itemClass.getDeclaredMethod(
                    "createInstance", SmartForm.class, FormBlock.class, Element.class);
            _item = (AbstractFormItem)createInstanceMethod.invoke(null, form, block, itemElement);
            // The exact class must match, so a createInstance that returns a subclass or another
            // item type is rejected with IllegalStateException.
            if(!itemClass.equals(_item.getClass())) {
                throw new IllegalStateException("unexpected item instance returned from createInstance " + createInstanceMethod + ", wanted "
                        + itemClass + ", got " + _item);
            }
        }
        return _item;
    }


    /**
     * <p>2つのスマートフォームオブジェクトを比較し、アイテムの削除分を算出して返す。</p>
     * 
     * @param oldForm
     * @param newForm
     * @return
     * @throws Exception
     */
    public List<FormItem> getRemovedItemList(SmartForm oldForm, SmartForm newForm)
            throws Exception {
        List<FormItem> diffList = new LinkedList<FormItem>();
        // If either form is null, the result is an empty list rather than an exception.
        if (oldForm == null || newForm == null) {
            return diffList;
        }
        // Form内の全フォームアイテムのIDセットを取得
        Map<Integer, FormItem> oldItemMap = oldForm.getItemMap();
        Map<Integer, FormItem> newItemMap = newForm.getItemMap();
        Set<Integer> oldItemIdSet = oldItemMap.keySet();
        Set<Integer> newItemIdSet = newItemMap.keySet();
        // Items are matched by integer ID only. For example, old IDs {1, 2, 3} and new IDs {2, 3,
        // 4} give a list holding only old item 1, in the order of the old map's key iteration.
        for (Integer itemId : oldItemIdSet) {
            if (newItemIdSet.contains(itemId) == false) {
                // 新しいフォームにフォームアイテムが無い場合
                diffList.add(oldItemMap.get(itemId));
            }
        }
        return diffList;
    }

    /**
     * <p>Smartformの複製を行います</p>
     * 
     * @param _orgXmlFilename
     * @param _dstXmlFilename
     * @return
     * @throws Exception
     */
    public SmartForm copyForm(String _orgXmlFilename, String _dstXmlFilename)
            throws Exception {
        if (_orgXmlFilename == null || _dstXmlFilename == null) {
            throw new IllegalArgumentException();
        }

        // オリジナルのフォーム
        SmartFormImpl orgForm = (SmartFormImpl)this.createInstance(_orgXmlFilename, true);
        // The original is read with noCache true, so it reflects the file on disk rather than a
        // cached object, and it must be a SmartFormImpl for the cast above.
        return orgForm.copyForm(_dstXmlFilename);
    }


    /**
     * formItemオブジェクトのコピーを行う
     * 
     * @param form 
     * @param orgItem
     * @param block
     * @return copyItem
     * @throws Exception
     */
    public FormItem copyFormItem(SmartForm form, FormBlock block, FormItem orgItem) throws Exception {
        FormItem copyItem = null;
        Iterator it = form.getItemMap().values().iterator();

        while (it.hasNext()) {
            FormItem item = (FormItem)it.next();
            // For the form item whose ID equals orgItem's, a fresh item of orgItem's type is
            // created through the descriptor overload; null is returned when no ID matches.
            if (item.getId() == orgItem.getId()) {
                copyItem = this.createFormItem(form, block, orgItem.getTypeDescriptor());
                // copyFormItemHandler is called on the matching item already in form, with form
                // passed as both arguments.
                item.copyFormItemHandler(form, form);
            }
        }
        return copyItem;
    }

    /**
     * @param xmlFilename キャッシュクリア対象ファイル名
     */
    public void clearCache(String xmlFilename) {
        // Delegates to the shared static cache, so the file is dropped for every factory instance,
        // and the next cached createInstance for it reads the file again.
        cache.clearCache(xmlFilename);
    }


}
