/*
 * Struts action for binder bulk operations. It lets a custom bulk-operation button rework the OK,
 * NG and no-update result lists and their error messages after commit, and writes them back to the
 * request. It also reports the progress of a running task as XML and pulls the custom_ parameters
 * out of the form's carrier string.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.documentlist.action.AbstractDocumentList;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkDeleteDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkDocExportDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecalculateDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecoverDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkReindexDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkUpdateDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.WorkflowBulkOperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BinderBulkOperationAction extends AbstractDocumentList
{

  public void extensionCheckBulkOperationResult(BulkEditForm actionForm, Account account, HttpServletRequest request) throws Exception
  {
    APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(), actionForm.getBulkOperationButtonId(), account);
    // Only buttons outside these built-in kinds get the after-commit hook. A null button, or any
    // listed kind, leaves the request attributes untouched.
    if (button != null && !(button instanceof BulkUpdateDocumentButton) && !(button instanceof BulkDeleteDocumentButton) && !(button instanceof BulkReindexDocumentButton) && !(button instanceof WorkflowBulkOperationButton)
        && !(button instanceof BulkRecoverDocumentButton) && !(button instanceof BulkRecalculateDocumentButton) && !(button instanceof BulkDocExportDocumentButton))
    {

      // Supply the blank list if corresponding List object does not exist in the request
      List<DataRecord> okList = (request.getAttribute("OKList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("OKList"));
      List<DataRecord> ngList = (request.getAttribute("NGList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("NGList"));
      List<DataRecord> noUpdateList = (request.getAttribute("NoUpdateList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("NoUpdateList"));
      // Each map in NGMapList ties a record id to the error shown for that record, and several
      // maps may be present.
      List<Map<Long, Throwable>> ngMapList = (request.getAttribute("NGMapList") == null ? new ArrayList<Map<Long, Throwable>>() : (List<Map<Long, Throwable>>) request.getAttribute("NGMapList"));

      // Keyed by record id so that the DataRecords can be recovered after the button rearranges
      // the APIDocument lists. An id present in more than one input list maps to the record put
      // last, so no-update entries win.
      Map<Long, DataRecord> dataRecordMap = new HashMap<Long, DataRecord>();

      List<APIDocument> okAPIDocList = new ArrayList<APIDocument>();
      List<APIDocument> ngAPIDocList = new ArrayList<APIDocument>();
      List<APIDocument> noUpdateAPIDocList = new ArrayList<APIDocument>();

      List<String> topMessageList = new ArrayList<String>();

      // Built for the current account's id; all three lists share its document manager.
      SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));

      for (DataRecord record : okList)
      {
        APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
        okAPIDocList.add(apiDoc);
        dataRecordMap.put(record.getRecordId(), record);
      }
      for (DataRecord record : ngList)
      {
        APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
        ngAPIDocList.add(apiDoc);
        dataRecordMap.put(record.getRecordId(), record);
      }
      for (DataRecord record : noUpdateList)
      {
        APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
        noUpdateAPIDocList.add(apiDoc);
        dataRecordMap.put(record.getRecordId(), record);
      }

      Enumeration<String> params = request.getParameterNames();
      Map<String, String> customParams = new HashMap<String, String>();
      // Only request parameters whose names start with custom_ reach the button, and the prefix is
      // kept in the key.
      while (params.hasMoreElements())
      {
        String param = params.nextElement();
        if (param.startsWith("custom_"))
        {
          customParams.put(param, request.getParameter(param));
        }
      }
      // The button may put per-record messages here, keyed by record id; they are merged into the
      // NG error maps below.
      Map<Long, String> messageMap = new HashMap<Long, String>();
      // The button may move, add or drop documents across the three lists and append top-level
      // messages, so the lists are read back afterwards rather than assumed unchanged.
      button.afterBulkOperationCommit(actionForm.getBinderId(), actionForm.getViewId(), okAPIDocList, ngAPIDocList, noUpdateAPIDocList, messageMap, topMessageList, customParams, request);

      // The lists are rebuilt in place from the button's output. A document whose record id was
      // not in any input list maps to null here.
      okList.clear();
      for (APIDocument doc : okAPIDocList)
      {
        okList.add(dataRecordMap.get(doc.getRecordId()));
      }

      ngList.clear();
      for (APIDocument doc : ngAPIDocList)
      {
        ngList.add(dataRecordMap.get(doc.getRecordId()));
      }

      // The attribute name carries the transaction id, so only this transaction's hook-point
      // failures are read. Those records are loaded from the binder's database and appended after
      // the button's NG entries.
      List<Long> hpNgRecordIds = (List<Long>) request.getAttribute("Hookpoint_NGRecordIds" + actionForm.getTransactionId());
      if (hpNgRecordIds != null && !(hpNgRecordIds.isEmpty()))
      {
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        SmartDatabase database = binder.getSmartCabinet().getDatabase();
        for (Long rid : hpNgRecordIds)
        {
          DataRecord record = database.get(rid, account, null);
          ngList.add(record);
        }
      }

      noUpdateList.clear();
      for (APIDocument doc : noUpdateAPIDocList)
      {
        noUpdateList.add(dataRecordMap.get(doc.getRecordId()));
      }

      // Hook-point messages are copied in after the button's, so they replace a button message
      // with the same record id.
      Map<Long, String> hpMsgMap = (Map<Long, String>) request.getAttribute("Hookpoint_NGMessages" + actionForm.getTransactionId());
      if (hpMsgMap != null && !(hpMsgMap.isEmpty()))
      {
        for (long id : hpMsgMap.keySet())
        {
          messageMap.put(id, hpMsgMap.get(id));
        }
      }

      // Each message removes any existing error for that record from every NG map and then goes
      // into the first map as a Throwable holding the text. A TreeMap is created when there are no
      // maps. Example: messages {5:"x"} with maps [{5:e1},{5:e2,7:e3}] gives
      // [{5:Throwable("x")},{7:e3}].
      if (!messageMap.isEmpty())
      {
        if (ngMapList.isEmpty())
        {
          ngMapList.add(new TreeMap<Long, Throwable>());
        }
        for (long k : messageMap.keySet())
        {
          for (Map<Long, Throwable> msg : ngMapList)
          {
            if (msg.containsKey(k))
            {
              msg.remove(k);
            }
          }

          ngMapList.get(0).put(k, new Throwable(messageMap.get(k)));
        }
      }

      // Written back even when a list was an empty fallback, so later stages always find all five
      // attributes.
      request.setAttribute("OKList", okList);
      request.setAttribute("NGList", ngList);
      request.setAttribute("NGMapList", ngMapList);
      request.setAttribute("NoUpdateList", noUpdateList);
      request.setAttribute("customizeTopMessageList", topMessageList);
    }

  }

  /**
   * Reports the progress of the task named by taskId as a single status element. The XML is
   * written straight to the response, and returning null tells Struts that no forward follows.
   */
  public ActionForward checkStatus(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // SessionValidator
    jp.co.fenritia.insuite.common.session.Session account = SessionValidator.verifySession(request);

    TaskProgressController con = TaskProgressController.getTask(account, request.getParameter("taskId"));

    // These are the values sent when no task is found: -1 for count, total and remaining, and
    // controller status 2. Step and num-steps are always 1.
    int step = 1;
    int numSteps = 1;
    long remaining = -1;
    long count = -1;
    long numRecords = -1;
    int controllerStatus = 2;
    if (con != null)
    {
      // Integer division truncates milliseconds to whole seconds, e.g. 12500 ms gives 12. The -1
      // default is sent only when there is no task.
      remaining = con.getEstimatedRemainingMillis() / 1000;
      count = con.getCompletedSteps();
      numRecords = con.getNumberOfSteps();
      controllerStatus = con.getStatus();
    }

    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder domBuilder;
    domBuilder = domFactory.newDocumentBuilder();
    Document dom = domBuilder.newDocument();
    Element root = dom.createElement("response");
    dom.appendChild(root);

    Element status = dom.createElement("status");
    status.setAttribute("controller-status", String.valueOf(controllerStatus));
    status.setAttribute("count", String.valueOf(count));
    status.setAttribute("num-records", String.valueOf(numRecords));
    status.setAttribute("remaining", String.valueOf(remaining));
    status.setAttribute("step", String.valueOf(step));
    status.setAttribute("num-steps", String.valueOf(numSteps));
    root.appendChild(status);

    BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());
    response.setContentType("text/xml");
    // no-store makes each status request reach the server instead of being answered from a cache.
    response.setHeader("Cache-Control", "no-store");
    XmlTools.marshalize(xmlstream, dom);
    xmlstream.close();
    return null;
  }

  /**
   * Decodes the carrier as UTF-8, splits it on & and keeps only the custom_ pairs. The pairs are
   * stored on the form rejoined with a leading & each, and the method returns them as a
   * name-to-value map. Example: "a=1&custom_x=2&custom_y" stores "&custom_x=2&custom_y" and
   * returns {custom_x:"2", custom_y:""}.
   */
  protected Map<String, String> setCustomParams(BulkEditForm actionForm) throws UnsupportedEncodingException
  {
    StringBuilder customParams = new StringBuilder();
    String carrier = URLDecoder.decode(actionForm.getCarrier(), "UTF8");
    String[] carrierParams = carrier.split("&");
    Map<String, String> customParamMap = new HashMap<String, String>();
    for (String carrierParam : carrierParams)
    {
      if (carrierParam.startsWith("custom_"))
      {
        customParams.append("&" + carrierParam);
        String[] params = carrierParam.split("=");
        // A pair with no = gets an empty value. Because of the split, a value containing = keeps
        // only the text before its second =.
        customParamMap.put(params[0], params.length > 1 ? params[1] : "");
      }
    }
    actionForm.setCustomParams(customParams.toString());
    return customParamMap;
  }

}
