/*
 * Turns index events for IMP apps into LuxorRequest field sets for a full-text index.
 * getLuxorRequests reads the app id from the first index argument. Depending on the option, it
 * either loads the app and builds one insert or update request, or builds one delete request.
 * getUpdateRequest flattens names, link labels, comments, the description and the manual text into
 * one content field, and adds owner and allow ids; the manual's HTML is turned into text by
 * getTextFromHtml and extractStringFromHtml. The two batchDelete methods build delete requests
 * without loading apps: either one request per id or a single range request over app_id.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.UpdateField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.smartcab.helper.StringBeanWithFilter;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

public class IMPRequestCreator extends LuxorRequestCreator {

	private static Log log = LogFactory.getLog(RichTextData.class);
	

	
	@Override
	public String getIndexType() {
		return "imp";
	}


	@Override
	public List<LuxorRequest> getLuxorRequests(
		DatabaseSession session,
		IndexParameter param) throws Exception {

		List<LuxorRequest> list 
			= new ArrayList<LuxorRequest>();

		// The id comes from the first index argument; a non-numeric value makes Integer.valueOf
		// throw NumberFormatException out of this method.
		int id = Integer.valueOf(param.getIndexArgs()[0]);
		Option option = param.getIndexOption();

		if (option.equals(Option.INSERT) || option.equals(Option.UPDATE)) {
			App app = IMP.getInstance().getAppManager().load(id);
			// When the app can no longer be loaded, the method returns null rather than an empty
			// list. An option other than INSERT, UPDATE or DELETE yields an empty list.
			if (app == null) {
				return null;
			} else {
				list.add(getUpdateRequest(id, app, option));
			}
		} else {
			if (option.equals(Option.DELETE)) {
				list.add(getDeleteRequest(id));
			}
		}

		return list;
	}

	private LuxorRequest getUpdateRequest(int key, App app, Option option) {
		LuxorRequest req = new LuxorRequest();
		if (option.equals(Option.UPDATE)) {
			req.addField(UpdateField.function, "update");
		} else {
			if (option.equals(Option.INSERT)) {
				req.addField(UpdateField.function, "insert");
			}
		}
		req.addField(UpdateField.component, "imp");
		req.addField(UpdateField.id, key);

		req.addField(UpdateField.title, app.getName());

		// Every piece is followed by a space, so content always ends with one; by Java string
		// concatenation, a null name, phonetic name or description is appended as the text "null".
		StringBuilder content = new StringBuilder();
		content.append(app.getName() + " ");
		content.append(app.getPhoneticName() + " ");
		for (HyperLink hyperLink : app.getLinkList()) {
			content.append(hyperLink.getLabel() + " ");
		}
		for (Comment comment : app.getComments()) {
			content.append(comment.getTitle() + " ");
			content.append(comment.getContent() + " ");
		}
		content.append(app.getDescription() + " ");
		content.append(getTextFromHtml(app.getManual()) + " ");
		req.addField(UpdateField.content, content.toString());

		req.addField(UpdateField.regDate, app.getRegDate());

		req.addField(UpdateField.updDate, app.getLastMtime());

		req.addField(UpdateField.regAccount, app.getRegAccountId());

		req.addField(UpdateField.updAccount, app.getLastMaccountId());

		// addField is called once per admin id and once per user id, so the owner and allow fields
		// can repeat many times in one request.
		for (int id: (List<Integer>) (List) app.getAdminList().getIdList()) {
			req.addField(UpdateField.owner, id);
		}

		req.addField(UpdateField.isPublic, false);

		for (int userId : (List<Integer>) (List) app.getUserList().getIdList()) {
			req.addField(UpdateField.allow, userId);
		}

		// Extra fields named by plain strings rather than UpdateField; app_id is the field the
		// range query in batchDelete(long, long) searches.
		req.addField("app_id", app.getId());
		req.addField("gid", app.getOwnerId());
		req.addField("category", app.getCategoryId());

		return req;
	}



	private LuxorRequest getDeleteRequest(long key) {
		
		LuxorRequest req = new LuxorRequest();
		req.addField(UpdateField.function, "delete");
		req.addField(UpdateField.component, "imp");
		req.addField(UpdateField.id, key);

		return req;
	}


	private String getTextFromHtml(String value) {

		// A null manual contributes an empty string instead of reaching the parser.
		if (value == null) {
			return "";
		}
		return extractStringFromHtml(value);
	}


	/**
	 * Walks every HTML node with a StringBeanWithFilter that has links and collapse enabled, then
	 * unescapes HTML entities in the collected text; defaultString turns a null result into "". If
	 * parsing throws ParserException, the error is logged and the raw source, tags included, is
	 * returned instead.
	 */
	private String extractStringFromHtml(String src) {

		try {

			StringBeanWithFilter sb = new StringBeanWithFilter();

			sb.setLinks(true);
			sb.setCollapse(true);
			sb.setFilterPattern("^<\\?.*\\/>$");

			Parser htmlParser = new Parser(new Lexer(src));

			htmlParser.visitAllNodesWith(sb);

			String text = StringEscapeUtils.unescapeHtml(sb.getStrings());

			return StringUtils.defaultString(text);

		} catch (ParserException e) {
			log.error(e.getMessage(), e);
			return src;
		}
	}

	/**
	 * One delete request per id, in list order; an empty list gives an empty result.
	 */
	public List<LuxorRequest> batchDelete(List<Long> impIds) {

		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();

		for (Long impId : impIds) {

			resultList.add(getDeleteRequest(impId));
		}

		return resultList;
	}

	/**
	 * The bounds are swapped when given in descending order, so batchDelete(50, 10) and
	 * batchDelete(10, 50) both yield the query "app_id:[10 TO 50] " in one batch:delete request.
	 */
	public List<LuxorRequest> batchDelete(long fromImpId, long toImpId) {

		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();

		long startId = 0L;
		long endId = 0L;
		if (fromImpId < toImpId) {
			startId = fromImpId;
			endId = toImpId;
		} else {
			startId = toImpId;
			endId = fromImpId;
		}

		LuxorRequest req = new LuxorRequest();
		req.addField(UpdateField.function, "batch:delete");
		req.addField(UpdateField.component, "imp");

		// range query over app_id
		StringBuffer q = new StringBuffer();
		q.append("app_id:[");
		q.append(startId);
		q.append(" TO ");
		q.append(endId);
		q.append("] ");

		req.addField(UpdateField.batchData, getBatchDelete(q.toString()));
		resultList.add(req);

		return resultList;
	}

}
