package jp.co.fenritia.hibiki.soap.workflow;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * WEBサービスインターフェース
 */
@WebService(targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "ProcessManager")
public interface ProcessManager {


    /**
     * 自身が担当のワークリストを最大 limit 件取得します。
     *
     * @param limit メソッドの 1 回の実行あたりで取得するワークリスト件数の上限値（ワークリストの取得条件）。
     * @param userMid ユーザーMID
     * @param offset ワークリストの取得開始位置
     * @return ワークリスト
     * @throws WorkflowAPIFault_Exception 内部処理エラー.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getWorklist", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", className = "jp.co.fenritia.hibiki.soap.workflow.GetWorklist")
    @ResponseWrapper(localName = "getWorklistResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", className = "jp.co.fenritia.hibiki.soap.workflow.GetWorklistResponse")
    public List<ActivityInstanceTransport> getWorklist(
            @WebParam(name = "userMid", targetNamespace = "")
                    int userMid,
            @WebParam(name = "offset", targetNamespace = "")
                    int offset,
            @WebParam(name = "limit", targetNamespace = "")
                    Integer limit)
            throws WorkflowAPIFault_Exception
    ;

    /**
     * 代理者として担当のワークリストを最大 limit 件取得します。
     *
     * @param limit メソッドの 1 回の実行あたりで取得するワークリスト件数の上限値（ワークリストの取得条件）。
     * @param userMid ユーザーMID
     * @param offset ワークリストの取得開始位置
     * @return 代理者ワークリスト
     * @throws WorkflowAPIFault_Exception 内部処理エラー.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getProxyWorklist", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", className = "jp.co.fenritia.hibiki.soap.workflow.GetProxyWorklist")
    @ResponseWrapper(localName = "getProxyWorklistResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", className = "jp.co.fenritia.hibiki.soap.workflow.GetProxyWorklistResponse")
    public List<ActivityInstanceTransport> getProxyWorklist(
            @WebParam(name = "userMid", targetNamespace = "")
                    int userMid,
            @WebParam(name = "offset", targetNamespace = "")
                    int offset,
            @WebParam(name = "limit", targetNamespace = "")
                    Integer limit)
            throws WorkflowAPIFault_Exception
    ;

}
