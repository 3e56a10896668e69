/*
 * Servlet filter that records an audit trail for each request. At init it parses an XML file into
 * one AuditConfig per module name. Before the chain runs it stamps a start time per module, but
 * only when the "AuditLog" logger has TRACE on and the URI ends in ".do". After the chain it
 * builds one AuditBean per module the request lists, then fills missing values, drops filtered or
 * incomplete records, and writes the rest as MDC fields with a TRACE message. Thread-locals carry
 * each request's state from preFilter to postFilter on the same thread, while configMap is shared
 * by all requests.
 */
package jp.co.fenritia.hibiki.audit;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditConfig.AuditField;
import jp.co.fenritia.hibiki.smartdb.hookpoints.AuditLoggerExtensionPoints;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.utils.crypt.MD5Crypt;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 監査ログを採取するためのフィルタです。
 * このフィルタはユーザのリクエストを透過的に渡し、監査ログのフォーマットの元となる情報を生成します。
 * 監査ログに書き出す設定やタイミングをコントロールするにとは XML 設定ファイルで行います。
 * @see AuditBean
 * @see AuditConfig
 * @see AuditUtil
 */
public class AuditLoggerFilter implements Filter {
	private static Log log = LogFactory.getLog(AuditLoggerFilter.class);
	/**
	 * Dedicated audit logger; its TRACE level gates the whole filter through isEnabled, and each
	 * record's fields reach its appenders only through the MDC.
	 */
	private static Log auditLog = LogFactory.getLog("AuditLog");
	
	/**
	 * ロガーで出力するログの簡易メッセージを指定します。
	 */
	private static final String AUDIT_LOG_MESSAGE = "audit log";

	/**
	 * 設定ファイルで提供されたログ出力の設定のリスト
	 */
	private HashMap<String, AuditConfig> configMap = new HashMap<String, AuditConfig>();

	/**
	 * アクション開始時点の時刻文字列のMAP　モジュール毎に開始時刻を持つようにしている
	 */
	private HashMap<String, String>startDateMap;

	/**
	 * スレッド毎のアクション開始時刻文字列のMAP
	 */
	private final ThreadLocal<HashMap<String, String>> startDates = new ThreadLocal<HashMap<String, String>>();
	
	/**
	 * タイムスタンプフォーマッター
	 */
	private DateFormat df;

	/**
	 * Key for the start time formatted with the fixed pattern; preFilter writes it after the
	 * module loop, so a module actually named "default" has its own entry replaced by it.
	 */
	private final static String DEFAULT = "default";
	
	/**
	 * Set on every pass through preFilter so postFilter on the same thread knows whether this
	 * request was audited; postFilter reads it without a null check, so postFilter relies on
	 * preFilter having run first.
	 */
	private final ThreadLocal<Boolean> interested = new ThreadLocal<Boolean>();
	/**
	 * init-param要素内のkeyが<b>configFile</b>であるフィルタ初期化パラメータから
	 * ログ出力設定ファイルのパスを読み込んで、{@link #configMap} を構築します。
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

		// The path is used as given, so a relative value resolves against the process working
		// directory.
		String configFile = filterConfig.getInitParameter("configFile");
		
		File auditConfigFile = new File(configFile);
		
		// A missing file is not an error: configMap stays empty and every module is logged with
		// defaults (no filters, no digest, default date pattern).
		if (auditConfigFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 外部エンティティは解決しない
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// Both entity features and entity expansion are switched off before the builder is
				// created, because they only affect builders made afterwards.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(auditConfigFile);

				// module解析
				NodeList nodeList = dom.getElementsByTagName("module");
				int len = nodeList.getLength();
				
				for (int i = 0; i < len; i++) {
					Node node = nodeList.item(i);
					if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) node;
						// Modules without a name are skipped; a repeated name replaces the earlier
						// entry because HashMap.put keeps the last value.
						if (e != null && !StringUtils.isEmpty(e.getAttribute("name"))) {
							configMap.put(e.getAttribute("name"), parseConfig(e));
						}
					}
				}
				log.info("audit config file \"" + auditConfigFile.getAbsolutePath() + "\" loaded.");
			} catch (Exception e) {
				//Exception は飲み込んで、オーディットの設定を持たない状態とする。
				log.error("an error occured in parsing XML file(" + configFile + ")", e);
			}
		} else {
			log.info("audit config file not found, use default settings.");
		}
	}
	
	/**
	 * Audit設定のXMLを読み込み、Audit設定を構築して返します。
	 * @param e 設定のXML
	 * @return e を解析し構築した設定オブジェクト
	 */
	private AuditConfig parseConfig(Element e) {
		
		AuditConfig config = new AuditConfig();
		String filterAll = e.getAttribute("disabled");
		if (null != filterAll) {
			// Only the text "true" in any letter case disables the module; any other value, or no
			// attribute, leaves logging on.
			if (filterAll.equalsIgnoreCase("TRUE")) {
				config.setDisabled(true);
			}
		}
		
		NodeList nodelist = e.getChildNodes();
		
		// Only direct child elements are examined and unknown tag names are ignored; each
		// "exclude" child adds one more filter, so several may stack.
		for (int i=0; i<nodelist.getLength(); i++) {
			Node n = nodelist.item(i);
			
			if ((n != null) && (n.getNodeType() == Node.ELEMENT_NODE)) {
				Element nodeEle = (Element) n;
				
				if (nodeEle.getNodeName().equals("exclude")){
					config.addOperationFilter(parseOperationFilter(nodeEle));
					
				} else if (nodeEle.getNodeName().equals("optionalFields")) {
					config.setOptionalFields(AuditUtil.getStringArray(XmlTools.getTextContent(nodeEle)));
					
				} else if (nodeEle.getNodeName().equals("digest")) {
					config.setDigest(XmlTools.getTextContent(nodeEle));
				}  else if (nodeEle.getNodeName().equals("dateFormat")) {
					config.setDateFormat(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("docListDetails")) {
					config.setDocListDetails(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("csvExportDetails")) {
					config.setCsvExpDetails(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("csvImportDetails")) {
					config.setCsvImpDetails(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("binderListDetails")) {
					config.setBinderListDetails(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("procListDetails")) {
					config.setProcListDetails(XmlTools.getTextContent(nodeEle));
				} else  if (nodeEle.getNodeName().equals("bulkDocEditDetails")) {
					// デフォルト値はfalseとする
					config.setBulkDocEditDetails(XmlTools.getBooleanValue(nodeEle, false));
				}
			}
		}
		return config;
	}
	
	/**
	 * Audit除外設定の項目を解析して {@link AuditConfig.OperationFilter}を構築して返します。
	 * @param e 除外する項目のXML
	 * @return 除外項目を解析して構築された構築オブジェクト
	 */
	private AuditConfig.OperationFilter parseOperationFilter(Element e) {
		
		NodeList nodelist = e.getChildNodes();
		
		AuditConfig.OperationFilter of = new AuditConfig.OperationFilter();
		
		// A filter element missing one of operation, objective or who leaves that criterion unset,
		// which filterOperationAndObjective treats as matching anything.
		for (int i=0; i<nodelist.getLength(); i++) {
			Node n = nodelist.item(i);
			
			if ((n != null) && (n.getNodeType() == Node.ELEMENT_NODE)) {
				Element nodeEle = (Element) n;
				
				if (nodeEle.getNodeName().equals("operation") ){
					of.setOperation(XmlTools.getTextContent(nodeEle));
				} else if (nodeEle.getNodeName().equals("objective") ) {
					of.setObjective(XmlTools.getTextContent(nodeEle));
				} else if (nodeEle.getNodeName().equals("who") ) {
					of.setWho(XmlTools.getTextContent(nodeEle));
				}
			}
		}
		return of;
	}
	
	/**
	 * Audit ロガーのエントリ部分です。
	 * pre-フィルタと post-フィルタで挟む前後に監査ログを書き出す処理を行います。
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// postFilter runs only when the chain returns normally; an exception from the chain
		// propagates and no audit record is written for that request.
		preFilter(request);
		chain.doFilter(request, response);
		postFilter(request);
	}

	/**
	 * モジュール名からモジュールのログ出力設定を返します。
	 * @param module ログ出力設定を返すモジュール名
	 * @return 指定されたモジュールのログ出力設定
	 */
	public AuditConfig getAuditConfig(String module) {
		return configMap.get(module);
	}
	
	public void destroy() {
		// Later calls to getConfigMapModuleList see null and return an empty list; getAuditConfig
		// is not guarded against it.
		configMap = null;
	}

	/**
	 * request が監査対象であれば、モジュール毎にアクション開始時刻を記録します。
	 * @param request 監査対象かどうかを調べるリクエスト情報
	 */
	private void preFilter(ServletRequest request) {
		if (isEnabled() && isConcerned(request)) {
			interested.set(Boolean.TRUE);
			// A fresh map per request, so times from one request never leak into another on the
			// same pooled thread.
			HashMap<String, String> dates = new HashMap<String, String>();
			List<String> moduleList = getConfigMapModuleList();
			for(String module : moduleList)	{
				AuditConfig config = getAuditConfig(module);
				DateFormat format;
				if (config != null && config.getDateFormat() != null) {
					try {
						// Each module's start time uses its own pattern; an invalid pattern makes
						// SimpleDateFormat throw, and the fixed "yyyy-MM-dd HH:mm:ss" pattern is
						// used instead.
						format = new SimpleDateFormat(config.getDateFormat());
					} catch(Exception ill) {
						log.warn("Bad dateFormat \" "+ config.getDateFormat() +"\" in audit.xml, use default date format.");
						format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					}
				} else {
					// Configが無ければデフォルト
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				dates.put(module, format.format(new Date()).trim());
			}

			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dates.put(DEFAULT, format.format(new Date()).trim());
			// The thread-local serves postFilter on this thread; the shared field keeps the most
			// recent request's map, from any thread, as a fallback for fillupAuditBean.
			startDates.set(dates);
			startDateMap = dates;
		} else {
			interested.set(Boolean.FALSE);
		}
	}
	
	private List<String> getConfigMapModuleList(){
		List<String>list = new ArrayList<String>();
		if(configMap == null){
			return list;
		}
		Iterator<String> keys = configMap.keySet().iterator();
		while(keys.hasNext()){
			list.add(keys.next());
		}
		return list;
	}

	/**
	 * リクエストに保存されたAuditの情報に情報を付け足して、ログを出力します。
	 * ログ出力の詳細は{@link #log}を見て下さい。
	 * @param request post-フィルタで参照するデータを含むリクエスト情報
	 */
	private synchronized void postFilter(ServletRequest request) {
		
		// Requests rejected by preFilter (trace off or not a ".do" URI) end here, so the loop
		// below never runs for them.
		if (!interested.get().booleanValue()) {
			return;
		}
		
		Account account = SessionValidator.getAccount((HttpServletRequest)request);
		
		List<String> moduleList = AuditUtil.getModuleList(request);
		// A single exception stored on the request is attached to every module's record, not only
		// to the module that raised it.
		Exception e = (Exception)request.getAttribute("auditLogException");
		
		for(String module : moduleList){
			Map<String, Object> moduleMap = AuditUtil.getModuleAuditMapFromRequest(request, module);
			
			if(e != null){
				moduleMap.put(AuditField.exception.name(), e);
			}
			
			AuditBean audit = AuditUtil.createAuditBean(moduleMap, module, account, getAuditConfig(module));
			
			// Request data is filled in before checkAndLogAudit, so "who" is already set when the
			// digest is computed and when filters match on the user.
			fillupAuditBeanWithRequest(audit, (HttpServletRequest)request);
			
			checkAndLogAudit(audit);
		}
	}

	/**
	 * ログ出力を行う。
	 * @param account リクエストアカウント
	 * @param moduleMap audit情報
	 * @param module モジュール
	 */
	public void logWithoutReq(Account account,Map<String, Object> moduleMap,String module){
		// Unlike postFilter, no request data is added, so where and method stay as createAuditBean
		// left them, and "when" falls back to this thread's or the shared start times, or the
		// current time.
		AuditBean audit = AuditUtil.createAuditBean(moduleMap, module, account, getAuditConfig(module));
		checkAndLogAudit(audit);
	}
	
	/**
	 * TRACEレベルで監査ログを出力します。
	 * @param op ログに出力する監査情報
	 * @param module モジュール
	 */
	public void log(AuditBean op, String module) {
		// Audit 書き込みのBefore
		boolean isOutputToOriginal = true;
		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		try {
			// Every registered extension point is asked, and the results are ANDed: one false
			// suppresses the standard record. An exception stops the loop and keeps the result
			// gathered so far.
			for (AuditLoggerExtensionPoints ex : tool.getInstances(AuditLoggerExtensionPoints.class)) {
				isOutputToOriginal &= ex.beforeLog(SessionValidator.getRequestContext(), op);
			}
		}
		catch (Exception e) {
			log.error("Error occured in Before Audit log Extension Point.", e);
		}
		
		if (isOutputToOriginal) {
			
			AuditConfig config = getAuditConfig(module);
			
			// A null field is written as "-" by putMdc, so the layout never prints an empty or
			// missing key.
			putMdc(AuditField.when.name(), op.getWhen());
			putMdc(AuditField.where.name(), op.getWhere());
			putMdc(AuditField.who.name(), op.getWho());
			putMdc(AuditField.module.name(), op.getModule());
			putMdc(AuditField.operation.name(), op.getOperation());
			putMdc(AuditField.objective.name(), op.getObjective());
			putMdc(AuditField.target.name(), op.getTarget());
			putMdc(AuditField.view.name(), op.getView());
			putMdc(AuditField.revision.name(), op.getRevision());
			putMdc(AuditField.method.name(), op.getMethod());
			putMdc(AuditField.result.name(), op.getResult());
			putMdc(AuditField.digest.name(), op.getDigest());
			putMdc(AuditField.exception.name(), op.getException());
			
			if(config != null){
				for(String field :config.getOptionalFields()){
					putMdc(field, op.getOption(field));
				}
			}
			// Several targets replace the single target value with a bracketed list; for example
			// targets {"a","b"} give "[a,b]", and one target "a" gives "[a]".
			if (op.getTargets() != null && op.getTargets().length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < op.getTargets().length; i++) {
						if (i == 0) {
							sb.append('[');
						} else {
							sb.append(',');
						}
						sb.append(op.getTargets()[i]);
						if (i == op.getTargets().length - 1) {
							sb.append(']');
						}
					}
					MDC.put(AuditField.target.name(), sb.toString());
				auditLog.trace(AUDIT_LOG_MESSAGE);
			} else {
				auditLog.trace(AUDIT_LOG_MESSAGE);
			}
			// MDC is per thread, so every key is removed after the write; otherwise a later record
			// on the same pooled thread could inherit stale values.
			removeMdc(AuditField.when.name());
			removeMdc(AuditField.where.name());
			removeMdc(AuditField.who.name());
			removeMdc(AuditField.module.name());
			removeMdc(AuditField.operation.name());
			removeMdc(AuditField.objective.name());
			removeMdc(AuditField.target.name());
			removeMdc(AuditField.view.name());
			removeMdc(AuditField.revision.name());
			removeMdc(AuditField.method.name());
			removeMdc(AuditField.result.name());
			removeMdc(AuditField.digest.name());
			removeMdc(AuditField.exception.name());
			if(config != null){
				for(String field : config.getOptionalFields()){
					removeMdc(field);
				}
			}
		}
	}
	
	/**
	 * Audit ログの出力がONになっているかどうか
	 * @return 出力がONならtrue, OFFならfalse
	 */
	public boolean isEnabled() {
		return auditLog.isTraceEnabled();
	}
	
	/**
	 * request から取得できるリクエストURIを調べて、Auditによる監視の対象かどうかを決めます。
	 * 対象なら true、さもなくば false を返します。
	 * @param request 対象かどうかを調べるリクエスト情報
	 * @return 監視対象なら true、さもなくば false
	 */
	private boolean isConcerned(ServletRequest request) {
		String uri = ((HttpServletRequest) request).getRequestURI();
		// getRequestURI excludes the query string, so "/app/list.do?id=1" qualifies while
		// "/app/list.jsp" does not.
		return uri.endsWith(".do");
	}
	
	/**
	 * AuditBean が、ログ出力するのに適した状態にあるかどうかを調べます。
	 * おもに必須情報が含まれているかどうか調べます。
	 * @param audit 状態を検査するAuditBean
	 * @return audit の状態に問題がなければtrue
	 */
	private boolean isValid(AuditBean audit) {
		boolean valid;
		// "who" is checked before "operation", so a record missing both logs only the "who"
		// warning.
		if (audit.getWho() == null) {
			// 誰が操作した記録か取得できない場合は記録できない。
			log.warn("Cannot get \"who\" for audit log, ignored.");
			valid = false;
		} else if (audit.getOperation() == null) {
			// 何を操作した記録か取得できない場合は記録できない。
			log.warn("Cannot get \"operation\" for audit log, ignored.");
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 監査ログとして正常かを確認し、必要な場合にだけログ出力します。
	 * 不足情報を補い、場合によってはログ設定を参照します。
	 * @param audit ログ出力する監査情報
	 */
	public void checkAndLogAudit(AuditBean audit) {
		//ログ設定取得
		AuditConfig config = getAuditConfig(audit.getModule());
		
		//不足情報埋め込み
		fillupAuditBean(audit, config);
		
		//フィルター処理
		if (isFiltered(audit)) {
			return;
		}
		//存在チェック
		if (!isValid(audit)) {
			return;
		}
		
		//ログ実行
		log(audit,audit.getModule());

	}
	
	/**
	 * 監査ログの情報で足りないものを自動的に補完します。
	 * @param audit 補完する情報
	 * @param config audit に対応するモジュールのAudit設定
	 */
	private void fillupAuditBean(AuditBean audit, AuditConfig config) {
		String d;
		if (audit.getWhen() == null) {
			Map<String, String> dates = startDates.get();
			if (dates == null) {
				dates = startDateMap;
			}
			if (dates == null) {
				// Reached only when neither this thread nor any earlier request stored start
				// times; then the current time is formatted with the fixed pattern.
				audit.setWhen(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			} else {
				// A module with no start time, such as one not named in the config file, takes the
				// DEFAULT entry instead.
				d = dates.get(audit.getModule());

				if (d != null) {
					audit.setWhen(d);
				} else {
					audit.setWhen(dates.get(DEFAULT));
				}
			}
		}
		if (audit.getResult() == null) {
			// A record that never set a result is logged as NG.
			audit.setResult(OperationResult.NG);
		}
		if (audit.getDigest() == null && config != null) {
			audit.setDigest(calculateDigest(config, audit));
		}
		if (audit.getDateFormat() == null && config != null && config.getDateFormat() != null) {
			try {
				audit.setDateFormat(new SimpleDateFormat(config.getDateFormat()));
			} catch (IllegalArgumentException e) {}
		}
	}
	
	/**
	 * リクエストオブジェクトから監査ログの情報で足りないものを自動的に補完します。
	 * @param audit 補完する情報
	 * @param request 補完するための情報が含まれたリクエスト
	 */
	private void fillupAuditBeanWithRequest(AuditBean audit, HttpServletRequest request) {
		if (request==null) {
			return;
		}
		if (audit.getMethod() == null) {
			audit.setMethod(request.getMethod());
		}
		if (audit.getWhere() == null) {
			audit.setWhere(request.getRemoteAddr());
		}
		if (audit.getWho() == null) {
			audit.setWho(SessionValidator.getRequestAccount());
		}
	}
	
	/**
	 * 監査ログ情報にモジュールをフィルターする設定があるかを調べ、設定と照合して
	 * フィルタ対象の場合にtrueを返します。
	 * @param bean フィルター設定とマッチをとる監査ログ情報
	 * @return フィルタ対象ならtrue
	 */
	private boolean isFiltered(AuditBean bean) {
		AuditConfig config = AuditLoggerFilter.this.getAuditConfig(bean.getModule());
		// A disabled module is dropped before any exclude rule is consulted.
		if (config != null && config.isDisabled()) {
			return true;
		}
		
		return filterOperationAndObjective(config, bean.getOperation(), bean.getObjective(), bean.getWho());
	}

	/**
	 * 設定を参照して指定された情報のフィルタリングを調べます。
	 * フィルター対象の場合 true を返します。
	 * @param config Audit設定
	 * @param operation 操作
	 * @param objective 操作対象
	 * @param who ユーザ
	 * @return フィルター対象ならtrue, さもなくば false
	 */
	private boolean filterOperationAndObjective(AuditConfig config, String operation, String objective, String who) {
		
		//監査ログがまだ生成されていない場合はフィルタリングする。
		if (operation==null) {
			// A record with no operation is always dropped; this check runs before isValid, so
			// isValid's operation warning cannot be reached through checkAndLogAudit.
			return true;
		}
		
		if (config == null) {
			return false;
		}
		
		List<AuditConfig.OperationFilter> filters = config.getOperationFilters();
		
		if (filters == null || filters.size()==0) {
			return false;
		}
		
		// A missing objective is compared as the empty string, so only an exclude rule that lists
		// an empty objective matches it.
		objective = (objective==null) ? ( "" ) : (objective);
		boolean filtered=false;
		for (AuditConfig.OperationFilter filter: filters) {
			// A match found on one filter makes the next iteration return true before anything
			// else runs, and a match on the last filter stays in filtered. So any matching filter
			// drops the record. For example, with rules {operation: view} and {who: admin},
			// operation "edit" by "admin" fails the first rule and matches the second, so it is
			// dropped.
			if (filtered) {
				return true;
			}
			boolean f1=false, f2=false, f3=false;
			
			// An unset criterion matches everything; a set one needs an exact, case-sensitive
			// match with one of its values.
			if (filter.getOperation() ==null) {
				f1 = true;
			} else if (Arrays.asList(filter.getOperation()).contains(operation)) {
				f1 = true;
			} else {
				f1 = false;
			}
			if (filter.getObjective() ==null) {
				f2 = true;
			} else if (Arrays.asList(filter.getObjective()).contains(objective)) {
				f2 = true;
			} else {
				f2 = false;
			}
			if (filter.getWho() ==null) {
				f3 = true;
			} else if (Arrays.asList(filter.getWho()).contains(who)) {
				f3 = true;
			} else {
				f3 = false;
			}
			
			if (f1 && f2 && f3) {
				filtered = true;
			} else {
				filtered = false;
			}
		}
		return filtered;
	}
	
	/**
	 * Audit設定の読み込み形式に従って監査ログの情報(AuditBean)からチェックサムを計算して返します。
	 * @param config Audit設定
	 * @param audit チェックサムを取得する対象
	 * @return チェックサム
	 */
	private String calculateDigest(AuditConfig config, AuditBean audit) {
		
		if (config == null) {
			return null;
		}
		
		String format = config.getDigest();
		String digest;
		
		// For "md5" the hashed input is the "when" string reversed character by character, then
		// '-', then "who"; for example when "ab12" and who "u1" give "21ba-u1". "when" must be
		// non-null here, which fillupAuditBean arranges by filling it from the start time before
		// calling this.
		if ("md5".equals(format)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < audit.getWhen().length(); i++) {
				sb.append(audit.getWhen().charAt(audit.getWhen().length() - i - 1));
			}
			sb.append('-').append(audit.getWho());
			digest = MD5Crypt.crypt(sb.toString());
			for (int i = 0; i < sb.length(); i++) {
				sb.setCharAt(i, ' ');
			}
		} else if ("checksum".equals(format)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < audit.getWhen().length(); i++) {
				sb.append(audit.getWhen().charAt(audit.getWhen().length() - i - 1));
			}
			sb.append('-').append(audit.getWho());

			CRC32 crc = new CRC32();
			try {
				crc.update(sb.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				crc.update(sb.toString().getBytes());
			}
			digest = String.valueOf(crc.getValue());
			for (int i = 0; i < sb.length(); i++) {
				sb.setCharAt(i, ' ');
			}
		} else if ("none".equals(format)) {
			digest = "none";
		} else {
			digest = null;
		}
		return digest;
	}
	

	
	private void putMdc(String name, Object value){
		MDC.put(name, (value !=null ? value : "-"));
	}
	private void removeMdc(String name){
		// Null names are skipped because optional field names come from config text and MDC.remove
		// is not given null.
		if(name != null){
			MDC.remove(name);
		}
	}
}
