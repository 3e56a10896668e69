/*
 * A filter condition for smartdb records that keeps only records whose subform item points to one
 * of a given set of subform binders. The returned condition tests one record in memory through
 * matches and searches the database through find. Both read the binder ids stored by
 * setSubFormBinderIds, which must be called first.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Arrays;
import java.util.Collection;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.struts.action.ActionMessages;

public class DataFilterRecordSubForm extends DataFilterRecordImpl {

    /**
     * Binder ids that a record's subform must belong to; the caller's collection is held as given,
     * so later changes to it are seen by both matches and find.
     */
    private Collection<Long> subFormBinderIds;

    public DataFilterRecordSubForm(SmartCabinet cabinet) {
        super(cabinet);
    }

    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(final FormItemFinder formItemFinder,
            Session session, final SmartCabinet cabinet) {
        return new FormItemFinderCondition() {

            public boolean matches(DatabaseSession ses, DataRecord record, Account account)
                    throws SmartCabinetException {
                // A record with no value for this item, or whose subform has no binder, never
                // matches.
                SubFormData d = (SubFormData) record.getData(getFormItem());
                if (d == null) return false;
                Binder sub = d.getSubFormBinder(null, null);
                if (sub == null) return false;
                return subFormBinderIds.contains(sub.getId());
            }

            public FormItemFinderResult find(Account account, DatabaseSession ses, Long fromRecId,
                    Long toRecId, DelFlag delFlag) throws SmartCabinetException {
                try {
                    // cabinet.getId() is a database id; the query needs the binder that owns this
                    // cabinet as the main binder.
                    long mainBinder = new BinderDAO()
                        .getBinderIdFromDbId(cabinet.getId());
                    // The single filtered item id is wrapped in a one-element list, and the
                    // record-id bounds are passed through unchanged.
                    return new SubFormGenLinkDAO()
                    .findMainRecordsWithSubFormsFromBinder(
                        ses,
                        Arrays.asList(new Integer[] { getFormItem().getId() }),
                        mainBinder,
                        cabinet.getId(),
                        subFormBinderIds,
                        fromRecId, toRecId);
                } catch (Exception e) {
                    // Any failure, including the binder id lookup, becomes a SmartCabinetException
                    // naming the ids searched.
                    throw new SmartCabinetException("failed to look for subform from binder " + subFormBinderIds, e);
                }
            }

            // Searches with no record-id bounds and no deletion flag by passing null for all
            // three.
            public FormItemFinderResult find(Account account, DatabaseSession ses)
                    throws SmartCabinetException {
                return find(account, ses, null, null, null);
            }
        };
    }

    @Override
    public boolean parseHttpParameters(HttpFormParameters param,
            ActionMessages messages, boolean required) {
        throw new UnsupportedOperationException("filter definition not yet implemented");
    }

    public void setSubFormBinderIds(Collection<Long> subFormBinderIds) {
        this.subFormBinderIds = subFormBinderIds;
    }
}
