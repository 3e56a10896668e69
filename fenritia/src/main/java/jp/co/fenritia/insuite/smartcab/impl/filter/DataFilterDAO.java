/*
 * Stores each data filter of a cabinet as an XML definition file named after its numeric id with
 * the .dfd suffix in the cabinet's base directory, and keeps a separate filter-keys.xml that maps
 * each filter's unique key to its id. Loading lists the directory, parses each definition and its
 * records, drops filters flagged deleted, sorts the rest, and caches the list as a request
 * attribute so that lookups within one request reuse it. Saving takes a lock named after the base
 * directory and checks the key against filter-keys.xml. New filters get the highest existing id
 * plus one. The file is written to a .tmp name, the previous file is rotated to .bak, and then the
 * key map is rewritten. Deleting only sets the flag and clears the key, so the file stays on disk.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataFilterDAO {

    private static Log log = LogFactory.getLog(DataFilterDAO.class);

    /**
     * The part of a definition file's name before this suffix is parsed as the filter id, so
     * "100.dfd" holds filter 100.
     */
    public static final String FILE_SUFFIX = ".dfd";

    // elements
    public static final String ELM_DATA_FILTER = "data-filter";

    // attributes
    public static final String ATTR_REG_DATE = "reg-date";
    /**
     * Attributes of the root data-filter element. The reg-* pair is set only when a filter first
     * receives an id, and the upd-* pair is set on every save.
     */
    public static final String ATTR_REG_ACCOUNT = "reg-account";
    public static final String ATTR_UPD_DATE = "upd-date";
    public static final String ATTR_UPD_ACCOUNT = "upd-account";

    /**
     * Attributes of each filter-record element. Type 0 marks a common record identified by key;
     * any other type refers to a form item through item-id.
     */
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_ITEM_ID = "item-id";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_RECORD_ID = "record-id";
    public static final String ATTR_NEXT_RECORD_ID = "next-record-id";
    public static final String ATTR_CONDITION = "condition";
    public static final String ATTR_DELETED = "deleted";

    /**
     * Child elements of data-filter; filter-record may repeat, once per record.
     */
    public static final String ELM_NAME = "name";
    public static final String ELM_DESCRIPTION = "description";
    public static final String ELM_FILTER_RECORD = "filter-record";

    // file name of filter keys and ids
    public static final String FILTER_KEYS_XML = "filter-keys.xml";

    /**
     * Names used only in filter-keys.xml: a data-filters root, a filters element, and filter
     * elements with key and id attributes. ATTR_FILTER_KEY has the same value as ATTR_KEY but
     * belongs to the other file.
     */
    private static final String ELM_DATA_FILTERS = "data-filters";
    private static final String ELM_FILTERS = "filters";
    private static final String ELM_FILTER = "filter";
    private static final String ATTR_FILTER_KEY = "key";
    private static final String ATTR_FILTER_ID = "id";

    // =============================================================
    // cache
    // =============================================================

    public static List<DataFilterImpl> getAllFilters(SmartCabinet cabinet) {
		// Without a request context, every call rereads the directory. Otherwise the list loaded
		// first is kept as a request attribute and returned to every later caller in that request.
		final HttpServletRequest request = SessionValidator.getRequestContext();
		if (request == null) {
			return loadAllFilters(cabinet);
		}
		// The cache key is the cabinet id followed by the method name, so each cabinet has its own
		// entry per request; clearInRequestCache removes the same key.
		final String cacheKey = cabinet.getId() + "getAllFilters";
		// All callers in one request share this list instance, so changes made to it by one caller
		// are seen by later calls.
		List<DataFilterImpl> allFilters = (List<DataFilterImpl>)request.getAttribute(cacheKey);
		if (allFilters == null) {
			allFilters = loadAllFilters( cabinet );
			request.setAttribute(cacheKey, allFilters);
		}
		return allFilters;
	}

    /**
     * Linear search over the cached list, which holds only non-deleted filters. Returns null for
     * an unknown id and also for a filter flagged deleted.
     */
    public static DataFilter getFilter(SmartCabinet cabinet, int filterId){
		List<DataFilterImpl> filters = getAllFilters(cabinet);
		for (DataFilterImpl filter: filters) {
			if (filter.getId() == filterId) {
				return filter;
			}
		}
		return null;
	}

	/**
	 * Delete the cache.
	 * @param cabinet the cabinet.
	 */
	public static void clearInRequestCache(SmartCabinet cabinet) {
		// Does nothing outside a request. The save methods in this class do not call it, so code
		// that saves and then reads in the same request must clear the cache itself.
		final HttpServletRequest request = SessionValidator.getRequestContext();
		if (request != null) {
			request.removeAttribute(cabinet.getId() + "getAllFilters");
		}
	}

    // =============================================================
    // load
    // =============================================================

    private static List<DataFilterImpl> loadAllFilters(SmartCabinet cabinet){
        // An empty list, not null, is returned for a null cabinet or a missing base directory.
        List<DataFilterImpl> allFilters = new ArrayList();

        if (cabinet == null) {
            return allFilters;
        }

        // A relative base directory is resolved under the application data directory.
        String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
        File dir = new File(absoluteBinderBase);
        if (dir.exists() == false || dir.isDirectory() == false) {
            return allFilters;
        }

        File[] files = dir.listFiles();
        for (File file: files) {
            // Only regular files ending in .dfd are definitions. The ".dfd.tmp" and ".dfd.bak"
            // files left by the save rotation end differently and are skipped.
            if (file.isFile() == false || file.getName().endsWith(FILE_SUFFIX) == false) {
                continue;
            }
            String filename = file.getName();

            try {
                // A file that fails to load is logged and skipped, so one broken definition does
                // not hide the others.
                DataFilterImpl _dataFilter = loadDataFilter(cabinet, filename);
                // Deleted filters keep their file on disk and are left out here.
                if (_dataFilter != null && !_dataFilter.isDeleted()){
                    allFilters.add(_dataFilter);
                }

            } catch (SmartCabinetException e){
                log.error(e.getMessage(), e);
            }
        }

        // The order comes from DataFilterImpl's natural ordering.
        sortFilters(allFilters);
        return allFilters;
    }

    private static void sortFilters(List<DataFilterImpl> filters) {

        Collections.sort(filters);
    }

    /**
     * Accepts either a bare name such as "100.dfd", which is resolved against the cabinet's base
     * directory and gives the id, or an absolute path starting with "/", which leaves the id at 0.
     * The key is then looked up by id in filter-keys.xml.
     */
    public static DataFilterImpl loadDataFilter(SmartCabinet cabinet, String defFilename) throws SmartCabinetException {
        // beginTime stays 0 when trace logging is off, and the elapsed time is logged only when
        // trace is on.
        long beginTime = 0;
        if (log.isTraceEnabled()){
            beginTime = System.currentTimeMillis();
        }

        try {
            String absoluteFilename = null;

            int id = 0;
            if (defFilename.startsWith("/") == false) {
                // relative path
                // 100.dfd (id.dfd)

                try {
                    // Strips the suffix, so "100.dfd" gives "100" and id 100. A non-numeric name
                    // such as "abc.dfd" logs the error and keeps id 0.
                    String idStr = defFilename.substring(0, defFilename.length() - FILE_SUFFIX.length() );
                    id = Integer.parseInt(idStr);
                } catch (NumberFormatException e) {
                    log.error(e.getMessage(), e);
                }

                absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;

            } else {
                absoluteFilename = defFilename;
            }

            DataFilterImpl df = null;

            Document dom;
            try {
                // Parsing, record building and the key lookup share one catch, so any failure
                // among them becomes a SmartCabinetException that names the file.
                dom = XmlTools.parse(absoluteFilename, true);

                df = parseDataFilterXml(cabinet, dom.getDocumentElement());

                df.setId(id); // filter id
                df.setDefinitionFilename(defFilename);
                // getKey parses filter-keys.xml again for every filter loaded. It returns null
                // when the id has no entry.
                df.setKey(getKey(cabinet, id)); // filter key

            } catch (Exception e) {
                log.error("Failed to load Filter definition file: " + absoluteFilename);

                throw new SmartCabinetException("Failed to load Filter definition file: " + absoluteFilename);
            }

            return df;

        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#loadDataFilter() took " + String.valueOf(System.currentTimeMillis()-beginTime) + "[ms]");
            }
        }
    }

	/**
	 * <pre>
	 * <b>Fixed structure</b>
	 * trunk
	 *  - name
	 *  - description
	 *  - data filter records (variable structure)
	 * </pre>
	 */
    protected static DataFilterImpl parseDataFilterXml(SmartCabinet cabinet, Element top) throws SmartCabinetException {

		DataFilterImpl dataFilter = new DataFilterImpl(cabinet);

		// root element
		if (ELM_DATA_FILTER.equals(top.getNodeName()) == false) {
			// Any root element other than data-filter fails the load.
			throw new SmartCabinetException("root element must be '" + ELM_DATA_FILTER + "'");
		}

		if (top.hasAttribute(ATTR_DELETED)) {
			// Boolean parses case-insensitively: only "true" in any case gives true, and every
			// other value gives false.
			Boolean b = new Boolean(top.getAttribute(ATTR_DELETED));
			dataFilter.setDeleted(b);

		} else {
			dataFilter.setDeleted(false);
		}

		// Each numeric attribute is optional. A value that is present but not numeric throws
		// NumberFormatException, which loadDataFilter reports as a load failure.
		if (top.hasAttribute(ATTR_CONDITION)){
   			dataFilter.setCondition((Integer.parseInt(top.getAttribute(ATTR_CONDITION))));
   		}
		if (top.hasAttribute(ATTR_UPD_DATE)) {
   			dataFilter.setUpdDate(DateUtil.parseDateString(top.getAttribute(ATTR_UPD_DATE)));
   		}
   		if (top.hasAttribute(ATTR_UPD_ACCOUNT)) {
   			dataFilter.setUpdAccountId(Integer.parseInt(top.getAttribute(ATTR_UPD_ACCOUNT)));
   		}
   		if (top.hasAttribute(ATTR_REG_DATE)) {
   			dataFilter.setRegDate(DateUtil.parseDateString(top.getAttribute(ATTR_REG_DATE)));
   		}
   		if (top.hasAttribute(ATTR_REG_ACCOUNT)) {
   			dataFilter.setRegAccountId(Integer.parseInt(top.getAttribute(ATTR_REG_ACCOUNT)));
   		}
		if (top.hasAttribute(ATTR_NEXT_RECORD_ID)) {
   			dataFilter.setNextRecordId(Integer.parseInt(top.getAttribute(ATTR_NEXT_RECORD_ID)));
   		}

		// Only element children are considered. Text and comment nodes are skipped, and unknown
		// element names are ignored.
		NodeList elements = top.getChildNodes();
		for ( int i = 0 ; i < elements.getLength() ; i++ ) {
			Node node = elements.item( i );
			if ( node.getNodeType() != Node.ELEMENT_NODE ){
				continue;
			}
			String nodeName = node.getNodeName();

			if (ELM_NAME.equals(nodeName)) {
				try {
					dataFilter.setName( XmlTools.getTextContent( node ));
				} catch (SmartCabinetException e) {
					// An error with code 98 while reading the name leaves the name unset; any
					// other code propagates.
					if (e.getErrorCode() != 98) {
						throw e;
					}
				}

			} else if (ELM_DESCRIPTION.equals(nodeName)) {
				// Unlike the name, no error code is tolerated for the description.
				dataFilter.setDescription( XmlTools.getTextContent( node )) ;

			} else if (ELM_FILTER_RECORD.equals(nodeName)) {
				// -----------------------------------------
				// Data filter record
				// -----------------------------------------
				DataFilterRecord record = parseRecordElement((Element)node, cabinet);
				// null means the record could not be built, for example because its form item is
				// gone. The record is dropped, so the next save of this filter no longer writes
				// it.
				if (record != null) {
					dataFilter.getFilterRecordList().add(record);
				}
			}
		}

		return dataFilter;
	}

	/**
	 * Parse value of filter xml. Return null if Form Field is not found. (ex. deleted form)
	 */
	private static DataFilterRecord parseRecordElement(Element elm, SmartCabinet cabinet) {
		// Every failure, including a missing or non-numeric type, is logged and turned into null,
		// so a bad record never fails the whole filter.
		try {
			 int type = Integer.parseInt(elm.getAttribute(ATTR_TYPE));

			DataFilterRecordImpl record = null;

		    // Type 0 is a common record built from its key by the cabinet's DataFilterFactory.
		    if (type == 0) { // 0: Common record
				String key = elm.getAttribute(ATTR_KEY);

				record = (DataFilterRecordImpl)getDataFilterFactory(cabinet).createCommonRecord(key, cabinet );

			}  else if (cabinet != null) {

				// Reached only with a non-null cabinet. For a null cabinet and a non-zero type,
				// record stays null and null is returned.
				int itemId = Integer.parseInt(elm.getAttribute(ATTR_ITEM_ID));
				FormItem formItem = cabinet.getForm().findItem(itemId);
				// Items that no longer exist, NullItem placeholders, and items that SmartdbUtil
				// does not treat as searchable all make the record invalid.
				if (formItem == null || formItem instanceof NullItem) {
					// Invalid record
					return null;
				}
				if (!SmartdbUtil.isSearchableItem(formItem)) {
					return null;
				}
				// The factory chooses the record class for the item, and the item is set before
				// the record parses its element.
				record = (DataFilterRecordImpl)getDataFilterFactory(cabinet).createRecordInstance( formItem, cabinet);
				record.setFormItem(formItem);
			}

			if (record != null ){
				// The record instance parses the rest of the element itself.
				record.parseRecordElement(elm, cabinet);
			}

			return record;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	// =============================================================
	// save
	// =============================================================
	public static void saveDataFilter(DataFilterImpl dataFilter, String absoluteFilename, Account updAccount) throws SmartCabinetException {

		long beginTime = 0L;
		if(log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			// The whole document is built before the file is opened, so a build failure leaves the
			// target path untouched.
			Document dom = buildDomTree(dataFilter);

			FileUtil.mkdirs(absoluteFilename);

			FileOutputStream ostream = new FileOutputStream( absoluteFilename );
			try {
				// The stream is closed in finally even if marshalling fails, which can leave a
				// partial file at this path. The callers pass a .tmp name and copy it over the
				// real file only after this returns.
				XmlTools.marshalize( ostream, dom);
			} finally {
				ostream.close();
			}
		} catch (Exception e) {
			// A SmartCabinetException passes through unchanged; anything else is wrapped with code
			// 97.
			if(e instanceof SmartCabinetException) {
				throw (SmartCabinetException) e;
			}
			throw new SmartCabinetException( e, 97 );
		} finally{
			if(log.isTraceEnabled()) {
				log.trace( "#saveDataFilter() took " + (System.currentTimeMillis() - beginTime) + "[ms]" );
			}
		}
	}

	/**
	 * Saves one filter under the cabinet's lock. It checks key uniqueness, assigns an id and
	 * registration data to a new filter, writes the .dfd file through the .tmp and .bak rotation,
	 * and then updates the filter's entry in filter-keys.xml.
	 */
	public static void saveDataFilter(DataFilterImpl dataFilter, Account updAccount) throws Exception {
		long beginTime = 0L;
		if(log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			// Generate id if it is a new filter
			String baseDirectory = dataFilter.getCabinet().getBaseDirectory();

			Date updDate = new Date();
			// A null account is recorded as account id 0.
			int updAccountId = updAccount != null ? updAccount.getId() : 0;

			dataFilter.setUpdDate(new Date());
			dataFilter.setUpdAccountId( updAccount != null ? updAccount.getId() : 0 );

			// The lock name uses the unnormalized base directory, as in saveDataFilters and
			// saveFilterKeysWithLock, so these writers are serialized per cabinet. Loading takes
			// no lock.
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("DataFilterDAO-" + baseDirectory);
			try {
				lock.lock();

				// A key already mapped to a different id is rejected, while the same key on this
				// filter's own id is allowed, so resaving works. A null key finds nothing, because
				// loadKeys stores only keys read from attributes.
				Integer idFoundByKey = findFilterIdByKey(dataFilter.getCabinet(), dataFilter.getKey());
				if (idFoundByKey != null) {
					if (idFoundByKey != dataFilter.getId()) {
						throw new IllegalArgumentException(
								"The filter key must be unique, but there is already a key called '" + dataFilter.getKey() + "' used in another filter.",
								new ActionErrorException("EditFilter.message.keyDuplicate", "BRD"));
					}
				}

				// Id 0 marks a new filter. The new id comes from scanning the directory while the
				// lock is held, so two locked saves cannot pick the same number.
				if (dataFilter.getId() == 0){
					dataFilter.setId( generateDataFilterId(baseDirectory) );

					dataFilter.setRegDate( updDate );
					dataFilter.setRegAccountId( updAccountId );
				}

				// The file name always follows the id, so id 10001 gives "10001.dfd", even for a
				// filter that was loaded from an absolute path.
				dataFilter.setDefinitionFilename( generateDefinitionFilename(dataFilter.getId() ) );

				String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
				String absoluteFilename = binderBaseDirectory + "/" + dataFilter.getDefinitionFilename();

				// Written to "<name>.dfd.tmp" first, so a failed write leaves the current
				// definition intact.
				saveDataFilter(dataFilter, absoluteFilename + ".tmp", updAccount);

				// Rotate files
				File bak = new File(absoluteFilename + ".bak");
				// Rotation drops the old .bak, copies the current file to .bak and deletes it,
				// then copies .tmp into place and deletes .tmp. The previous version survives in
				// .bak between those steps.
				if (bak.exists()) {
					bak.delete();
				}

				File f = new File(absoluteFilename);
				if (f.exists()) {
					FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
					f.delete();
				}
				FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
				new File(absoluteFilename + ".tmp").delete();

				// The key map is updated after the definition file, so a failure here leaves the
				// new file saved with the old key mapping.
				saveFilterKeys(dataFilter.getCabinet(), ImmutableList.of(dataFilter) );

			} finally{
				lock.unlock();
			}
		} finally{
			if(log.isTraceEnabled()) {
				log.trace( "#saveDataFilter() took " + (System.currentTimeMillis() - beginTime) + "[ms]" );
			}
		}
	}

	public static void saveDataFilters(SmartCabinet cabinet, Iterable<DataFilterImpl> dataFilters, Account updAccount) throws Exception {

		long beginTime = 0L;
		if(log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		// One timestamp and one account id are shared by every filter in the batch.
		Date updDate = new Date();
		int updAccountId = updAccount != null ? updAccount.getId() : 0;

		// Generate id if it is a new filter
		String baseDirectory = cabinet.getBaseDirectory();
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);

		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("DataFilterDAO-" + baseDirectory);
		try {
			lock.lock();

			// The key map is read once. Uniqueness is checked against the stored map only, not
			// against the other filters in this batch.
			Map<String, Integer> keyMap = getKeys(cabinet);

			for (DataFilterImpl dataFilter : dataFilters) {
				dataFilter.setUpdDate(updDate);
				dataFilter.setUpdAccountId( updAccountId);

				// A null keyMap means filter-keys.xml is missing or unreadable, and every key is
				// then accepted.
				Integer idFoundByKey = keyMap != null ? keyMap.get(dataFilter.getKey()) : null;
				if (idFoundByKey != null) {
					if (idFoundByKey != dataFilter.getId()) {
						throw new IllegalArgumentException(
								"The filter key must be unique, but there is already a key called '" + dataFilter.getKey() + "' used in another filter.",
								new ActionErrorException("EditFilter.message.keyDuplicate", "BRD"));
					}
				}


				// Each new id is generated after the previous filter's file is in place, so new
				// filters in one batch get consecutive ids. For example, with 10005.dfd present,
				// two new filters get 10006 and 10007.
				if (dataFilter.getId() == 0){
					dataFilter.setId( generateDataFilterId(baseDirectory) );

					dataFilter.setRegDate( updDate );
					dataFilter.setRegAccountId( updAccountId);
				}

				dataFilter.setDefinitionFilename( generateDefinitionFilename(dataFilter.getId() ) );

				String absoluteFilename = binderBaseDirectory + "/" + dataFilter.getDefinitionFilename();
				// The same .tmp and .bak rotation as the single save is used.
				saveDataFilter(dataFilter, absoluteFilename + ".tmp", updAccount);

				// Rotate files
				File bak = new File(absoluteFilename + ".bak");
				if (bak.exists()) {
					bak.delete();
				}

				File f = new File(absoluteFilename);
				if (f.exists()) {
					FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
					f.delete();
				}
				FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
				new File(absoluteFilename + ".tmp").delete();
			}

			// Keys for the whole batch are written once, after all definition files.
			saveFilterKeys(cabinet, dataFilters );

		} finally{
			// Releasing the lock and logging the time share one finally, so the lock is released
			// even when a filter in the batch fails.
			lock.unlock();

			if(log.isTraceEnabled()) {
				log.trace( "#saveDataFilters() took " + (System.currentTimeMillis() - beginTime) + "[ms]" );
			}
		}
	}

	// =============================================================
	// delete
	// =============================================================
   	/**
   	 * Set delete flag at the data filter. not physical delete.
   	 */
	public static void deleteDataFilter(DataFilterImpl dataFilter, Account updAccount) throws Exception {

		// Soft delete: the file stays with deleted="true", and loadAllFilters skips it.
		dataFilter.setDeleted(true);
        // A null key makes saveFilterKeys remove this filter's id from the map without adding it
        // back, because only non-empty keys are stored.
        dataFilter.setKey(null); // delete key to remove from filter-keys.xml
		saveDataFilter(dataFilter, updAccount);
	}

   	/**
   	 * Check if filter is using in view or form item filter condition.
   	 */
	public static boolean isUsingInView(DataFilterImpl dataFilter, SmartCabinet cabinet) throws Exception {

		// -----------------------------------------------------
		// check data filter using in view
		// -----------------------------------------------------

		// get all views
		List<TableView> allViews = cabinet.getManager().getTableViewFactory().getAllViews(cabinet);

   		// Returns on the first match. View filter lists are checked before form block conditions.
   		for (int k = 0; k < allViews.size(); k++){
   			TableView tableView = allViews.get(k);

    		List<Integer> allFilterIdInUsing = tableView.getFilterIdList();

    		for (int j = 0; j < allFilterIdInUsing.size(); j++){
    			if (allFilterIdInUsing.get(j) == dataFilter.getId()){
    				return true;
    			}
    		}
   		}

		// -----------------------------------------------------
		// check data filter using in form
		// -----------------------------------------------------
   		SmartForm form = cabinet.getForm();
   		// A cabinet without a form has no block conditions that could use the filter.
   		if (form == null) {
   			return false;
   		}

   		FormBlockList formBlockList =  form.getBlockList();
   		List<FormBlock> blockList = formBlockList.getList();

   		for (int i = 0; i < blockList.size(); i++){
   			FormBlock block = blockList.get(i);

   			// check viewable condition filter
   			List<Integer> viewConditionFilterList = block.getViewableConditionFilter(cabinet);
   			// Each block can reference filters in its viewable and its editable conditions; null
   			// or empty lists are skipped.
   			if (viewConditionFilterList != null && viewConditionFilterList.size() > 0){
   				for (int j = 0; j < viewConditionFilterList.size(); j++){
   					if (viewConditionFilterList.get(j) == dataFilter.getId()){
   						return true;
   					}
   				}
   			}

   			// check editable condition filter
   			List<Integer> editConditionFilterList = block.getEditableConditionFilter(cabinet);
   			if (editConditionFilterList != null && editConditionFilterList.size() > 0){
   				for (int j = 0; j < editConditionFilterList.size(); j++){
   					if (editConditionFilterList.get(j) == dataFilter.getId()){
   						return true;
   					}
   				}
   			}
   		}

   		return false;
   	}

	// =============================================================
	// build xml
	// =============================================================
	/**
	 * Build DOM tree from data filter
	 */
	private static Document buildDomTree(DataFilterImpl dataFilter) throws ParserConfigurationException {

		// A fresh DOM document is created for each save, and the element tree comes from the
		// overload below.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		Document dom = domBuilder.newDocument();

		Element topElement = buildDomTree(dataFilter, dom);
		dom.appendChild(topElement);

		return dom;
	}

	/**
	 * Build DOM tree from data filter
	 */
	protected static Element buildDomTree(DataFilterImpl dataFilter, Document dom) throws ParserConfigurationException {

		// Builds into the caller's document and does not attach the result; the one-argument
		// overload appends it as the document root.
		Element root = dom.createElement(ELM_DATA_FILTER);

		// --------------------------------------
		// name
		// --------------------------------------
		Element elmName = dom.createElement(ELM_NAME);
		XmlTools.setTextContent(elmName, dataFilter.getName());
		root.appendChild(elmName);

		// --------------------------------------
		// description
		// --------------------------------------
		Element elmDescription = dom.createElement(ELM_DESCRIPTION);
		XmlTools.setTextContent(elmDescription, dataFilter.getDescription());
		root.appendChild(elmDescription);

		// deleted is written only when true. Parsing treats a missing attribute as false, so the
		// flag survives the round trip.
		if (dataFilter.isDeleted()) {
			root.setAttribute(ATTR_DELETED, "true");
		}
		// These root attributes are always written, while on load each one is optional. Dates go
		// through DateUtil.serializeDate and are read back with DateUtil.parseDateString.
		root.setAttribute(ATTR_CONDITION, String.valueOf(dataFilter.getCondition()));
		root.setAttribute(ATTR_REG_ACCOUNT, String.valueOf(dataFilter.getRegAccountId()));
		root.setAttribute(ATTR_REG_DATE, DateUtil.serializeDate( dataFilter.getRegDate()));
		root.setAttribute(ATTR_UPD_ACCOUNT, String.valueOf(dataFilter.getUpdAccountId()));
		root.setAttribute(ATTR_UPD_DATE, DateUtil.serializeDate(dataFilter.getUpdDate()));
		root.setAttribute(ATTR_NEXT_RECORD_ID, String.valueOf(dataFilter.getNextRecordId()));

		// --------------------------------------
		// filter records
		// --------------------------------------
		for (DataFilterRecord record : dataFilter.getFilterRecordList()){
			// null records are skipped. A record whose marshalling throws is logged and left out,
			// so the save still succeeds without it.
			if (record == null) {
				continue;
			}

			try {
				Element elm = ( (DataFilterRecordImpl) record).marshalize(dom);
				// A record can return null to be left out of the file.
				if (elm != null) {
					root.appendChild(elm);
				}
			} catch (SmartCabinetException e) {
				log.error(e.getMessage(), e);
			}
		}

		return root;
	}

	/**
	 * Set attributes of filter record to the record element
	 */
	public static void setRecordElementAttributes(Element elmRecord, DataFilterRecordImpl record) {
		// Writes type and record id, then item-id when the record has a form item and key
		// otherwise. parseRecordElementAttributes reads key only for type 0, so a record of
		// another type needs a form item to round trip.
		elmRecord.setAttribute(ATTR_TYPE, String.valueOf(record.getType()));
		elmRecord.setAttribute(ATTR_RECORD_ID, String.valueOf(record.getId()));

		FormItem formItem = record.getFormItem();
		if (formItem != null) {
			elmRecord.setAttribute(ATTR_ITEM_ID, String.valueOf(formItem.getId()));
		} else{
			elmRecord.setAttribute(ATTR_KEY, record.getKey());
		}
	}

	/**
	 * Parse attributes of field element, and Set to the record object
	 */
	public static void parseRecordElementAttributes(Element elmRecord, SmartCabinet cabinet, DataFilterRecordImpl record) throws SmartCabinetException {

		try {
			// A missing type or record-id yields an empty string and a NumberFormatException,
			// which is wrapped as a SmartCabinetException below.
			String strType = elmRecord.getAttribute(ATTR_TYPE);
			int type = Integer.parseInt(strType);
			record.setType(type);

			String strRecordId = elmRecord.getAttribute(ATTR_RECORD_ID);
			int recordId = Integer.parseInt(strRecordId);
			record.setId(recordId);

			if (type == 0) { // common record
				record.setKey(elmRecord.getAttribute(ATTR_KEY));

			} else {
				String strItemId = elmRecord.getAttribute(ATTR_ITEM_ID);
				int itemId = Integer.parseInt(strItemId);

				// get FormItem object from cabinet
				FormItem formItem = cabinet.getForm().findItem(itemId);
				// The item is stored as findItem returns it, with no null or NullItem check,
				// unlike parseRecordElement.
				record.setFormItem(formItem);
			}

		} catch (Exception e) {
			if (e instanceof SmartCabinetException) {
				throw (SmartCabinetException)e;
			}
			throw new SmartCabinetException(e);
		}
	}

	// =============================================================
	// Utility methods
	// =============================================================
	/**
	 * Generate new filter id. It's max id + 1 of other .dfd file in the same cabinet.
	 */
	private static int generateDataFilterId(String baseDirectory) throws Exception {

		// Scans the same directory as loadAllFilters, including files of deleted filters because
		// they stay on disk, so those ids are not reused.
		String absoluteBinderBase =  normalizeBaseDirectory(baseDirectory);

		// Starts at 10000 so the first id is 10001. For example, files 10003.dfd and 250.dfd give
		// 10004, and an empty or missing directory gives 10001.
		int maxId = 10000; // minimum 10001

		File dir = new File(absoluteBinderBase);
		if (dir.exists() == false || dir.isDirectory() == false) {
			return maxId + 1;
		}

		File[] files = dir.listFiles();
		for (File file: files) {
			if (file.isFile() == false || file.getName().endsWith(FILE_SUFFIX) == false) {
				continue;
			}
			String name = file.getName();
			// A name that is not numeric is ignored through the empty catch.
			name = name.substring(0, name.length() - FILE_SUFFIX.length()); // delete ".dfd"

			try {
				int currentId = Integer.parseInt(name);
				if (currentId > maxId) {
					maxId = currentId;
				}

			} catch (NumberFormatException e) {}
		}
		return maxId + 1;
	}

	/**
	 * Relative base directories are resolved under the data directory.
	 */
	private static String normalizeBaseDirectory(String baseDirectory){
		// Only a leading "/" counts as absolute.
		if ( baseDirectory.startsWith("/")) {
			return baseDirectory;

		} else {
			return Application.getHibikiApplication().getDataDirectory()+"/"+baseDirectory;
		}
	}


	public static String generateDefinitionFilename(int id) {
		// The inverse of the suffix stripping in loadDataFilter: 10001 gives "10001.dfd".
		return String.valueOf(id) + FILE_SUFFIX;
	}

	private static DataFilterFactory getDataFilterFactory(SmartCabinet cab) {
		return cab.getManager().getDataFilterFactory();
	}

	// =============================================================
	// key to filter id
	// =============================================================
	/**
	 * Return DataFilterImpl object. null if key is not found
	 */
	public static DataFilter getFilter(SmartCabinet cabinet, String key) throws SmartCabinetException {
		// Matches keys ignoring case, and only among cached non-deleted filters.
		// StringUtils.equalsIgnoreCase treats two nulls as equal, so a null key matches a filter
		// without a key. findFilterIdByKey, by contrast, matches the exact key.
		List<DataFilterImpl> filters = getAllFilters(cabinet);
		for (DataFilterImpl filter: filters) {
			if (StringUtils.equalsIgnoreCase(key, filter.getKey())) {
				return filter;
			}
		}
		return null;
	}

	public static Integer findFilterIdByKey(SmartCabinet cabinet, String key) {
		// Reads filter-keys.xml on every call and returns null when the file is missing or
		// unreadable.
		Map<String, Integer> map = getKeys(cabinet);
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	private static void saveFilterKeys(SmartCabinet cabinet, Iterable<DataFilterImpl> filters) throws SmartCabinetException {

		try {
			// Starts from the stored map, so the entries of other filters are kept.
			Map<String, Integer> filterKeyIdMap = getKeys(cabinet);
			if (filterKeyIdMap == null) {
				filterKeyIdMap = Maps.newHashMap();
			}

			for (DataFilter filter: filters){
				// Removing through the values iterator deletes every entry that points at this
				// filter's id. A changed key therefore drops the old key, and a filter with a null
				// key loses its entry.
				Iterator<Integer> it = filterKeyIdMap.values().iterator();
				while (it.hasNext()) {
					Integer filterId = it.next();
					if (filter.getId() == filterId) {
						it.remove();
					}
				}

				// Only non-empty keys are stored. For example, map {a=10001} with filter 10001
				// saved under key b becomes {b=10001}.
				if (StringUtils.isNotEmpty(filter.getKey())){
          filterKeyIdMap.put(filter.getKey(), filter.getId());
        }
      }

			saveFilterKeys(cabinet, filterKeyIdMap);

		} catch (Exception e) {
			if (e instanceof SmartCabinetException) {
				throw (SmartCabinetException) e;
			}
			throw new SmartCabinetException( e, 97 );
		}
	}

	private static void saveFilterKeys(SmartCabinet cabinet, Map<String, Integer> filterKeyIdMap) throws SmartCabinetException {

		saveFilterKeys(filterKeyIdMap, getFilterKeysXmlAbsoluteFileName(cabinet));
	}


	public static void saveFilterKeysWithLock(SmartCabinet cabinet, Map<String, Integer> filterKeyIdMap) throws SmartCabinetException {
		// Replaces the whole key map under the same lock as the save methods; the given map is
		// written as is, not merged with the stored one.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("DataFilterDAO-" + cabinet.getBaseDirectory());
		try {
			lock.lock();
			saveFilterKeys(cabinet, filterKeyIdMap);
		} catch (Exception e) {
			if (e instanceof SmartCabinetException) {
				throw (SmartCabinetException) e;
			}
			throw new SmartCabinetException(e, 97);
		} finally {
			try {
				// An InterruptedException from unlock is also wrapped with code 97.
				lock.unlock();
			} catch (InterruptedException e) {
				throw new SmartCabinetException(e, 97);
			}
		}
	}

	private static void saveFilterKeys(Map<String, Integer> filterKeyIdMap, String absoluteFilename) throws SmartCabinetException {
		try{

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document dom = domBuilder.newDocument();

			// Layout: a data-filters root with one filters element that holds a filter element per
			// entry, read back by loadKeys and getKey.
			Element root = dom.createElement(ELM_DATA_FILTERS);
			dom.appendChild(root);

			Element views = dom.createElement(ELM_FILTERS);
			root.appendChild(views);

			// A null map writes an empty filters element, and entries follow the map's iteration
			// order.
			if (filterKeyIdMap != null){
				for (String key: filterKeyIdMap.keySet()) {
					Element view = dom.createElement(ELM_FILTER);
					view.setAttribute(ATTR_FILTER_KEY, key);
					view.setAttribute(ATTR_FILTER_ID, String.valueOf(filterKeyIdMap.get(key)));

					views.appendChild(view);
				}
			}

			// Uses the same .tmp and .bak rotation as the definition files.
			FileOutputStream ostream = new FileOutputStream(absoluteFilename + ".tmp");
			try {
				XmlTools.marshalize( ostream, dom);
			} finally {
				ostream.close();
			}

			// Rotate files
			File bak = new File(absoluteFilename + ".bak");
			if (bak.exists()) {
				bak.delete();
			}

			File f = new File(absoluteFilename);
			if (f.exists()) {
				FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
				f.delete();
			}
			FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
			new File(absoluteFilename + ".tmp").delete();

		} catch (Exception e) {
			if(e instanceof SmartCabinetException) {
				throw (SmartCabinetException)e;
			}
			throw new SmartCabinetException( e, 97 );
		}
	}

    /**
     * Load filter keys from filter-keys.xml file
     * @param cabinet cabinet
     * @return filter keys ID object map
     */
	public static Map<String, Integer> getKeys(SmartCabinet cabinet) {

		String fileName = getFilterKeysXmlAbsoluteFileName(cabinet);

		return loadKeys(fileName);
	}

	public static void saveTemporaryKey(DataFilter filter, String filename) throws SmartCabinetException {
		// The temporary file holds the single entry from the filter's key to its id.
		if (filename.endsWith(FILTER_KEYS_XML)) {
			throw new SmartCabinetException("The file name of the temporary key can not end with " + FILTER_KEYS_XML);
		}

		Map<String, Integer> filterKeyIdMap = new HashMap<String, Integer>();
		filterKeyIdMap.put(filter.getKey(), filter.getId());

		saveFilterKeys(filterKeyIdMap, filename);
	}

	public static String loadTemporaryKey(String fileName) {
		// Returns the first key of the file's map, which for a file written by saveTemporaryKey is
		// its only key. Returns null when the file is unreadable or has no entries.
		Map<String, Integer> map = loadKeys(fileName);
		if (map == null) {
			return null;
		}
		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
			final String key = (String) iterator.next();
			return key;
		}
		return null;
	}

	private static Map<String, Integer> loadKeys(String absoluteFilename) {

		// Any parse failure, including a missing file, gives null rather than an exception, and
		// callers treat null as no stored keys.
		if (absoluteFilename == null) {
			return null;
		}

		// -------------------------------------------------
		// parse xml
		// -------------------------------------------------
		Document dom;
		try {
			dom = XmlTools.parse(absoluteFilename);

		} catch (Exception e) {
			return null;
		}

		if (dom == null) {
			return null;
		}

		Element root = dom.getDocumentElement();
		// A wrong root also gives null, whereas a valid file with no entries gives an empty map.
		if (ELM_DATA_FILTERS.equals(root.getNodeName()) == false) {
			return null;
		}

		NodeList elements = root.getChildNodes(); // filters
		Map<String, Integer> viewKeyIdMap = new HashMap<String, Integer>();

		for ( int i = 0 ; i < elements.getLength() ; i++ ) {
			Node node = elements.item( i );

			// Every filters element is read, not only the first. Entries without both attributes
			// are skipped, and a repeated key keeps the last id read.
			if (ELM_FILTERS.equals(node.getNodeName())) {
				NodeList views = node.getChildNodes();
				for ( int j = 0 ; j < views.getLength() ; j++ ) {
					Node viewNode = views.item( j );

					if ( viewNode.getNodeType() != Node.ELEMENT_NODE ){
						continue;
					}

					// <filter ...>
					Element viewElement = (Element)viewNode;
					if (viewElement.hasAttribute(ATTR_FILTER_ID) &&
							viewElement.hasAttribute(ATTR_FILTER_KEY)){

						// A non-numeric id throws NumberFormatException, which is not caught here
						// and reaches the caller.
						viewKeyIdMap.put(viewElement.getAttribute(ATTR_FILTER_KEY), Integer.parseInt(viewElement.getAttribute(ATTR_FILTER_ID)));
					}
				}
			}
		}

		return viewKeyIdMap;
	}

	/**
	 * Return data filter key specified by cabinet BaseDirectory, filter id.<br>
	 * Each key is written to the filter-keys.xml
	 *
	 * @param cabinet cabinet
	 * @param id Filter ID
	 * @return filter key, or null if not found
	 */
	private static String getKey(SmartCabinet cabinet, int id){

		// Parses the same layout as loadKeys but returns the key of the first entry whose id
		// matches. It gives null for a missing file, a wrong root or no match.
		String fileName = getFilterKeysXmlAbsoluteFileName(cabinet);

		Document dom;

		try {
			dom = XmlTools.parse(fileName);

		} catch (Exception e) {
			return null;
		}

		if (dom == null) {
			return null;
		}

		Element root = dom.getDocumentElement();
		if (ELM_DATA_FILTERS.equals(root.getNodeName()) == false) {
			return null;
		}

		NodeList elements = root.getChildNodes(); // filters

		for ( int i = 0 ; i < elements.getLength() ; i++ ) {
			Node node = elements.item( i );

			if (ELM_FILTERS.equals(node.getNodeName())) {
				NodeList views = node.getChildNodes();
				for ( int j = 0 ; j < views.getLength() ; j++ ) {
					Node viewNode = views.item( j );

					if ( viewNode.getNodeType() != Node.ELEMENT_NODE ){
						continue;
					}

					// <filter ...>
					Element viewElement = (Element)viewNode;
					if (viewElement.hasAttribute(ATTR_FILTER_ID) &&
							viewElement.hasAttribute(ATTR_FILTER_KEY)){

						// A non-numeric id throws here, and loadDataFilter reports that as a
						// failure to load the definition.
						if (Integer.parseInt(viewElement.getAttribute(ATTR_FILTER_ID)) == id){
							return viewElement.getAttribute(ATTR_FILTER_KEY);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Get the absolute file name of filter keys and ids
	 */
	private static String getFilterKeysXmlAbsoluteFileName(SmartCabinet cabinet) {
		// filter-keys.xml sits in the cabinet's base directory, resolved like the definition files.
		return normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + FILTER_KEYS_XML;
	}

}
