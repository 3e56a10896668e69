/*
 * Sends HTTP requests to the Luxor full-text index server configured in LuxorConfig. update and
 * search build a Basic Authorization header from the server's credentials and go through call,
 * which posts the request's form parameters to the context URL plus an action name. search parses
 * the response body as a JSON array. ping sends a GET to the About action and reports reachability
 * as a boolean instead of throwing. The enums supply the wire names of update fields, search
 * fields and components.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

import net.sf.json.JSONArray;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Luxorに接続するクライアントクラスです。
 */
public class LuxorClient {

	private static Log log = LogFactory.getLog(LuxorService.class);

	// ---- Luxorのアクションタイプ ----//
	public static final String ACTION_UPDATE = "update_luxor";
	/**
	 * Like the other action names, this is appended to the context URL with no separator, so the
	 * context URL must already end with one.
	 */
	public static final String ACTION_SELECT = "select";

	public static final String ACTION_ABOUT = "About";

	// ---- Basic認証対応 ----//
	public static final String AUTHORIZATION = "Authorization";
	public static final String BASIC_AUTH_TYPE = "Basic";

	  /**
	   * Pairs an authentication type with its value. For the Basic type, the value must be the
	   * finished Authorization header string, because addAuthInfo casts it to String and sends it
	   * unchanged.
	   */
	  public static class AuthInfo {
	        /**
	         * 認証機能のタイプ
	         */
	        private String type;

	        /**
	         * 認証情報
	         */
	        private Object info;

	        /**
	         * ctor
	         * @param type 認証機能のタイプ
	         * @param info 認証情報
	         */
	        public AuthInfo(String type, Object info) {
	            this.type = type;
	            this.info = info;
	        }

	        /**
	         * @return 認証機能のタイプ
	         */
	        public String getType() {
	            return type;
	        }

	        /**
	         * @param type 認証機能のタイプ
	         */
	        public void setType(String type) {
	            this.type = type;
	        }

	        /**
	         * @return 認証情報
	         */
	        public Object getInfo() {
	            return info;
	        }

	        /**
	         * @param info 認証情報
	         */
	        public void setInfo(Object info) {
	            this.info = info;
	        }
	    }

	public static enum UpdateField {

		// control fields
		function("function"),
		component("component"),
		id("id"),
		historyId("history-id"),
		q("q"),
		newId("new-id"),
		title("title"),
		content("content"),
		regDate("reg_date"),
		updDate("upd_date"),
		regAccount("reg_account"),
		updAccount("upd_account"),
		attach("attach"),
		owner("owner"),
		// biz fields
		isPublic("public"),
		allow("allow"),
		deny("deny"),
		type("type"),
		download("download"),
		batchData("batch_data")

		;

		public final String value;

		private UpdateField(String value) {
			this.value = value;
		}

		/**
		 * toString yields the wire name, so a constant can stand in directly wherever a parameter
		 * name is built by string concatenation.
		 */
		public String toString(){
			return this.value;
		}
	}


	public static enum SearchField {

		loginId("login_id"),
		application("application"),
		component("component"),
		q("q"),
		start("start"),
		rows("rows"),
		// component specified fields
		role("role"),
		admin("admin"),
		shurink("shurink"),
		hlFragsize("hl.fragsize"),
		cache("cache"),
		tz("tz"),
		format("format"),
		mc("mc"),
		callbackParam("callback_param"),
		searchForIds("search_for_ids"),

		sort("sort"),

		keyword("keyword"),
		componentQuery("component_q"),
		componentAdmin("component_admin"),

		authCheck("authcheck")

		;

		public final String value;

		private SearchField(String value) {
			this.value = value;
		}

		public String toString(){
			return this.value;
		}
	}

	public static enum Component {
		binder("binder"),
		document("document"),
		document_item("document_item"),
		imp("imp"),
		process("process");

		public final String value;

		private Component(String value) {
			this.value = value;
		}

		public String toString(){
			return this.value;
		}

		/**
		 * Runs a linear search over all constants and returns null for an unknown or null value
		 * rather than throwing.
		 */
		public static Component toComponent(String value){

			for(Component obj : values()){
				if (obj.value.equals(value)){
					return obj;
				}
			}
			return null;
		}

		public static boolean contains(String value){

			for(Component obj : values()){
				if (obj.value.equals(value)){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Luxorのインデックスを更新します。
	 *
	 * @param luxorRequest 更新リクエスト
	 * @throws Exception 例外
	 */
	public static void update(LuxorRequest luxorRequest) throws Exception {
		// A null request is silently ignored and nothing is sent.
		if(luxorRequest == null) {
			return;
		}
		String url = LuxorConfig.getInstance().getLuxorServer().getContextUrl() + ACTION_UPDATE;
		//必ず型はBASIC
		LuxorConfig.Server updateServer = LuxorConfig.getInstance().getLuxorServer();
		String basicAuthInfo = getBasicAuthInfo(updateServer);
		call(url, luxorRequest.getParams(), new AuthInfo(BASIC_AUTH_TYPE, basicAuthInfo));
	}

	/**
	 * Luxorで検索を行います。
	 *
	 * @param luxorRequest 検索リクエスト
	 * @return JSON配列
	 * @throws Exception 例外
	 */
	public static JSONArray search(LuxorRequest luxorRequest) throws Exception {
		String url = LuxorConfig.getInstance().getLuxorServer().getContextUrl() + ACTION_SELECT;
		//必ず型はBASIC
		LuxorConfig.Server searchServer = LuxorConfig.getInstance().getLuxorServer();
		String basicAuthInfo = getBasicAuthInfo(searchServer);
		String result = call(url, luxorRequest.getParams(), new AuthInfo(BASIC_AUTH_TYPE, basicAuthInfo));
		// call has already thrown for any status other than 200, so only a 200 body reaches the
		// parser.
		return new JSONArray(result);
	}

	public static String call(String url, List<NameValuePair> body) throws Exception {
		// Sends no Authorization header.
		return call(url, body, null);
	}

	/**
	 * HTTPアクセスします。
	 *
	 * @param url Luxorコンテキストのルートを指すURL
	 * @param body リクエストパラメータのリスト
	 * @param authInfo 認証情報
	 * @return 実行結果
	 * @throws Exception 例外
	 */
	public static String call(String url, List<NameValuePair> body, AuthInfo authInfo) throws Exception {

		// A new client is created and closed on every call, so no connections are pooled between
		// calls.
		CloseableHttpClient httpClient = HttpClients.createDefault();

		HttpPost post = new HttpPost(url);

		String result = null;

		// An empty or null parameter list is only logged. The POST still goes out, with no body
		// and no Connection: close header.
		if(body != null && !body.isEmpty()) {
			post.setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
			post.setHeader("Connection", "close");
		}else {
			log.error("Failed to get request parameter(s).");
		}

		//postにauth情報を加える
		addAuthInfo(post, authInfo);

		CloseableHttpResponse response;
		// If execute itself throws, there is no response to close, so only the client is closed
		// here before rethrowing.
		try {
			response = httpClient.execute(post);
		} catch (Exception e) {
			IOUtils.closeQuietly(httpClient);
			throw e;
		}
		
		try {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity httpEntity = response.getEntity();
			// The body is read in full before the status is checked, so it is consumed even for
			// error statuses.
			result = EntityUtils.toString(httpEntity);

			// A 503 becomes a LuxorException with code 100 and is logged only at info level. Any
			// other non-200 status becomes an HttpException, which is logged below with the status
			// line and the parameters.
			if(status != HttpStatus.SC_OK) {
				// error from Luxor, for example
				if(status == 503) {
					// Avoid Excess Concurrent Access

					String message = "too many full text search at the same time, ignored.";
					log.info(message);

					throw new LuxorException(message, 100);

				} else {
					throw new HttpException();
				}
			}
		} catch (ConnectException e) {
			post.abort();
			String msg = String.format("Can't connection to luxor server.  URL: %s. Parameters: %s.", url, getReqeustParameterString(body));
			log.error(msg, e);
			throw e;
		} catch (org.apache.http.HttpException e) {
			post.abort();
			String msg = String.format("Status line: %s on request URL: %s,  Parameters: %s, discard search result.", response.getStatusLine(), url, getReqeustParameterString(body));
			log.error(msg, e);
			throw e;
		}catch (Exception e) {
			// Any other failure aborts the request and is rethrown without further logging here.
			post.abort();
			throw e;
		} finally {
			// Runs on success and on every error path, so both the response and the per-call
			// client are always closed.
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpClient);
		}
		return result;
	}

	public static boolean ping(LuxorConfig.Server server) {
		// 認証情報取得
		String basicAuthInfo = getBasicAuthInfo(server);
		AuthInfo authInfo = new AuthInfo(BASIC_AUTH_TYPE, basicAuthInfo);

		return ping(server.getContextUrl(), authInfo);
	}

	public static boolean ping(String contextUrl, String basicAuthUserName, String basicAuthPassword) {
		// 認証情報取得
		String basicAuthInfo = getBasicAuthInfo(basicAuthUserName, basicAuthPassword);
		AuthInfo authInfo = new AuthInfo(BASIC_AUTH_TYPE, basicAuthInfo);

		return ping(contextUrl, authInfo);
	}

	/**
	 * luxorの起動確認を行います。
	 *
	 * @param 	contextUrl	luxor接続先URL
	 * @param 	authInfo	luxor接続時の認証情報
	 * @return true : 起動確認成功/false : 起動確認失敗
	 */
	public static boolean ping(String contextUrl, AuthInfo authInfo) {

		// An empty or null URL fails here without any network access.
		if (StringUtils.isEmpty(contextUrl)){
			log.error("Luxor contextUrl is not empty. Please check \"default.xml\".");
			return false;
		}

		String pingURL = contextUrl + ACTION_ABOUT;	// pingコマンドを発行

		CloseableHttpClient httpClient = HttpClients.createDefault();

		HttpGet get = new HttpGet(pingURL);
		get.setHeader("Connection", "close");

		addAuthInfo(get, authInfo);

		// Starts true and is cleared by each catch branch, so the result is true only when the
		// server answered 200.
		boolean isExec = true;
		CloseableHttpResponse response = null;
		try{
	        response = httpClient.execute(get);
	        int status = response.getStatusLine().getStatusCode();
	        if(status != HttpStatus.SC_OK) {
	        	// error from Luxor, for example
	            throw new HttpException();
	        }

		} catch (ConnectException e){
			get.abort();
			String msg = String.format("Can't connection to luxor server.  URL: [%s].", pingURL);
			log.error(msg, e);
			isExec = false;
		} catch (org.apache.http.HttpException e) {
			get.abort();
			// response is non-null here, because the HttpException is thrown only after a response
			// was received.
			String msg = String.format("Status line: %s on request URL: [%s], discard search result.", response.getStatusLine(), pingURL);
			log.error(msg, e);
			isExec = false;
		} catch (IOException e) {
			get.abort();
			String msg = String.format("Connected to the luxor server exception occurs luxor server.  URL: [%s].", pingURL);
			log.error(msg, e);
			isExec = false;
		} catch (Exception e) {
			// Catches everything else, so ping never throws and any failure yields false.
			get.abort();
			String msg = String.format("Connected to the luxor server exception occurs luxor server.  URL: [%s].", pingURL);
			log.error(msg, e);
			isExec = false;
		} finally {
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpClient);
		}

		return isExec;
	}

	/**
	 * Formats the pairs as a bracketed list for log messages; for example, pairs (a,1) and (b,2)
	 * give ["a":"1","b":"2"].
	 */
	private static String getReqeustParameterString(List<NameValuePair> list) {
		if(list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder resultBuilder = new StringBuilder();

		//すでにlistにpairとして格納されているのでpairを取り出していく
		resultBuilder.append("[");
		for(int i=0;i<list.size();i++){
			if(i !=0 ){
				resultBuilder.append(",");
			}
			NameValuePair pair = list.get(i);
			resultBuilder.append("\"" + pair.getName()  + "\"");
			resultBuilder.append(":");
			resultBuilder.append("\"" + pair.getValue()  + "\"");
		}
		resultBuilder.append("]");
		return resultBuilder.toString();
	}


	/**
	 * HTTPリクエストに対し、指定の認証タイプと値からAuthorization情報を追加します。
	 *
	 * @param req リクエスト
	 * @param authInfo 追加したいAuthorization情報
	 */
	public static void addAuthInfo(HttpRequestBase req, AuthInfo authInfo) {
		if(authInfo == null) {
			return;
		}
		// Only the Basic type adds a header; any other type is ignored and the request goes out
		// without Authorization.
		if(BASIC_AUTH_TYPE.equals(authInfo.type)) {
			req.setHeader(AUTHORIZATION, (String)authInfo.info);
		}
	}

	/**
	 * Basic認証用の認証情報を取得します。
	 *
	 * @param userName ユーザ名
	 * @param password パスワード
	 * @return Base64でエンコードした認証情報
	 */
	public static String getBasicAuthInfo(String userName, String password) {
		// 認証情報取得
		String userPass = userName + ":" + password;
		// A null user name or password becomes the text "null" through concatenation. The bytes
		// come from the platform default charset, so non-ASCII credentials depend on the JVM's
		// encoding.
		String basicAuthInfo = BASIC_AUTH_TYPE + " " + new String(new Base64().encode(userPass.getBytes()));
		return basicAuthInfo;
	}

	/**
	 * Basic認証用の認証情報を取得します。(luxor接続用)
	 * @param server インデックスサーバのServerインスタンス。読み取り対象。
	 * @return Base64でエンコードした認証情報
	 */
	public static String getBasicAuthInfo(LuxorConfig.Server server) {
		// Delegates to the user-and-password overload with the server's configured credentials;
		// update, search and ping all use this overload.
		return getBasicAuthInfo(server.getAuth().getUsername(), server.getAuth().getPassword());
	}

}
