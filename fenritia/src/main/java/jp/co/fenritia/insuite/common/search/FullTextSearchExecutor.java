/*
 * Fronts full-text indexing and search, delegating to a pluggable FullTextSearchService chosen
 * once in the constructor. A service class named in configuration under the interface's own name
 * is tried first. If that yields nothing and the configured service name is "luxor" in any case,
 * the Luxor class is tried next. If both fail, service stays null and the executor is in Lucene
 * mode: index returns -1, search returns null, and the binder methods do nothing. IndexParameter
 * and SearchParameter carry the requests handed to the service, getInstance fetches the executor
 * from the Seasar singleton container, and terminate stops the service.
 */
package jp.co.fenritia.insuite.common.search;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 全文検索サービス。<br />
 * <br />
 * インデックスサービスは内部のLuceneとの連携に採用されている。<br />
 * 外部システムと連携の可能性もある<br />
 * 
 * 
 */
public class FullTextSearchExecutor {
	
	/**
	 * Loaded by reflection and also compared by exact runtime class name in isLuxorService.
	 */
	private static final String LUXOR_SERVICE_CLASSNAME = "jp.co.fenritia.hibiki.smartdb.luxor.LuxorService";
	
	/**
	 * Result codes grouped by leading digits: 100xx system and session, 101xx search server, 102xx
	 * bad parameters, 103xx flags for business code. INFO_SEARCH_OVER_ACCESS lies outside that
	 * scheme.
	 */
	public static class ErrorCode {
		//システムエラー
		public static final int SYSTEM_ERROR                 = 10001; //system error
		public static final int ACTION_ERROR                 = 10002; //Action error
		//セキュリティエラー
		public static final int NO_SESSION                   = 10005; //セッション情報が存在しない
		public static final int NO_ACCOUNT                   = 10006; //ログインアカウント情報が存在しない	
		//全文検索サーバーエラー
		public static final int SERVER_CONNECTION_FAILED     = 10101; //サーバーに接続できない
		public static final int SERVER_HTTP_EXCEPTION        = 10102; //サーバーからHTTPエラーが発生
		public static final int SERVER_PROCESS_FAIL          = 10103; //サーバー側で処理エラーが発生
		//外部から渡されたパラメータのエラー
		public static final int PARAM_KEYWORD_EMPTY          = 10201; //検索キーワード未入力
		public static final int PARAM_FUNC_EMPTY             = 10202; //機能IDが指定されていない
		public static final int PARAM_UPDATE_DATE_ERROR      = 10203; //更新日付が間違っている
		//業務側で使用可能のフラグ
		public static final int PARAM_SEARCH_RESULT_EMPTY    = 10301; //検索結果なし
		public static final int PARAM_LOGIN_ID_EMPTY         = 10302; //ログインID未入力
		//業務側で処理不要のフラグ
		public static final int INFO_SEARCH_OVER_ACCESS      = 100;   //検索アクセス過多
	}

	/**
	 * The numeric value is the first field of an index key string.
	 */
	public enum Option {
		INSERT  (0),
		UPDATE  (1),
		DELETE  (2),
		BATCH_DELETE (3);

		public final int value;

		Option(int value) {
			this.value = value;
		}
		
		public int value() {
			return this.value;
		}
		
		/**
		 * A non-numeric string throws NumberFormatException; a number with no matching option
		 * yields null.
		 */
		public static Option toOption(String value) {
			return Option.toOption(Integer.parseInt(value));
		}
		public static Option toOption(int value) {
			for (Option op : Option.values()) {
				if (op.value() == value) {
					return op;
				}
			}
			return null;
		}
	}
	
	/**
	 * The key string is the option value followed by the arguments, all comma-joined; the
	 * constructors and init keep key, option and arguments in step.
	 */
	public static class IndexParameter {
		private String indexType;
		private Option indexOption;
		private String[] indexArgs;
		private String indexKey;

		/**
		 * -1 means not yet stamped; index replaces any negative value with the current time in
		 * milliseconds.
		 */
		private Long qDate = -1L;
		
		private Object tag;
		
		/**
		 * constructor
		 * @param indexType
		 * @param indexKey 
		 */
		public IndexParameter(String indexType, String indexKey) {
			// StringUtils.split drops empty tokens. For "1,2,3" the option is UPDATE and the
			// arguments are ["2","3"]. A null or empty key fails at splits[0], and an unknown
			// option number fails in init with a NullPointerException.
			String[] splits = StringUtils.split(indexKey, ",");
			
			Option opt = Option.toOption(Integer.parseInt(splits[0]));
			// subarray keeps the input's String component type, so the cast succeeds.
			String[] keyArgs = (String[])ArrayUtils.subarray(splits, 1, splits.length);
			
			init(indexType, opt, keyArgs);
		}
		
		/**
		 * constructor
		 * @param indexType
		 * @param indexOption
		 * @param indexArgs
		 */
		public IndexParameter(String indexType, Option indexOption, Object... indexArgs) {
			// Each argument is turned into a string with String.valueOf, so null becomes "null".
			// (UPDATE, "1", "2") gives key "1,1,2".
			String[] strKeyArgs = new String[indexArgs.length]; 
			for (int i=0; i<indexArgs.length; i++) {
				strKeyArgs[i] = String.valueOf(indexArgs[i]);
			}
			init(indexType, indexOption, strKeyArgs);
		}

		/**
		 * With no arguments the key ends in a comma, e.g. "0," for INSERT; a null option throws
		 * NullPointerException.
		 */
		public void init(String indexType, Option indexOption, String... indexArgs) {
			this.indexType = indexType;
			this.indexOption = indexOption;
			this.indexArgs = indexArgs;
			this.indexKey = indexOption.value() + "," + StringUtils.join(indexArgs, ",");
		}

		/**
		 * @return the indexType
		 */
		public String getIndexType() {
			return indexType;
		}

		/**
		 * @return the indexOption
		 */
		public Option getIndexOption() {
			return indexOption;
		}

		/**
		 * @return the indexArgs
		 */
		public String[] getIndexArgs() {
			return indexArgs;
		}
		/**
		 * @return the indexKey
		 */
		public String getIndexKey() {
			return indexKey;
		}
		/**
		 * @return the tag
		 */
		public Object getTag() {
			return tag;
		}
		/**
		 * @param tag the tag to set
		 */
		public void setTag(Object tag) {
			this.tag = tag;
		}
		/**
		 * @return the qDate
		 */
		public Long getqDate() {
			return qDate;
		}
		/**
		 * @param qDate the qDate to set
		 */
		public void setqDate(Long qDate) {
			this.qDate = qDate;
		}
		
		@Override
		public String toString() {
			return "[ indexType=" + indexType 
			+ "; indexOption=Option." + indexOption.toString()
			+ "; indexArgs=" + StringUtils.join(indexArgs, ",")
			+ "; indexKey=" + indexKey
			+ " ]";
		}
	}
	
	/**
	 * By default words are ORed (usingAND false) and the first 20 rows from offset 0 are
	 * requested.
	 */
	public static class SearchParameter {
		/* common part */
		private String searchType;
		private String keyword;
		private boolean usingAND = false;
		private int start = 0;
		private int rows = 20;
		private Account viewer;
		
		/* extra part */
		// 处理各类检索服务，SearchParameterser需要的特殊的参数
		private final Map<String, Object> extParam = new HashMap<String, Object>();
		
		/**
		 * constructor
		 * 
		 * @param searchType
		 * @param viewer
		 */
		public SearchParameter(String searchType, Account viewer) {
			this.searchType = searchType;
			this.viewer = viewer;
		}
		/**
		 * @return the searchType
		 */
		public String getSearchType() {
			return searchType;
		}
		/**
		 * @param searchType the searchType to set
		 */
		public void setSearchType(String searchType) {
			this.searchType = searchType;
		}
		/**
		 * @return the keyword
		 */
		public String getKeyword() {
			return keyword;
		}
		/**
		 * @param keyword the keyword to set
		 */
		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}
		
		/**
		 * @return the usingAND
		 */
		public boolean isUsingAND() {
			return usingAND;
		}
		/**
		 * @param usingAND the usingAND to set
		 */
		public void setUsingAND(boolean usingAND) {
			this.usingAND = usingAND;
		}
		/**
		 * @return the start
		 */
		public int getStart() {
			return start;
		}
		/**
		 * @param start the start to set
		 */
		public void setStart(int start) {
			this.start = start;
		}
		/**
		 * @return the rows
		 */
		public int getRows() {
			return rows;
		}
		/**
		 * @param rows the rows to set
		 */
		public void setRows(int rows) {
			this.rows = rows;
		}
		/**
		 * @return the viewer
		 */
		public Account getViewer() {
			return viewer;
		}
		/**
		 * @param viewer the viewer to set
		 */
		public void setViewer(Account viewer) {
			this.viewer = viewer;
		}
		/**
		 * @return the extParam
		 */
		public Map<String, Object> getExtParam() {
			// Returns the map itself, so callers add service-specific parameters by putting into
			// it.
			return extParam;
		}
		@Override
		public String toString() {
			// A null viewer prints as "null" instead of failing.
			String sViewer = "null";
			if (viewer != null) {
				sViewer = viewer.getName() + "(" + viewer.getId() + ")";
			}
			// Each entry ends with a comma, e.g. " [ binder_id=111111, ] ".
			StringBuilder sExtParam = new StringBuilder();
			sExtParam.append(" [ ");
			for (String key : extParam.keySet()) {
				String value = extParam.get(key) == null ? "null" : extParam.get(key).toString();
				sExtParam.append(key + "=").append(value + ",");
			}
			sExtParam.append(" ] ");
			
			return "[ searchType=" + searchType
			+ "; keyword=" + keyword
			+ "; usingAND=" + String.valueOf(usingAND)
			+ "; start=" + start
			+ "; rows=" + rows
			+ "; viewer=" + sViewer
			+ "; extParam=" + sExtParam.toString()
			+ " ]";
		}
	}
	
	private static Log log = LogFactory.getLog(FullTextSearchExecutor.class);
	
	public static interface FullTextSearchService {
		/*
		 * インデックスを生成する。
		 */
		int index(QueryRunner q, IndexParameter param) throws SQLException;
		/*
		 *  インデックスを検索して結果を返す
		 */
		Object search(SearchParameter param) throws Exception;
		/*
		 * リソースをクローズする
		 */
		void stop();
		/*
		 * 统合检索结果页面跳转路径
		 */
		String getUnifiedSearchDispatchPath();
		/*
		 * サービス名を取得する。
		 */
		String getName();
		/*
		 * 取消文档索引
		 */
		void deleteDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException;
		/*
		 * 新增文档索引
		 */
		void insertDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException;
		/*
		 * 增减文档索引进行统一的操作：
		 * 已存在索引，则更新；无索引，新增
		 */
		void upsertDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException;
	}
	
	// システムの全文検索
	public static final String CONF_SERVICE_NAME = "system.fullTextSearch.service";
	
	/**
	 * Used only in the startup log line, when no service instance was created.
	 */
	public static final String SERVICE_NAME_LUCENE = "lucene";
	
	// タイプと索引オプショングループ
	public static final String INDEX_TYPE_IMP = "imp";
	
	//インデクサータイプ（インデックスはどのモジュールから実行されているか）
	public static final String INDEXER_TYPE_PROCESS = "Process";
	public static final String INDEXER_TYPE_BINDER  = "Binder";
	//サーチタイプ（検索はどのモジュールから実行されているか）
	// パラメータ：indexerType={INDEXER_TYPE_***}
	public static final String SEARCH_TYPE_IN_BINDER = "InBinder"; //当該機能を実行しているバインダーのみを検索
	// パラメータ：#ordinary=false;indexerId={業務節点ID};binderIds={バインダーID-1,バインダーID-2,...};
	public static final String SEARCH_TYPE_ACROSS_BINDER = "AcrossBinder"; //バインダーをまたがって検索
	// パラメータ：#ordinary=false;indexerId={業務節点ID};binderIds={バインダーID-1,バインダーID-2,...};
	public static final String SEARCH_TYPE_UNIFIED_SEARCH = "UnifiedSearch"; //業務節点とバインダーをまたがって検索 (Unified Search)
	
	/**
	 * Matched without regard to case against the configured service name.
	 */
	private static final String SERVICE_NAME_LUXOR = "luxor";
	
	/**
	 * Returns whatever instance the container holds, not one built here.
	 */
	@SuppressWarnings("unchecked")
	public static FullTextSearchExecutor getInstance() {
		S2Container container = SingletonS2ContainerFactory.getContainer();
		return (FullTextSearchExecutor)container.getComponent(FullTextSearchExecutor.class);
	}

	/**
	 * null means Lucene mode; the is...Service methods and every delegating method test this.
	 */
	private FullTextSearchService service;
	
	public FullTextSearchExecutor() {
		// The configuration key is the interface's fully qualified class name.
		String searchEngineServiceClassName = getConfigStringValue(
				FullTextSearchService.class.getName());
		
		if (StringUtils.isNotEmpty(searchEngineServiceClassName)) {
			service = getFullTextSearchServiceInstance(searchEngineServiceClassName);
		}
		// This fallback also runs when a configured class failed to load.
		if (service == null) {
			String serviceName = getConfigStringValue(CONF_SERVICE_NAME);
			if (StringUtils.equalsIgnoreCase(SERVICE_NAME_LUXOR, serviceName)) {
				service = getFullTextSearchServiceInstance(LUXOR_SERVICE_CLASSNAME);
			}
		}
		log.info(String.format("Use %s for full-text search", service == null ? SERVICE_NAME_LUCENE : service.getName()));
	}
	
	/**
	 * Any exception while reading the setting is treated as unset and yields null.
	 */
	private String getConfigStringValue(String key) {
		Configuration config = Application.getHibikiApplication().getSystemDefault();
		try {
			return config.getString(key);
		} catch (Exception e) {
			// ignore the error, treated as not configured
		}
		return null;
	}
	
	/**
	 * The class needs a public no-argument constructor. Any loading or instantiation failure is
	 * logged as a warning and gives null, leaving Lucene mode in place.
	 */
	private FullTextSearchService getFullTextSearchServiceInstance(String searchEngineServiceClassName) {
		if (StringUtils.isNotEmpty(searchEngineServiceClassName)){
			try {
				@SuppressWarnings("unchecked")
				Class<FullTextSearchService> clazz = (Class<FullTextSearchService>)Class.forName(searchEngineServiceClassName);
				return clazz.newInstance();
			} catch (Exception e) {
				log.warn("Class not found or without default constructor.", e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * The service to do the index and search job
	 * @return the service, or null when Lucene is used
	 */
	public FullTextSearchService getService() {
		return service;
	}

	public void terminate() {
		if (service != null) {
			service.stop();
		}
	}
	
	public boolean isLuceneService() {
		return service == null;
	}
	
	public boolean isLuxorService() {
		// A subclass of the Luxor service does not count, since only the exact class name is
		// compared.
		return (service != null &&	LUXOR_SERVICE_CLASSNAME.equals(service.getClass().getName()));
	}

	/**
	 * The session is opened here and always closed in finally. Any exception is logged and turned
	 * into -1, the same value returned in Lucene mode.
	 */
	public int index(IndexParameter param) {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return index(db, param);
		} catch (Exception e) {
			log.error("failed to update index because of an exception", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}
	
	public int index(DatabaseSession session, IndexParameter param) throws SQLException {
		// Wraps the session in a QueryRunner so the service can run its SQL on the caller's
		// session.
		return index(new DatabaseSessionQueryRunner(session), param);
	}
	
	/**
	 * インデックスを生成する。
	 * @param param indexParamer
	 * @return status returned by the service; -1 if no service is set
	 */
	public int index(QueryRunner q, IndexParameter param) throws SQLException {
		if (service != null) {
			// The parameter is changed in place, so reusing it keeps the first timestamp; a null
			// qDate would fail on unboxing.
			if (param.getqDate() < 0L) {
				param.setqDate(System.currentTimeMillis());
			}
			return service.index(q, param);
		} else {
			return -1;
		}
	}
	
	/**
	 *  インデックスを検索して結果を返す
	 * @param param SearchParameter
	 * @return result Object from the service; null if no service is set
	 * @throws Exception 
	 */
	public Object search(SearchParameter param) throws Exception  {
		if (service != null) {
			return service.search(param);
		} else {
			return null;
		}
	}
	
	public static void main(String[] args) {
		// Prints indexKey=1,1,2; the next line parses "1,2,3" into UPDATE with arguments 2,3 and
		// rebuilds the same key.
		System.out.println(new IndexParameter("test", Option.UPDATE, "1", "2"));
		System.out.println(new IndexParameter("test", "1,2,3"));
		SearchParameter searchParam = new SearchParameter("test", null);
		searchParam.getExtParam().put("binder_id", 111111);
		System.out.println(searchParam);
		
	}
	
	////////////////////////////////////// Binder related
	public void insertDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException {
		if (service == null) {
			// In Lucene mode the binder index changes are skipped without error.
			return ; // Skip all the operation for lucene
		}
		service.insertDocumentIndexes(db, binder, recordIds);
	}
	public void updateDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException {
		if (service == null) {
			return ; // Skip all the operation for lucene
		}
		// Updates go to the service's upsert, which updates existing indexes and adds missing
		// ones.
		service.upsertDocumentIndexes(db, binder, recordIds);
	}
	public void deleteDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds) throws SQLException, BinderException {
		if (service == null) {
			return ; // Skip all the operation for lucene
		}
		service.deleteDocumentIndexes(db, binder, recordIds);
	}
}
