/*
 * Builds the JAX-WS client for the document service. A static initializer parses the WSDL location
 * once, the constructors hand it to Service, and getDocumentManagerPort then yields a
 * DocumentManager proxy.
 */
package jp.co.fenritia.hibiki.soap.smartdb;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

@WebServiceClient(name = "DocumentManagerService", 
                  wsdlLocation = "http://wsdl-host.example/hibiki/api/jaxws/DocumentManagerService.wsdl",
                  targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/") 
public class DocumentManagerService extends Service {

    private final static URL DOCUMENTMANAGERSERVICE_WSDL_LOCATION;
    /**
     * Holds the URL parse failure so that it is thrown from the constructor instead of breaking
     * class initialization.
     */
    private final static WebServiceException DOCUMENTMANAGERSERVICE_EXCEPTION;

    private final static QName DOCUMENTMANAGERSERVICE_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/smartdb/", "DocumentManagerService");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl-host.example/hibiki/api/jaxws/DocumentManagerService.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        DOCUMENTMANAGERSERVICE_WSDL_LOCATION = url;
        DOCUMENTMANAGERSERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException before Service is built when the URL failed to parse.
     */
    public DocumentManagerService() {
        super(__getWsdlLocation(), DOCUMENTMANAGERSERVICE_QNAME);
    }
    
    /**
     * Skips the built-in location and its stored error, so callers can point the client at another
     * WSDL.
     */
    public DocumentManagerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     *
     * @return
     *     returns DocumentManager
     */
    @WebEndpoint(name = "DocumentManagerPort")
    public DocumentManager getDocumentManagerPort() {
        // The port QName shares the service namespace and must name a port in the WSDL.
        return super.getPort(new QName("http://soap.hibiki.fenritia.co.jp/smartdb/", "DocumentManagerPort"), DocumentManager.class);
    }

    private static URL __getWsdlLocation() {
        if (DOCUMENTMANAGERSERVICE_EXCEPTION != null) {
            throw DOCUMENTMANAGERSERVICE_EXCEPTION;
        }
        return DOCUMENTMANAGERSERVICE_WSDL_LOCATION;
    }

}
