/*
 * Checked exception holding an error key; getErrorMessage appends that key, such as
 * referRemoteItem or referListItem, to the realtime-refer message prefix and passes "CAB" along.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

public class RealtimeReferException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public static final String ERROR_KEY_REFER_REMOTE_BINDER   = "referRemoteItem";
    public static final String ERROR_KEY_REFER_LIST_TYPE_ITEM  = "referListItem";
    
    private String errorKey;

    public RealtimeReferException(String errorKey) {
        this.errorKey = errorKey;
    }
    
    public HibikiActionMessage getErrorMessage() {
        return new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.realtimeRefer." + errorKey, "CAB");
    }

}
