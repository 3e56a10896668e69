/*
 * Copies images uploaded during editing into permanent storage and rewrites the img src attributes
 * in rich text HTML that point at a local-file download action. processHtml walks the data's HTML
 * with a FlyingImageNodeVisitor, which calls handleImgTag for each img tag. outputHtml returns
 * that visitor's rebuilt HTML, so processHtml must run first. makeImageUrlAbsolute is a separate
 * pass that prefixes relative local-file URLs with a context path.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.richtext.RichTextData;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.htmlparser.Attribute;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

/**
 * RTE内フライング画像処理クラス
 * 
 *
 */
public class FlyingImageHandler {

	/**
	 * データ
	 */
	private RichTextData data;
	/**
	 * SmartDatabase
	 */
	private SmartDatabase db;
	/**
	 * 画像ノードビジター
	 */
	private FlyingImageNodeVisitor visitor ;

	/**
	 * コンストラクタ
	 * @param data データ
	 */
	public FlyingImageHandler( RichTextData data ) {
		this.data = data;
	}
	
	/**
	 * コンストラクタ
	 * @param data データ
	 * @param db SmartDatabase
	 */
	public FlyingImageHandler( RichTextData data, SmartDatabase db ) {
		this.data = data;
		this.db = db;
	}

	/**
	 * 画像Tagの処理
	 * @param tag Tag
	 * @param handled 処理済みのマップ
	 * @return 処理したかどうか
	 */
	public boolean handleImgTag(Tag tag, Map<String,String> handled) {
		// A src containing BRDDocumentLocalFile.do also contains DocumentLocalFile.do, so the
		// first call can pass its substring test and still fail the action prefix test. The second
		// call then retries with the BRD action name.
		if ( handleImgTag( tag, handled, "DocumentLocalFile.do" ) ) {
			return true;
		} else if ( handleImgTag( tag, handled, "BRDDocumentLocalFile.do" ) ) {
			return true;
		}
		
		return false;
	}

	/**
	 * 画像Tagの処理
	 * @param tag Tag
	 * @param handled 処理済みのマップ
	 * @param localFileURL URL
	 * @return 処理したかどうか
	 */
	private boolean handleImgTag(Tag tag, Map<String,String> handled, String localFileURL ) {
		Attribute srcAttr = tag.getAttributeEx( "src" );
		String url = srcAttr == null ? null : srcAttr.getValue();

		// ローカルファイル参照
		if (StringUtils.contains(url, localFileURL)) {
			// URLを解析
			SimpleURIParser parser = new SimpleURIParser();
			String contextUrl = Application.getHibikiApplication()
					.getConfigurations().getSystemConfig().getContextUrl();
			// The base URL is the request URL up to and including its last slash, so a request
			// ending in /app/Foo.do gives a base ending in /app/. Without a request context, only
			// the configured context URL is set on the parser.
			HttpServletRequest request = SessionValidator.getRequestContext();
			if (request != null) {
				StringBuffer requestUrl = request.getRequestURL();
				String baseUrl = requestUrl.substring(0, requestUrl
						.lastIndexOf("/") + 1);
				parser.setBaseUrl(baseUrl);
			}
			parser.setContextUrl(contextUrl);
			parser.parse(url, true);

			if (parser.getAction() != null
					&& parser.getAction().startsWith(localFileURL)) {
				LocalFileBean sessionBean = null;
				String name = parser.get( "name" );
				// Download names starting with sdbLocal are handled as database-store files and
				// all others as document files. If the bean cannot parse the name, nothing is
				// rewritten.
				if ( name != null && name.startsWith( "sdbLocal" ) ) {
					sessionBean = new SmartDBLocalFileBean();
				} else {
					sessionBean = new DocumentLocalFileBean();
				}
				if (sessionBean.parseDownloadName(parser.get("name"))) {
					// セッションストア
					if (sessionBean.getSerial() > 0) {
						sessionBean.setDataDirectory();
					} else {
						sessionBean.setBaseDirectory(SessionValidator
								.getRequestSession().getTemporaryDirname());
					}
					String srcName = sessionBean.composeDownloadName();
					// The map key is the source download name and its value is the rewritten URI,
					// so a second img with the same source reuses that URI instead of saving the
					// file again.
					if (handled.containsKey(srcName)) {
						// 既に処理済み
						srcAttr.setValue(handled.get(srcName));
					} else {
						// 別途保存が必要
						LocalFileBean repositoryBean = null;
						// Database storage needs both a database and the SmartdbUtil setting. The
						// binder id comes from casting db to SmartDatabaseImpl, so db must be that
						// implementation.
						if (db != null
								&& SmartdbUtil.isUseSmartDBLocalFileStore(db)) {
							// データベースストア
							SmartDBLocalFileBean sdbRepositoryBean = new SmartDBLocalFileBean(
									db);
							sdbRepositoryBean.setDbId(data.getDatabaseId());
							sdbRepositoryBean
									.setBinderId(((SmartDatabaseImpl) db)
											.getBinder().getId());
							sdbRepositoryBean.setRecordId(data.getRecordId());
							sdbRepositoryBean.setItemId(data.getItemId());

							repositoryBean = sdbRepositoryBean;
						} else {
							// ファイルストア
							repositoryBean = new DocumentLocalFileBean();
							repositoryBean.setDbId(data.getDatabaseId());
							repositoryBean.setRecordId(data.getRecordId());
							repositoryBean.setItemId(data.getItemId());
							repositoryBean.setSerial(1);
							repositoryBean.setDataDirectory();
						}

						// The name parameter, the src attribute and the handled map are updated
						// only after a successful save. On failure the tag keeps its old src and
						// false is returned.
						if (sessionBean.saveFileToRepository(repositoryBean)) {
							parser.put("name", repositoryBean
									.composeDownloadName());
							String newUri = parser.compose(false);
							srcAttr.setValue(newUri);
							handled.put(srcName, newUri);

							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * HTML解析
	 * @return 処理したかどうか
	 * @throws ParserException パースエラー
	 */
	public boolean processHtml() throws ParserException {
		visitor = new FlyingImageNodeVisitor(this);
		Parser htmlParser = new Parser(
				new Lexer(data.getValue()));
		htmlParser.visitAllNodesWith(visitor);
		return visitor.isModified();		
	}
	
	/**
	 * 画像URLを絶対パスに変換
	 * @param contextPath コンテキストパス
	 * @return HTML
	 */
	public String makeImageUrlAbsolute(final String contextPath) throws ParserException {
		// Only srcs that start with a local-file action name are changed. For contextPath /app,
		// DocumentLocalFile.do?name=x becomes /app/DocumentLocalFile.do?name=x, while URLs that
		// start with / or a scheme are left alone.
		String html = data.getValue();
		if (! html.contains("DocumentLocalFile.do") && ! html.contains("BRDDocumentLocalFile.do")) {
			return html;	// optimization
		}
		Parser htmlParser = new Parser(new Lexer(html));
		// The anonymous handler overrides the public handleImgTag, so the null data passed to its
		// constructor is never read.
		FlyingImageNodeVisitor v = new FlyingImageNodeVisitor(new FlyingImageHandler(null) {
			@Override
			public boolean handleImgTag(Tag tag, Map<String, String> handled) {
				Attribute srcAttr = tag.getAttributeEx("src");
				String url = srcAttr == null ? null : srcAttr.getValue();
				if (url != null && (url.startsWith("DocumentLocalFile.do") || url.startsWith("BRDDocumentLocalFile.do"))) {
					srcAttr.setValue(contextPath + "/" + url);
					return true;
				}
				return false;
			}
		});
		htmlParser.visitAllNodesWith(v);
		if (v.isModified()) {
			return v.toString();
		}
		return html;
	}
	
	/**
	 * HTMLの出力
	 * @return HTML
	 */	
	public String outputHtml() {
		return visitor.toString();
	}
	

}
