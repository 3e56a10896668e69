package jp.co.fenritia.hibiki.smartdb.api.service;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CounterActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.NotifyActionHookPoints;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide Internal Services for SmartDatabase API Server impl
 */
public class ServerService {

    private static Log log = LogFactory.getLog(ServerService.class);

    public static Binder getBinder(long binderId) throws BinderException {
        // Zero is refused before any DAO lookup, so 0 can never name a binder. Other ids,
        // negatives included, go to the DAO as given.
        if (binderId==0) {
            throw new BinderException("Bad binderId "+binderId);
        }
        return BRD.getBinderDAO().findById(binderId);
    }
    
    public static Binder getBinder(String binderKey) throws BinderException {
        // StringUtils.isEmpty rejects both null and "" with the same exception.
        if (StringUtils.isEmpty(binderKey)) {
            throw new BinderException("Bad binderKey "+binderKey);
        }
        return BRD.getBinderDAO().findByKey(binderKey);
    }
    
    /**
     * An unknown key raises BinderException here, so callers never receive a null id.
     */
    public static Long findBinderIdByKey(String binderKey) throws BinderException {
        if (StringUtils.isEmpty(binderKey)) {
            throw new BinderException("Bad binderKey "+binderKey);
        }
        Long binderId = BRD.getBinderDAO().findBinderIdByKey(binderKey);
        if (binderId==null) {
            throw new BinderException("Bad binderKey "+binderKey);
        }
        return binderId;
    }

    public static SmartCabinet getCabinet(long binderId) throws BinderException {
        Binder binder = getBinder(binderId);
        try {
            return binder==null ? null : binder.getSmartCabinet();
        } catch (BinderException e) {
            // Logs which binder's cabinet failed, then rethrows the same exception so the caller
            // keeps the original cause. A null binder gives a null cabinet, not an error.
            log.error("Failed on load Cabinet for binder "+binderId);
            throw e;
        }
    }

    public static SmartDatabaseImpl getDatabase(long binderId) throws BinderException {
        SmartCabinet cabinet = getCabinet(binderId);
        // Null propagates from binder to cabinet to result. The cast expects a SmartDatabaseImpl;
        // any other database type throws ClassCastException.
        return cabinet!=null ? (SmartDatabaseImpl)cabinet.getDatabase() : null;
    }

    public static SmartForm getForm(long binderId) throws BinderException {
        SmartCabinet cabinet = getCabinet(binderId);
        return cabinet!=null ? cabinet.getForm() : null;
    }

    public static List<FormItem> getOuterItemList(Binder binder) throws BinderException {
        // The result is never null: it stays empty when the binder, cabinet or form is null.
        List<FormItem> itemList = new ArrayList<FormItem>();
        SmartCabinet cabinet = (binder!=null ? binder.getSmartCabinet() : null);
        SmartForm form = (cabinet!=null ? cabinet.getForm() : null);
        if (form!=null) {
            itemList = CABHelper.getOuterItemList(form);
        }
        return itemList;
    }
    
    public static List<FormItem> getInnerItemList(long binderId,final int blockId) throws BinderException {
        // The result is null when the binder has no form, but an empty list when the form exists
        // and the block is missing or is not a ContainerItem. Callers must handle both cases.
        List<FormItem> itemList = null;
        SmartForm form = getForm(binderId);
        if (form!=null) {
            itemList = new ArrayList<FormItem>();
            // Returns the first block whose id equals blockId, or null if none matches.
            FormBlock containerBlock = (FormBlock)CollectionUtils.find(form.getBlockList().getList(),
                    new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            FormBlock _block = (FormBlock)object;
                            return _block.getId()==blockId;
                        }
                    });
            if (containerBlock!=null && containerBlock instanceof ContainerItem) {
                for (FormItem item : containerBlock.getFormItems()) {
                    // Null entries in the container are dropped, so the list never holds null.
                    if (item!=null) {
                        itemList.add(item);
                    }
                }
            }
        }
        return itemList;
    }

    /** 
     * to insuite Account
     * @param account API Account
     * @return insuite Account instance
     * @throws SQLException on load error
     */
    public static Account getInsuiteAccount(jp.co.fenritia.hibiki.api.common.account.Account account) throws SQLException {
        // A null account maps to null. A load failure is logged with the account id and rethrown
        // unchanged.
        if (account != null) {
            try {
                AccountManager am = Application.getHibikiApplication()
                    .getAccountManager();
                return am.getAccountInstance(account.getId());
            } catch (SQLException e) {
                log.error("Failed to get account : " + account.getId());
                throw e;
            }
        }
        return null;
    }

    /**
     * get apiAccountList from insuite Account id
     * 
     * @param accountList insuite's Account instances
     * @return List of API Account
     * @throws Exception any error
     */
    public static List<jp.co.fenritia.hibiki.api.common.account.Account> getAPIAccountList(
            AccountList accountList) throws Exception {
        List<jp.co.fenritia.hibiki.api.common.account.Account> result = new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>();
        // Results keep the order of getIdList().
        for (int id : accountList.getIdList()) {
            result.add(SmartdbAPI.getAccount(id));
        }
        return result;
    }
    
    /**
     * @return Hibiki Data directory
     */
    public static String getDataDirectory() {
        return Application.getHibikiApplication().getDataDirectory();
    }
    
    /**
     * Using DocumentHookPoints for document action callbacks
     * @param binder target binder
     * @param className implement class name of DocumentHookPoints
     * @return DocumentHookPoints contructor, null on error.
     */
    public static Constructor<DocumentActionHookPoints> getDocumentHookPointsConstructor(Binder binder, String className) {
        Constructor<DocumentActionHookPoints> constructor = null;
        try {
            // Only these two failures are absorbed: each is logged and yields null, so the hook is
            // skipped. Anything else thrown while loading or initialising the class propagates.
            // The three hook getters follow the same pattern.
            constructor = getSingleParamConstructor(
                    className, DocumentActionHookPoints.class, SmartdbAPI.class);
        } catch (NoSuchMethodException e) {
            // binder is only used for log text, but it must be non-null or these handlers throw
            // NullPointerException themselves.
            log.error(className+" defined for binder "
                    +binder.getId()+" without public constructor "
                    +DocumentActionHookPoints.class.getSimpleName()+"(SmartdbAPI api), ignored.",e);
        } catch (ClassNotFoundException e) {
            log.error(DocumentActionHookPoints.class.getName()+"="+className
                    +" defined for binder "+binder.getId()
                    +" not found, ignored.");
        }
        return constructor;
    }
    /**
     * Using NotifyHookPoints for notify db callbacks
     * @param binder target binder
     * @param className implement class name of NotifyHookPoints
     * @return NotifyHookPoints contructor, null on error.
     */
    public static Constructor<NotifyActionHookPoints> getNotifyHookPointsConstructor(Binder binder, String className) {
        Constructor<NotifyActionHookPoints> constructor = null;
        try {
            constructor = getSingleParamConstructor(
                    className, NotifyActionHookPoints.class, SmartdbAPI.class);
        } catch (NoSuchMethodException e) {
            log.error(className+" defined for binder "
                    +binder.getId()+" without public constructor "
                    +NotifyActionHookPoints.class.getSimpleName()+"(SmartdbAPI api), ignored.",e);
        } catch (ClassNotFoundException e) {
            log.error(NotifyActionHookPoints.class.getName()+"="+className
                    +" defined for binder "+binder.getId()
                    +" not found, ignored.");
        }
        return constructor;
    }
    
    /**
     * Using CounterHookPoints for counter action callbacks
     * @param binder target binder
     * @param className implement class name of CounterHookPoints
     * @return CounterHookPoints contructor, null on error.
     */
    public static Constructor<CounterActionHookPoints> getCounterHookPointsConstructor(Binder binder, String className) {
        Constructor<CounterActionHookPoints> constructor = null;
        try {
            constructor = getSingleParamConstructor(
                    className, CounterActionHookPoints.class, SmartdbAPI.class);
        } catch (NoSuchMethodException e) {
            log.error(className+" defined for binder "
                    +binder.getId()+" without public constructor "
                    +CounterActionHookPoints.class.getSimpleName()+"(SmartdbAPI api), ignored.",e);
        } catch (ClassNotFoundException e) {
            log.error(CounterActionHookPoints.class.getName()+"="+className
                    +" defined for binder "+binder.getId()
                    +" not found, ignored.");
        }
        return constructor;
    }
    
    /**
     * Using Java reflection to obtain constructor with single parameter
     * @param className Full name of target class
     * @param returnClass expect return instance type class
     * @param paramClass expect constructor param type class
     * @return target constructor
     * @throws NoSuchMethodException target constructor not found
     * @throws ClassNotFoundException target class not found
     */
    @SuppressWarnings("unchecked")
    public static <P,T> Constructor<T> getSingleParamConstructor(
            String className, Class<T> returnClass, Class<P> paramClass)
            throws NoSuchMethodException, ClassNotFoundException {
        // Class.forName loads and initialises the class. The cast is unchecked, so a class that
        // does not implement returnClass passes here. The mismatch appears as a ClassCastException
        // only where a created instance is used as T.
        Class<T> clazz = (Class<T>)Class.forName(className);
        // Only a public constructor whose single parameter type is exactly paramClass matches.
        // Subtype or multi-argument constructors raise NoSuchMethodException.
        return clazz.getConstructor(paramClass);
    }
    
    /**
     * Get Category parent from input one
     * @param category Value Category
     * @return return null if no parent found
     * @throws Exception on error
     */
    public static Category getCategoryParent(Category category) throws Exception {
        // A category without an id is treated as having no parent, and getParent is not called.
        if (category!=null && category.getId()!=null) {
            return category.getParent();
        }
        return null;
    }
    
    /**
     * Get Category by id
     * @param id Category ID
     * @return Category object
     * @throws Exception on error
     */
    public static Category getCategory(Long id) throws Exception {
        if (id==null) {
            return null;
        }
        // Only NotFoundException becomes null; every other failure propagates.
        try {
            SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
            return api.getCategoryManager().loadCategory(id);
        } catch (NotFoundException e) {
            return null;
        }
    }
    
    /**
     * Use lazy loading document for one item data exists
     * @param man Current DocumentManager object
     * @param binderId binder id
     * @param recordId record id
     * @return lazy loading document
     */
    public static SmartDocument getLazyLoadingDocument(DocumentManager man, Long binderId, Long recordId) {
        return new LazyLoadingDocument(man, binderId, recordId);
    }
    
    /**
     * Get all binder keys
     * @return list of binder key
     * @throws Exception on error
     */
    public static List<String> getAllBinderKeys() throws Exception {
        return BRD.getBinderDAO().findAllBinderKeys();
    }
    
    /**
     * Numeric keys are taken as the filter id itself.
     */
    public static Integer findFilterIdByKey(long binderId, String filterKey) throws BinderException {
        // A numeric key is returned without any lookup. The filter is not checked to exist and
        // binderId is not validated, so even binderId 0 passes. For example, "12" yields 12. A
        // digit string above Integer.MAX_VALUE throws NumberFormatException instead of being
        // looked up as a key.
        if (StringUtils.isNotEmpty(filterKey) && StringUtils.isNumeric(filterKey)) {
            return Integer.valueOf(filterKey);
        }
        return DataFilterDAO.findFilterIdByKey(getCabinet(binderId), filterKey);
    }
    
    /**
     * Numeric keys are taken as the view id itself.
     */
    public static Integer findViewIdByKey(long binderId, String viewKey) throws BinderException {
        // Same rule as for filters. "7" yields view id 7 with no existence check, and an over-long
        // digit string throws NumberFormatException.
        if (StringUtils.isNotEmpty(viewKey) && StringUtils.isNumeric(viewKey)) {
            return Integer.valueOf(viewKey);
        }
        return TableViewDAO.findViewIdByKey(getCabinet(binderId), viewKey);
    }
    
    public static ItemTypes getDynaItemDataType(String binderKey, int itemId) throws BinderException {
        Binder binder = ServerService.getBinder(binderKey);
        SmartCabinet cabinet = binder.getSmartCabinet();
        FormItem item = cabinet.getForm().findItem(itemId);
        // The two failures are reported separately: an item id absent from the form, and an item
        // that exists but has the wrong type.
        if (item==null) {
            throw new RuntimeException("DynaChangeableLableItem not found: item_id="+itemId);
        }
        if (item instanceof DynaChangeableLabelItem) {
            return getDynaItemDataType((DynaChangeableLabelItem)item);
        } else {
            throw new RuntimeException("The ItemTypes has been assigned wrong as: DynaChangeableLableItem, item_id="+itemId);
        }
    }
    
    public static ItemTypes getDynaItemDataType(DynaChangeableLabelItem dynaItem) {
        ItemTypes type = null;
        // 1: number, 2: text, 4: date
        switch (dynaItem.getDataType()) {
            case 1:
                type = ItemTypes.Number; break;
            case 2:
                type = ItemTypes.Text; break;
            case 4:
                type = ItemTypes.Date; break;
            default:
                // Every other code throws, so this method never returns null.
                throw new RuntimeException("DynaChangeableLable item with unsupported data type:"+dynaItem.getDataType());
        }
        return type;
    }
    
    /**
     * set Category for input item data
     * @param data input FormItemData
     * @param category category to set
     * @throws Exception on error
     */
    public static void setCategory(FormItemData data, Category category) throws Exception {
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        api.getCategoryManager().setCategoryToItemData(data, category);
    }
    
    /**
     * Get compulsory Category for item data
     * @param data input FormItemData
     * @return Category value, null on no compulsory category
     * @throws Exception on error
     */
    public static Category getCategory(FormItemData data) throws Exception {
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        return api.getCategoryManager().getCategoryFromItemData(data);
    }
    
    /**
     * Get compulsory category from FormItem's classification id
     * @param item input form item
     * @return category , null if no compulsory
     * @throws Exception on error
     */
    public static Category getCategoryClassificationIdFromFormItem(FormItem item) throws Exception {
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        return api.getCategoryManager().getCategoryFromFormItem(item);
    }
}
