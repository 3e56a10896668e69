/*
 * Holds two tests. The first saves a document with the server-side API, publishes
 * DocumentManagerWebService with JAX-WS on a free local port, and loads the document back through
 * the generated SOAP client, checking the record id and the title item's CSV data. The second
 * builds a sort order with two keys and checks that ConditionTransportTranslator.getSortOrder
 * keeps both keys in their given order. Only the first test needs the application, which it starts
 * and stops itself, and its finally block stops the endpoint before the binder is deleted.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.soap.smartdb.DelInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentManagerService;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemDataTransport;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.Test;

/**
 * The SOAP document service published on a local port and called through the generated client
 * classes, as an outside program does.
 */
public class DocumentManagerWebServiceTest {

	@Test
	public void documentIsLoadedThroughSoapClient() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("soap test", "title", "Text", "price", "Number");
		Endpoint endpoint = null;
		try {
			// The document is saved as account 1000000 with a title and a price, and its record id
			// is what the SOAP call later loads.
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", "apple");
			doc.setNumber("price", 120);
			dm.saveDocument(doc);

			int port;
			// Binding to port 0 lets the system choose a free port. The socket is closed at once
			// so the endpoint can bind that port, although another process could take it in the
			// meantime.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			String address = "http://127.0.0.1:" + port + "/hibiki/api/jaxws/DocumentManagerService";
			// The client reads the WSDL from the published address with ?wsdl added. The QName's
			// namespace and local name have to match the published service for
			// getDocumentManagerPort to resolve.
			endpoint = Endpoint.publish(address, new DocumentManagerWebService());
			DocumentTransport read = new DocumentManagerService(new URL(address + "?wsdl"),
					new QName("http://soap.hibiki.fenritia.co.jp/smartdb/", "DocumentManagerService"))
					.getDocumentManagerPort().loadDocument(admin.getId(), binder.getId(), doc.getRecordId());

			assertEquals(doc.getRecordId(), read.getRecordId());
			int titleId = binder.getSmartCabinet().getForm(false).findItem("title").getId();
			String title = null;
			// Item data come back as a list of entries keyed by item id, so the title is found by
			// the title item's form id. If no entry matches, title stays null and the assertion
			// fails.
			for (ItemDataTransport item : read.getItemData()) {
				if (item.getId() == titleId) {
					title = item.getCsvData();
				}
			}
			assertEquals("apple", title);
		} finally {
			// endpoint is null when the test failed before publishing, and then there is nothing
			// to stop.
			if (endpoint != null) {
				endpoint.stop();
			}
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
			TestApplication.stop();
		}
	}

	@Test
	public void sortByItemThenDeletionDateKeepsBothKeys() {
		List<DocumentSortOrderTransport> order = new ArrayList<DocumentSortOrderTransport>();
		// The first key sorts by an item and the second by deletion date. Each transport sets only
		// one of the two fields.
		order.add(new DocumentSortOrderTransport());
		order.get(0).setItemId("title");
		order.add(new DocumentSortOrderTransport());
		order.get(1).setDelInfoKey(DelInfo.DEL_DATE);
		// If either key were dropped, the second next() would throw NoSuchElementException instead
		// of failing an assertion.
		Iterator<DocumentSortOrderTransport> sort = ConditionTransportTranslator.getSortOrder(order).iterator();
		assertEquals("title", sort.next().getItemId());
		assertEquals(DelInfo.DEL_DATE, sort.next().getDelInfoKey());
	}
}
