/*
 * Filter condition that matches records by a list of data record IDs held in a long array.
 * parseHttpParameters fills the array from repeated "<id>_dataRecordSelectorRecordId" parameters.
 * parseRecordElement fills it from a comma-separated "data_record_id" child element, and
 * marshalize writes that element back. getFormItemFinderWorkers hands the array to a
 * DataRecordSelectorFinder. While the array is null, no element is written and no worker is built.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;

import jp.co.fenritia.insuite.brd.DataRecordSelectorFinder;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataFilterRecordDataRecordSelector extends DataFilterRecordImpl {

    private static final String ELM_DATA_RECORD_ID = "data_record_id";

    private static Log log = LogFactory
            .getLog(DataFilterRecordDataRecordSelector.class);

    /**
     * Null means no IDs have been set; marshalize and getFormItemFinderWorkers both check for it.
     */
    private long[] dataRecordIds;

    public DataFilterRecordDataRecordSelector(SmartCabinet cabinet) {
        super(cabinet);
    }

    @Override
    public boolean parseHttpParameters(HttpFormParameters param,
            ActionMessages actionMessages, boolean required) {
        int id = getId();
        String[] recordIdArr = param.getParameterValues(id
                + "_dataRecordSelectorRecordId");
        // An absent or empty parameter is valid unless the filter is required, and dataRecordIds
        // is not assigned on this path.
        if (recordIdArr == null || recordIdArr.length == 0) {
            // 未入力
            if (required) {
                actionMessages.add(getMessageKey(), new ActionMessage(
                        "EditFilter.message.nullCriteria"));
                return false;
            }
            return true;
        }
        try {
            // Lists.transform gives a lazy view, so Long.valueOf runs while Longs.toArray iterates
            // it, and the NumberFormatException is raised inside this try. For example, ["10",
            // "abc"] fails and dataRecordIds keeps its earlier value.
            dataRecordIds = Longs.toArray(Lists.transform(
                    Arrays.asList(recordIdArr),
                    new Function<String, Long>() {

                        @Override
                        public Long apply(String input) {
                            return Long.valueOf(input);
                        }

                    }));
        } catch (NumberFormatException e) {
            // 数字判定
            actionMessages.add(getMessageKey(), new ActionMessage(
                    "EditFilter.message.nullRecordIdRange"));
            return false;
        }
        return true;
    }

    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
            throws SmartCabinetException {
        super.parseRecordElement(elmRecord, cabinet);
        NodeList nodeList = elmRecord.getChildNodes();
        // Only element children named data_record_id are read; if there are several, the last one
        // wins.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (ELM_DATA_RECORD_ID.equals(node.getNodeName())) {
                    String dataRecordIdStr = XmlTools.getTextContent(node);
                    // StringUtils.split with a char drops empty tokens, so "1,,2" gives [1, 2]. A
                    // non-numeric token lets NumberFormatException propagate to the caller.
                    dataRecordIds = Longs.toArray(Lists.transform(
                            Arrays.asList(StringUtils.split(dataRecordIdStr,
                                    ',')),
                            new Function<String, Long>() {

                                @Override
                                public Long apply(String input) {
                                    return Long.valueOf(input);
                                }

                            }));
                }
            }
        }
    }

    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        Element elm = super.marshalize(dom);
        // The element is created in any case but is appended only when IDs exist.
        Element elmText = dom.createElement(ELM_DATA_RECORD_ID);
        if (dataRecordIds != null) {
            // The IDs are joined in array order, for example {3, 7} becomes "3,7", which is the
            // format parseRecordElement splits back.
            XmlTools.setTextContent(elmText,
                    StringUtils.join(Longs.asList(dataRecordIds), ','));
            elm.appendChild(elmText);
        }
        return elm;
    }

    @SuppressWarnings("cast")
    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(
            FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

        // With no IDs there is no search condition, and the finder is never asked for a worker.
        if (dataRecordIds == null) {
            return null;
        }

        try {
            // The cast expects a DataRecordSelectorFinder; a different worker type throws and is
            // logged below.
            DataRecordSelectorFinder workers = (DataRecordSelectorFinder) formItemFinder
                    .createWorker(getFormItem(), cabinet);

            workers.setDataRecordIds(dataRecordIds);
            return workers;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Varargs lets callers pass either separate IDs or an existing array; the array reference is
     * stored as passed.
     */
    public void setDataRecordIds(long... dataRecordIds) {
        this.dataRecordIds = dataRecordIds;
    }
}
