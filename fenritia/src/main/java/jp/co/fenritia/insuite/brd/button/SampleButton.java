package jp.co.fenritia.insuite.brd.button;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * A sample ActionButton that sets today's date in the "theDay" item.
 *
 */
public class SampleButton extends ActionButton {

    @Override
    public boolean runDocumentUpdateBeforeButtonAction() {
        return true;
    }

    /**
     * Sets today's date in the data-record.
     * Then updates it in the database.
     */
    @Override
    protected String execute(DatabaseSession databaseSession,
                             HttpServletRequest request,
                             HttpServletResponse response)
            throws Exception {
        DataRecord data = this.getDataRecord();
        Binder b = this.getBinder();
        // Requires a form item named "theDay" that is a DateItem; any other item type fails with
        // ClassCastException.
        DateItem theDay = (DateItem) b.getSmartCabinet().getForm().findItem("theDay");
        DateData day = (DateData) data.getData(theDay);
        // This changes the record in memory only. The update below stores it with the given
        // session and the request's account.
        day.setDateValue(new Date());

        b.getSmartCabinet().getDatabase().update(databaseSession, data, SessionValidator.getRequestAccount());

        // The message is shown to the user once the document page is rendered.
        setMessage("Today");
        return null; // allow DocumentAction to handle the completed action.
    }

    /**
     * Don't show this action-button if the date has already
     * been set!
     */
    @Override
    protected boolean checkVisibility() throws Exception {
        DataRecord data = this.getDataRecord();
        Binder b = this.getBinder();
        DateItem theDay = (DateItem) b.getSmartCabinet().getForm().findItem("theDay");
        DateData day = (DateData) data.getData(theDay);
        // The button shows only while the date is unset, so it disappears after a successful
        // click.
        return day.getDateValue() == null;
    }

}
