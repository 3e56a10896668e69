/*
 * Builds a download of one event handler's XML from an activity definition. download takes the
 * activity id and a handler index from an ActivityDefinitionForm. It builds a file name from the
 * process title, activity title and handler name, writes the handler's XML as UTF-8 to a session
 * temporary file, and puts a TargetFile on the request for the "download" forward. The handler
 * name and its XML are read at the same index of two separate lists.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 处理Event Handler的下载。
 *
 */
public class EventHandlerDownloadAction{

    /**
     * The facade supplies both the process and the activity definitions. Any failure, including
     * the file write, propagates to the caller.
     */
    ActionForward download(Log log, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, WfProcessDefinitionFacade facade) throws Exception{
        ActivityDefinitionForm adForm = (ActivityDefinitionForm) form;

        Session session = SessionValidator.getSession(request);
        // 文件名目。
        String downloadXmlName = checkReservedCharacterInString(getDownloadXmlName(facade, adForm, request));

        // 取得XML画面的内容。
        String downloadXmlContent = getDownloadXmlContent(facade, adForm, request);

        //把XML内容输出到临时文件。
        File file = session.getTemporaryFile(downloadXmlName);
        // Writes in UTF-8 and replaces any earlier file of the same name in this session.
        FileUtils.writeStringToFile(file, downloadXmlContent, "UTF-8");

        // 设置属性的TargetFile。
        TargetFile f = new TargetFile();
        f.setOriginalFilename(downloadXmlName);
        // The repository id is the temporary file's absolute path, and isOctetStream marks the
        // response as a binary download.
        f.setRepositoryFileId(file.getAbsolutePath());
        request.setAttribute("targetFile", f);
        request.setAttribute("isOctetStream", Boolean.TRUE);
        log.info("downLoad EventHandler [" + downloadXmlName + "].");
        return mapping.findForward("download");
    }

    /**
     * 文件名目。
     * @param facade
     * @param adForm
     * @param request
     * @return
     */
    protected String getDownloadXmlName(final WfProcessDefinitionFacade facade, ActivityDefinitionForm adForm, HttpServletRequest request){
        WfProcessDefinition processDef = facade.getProcessDefinition();
        WfActivityDefinition<?> activityDef = facade.getActivity(Long.valueOf(adForm.getActivityId()));
        WfIndividualActivity activity = activityDef.getIndividualActivity();

        String processName = processDef.getTitle();
        String activityName = activityDef.getTitle();

        //取得Event Handler的名称。
        int index = Integer.parseInt(adForm.getOptionParam());
        // A non-numeric option parameter throws NumberFormatException, and an index outside the
        // list throws IndexOutOfBoundsException.
        String handlerName = activity.getEventHandlerNames().get(index);

        // Example: process "Expense", activity "Approve" and handler "onStart" give
        // "Expense_Approve_onStart.xml" before reserved characters are replaced.
        String filename = processName + "_" + activityName + "_" + handlerName;

        filename += ".xml";

        return filename;
    }

    protected String getDownloadXmlContent(final WfProcessDefinitionFacade facade, ActivityDefinitionForm adForm, HttpServletRequest request){
        WfActivityDefinition<?> activityDef = facade.getActivity(Long.valueOf(adForm.getActivityId()));
        WfIndividualActivity activity = activityDef.getIndividualActivity();

        int index = Integer.parseInt(adForm.getOptionParam());
        WfEventHandler eventHandler = activity.getEventHandlers().get(index);
        String xmlContent = eventHandler.getXml();
        return xmlContent;
    }


    /**
     * Path separators and the wildcard, colon, pipe, quote and angle bracket characters that file
     * names cannot hold.
     */
    private static CharSequence[] reservedCharacters = new CharSequence[] { "/","\\","?","*",":","|","\"","<",">" };
    /**
     * 把文件名目中含有的保留字转换为下划线。
     * @param string
     * @return
     */
    private static String  checkReservedCharacterInString(String string){
        // String.replace swaps every occurrence, so "A/B:C.xml" becomes "A_B_C.xml". The dot and
        // other characters are kept.
        for(CharSequence s : reservedCharacters){
            if(string.contains(s)){
                string = string.replace(s, "_");
            }
        }
        return string;
    }
}
