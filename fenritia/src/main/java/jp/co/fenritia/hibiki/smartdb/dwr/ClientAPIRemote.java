/*
 * Exposes SmartDB documents and accounts to browser JavaScript through DWR by turning server
 * objects into plain beans, maps and lists that DWR can serialize. The constructor checks the
 * session of the current DWR request. loadDocument loads a document and its form's item
 * definitions. makeItemDataMap then reads each item's value and wraps it in a JSItem, which
 * reshapes the value according to the item type, and JSClientDoc bundles the result with the
 * registering and last-updating accounts and dates. loadAccounts builds JSAccount wrappers whose
 * optional getters reveal only the attributes named in attrs. Dates become
 * year/month/day/hour/minute maps in the request time zone, with a 1-based month.
 */
package jp.co.fenritia.hibiki.smartdb.dwr;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;
import jp.co.fenritia.hibiki.smartdb.api.server.AbstractServerAPIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIListTypeItem;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.ExecutionContext;

public class ClientAPIRemote {

    private static final Log log = LogFactory.getLog(ClientAPIRemote.class);

    BinderService binderService = BinderService.singleton;

    /**
     * The request comes from DWR's per-call execution context, and any exception from
     * verifySession propagates out of the constructor, so no instance exists unless the session
     * check passes.
     */
    public ClientAPIRemote() throws Exception {
        HttpServletRequest req = ExecutionContext.get().getHttpServletRequest();
        SessionValidator.verifySession(req);
    }

    /**
     * JSClientDocオブジェクトを生成して返す。
     */
    public JSClientDoc loadDocument(long binderId, long recordId) throws Exception {
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        // The cast to ServerAPIDocument is needed because makeItemDataMap reads values through
        // getListOfItemRowValues and getDataObject.
        ServerAPIDocument sad = (ServerAPIDocument)api.loadDocument(binderId, recordId);
        // Item definitions come from the binder's form rather than from the document, so every
        // item defined on the form is visited even if the record holds no value for it.
        APIFormDefn form = api.getBinderManager().loadBinder(binderId).getForm();
        // The array keeps the form's item order, which the client can use since the item data map
        // itself is an unordered HashMap.
        APIItemDefn[] itemDefns = form.getItems().toArray(new APIItemDefn[0]);
        Map<Integer, Object> itemDataMap = makeItemDataMap(sad, itemDefns, api);
        return new JSClientDoc(itemDefns, itemDataMap, sad);
    }

    /**
     * JSItemオブジェクトを生成しMapに格納し返す。
     * @return item data map
     */
    private Map<Integer, Object> makeItemDataMap(
            ServerAPIDocument sad,
            APIItemDefn[] itemDefns,
            SmartdbAPI api) throws Exception {
        // Keyed by item id; an id that appears twice in itemDefns keeps only the last JSItem built
        // for it.
        Map<Integer, Object> result = new HashMap<Integer, Object>();
        for (APIItemDefn itemDefn : itemDefns) {

            Object value = null;
            try {
                // The type is compared by its enum name, the same string JSItem.getType returns;
                // list-type items are read as a list of rows, all others as a single data object.
                if ("ListType".equals(itemDefn.getType().name())) {
                    value = sad.getListOfItemRowValues(itemDefn.getId());
                } else {
                    value = sad.getDataObject(itemDefn.getId());
                }
            } catch (Exception e) {
                // skip items whose value cannot be read
                log.error("Get item value error, ignore. itemId:" + itemDefn.getId(), e);
                // A failed read leaves no entry at all for that item id, so the client sees a
                // missing key rather than a null value, and the remaining items are still
                // processed.
                continue;
            }
            // All type conversion happens eagerly here in the JSItem constructor, including the
            // recursive conversion of list-type rows.
            result.put(itemDefn.getId(), new JSItem(itemDefn, value, sad.getRecordId(), sad.getDataRecord().getDbId(), api));
        }
        return result;
    }

    /**
     * Inner (non-static) class so that its constructor can call the outer toJSDate for the
     * registration and update dates.
     */
    public class JSClientDoc {
        private APIItemDefn[] itemDefns;
        private Map<Integer, Object> map;
        private JSAccount regAccount;
        private JSAccount lastUpdAccount;
        private Map<String, Integer> regDate;
        private Map<String, Integer> lastUpdDate;

        /**
         * @return the itemDefns
         */
        public APIItemDefn[] getItemDefns() {
            return itemDefns;
        }
        /**
         * @param itemDefns the itemDefns to set
         */
        public void setItemDefns(APIItemDefn[] itemDefns) {
            this.itemDefns = itemDefns;
        }

        /**
         * Accounts and dates are converted at construction; the document must supply non-null
         * dates, because toJSDate passes them to Calendar.setTime.
         */
        public JSClientDoc(APIItemDefn[] itemDefns, Map<Integer, Object> map, ServerAPIDocument sad) {
            this.regAccount = new JSAccount(sad.getRegAccount());
            this.lastUpdAccount = new JSAccount(sad.getLastUpdAccount());
            this.regDate = toJSDate(sad.getRegDate());
            this.lastUpdDate = toJSDate(sad.getLastUpdDate());
            this.map = map;
            this.itemDefns = itemDefns;
        }
        /**
         * @return the itemDataMap
         */
        public Map<Integer, Object> getItemDataMap() {
            return map;
        }
        /**
         * @param map the itemDataMap to set
         */
        public void setItemDataMap(Map<Integer, Object> map) {
            this.map = map;
        }
        /**
         * @return the regAccount
         */
        public JSAccount getRegAccount() {
            return regAccount;
        }
        /**
         * @param regAccount the regAccount to set
         */
        public void setRegAccount(JSAccount regAccount) {
            this.regAccount = regAccount;
        }
        /**
         * @return the lastUpdAccount
         */
        public JSAccount getLastUpdAccount() {
            return lastUpdAccount;
        }
        /**
         * @param updAccount the lastUpdAccount to set
         */
        public void setLastUpdAccount(JSAccount updAccount) {
            this.lastUpdAccount = updAccount;
        }
        /**
         * @return the regDate
         */
        public Map<String, Integer> getRegDate() {
            return regDate;
        }
        /**
         * @param regDate the regDate to set
         */
        public void setRegDate(Map<String, Integer> regDate) {
            this.regDate = regDate;
        }
        /**
         * @return the lastUpdDate
         */
        public Map<String, Integer> getLastUpdDate() {
            return lastUpdDate;
        }
        /**
         * @param lastUpdDate the lastUpdDate to set
         */
        public void setLastUpdDate(Map<String, Integer> lastUpdDate) {
            this.lastUpdDate = lastUpdDate;
        }
    }

    /**
     * Exposes only the id and name of a linked binder to the client.
     */
    public class JSBinder {

        private final APIBinder binder;

        public long getId() {
            return binder.getId();
        }

        public String getName() {
            return binder.getName();
        }

        public JSBinder(APIBinder binder) {
            this.binder = binder;
        }

    }

    /**
     * Holds one item definition and its value already converted into a form DWR can send;
     * list-type values nest further JSItems.
     */
    public class JSItem {

        private APIItemDefn itemDefn;
        /**
         * @return the itemDefn
         */
        public APIItemDefn getItemDefn() {
            return itemDefn;
        }
        /**
         * @param itemDefn the itemDefn to set
         */
        public void setItemDefn(APIItemDefn itemDefn) {
            this.itemDefn = itemDefn;
        }

        /**
         * Used through map for AccountList values; the JSAccounts it makes have no attrs, so only
         * id, name, type, status and an id-only hash code are filled.
         */
        private final ObjectFilterCondition<Account, JSAccount> toJSAcct =
            new ObjectFilterCondition.AbstractFilterCondition<Account, JSAccount>() {

                @Override
                public JSAccount filter(Account in) {
                    return new JSAccount(in);
                }
        };

        private final ObjectFilterCondition<APIBinder, JSBinder> toJSBinder =
            new ObjectFilterCondition.AbstractFilterCondition<APIBinder, JSBinder>() {

                @Override
                public JSBinder filter(APIBinder in) {
                    return new JSBinder(in);
                }
        };

        private Object value;

        /**
         * A null value stays null for every item type; otherwise the switch selects a conversion
         * from the definition's type, and the casts require the value to have the matching class
         * or a ClassCastException is thrown.
         */
        public JSItem(APIItemDefn itemDefn, Object o, long recId, long dbId, SmartdbAPI api) {
            this.itemDefn = itemDefn;
            if (o == null) {
                this.value = o;
            } else {
                switch (itemDefn.getType()) {
                case AccountList:
                    this.value = toJSAcct.map((Collection<Account>) o);
                    break;
                case AccountChoice:
                    this.value = new JSAccount((Account) o);
                    break;
                case BinderLink:
                    this.value = new JSBinder((APIBinder) o);
                    break;
                case Date:
                    // Produces the same keys as toJSDate in the request time zone: Calendar.MONTH
                    // is zero-based, so January (0) is sent as 1, and seconds are dropped.
                    Map<String, Integer> dateMap = new HashMap<String, Integer>();
                    Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
                    cal.setTime((Date) o);

                    dateMap.put("year", cal.get(Calendar.YEAR));
                    dateMap.put("month", cal.get(Calendar.MONTH) + 1);
                    dateMap.put("day",  cal.get(Calendar.DATE));
                    dateMap.put("hour", cal.get(Calendar.HOUR_OF_DAY));
                    dateMap.put("minute", cal.get(Calendar.MINUTE));

                    this.value = dateMap;
                    break;
                case FileFolder:
                    // Each attachment becomes a map of name, extension and index, with the index
                    // turned into a string.
                    List<Map<String, String>> fileFolderData = new ArrayList<Map<String, String>>();
                    Map<String, String> map = null;

                    // The value must be an ArrayList specifically, not just any List, for this
                    // cast to succeed.
                    List<FileAttachmentImpl> fileList = (ArrayList<FileAttachmentImpl>) o;
                    for (FileAttachmentImpl f : fileList){
                        map = new HashMap<String, String>();
                        map.put("name", f.getName());
                        // The extension is the text after the last dot, so "report.v2.pdf" gives
                        // "pdf"; with no dot lastIndexOf returns -1, the start becomes 0, and
                        // "README" gives the whole name "README".
                        map.put("extension", StringUtils.substring(f.getName(), f.getName().lastIndexOf(".") + 1));
                        map.put("index", f.getIndex() + "");
                        fileFolderData.add(map);
                    }
                    this.value = fileFolderData;
                    break;
                case Image:
                    if (o != null){
                        FileAttachmentImpl imgFile = (FileAttachmentImpl) o;
                        // An image is a single attachment, so it becomes one map of name and
                        // extension, with no index.
                        Map<String, String> imageMap = new HashMap<String, String>();
                        imageMap.put("name", imgFile.getName());
                        imageMap.put("extension", StringUtils.substring(imgFile.getName(), imgFile.getName().lastIndexOf(".") + 1));
                        this.value = imageMap;
                        break;
                    }
                    this.value = o;
                    break;
                case Link:
                    // Each URL link becomes a map of its index (as a string), title and URL, kept
                    // in list order.
                    List<UrlLink> links = (ArrayList<UrlLink>) o;
                    List<Map<String, String>> linkData = new ArrayList<Map<String, String>>();

                    for (UrlLink link : links) {
                        Map<String, String> map2 = new HashMap<String, String>();
                        map2.put("index", link.getIndex() + "");
                        map2.put("title", link.getLinkTitle());
                        map2.put("url", link.getLinkUrl());
                        linkData.add(map2);
                    }
                    this.value = linkData;
                    break;
                case ListType:
                    // The value holds one APIItemDataMap per row, and the definition is cast to
                    // ServerAPIListTypeItem to reach the column definitions.
                    List<APIItemDataMap> listTypeDataRows = (List<APIItemDataMap>)o;
                    ServerAPIListTypeItem listTypeItem = (ServerAPIListTypeItem)this.itemDefn;

                    List<Map<String, JSItem>> dataRowList = new ArrayList<Map<String, JSItem>>();

                    for (APIItemDataMap dataRow : listTypeDataRows) {
                        // Each row becomes a map from the column item id, as a string, to a nested
                        // JSItem; the map is pre-sized to the number of columns.
                        Map<String, JSItem> dataRowMap =
                            new HashMap<String, JSItem>(listTypeItem.getListTypeItemDefns().size());
                        for (APIItemDefn item : listTypeItem.getListTypeItemDefns()) {
                            // The nested JSItem runs this same switch, so a Date or account column
                            // inside a row is converted exactly like a top-level item.
                            try {
                                JSItem jsItem = new JSItem(item,
                                        ((AbstractServerAPIItemDataMap) dataRow).getDataObject(item.getId()),
                                        recId,
                                        dbId,
                                        api);
                                // A column whose value cannot be read is logged without its stack
                                // trace and left out of that row's map; the row is still added,
                                // possibly empty.
                                dataRowMap.put(String.valueOf(item.getId()), jsItem);
                            } catch (Exception e) {
                                // skip row items whose value cannot be read
                                log.error("Get item from list type error, ignore." +
                                        " ListType itemId:" + listTypeItem.getBlockId() +
                                        "  itemId:" + item.getId());
                            }
                        }
                        dataRowList.add(dataRowMap);
                    }
                    this.value = dataRowList;
                    break;
                // Other types are passed through unchanged for DWR to serialize as they are.
                default:
                    this.value = o;
                }
            }
        }

        /**
         * Returns the enum name, the same string makeItemDataMap compares against "ListType".
         */
        public String getType() {
            return itemDefn.getType().name();
        }
        /**
         * setType, setId and setKey ignore their argument; type, id and key always come from
         * itemDefn.
         */
        public void setType(String type) {

        }
        public int getId() {
            return itemDefn.getId();
        }
        public void setId(int id) {

        }
        public String getKey() {
            return itemDefn.getKey();
        }
        public void setKey(String key) {

        }
        public Object getValue() {
            return this.value;
        }
        /**
         * Replaces the converted value; the conversion in the constructor is not applied again.
         */
        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Javascriptに渡すアカウント情報
     */
    public class JSAccount {
        /**
         * The wrapped account; every getter reads through to it.
         */
        private final Account account;
        /**
         * Names of the optional fields the client asked for; null when built with the one-argument
         * constructor, in which case every optional getter returns null, or 0 for
         * getPrimaryGroupId.
         */
        private String[] attrs;
        /**
         * Selects the argument passed to the subordinate and superordinate list getters: true
         * passes 0, false passes 1.
         */
        private boolean expand;
        /**
         * Maps each related account to its id for the list getters.
         */
        private final Function<Account, Integer> toAccountId = new Function<Account, Integer>() {
            @Override
            public Integer apply(Account input) {
                return input.getId();
            }
        };

        public String getStatus() {
            return account.getStatus().name().toUpperCase();
        }
        public int getId() {
            return account.getId();
        }
        public String getName() {
            return account.getName();
        }
        /**
         * USER maps to "U", ORGANIZATION to "G", PROJECT to "P", GRADE to "T", and any other type
         * to "?".
         */
        public String getType() {
            return account.getType() == Account.Type.USER ? "U"
                    : account.getType() == Account.Type.ORGANIZATION ? "G"
                    : account.getType() == Account.Type.PROJECT ? "P"
                    : account.getType() == Account.Type.GRADE ? "T" : "?";
        }

        public JSAccount(Account account) {
            this.account = account;
        }

        /**
         * Used by loadAccounts; the same attrs array and expand flag are shared by every account
         * in one call.
         */
        public JSAccount(Account account, String[] attrs, boolean expand) {
            this.account = account;
            this.attrs = attrs;
            this.expand = expand;
        }

        /**
         * ArrayUtils.getLength treats null as 0, so an account with id 42 and no attrs gives "42",
         * while with attrs it gives "42_" followed by the array's hash, telling apart the same
         * account loaded with different attribute sets.
         */
        public String getHashCode() {
            return ArrayUtils.getLength(attrs) > 0
                    ? account.getId() + "_" + Arrays.hashCode(attrs) : String.valueOf(account.getId());
        }

        public String getEmail() {
            // ArrayUtils.contains returns false for a null array, so the email is sent only when
            // "email" was requested explicitly.
            return ArrayUtils.contains(attrs, "email")
                    ? account.getEmail() : null;
        }

        public String getLoginId() {
            return ArrayUtils.contains(attrs, "loginId")
                    ? account.getLoginId() : null;
        }

        public int getPrimaryGroupId() {
            // Returns 0 rather than null when not requested, because the result is a primitive
            // int.
            return ArrayUtils.contains(attrs, "primaryGroupId")
                    ? account.getPrimaryGroupId() : 0;
        }

        public List<Integer> getSecondaryGroupList() {
            // Lists.transform returns a lazy view, so toAccountId runs on each element access
            // rather than once here.
            return ArrayUtils.contains(attrs, "secondaryGroupList")
                    ? Lists.transform(account.getSecondaryGroupList(), toAccountId) : null;
        }

        public List<Integer> getGradeList() {
            return ArrayUtils.contains(attrs, "gradeList")
                    ? Lists.transform(account.getGradeList(), toAccountId) : null;
        }

        public List<Integer> getGroupList() {
            return ArrayUtils.contains(attrs, "groupList")
                    ? Lists.transform(account.getGroupList(), toAccountId) : null;
        }

        public List<Integer> getMemberList() {
            return ArrayUtils.contains(attrs, "memberList")
                    ? Lists.transform(account.getMemberList(), toAccountId) : null;
        }

        public List<Integer> getOwnerList() {
            return ArrayUtils.contains(attrs, "ownerList")
                    ? Lists.transform(account.getOwnerList(), toAccountId) : null;
        }

        public List<Integer> getProjectList() {
            return ArrayUtils.contains(attrs, "projectList")
                    ? Lists.transform(account.getProjectList(), toAccountId) : null;
        }

        public List<Integer> getSubordinateGroupList() {
            return ArrayUtils.contains(attrs, "subordinateGroupList")
                    ? Lists.transform(account.getSubordinateGroupList(expand ? 0 : 1), toAccountId) : null;
        }

        public List<Integer> getSubordinateUserList() {
            return ArrayUtils.contains(attrs, "subordinateUserList")
                    ? Lists.transform(account.getSubordinateUserList(expand ? 0 : 1), toAccountId) : null;
        }

        public List<Integer> getSuperordinateGroupList() {
            return ArrayUtils.contains(attrs, "superordinateGroupList")
                    ? Lists.transform(account.getSuperordinateGroupList((expand ? 0 : 1)), toAccountId) : null;
        }

        /**
         * Collects every requested name of the form "attribute.X" and looks X up as an
         * Account.AttrType; an unknown X makes valueOf throw, which is logged and skipped. The map
         * is created only on the first valid name, so the result is null rather than empty when no
         * valid attribute was asked for.
         */
        public Map<String, String> getAttribute() {
            if (attrs == null) {
                return null;
            }
            Map<String, String> attribute = null;
            for (String name : attrs) {
                if (name.startsWith("attribute.")) {
                    // substringAfterLast takes the text after the last occurrence, so
                    // "attribute.X" gives "X".
                    String n = StringUtils.substringAfterLast(name, "attribute.");
                    try {
                        Account.AttrType attName = Account.AttrType.valueOf(n);
                        if (attribute == null) {
                            attribute = Maps.newHashMap();
                        }
                        attribute.put(n, account.getAttribute(attName));
                    } catch (Exception e) {
                        log.error("ClientAPI#account.attribute." + n +": wrong attribute name, ignore.");
                    }
                }
            }
            return attribute;
        }

        /**
         * Works like getAttribute but with the "extAttributes." prefix and Account.ExtType, and
         * each value is a string array.
         */
        public Map<String, String[]> getExtAttributes() {
            if (attrs == null) {
                return null;
            }
            Map<String, String[]> extAttributes = null;
            for (String name : attrs) {
                if (name.startsWith("extAttributes.")) {
                    String n = StringUtils.substringAfterLast(name, "extAttributes.");
                    try {
                        Account.ExtType attName = Account.ExtType.valueOf(n);
                        if (extAttributes == null) {
                            extAttributes = Maps.newHashMap();
                        }
                        extAttributes.put(n, account.getExtAttributes(attName));
                    } catch (Exception e) {
                        log.error("ClientAPI#account.extAttributes." + n + ": wrong extAttributes name, ignore.");
                    }
                }
            }
            return extAttributes;
        }
    }

    /**
     * Converts a date into a map of year, 1-based month, day, 24-hour hour and minute in the
     * request time zone; seconds and milliseconds are dropped, and a null date makes
     * Calendar.setTime throw.
     */
    public Map<String, Integer> toJSDate(Date date) {
        //TODO:タイムゾーン指定の確認
        Map<String, Integer> dateMap = new HashMap<String, Integer>();

        Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
        cal.setTime(date);

        dateMap.put("year", cal.get(Calendar.YEAR));
        dateMap.put("month", cal.get(Calendar.MONTH) + 1);
        dateMap.put("day",  cal.get(Calendar.DATE));
        dateMap.put("hour", cal.get(Calendar.HOUR_OF_DAY));
        dateMap.put("minute", cal.get(Calendar.MINUTE));

        return dateMap;
    }

    public List<JSAccount> loadAccounts(
            int[] accountIds,
            String[] attrs,
            boolean expand) throws Exception {
        SmartdbAPI.getServerSmartdbAPI();
        List<JSAccount> result = Lists.newArrayList();
        // Builds one JSAccount per id in input order, so duplicate ids give duplicate entries, an
        // empty array gives an empty list, and a null array throws from the loop.
        for (int accountId : accountIds) {
            Account account = SmartdbAPI.getAccount(accountId);

            JSAccount jsAccount = new JSAccount(account, attrs, expand);
            result.add(jsAccount);
        }
        return result;
    }
}
