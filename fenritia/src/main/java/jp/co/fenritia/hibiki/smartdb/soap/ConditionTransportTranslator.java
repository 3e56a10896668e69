/*
 * Builds the search condition and sort order for document queries from SOAP transport objects.
 * getCondition joins the call's binder id with an optional transport condition. getSortOrder folds
 * a list of sort entries into one SortDocumentsBy chain.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.server.TransportableDocumentSearchCondition;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;

class ConditionTransportTranslator {

    /**
     * The binderId argument is always the one used. A transport binder id may be null or equal to
     * it; any other value throws IllegalArgumentException. With a null transport, the result holds
     * only the binder id.
     */
    static DocumentSearchCondition getCondition(long binderId, DocumentSearchConditionTransport searchCondition) throws Exception {
        TransportableDocumentSearchCondition s = new TransportableDocumentSearchCondition();
        if (searchCondition != null) {
            final Long bId = searchCondition.getBinderId();
            // bId is unboxed here, so the comparison is numeric: 5L matches a boxed 5.
            if (bId != null && bId != binderId) {
                throw new IllegalArgumentException("conflicting binderIds: " + binderId + " != " + bId);
            }
            s = new TransportableDocumentSearchCondition(searchCondition);
        }
        s.withBinderId(binderId);
        return s;
    }

    /**
     * A null or empty list gives null, meaning no sort. The first entry creates the chain, and
     * each later entry is added with by() in list order. Each entry's key is delInfoKey if set,
     * then basicInfoKey, and otherwise itemId, so an entry with both keys set sorts by delInfoKey.
     * The descending flag picks DESC, and ASC otherwise.
     */
    static SortDocumentsBy getSortOrder(List<DocumentSortOrderTransport> sortOrder) {
        if (sortOrder == null || sortOrder.isEmpty()) {
            return null;
        }
        SortDocumentsBy sort = null;
        for (final DocumentSortOrderTransport s : sortOrder) {
            if (sort == null) {
                if (s.getBasicInfoKey() == null && s.getDelInfoKey() == null) {
                    sort = new SortDocumentsBy(s.getItemId(), s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }else if(s.getDelInfoKey() != null) {
                    sort = new SortDocumentsBy(s.getDelInfoKey(),s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }else {
                    sort = new SortDocumentsBy(s.getBasicInfoKey(),s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }
            }else {
                if (s.getBasicInfoKey() == null && s.getDelInfoKey() == null) {
                    sort.by(s.getItemId(), s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }else if(s.getDelInfoKey() != null) {
                    sort.by(s.getDelInfoKey(),s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }else {
                    sort.by(s.getBasicInfoKey(),s.isDescending() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
                }
            }
        }
        return sort;
    }

}
