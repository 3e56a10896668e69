/*
 * A date filter record whose display mode is read from its form item, cast to DateItem; all other
 * behaviour comes from AbstractFilterRecordDate.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;

public class DataFilterRecordDate extends AbstractFilterRecordDate {

    public DataFilterRecordDate(SmartCabinet cabinet) {
        super(cabinet);
    }

    @Override
    public int getDisplayMode() {
        return ((DateItem) getFormItem()).getDisplayMode();
    }

}
