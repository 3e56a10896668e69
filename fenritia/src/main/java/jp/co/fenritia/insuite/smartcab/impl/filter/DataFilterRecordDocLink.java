/*
 * Filter condition for a document-link item, holding a record ID and, when the form item is a
 * DocLinkItem, a binder ID. parseHttpParameters validates and stores both from
 * "<id>_doclinkRecordId" and "<id>_doclinkBinderId". marshalize writes them as "record_id" and
 * "binder_id" child elements, and parseRecordElement reads them back. getFormItemFinderWorkers
 * turns the pair into one DocLinkFinder condition. The record ID gates the rest: without it no
 * child element is written and no worker is built.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.brd.cab.DocLinkFinder;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.utils.StringUtil;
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

public class DataFilterRecordDocLink extends DataFilterRecordImpl {

    private static final String ELM_DOCLINK_RECORD_ID = "record_id";

    private static final String ELM_DOCLINK_BINDER_ID = "binder_id";

    private static Log log = LogFactory.getLog(DataFilterRecordDocLink.class);

    /**
     * Null means no condition; it is checked before marshalling and before building a worker.
     */
    private Long doclinkRecordId;

    /**
     * Read from the request only for DocLinkItem form items; it may stay null and is then passed
     * to addCondition as null.
     */
    private Long doclinkBinderId;

    public DataFilterRecordDocLink(SmartCabinet cabinet) {
        super(cabinet);
    }

    @Override
    public boolean parseHttpParameters(HttpFormParameters param,
            ActionMessages actionMessages, boolean required) {

        // doclinkレコードID
        int id = getId();
        String recordIdStr = StringUtil.wtrim(param.getParameter(id + "_doclinkRecordId"));
        // An empty record ID is valid unless the filter is required, and neither field is assigned
        // on this path.
        if (StringUtils.isEmpty(recordIdStr)) {
            if (required) {
                actionMessages.add(getMessageKey(), new ActionMessage(
                        "EditFilter.message.nullCriteria"));
                return false;
            }
            return true;
        }

        // 数字判定
        if (!StringUtils.isNumeric(recordIdStr)) {
            // isNumeric accepts digits only, so "-5" or "1.0" are rejected here with the range
            // message.
            actionMessages.add(getMessageKey(), new ActionMessage(
                    "EditFilter.message.nullRecordIdRange"));
            return false;
        }
        // All-digit input can still overflow a long: a 20-digit value exceeds Long.MAX_VALUE,
        // makes parseLong throw, and gets the same message.
        try {
            doclinkRecordId = Long.parseLong(recordIdStr);
        } catch (NumberFormatException e) {
            actionMessages.add(getMessageKey(), new ActionMessage(
                    "EditFilter.message.nullRecordIdRange"));
            return false;
        }

        // doclink帳票ID
        FormItem item = getFormItem();
        // Only DocLinkItem items need a binder ID; for other items doclinkBinderId is left as it
        // was.
        if (item instanceof DocLinkItem) {
            String binderIdStr = StringUtil.wtrim(param.getParameter(id + "_doclinkBinderId"));
            // For a DocLinkItem, a missing or non-numeric binder ID is an error even when the
            // filter is not required. doclinkRecordId has already been updated by the time this
            // returns false.
            if (StringUtils.isEmpty(binderIdStr) || !StringUtils.isNumeric(binderIdStr)) {
                actionMessages.add(getMessageKey(), new ActionMessage(
                        "EditFilter.message.nullCriteria"));
                return false;
            }
            try {
                doclinkBinderId = Long.parseLong(binderIdStr);
            } catch (NumberFormatException e) {
                actionMessages.add(getMessageKey(), new ActionMessage(
                        "EditFilter.message.nullCriteria"));
                return false;
            }
        }

        return true;
    }

    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
            throws SmartCabinetException {
        super.parseRecordElement(elmRecord, cabinet);
        NodeList nodeList = elmRecord.getChildNodes();
        // Unknown child elements are ignored, and a repeated element overwrites the earlier value.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (ELM_DOCLINK_RECORD_ID.equals(node.getNodeName())) {
                    doclinkRecordId = XmlTools.getLongObjectValue(node);
                } else if (ELM_DOCLINK_BINDER_ID.equals(node.getNodeName())) {
                    doclinkBinderId = XmlTools.getLongObjectValue(node);
                }
            }
        }
    }

    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        Element elm = super.marshalize(dom);
        // A binder ID is written only together with a record ID, so a binder ID set on its own is
        // not persisted.
        if (doclinkRecordId != null) {
            // 帳票レコードID
            Element elmText = dom.createElement(ELM_DOCLINK_RECORD_ID);
            XmlTools.setTextContent(elmText, String.valueOf(doclinkRecordId));
            elm.appendChild(elmText);

            // doclink帳票ID
            if (doclinkBinderId != null) {
                elmText = dom.createElement(ELM_DOCLINK_BINDER_ID);
                XmlTools.setTextContent(elmText, String.valueOf(doclinkBinderId));
                elm.appendChild(elmText);
            }
        }
        return elm;
    }

    @SuppressWarnings("cast")
    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(
            FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

        if (doclinkRecordId == null) {
            return null;
        }

        try {
            DocLinkFinder workers = (DocLinkFinder) formItemFinder
                    .createWorker(getFormItem(), cabinet);
            // Both IDs go into a single condition, and the binder ID may be null here, for example
            // for a non-DocLinkItem item.
            workers.addCondition(doclinkBinderId, doclinkRecordId);
            return workers;

        } catch (Exception e) {
            // Creation or cast failures are logged, and null is returned so that this record adds
            // no condition.
            log.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * @return doclinkRecordId を戻します。
     */
    public Long getDocLinkRecordId() {
        return doclinkRecordId;
    }

    /**
     * @param doclinkRecordId
     *            doclinkRecordId を設定。
     */
    public void setDocLinkRecordId(Long doclinkRecordId) {
        this.doclinkRecordId = doclinkRecordId;
    }

    /**
     * @return doclinkBinderId を戻します。
     */
    public Long getDocLinkBinderId() {
        return doclinkBinderId;
    }

    /**
     * @param doclinkBinderId
     *            doclinkBinderId を設定。
     */
    public void setDocLinkBinderId(Long doclinkBinderId) {
        this.doclinkBinderId = doclinkBinderId;
    }
}
