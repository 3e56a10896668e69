/*
 * Carries the binder id and interface key that Struts binds from the request for the interface
 * actions; detail loads the interface by this key.
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class InterfaceForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;
    private long binderId;
    private String key;

    public long getBinderId() {
        return binderId;
    }
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
}
