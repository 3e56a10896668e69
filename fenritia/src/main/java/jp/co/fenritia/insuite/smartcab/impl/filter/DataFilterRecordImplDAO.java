/*
 * Static helpers that create a "filter-record" element and read one back, with both steps
 * delegating the shared attributes to DataFilterDAO; the subclasses shown add their own content
 * after calling these.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataFilterRecordImplDAO {
    public static Element marshalize(Document dom, DataFilterRecordImpl record) {

        Element elm = dom.createElement("filter-record");

        DataFilterDAO.setRecordElementAttributes(elm, record);

        return elm;
    }

    public static void parseRecordElement(Element elmRecord,
            SmartCabinet cabinet, DataFilterRecordImpl record)
            throws SmartCabinetException {
        DataFilterDAO.parseRecordElementAttributes(elmRecord, cabinet, record);

        return;
    }
}
