/*
 * Base for filter records, holding the record ID, the cabinet, and either a form item or a plain
 * key, with type recording which one applies. setFormItem sets type to 1 and setKey sets it to 0,
 * so whichever setter ran last decides what getKey returns. XML conversion goes through
 * DataFilterRecordImplDAO, and the subclasses shown call these methods first before adding their
 * own attributes or elements.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DataFilterRecordImpl implements DataFilterRecord {

    /**
     * 0 selects the plain key and 1 selects the form item; getKey switches on this value.
     */
    private int type = 0;

    private SmartCabinet cabinet = null;

    private FormItem formItem = null;

    private String key = null;

    private int id = 0;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public FormItem getFormItem() {
        return formItem;
    }

    @Override
    public void setFormItem(FormItem formItem) {
        this.formItem = formItem;
        // From now on getKey derives the name from the form item and ignores any key set earlier.
        setType(1);
    }

    @Override
    public String getKey() {
        String buf = "";
        switch (getType()) {
        case 1:
            // The HTML form name depends on the cabinet ID, and 0L is used when no cabinet is set.
            buf = formItem
                    .getHtmlFormName(cabinet != null ? cabinet.getId() : 0L);
            break;
        // Any type other than 1, including values passed straight to setType, returns the stored
        // key, which may be null.
        default:
            buf = key;
        break;
        }
        return buf;
    }

    @Override
    public void setKey(String key) throws SmartCabinetException {
        this.key = key;
        setType(0);
    }

    @Override
    public void setCabinet(SmartCabinet cabinet) throws SmartCabinetException {
        this.cabinet = cabinet;
    }

    public Element marshalize(Document dom) throws SmartCabinetException {
        return DataFilterRecordImplDAO.marshalize(dom, this);
    }

    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
            throws SmartCabinetException {
        DataFilterRecordImplDAO.parseRecordElement(elmRecord, cabinet, this);
    }

    protected DataFilterRecordImpl(SmartCabinet cabinet) {
        this.cabinet = cabinet;
        return;
    }

    @Override
    public String getMessageKey() {
        // For example, id 12 gives "filter_12"; the subclasses shown file their validation
        // messages under this key.
        return "filter_" + String.valueOf(id);
    }

    /**
     * Does nothing here, so records that do not override this method get no default condition.
     */
    @Override
    public void setDefaultCondition(SmartForm smartForm,Account viewer){

    }
}
