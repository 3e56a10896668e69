/*
 * A concrete, serializable export definition that turns its viewer id list into account beans or a
 * JSON array, and its stored fields into a JSON object. Viewer ids are resolved one by one through
 * the application's account manager. An id whose lookup fails is dropped without notice, so the
 * resulting lists can be shorter than the id list.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docexport.AbstractDocExportAccount;
import jp.co.fenritia.hibiki.smartdb.docexport.AbstractDocExportDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class DocExportDefinition extends AbstractDocExportDefinition implements Serializable {
	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 1L;


	public DocExportDefinition() {
	}

	/**
	 * Resolves each viewer id to a DocExportAccount and serializes the list with json-lib. A null
	 * or empty viewer list gives an empty array string.
	 */
	@Override
	public String getViewerJson() {

		List<DocExportAccount> list = Lists.newArrayList();
		if (getViewer() != null) {
			for (int mid : getViewer()) {
				// A failing lookup, or a null account that makes the constructor throw, skips only
				// that id. For example, ids [3, 99] where 99 fails give a one-element array.
				try {
					Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
					list.add(new DocExportAccount(account));
				} catch (Exception e) {
				}
			}
		}
		return JSONArray.fromObject(list).toString();
	}

	/**
	 * Uses the same resolution as getViewerJson but returns the beans themselves, in viewer-list
	 * order.
	 */
	@Override
	public List<AbstractDocExportAccount> getViewerAccount() {

		List<AbstractDocExportAccount> list = Lists.newArrayList();
		if (getViewer() != null) {
			for (int mid : getViewer()) {
				try {
					Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
					list.add(new DocExportAccount(account));
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		 // Dates pass through DateUtil.serializeDate, and viewer is flattened to a comma-joined
		 // string, so [3, 7] becomes "3,7". StringUtils.join returns null for a null list. The
		 // Excel password is written as stored.
		 jsonObj.put("id", getId())
         .put("exportButtonName", getExportButtonName())
         .put("exportFileName", getExportFileName())
         .put("extension", getExtension())
         .put("fileEdited", isFileEdited())
         .put("regAccountId", getRegAccountId())
         .put("regDate", DateUtil.serializeDate(getRegDate()))
         .put("updAccountId", getUpdAccountId())
         .put("updDate", DateUtil.serializeDate(getUpdDate()))
         .put("available", isAvailable())
         .put("templateFilename", getTemplateFilename())
         .put("excelPassWord", getExcelPassWord())
         .put("description", getDescription())
         .put("viewer", StringUtils.join(getViewer() , ","))
         .put("restrictDownLoad", getRestrictDownLoad())
         .put("showPassWord", isShowPassWord())
         .put("customExportFilename", isCustomExportFilename());

		return jsonObj;
	}

}
