package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the jp.co.fenritia.hibiki.soap.workflow package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _GetWorklist_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "getWorklist");
    private final static QName _GetWorklistResponse_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "getWorklistResponse");
    private final static QName _WorkflowAPIFault_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "WorkflowAPIFault");
    private final static QName _GetProxyWorklistResponse_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "getProxyWorklistResponse");
    private final static QName _GetProxyWorklist_QNAME = new QName("http://soap.hibiki.fenritia.co.jp/workflow/", "getProxyWorklist");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: jp.co.fenritia.hibiki.soap.workflow
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ActivityInstanceTransport }
     *
     */
    public ActivityInstanceTransport createActivityInstanceTransport() {
        // Returns a bare instance with every field at its default: null, 0, and lazily created
        // lists.
        return new ActivityInstanceTransport();
    }

    /**
     * Create an instance of {@link ProcessInstanceTransport }
     *
     */
    public ProcessInstanceTransport createProcessInstanceTransport() {
        return new ProcessInstanceTransport();
    }

    /**
     * Create an instance of {@link GetWorklist }
     *
     */
    public GetWorklist createGetWorklist() {
        return new GetWorklist();
    }

    /**
     * Create an instance of {@link GetWorklistResponse }
     *
     */
    public GetWorklistResponse createGetWorklistResponse() {
        return new GetWorklistResponse();
    }

    /**
     * Create an instance of {@link GetProxyWorklist }
     *
     */
    public GetProxyWorklist createGetProxyWorklist() {
        return new GetProxyWorklist();
    }

    /**
     * Create an instance of {@link GetProxyWorklistResponse }
     *
     */
    public GetProxyWorklistResponse createGetProxyWorklistResponse() {
        return new GetProxyWorklistResponse();
    }

    /**
     * Create an instance of {@link WorkflowAPIFault }
     *
     */
    public WorkflowAPIFault createWorkflowAPIFault() {
        // The fault bean built here is what WorkflowAPIFault_Exception carries as its detail.
        return new WorkflowAPIFault();
    }

    /**
     * Create an instance of {@link PrincipalAndProxyTransport }
     *
     */
    public PrincipalAndProxyTransport createPrincipalAndProxyTransport() {
        return new PrincipalAndProxyTransport();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetWorklist }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "getWorklist")
    public JAXBElement<GetWorklist> createGetWorklist(GetWorklist value) {
        // The bound classes have @XmlType but no @XmlRootElement. Marshalling one on its own
        // therefore needs this JAXBElement wrapper to supply the element name. A null scope
        // declares a global element.
        return new JAXBElement<GetWorklist>(_GetWorklist_QNAME, GetWorklist.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetWorklistResponse }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "getWorklistResponse")
    public JAXBElement<GetWorklistResponse> createGetWorklistResponse(GetWorklistResponse value) {
        // Same wrapping, for the worklist response element.
        return new JAXBElement<GetWorklistResponse>(_GetWorklistResponse_QNAME, GetWorklistResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WorkflowAPIFault }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "WorkflowAPIFault")
    public JAXBElement<WorkflowAPIFault> createWorkflowAPIFault(WorkflowAPIFault value) {
        // Wraps a fault bean as the global WorkflowAPIFault element.
        return new JAXBElement<WorkflowAPIFault>(_WorkflowAPIFault_QNAME, WorkflowAPIFault.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProxyWorklistResponse }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "getProxyWorklistResponse")
    public JAXBElement<GetProxyWorklistResponse> createGetProxyWorklistResponse(GetProxyWorklistResponse value) {
        // Wraps the proxy worklist response under its global element name.
        return new JAXBElement<GetProxyWorklistResponse>(_GetProxyWorklistResponse_QNAME, GetProxyWorklistResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProxyWorklist }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/", name = "getProxyWorklist")
    public JAXBElement<GetProxyWorklist> createGetProxyWorklist(GetProxyWorklist value) {
        // Wraps a proxy worklist request under its global element name.
        return new JAXBElement<GetProxyWorklist>(_GetProxyWorklist_QNAME, GetProxyWorklist.class, null, value);
    }

}
