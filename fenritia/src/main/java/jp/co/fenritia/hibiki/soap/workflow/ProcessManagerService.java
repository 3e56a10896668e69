/*
 * Builds the JAX-WS client for the workflow ProcessManager endpoint. A static block parses the
 * fixed WSDL address once, when the class loads. If that address is malformed, the failure is
 * stored as a WebServiceException instead of being thrown, so the class still loads. The
 * no-argument constructor rethrows the stored exception, while the two-argument constructor skips
 * it and uses a WSDL location and service name the caller supplies. getProcessManagerPort then
 * returns a proxy typed as ProcessManager for calling getWorklist and getProxyWorklist.
 */
package jp.co.fenritia.hibiki.soap.workflow;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * ワークフローAPI　ユーザーの作業をつかさどるワークリストを取得できます。
 */
@WebServiceClient(name = "ProcessManagerService", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/", wsdlLocation = "http://smartdb/hibiki/api/jaxws/ProcessManagerService.wsdl")
public class ProcessManagerService
        extends Service {

    private final static URL PROCESSMANAGERSERVICE_WSDL_LOCATION;
    private final static WebServiceException PROCESSMANAGERSERVICE_EXCEPTION;
    private final static QName PROCESSMANAGERSERVICE_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "ProcessManagerService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // Building the URL only checks its syntax; nothing is fetched at this point.
            url = new URL("http://smartdb/hibiki/api/jaxws/ProcessManagerService.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        PROCESSMANAGERSERVICE_WSDL_LOCATION = url;
        PROCESSMANAGERSERVICE_EXCEPTION = e;
    }

    public ProcessManagerService() {
        super(__getWsdlLocation(), PROCESSMANAGERSERVICE_QNAME);
    }

    public ProcessManagerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * @return ProcessManager
     */
    @WebEndpoint(name = "ProcessManagerPort")
    public ProcessManager getProcessManagerPort() {
        // This port QName has to match a port declared in the WSDL for the proxy to be created.
        return super.getPort(new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "ProcessManagerPort"), ProcessManager.class);
    }

    private static URL __getWsdlLocation() {
        if (PROCESSMANAGERSERVICE_EXCEPTION != null) {
            // The static fields never change, so a bad address fails every no-argument
            // construction in the same way.
            throw PROCESSMANAGERSERVICE_EXCEPTION;
        }
        return PROCESSMANAGERSERVICE_WSDL_LOCATION;
    }

}
