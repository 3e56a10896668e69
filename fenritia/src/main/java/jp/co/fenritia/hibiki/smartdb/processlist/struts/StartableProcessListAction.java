/*
 * Builds the page that lists the processes a user can start, shown either as a full page or as a
 * portlet. The single action loads the category tree and reads flags from the system defaults. It
 * then picks the list columns: it takes the comma-separated displayItems parameter or, when that
 * is blank, a fixed portlet default or a configured value. Keys not in ITEMS are dropped, and the
 * built-in defaults are used if none remain. Every result reaches the view as a request attribute,
 * and isPortlet picks the forward name.
 */
package jp.co.fenritia.hibiki.smartdb.processlist.struts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.processlist.ProcessListUtil;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 開始可能プロセス一覧
 */
public class StartableProcessListAction extends HibikiDispatchAction {

    /**
     * Compared case-insensitively with the isPortlet parameter, so "TRUE" also selects portlet
     * mode; an absent or different value means the full page.
     */
    private static final String IS_PORTLET = "true";
    /**
     * 開始可能プロセス一覧項目キーリスト
     */
	public static final String[] ITEMS = {
		"prc_start",
		"doc_list",
		"prc_title",
		"memo",
		"favorite",
		"update_date"
	};
    
    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.action.HibikiDispatchAction#defaultFunctionName()
     */
    @Override
    public String defaultFunctionName() {
        return "startable";
    }
    
    /**
     * 一覧表示
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward startable(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

    	ProcessCategory root = ProcessCategoryManager.loadTree(null);

    	// The same flag is used twice: to choose the default columns and to choose the forward at
    	// the end.
    	boolean isPortlet = IS_PORTLET.equalsIgnoreCase(request.getParameter("isPortlet"));

        boolean processCanViewDefinition = Application.getHibikiApplication()
            .getSystemDefault().getBoolean("hibiki.process.startable.can-view-definition",false);
    	request.setAttribute("rootCategory", root);
        request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());
        request.setAttribute("isPortlet", isPortlet);
        request.setAttribute("canViewDefinition", processCanViewDefinition);
        request.setAttribute("ITEM_NAME_MAP_STARTABLE", ProcessListUtil.ITEM_NAME_MAP_STARTABLE);

        // Stays true only when displayItems came from the request; it decides which of the two
        // warnings names the source of rejected keys.
        boolean isPortletUrlSetted = true;
		String displayItems = request.getParameter("displayItems"); 

        // 画面から指定項目がない場合、既定値または設定ファイルから取得
        if(StringUtils.isBlank(displayItems)) {
        	isPortletUrlSetted = false;
        	if(isPortlet)
        		displayItems = "prc_start,doc_list,prc_title";
        	else
                displayItems = Application.getHibikiApplication()
                    .getSystemDefault().getString("hibiki.process.new-ui-setting.list-view.startable", "prc_start,doc_list,prc_title,memo,favorite");
        }
        	
    	List<String> canNotDisplayItems = new ArrayList<String>();
		// Spaces are stripped before splitting so that "prc_start, memo" yields "memo" rather than
		// " memo", which would fail the ITEMS check; other whitespace such as tabs is kept.
		displayItems = displayItems.replace(" ", "");
    	String[] items = displayItems.split(",");
    	String[] canDisplayItems = items;

		if(!StringUtils.isBlank(displayItems)) {
	    	for(int i=0; i<items.length; i++) {
				if(!Arrays.asList(ITEMS).contains(items[i])) {
					// removeElement drops only the first match, but the loop meets each
					// occurrence, so "prc_start,foo,foo" ends as [prc_start] with foo recorded
					// twice; duplicate valid keys are kept.
					canDisplayItems = (String[])ArrayUtils.removeElement(canDisplayItems, items[i]);
					canNotDisplayItems.add(items[i]);
				}
			}
		}

		// Reached when every key was rejected, e.g. "foo,bar"; the fallback lists match the
		// defaults chosen above.
		if(canDisplayItems.length == 0) {
    		if(isPortlet)
    			canDisplayItems = "prc_start,doc_list,prc_title".split(",");
    		else
        		canDisplayItems = "prc_start,doc_list,prc_title,memo,favorite".split(",");
    	}

    	if(canDisplayItems.length > 0)
    		request.setAttribute("items", StringUtils.join(canDisplayItems, ","));
			
		// Rejected keys never fail the request; they are only logged, with the message naming the
		// portlet URL or the configuration as their source.
		if(canNotDisplayItems.size() > 0) {
			if(isPortletUrlSetted)
				log.warn("Illegal param 'displayItems':" + canNotDisplayItems.toString() + " exist in the portlet url");
			else
				log.warn("Illegal value of startable " + canNotDisplayItems.toString() + " exist in the default.xml");
		}

        // 時間表示関連の追加処理
        request.setAttribute("userTimezone", DateUtil.getCustomTimeZoneId(SessionValidator.getRequestTimeZone()));
        request.setAttribute("isDisplaySeconds",
            Application.getHibikiApplication().getSystemDefault()
                .getBoolean("hibiki.brd.workflow.date.displaySeconds",false));

        // iSS連携
        if (InsuiteSSO.isInsuiteSSO()) {
            SessionValidator.startLiaison(request);
            String location = RedirectToRefrector.getRedirectURL(request);
            request.setAttribute("redirectIseLogin", location);
        }

    	// Portlet and full-page views use separate forwards but receive the same attributes.
    	if(isPortlet)
    		return mapping.findForward("startablePortlet");
    	else
    		return mapping.findForward("startable");

    }

}
