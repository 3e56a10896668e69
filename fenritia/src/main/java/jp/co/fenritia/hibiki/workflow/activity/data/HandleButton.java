/*
 * Holds the settings of one handling button: its name, a default destination, an executing-type
 * code and an array of related objects. The three string fields round-trip through a HashMap bean
 * via toBean and fromBean. relatedObjs is in neither method, so it is not carried through that
 * round trip.
 */
package jp.co.fenritia.hibiki.workflow.activity.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;

public class HandleButton implements Serializable, XMLEncodable {
    private static final long serialVersionUID = 1L;

    public static final String BUTTON_NAME = "ボタン名";
    public static final String DEFAULT_DESTINATION = "デフォルト遷移名";
    /**
     * Used as the bean key for executingTypeCode in both toBean and fromBean; the other two fields
     * use the literal keys "buttonName" and "defaultDestination".
     */
    public static final String EXECUTING_TYPE_CODE = "executingTypeCode";

    /**
     * ボタン名
     */
    private String buttonName;

    /**
     * 処理形態名
     */
    private String executingTypeCode;

    /**
     * デフォルト遷移名
     */
    private String defaultDestination;

    /**
     * Kept in memory only; toBean does not write it and fromBean does not touch it.
     */
    private Object[] relatedObjs;

    public HandleButton() {
    }

    public HandleButton(String name) {
        this.buttonName = name;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getDefaultDestination() {
        return defaultDestination;
    }

    public void setDefaultDestination(String defaultDestination) {
        this.defaultDestination = defaultDestination;
    }

    public String getExecutingTypeCode() {
        return executingTypeCode;
    }

    public void setExecutingTypeCode(String executingTypeCode) {
        this.executingTypeCode = executingTypeCode;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by this
     * button.
     */
    public Object[] getRelatedObjs() {
        return relatedObjs;
    }

    public void setRelatedObjs(Object[] relatedObjs) {
        this.relatedObjs = relatedObjs;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.workflow.util.XMLEncodable#fromBean(java.util.Map)
     */
    @Override
    public void fromBean(Map<String, Object> bean) {
        // A missing key sets its field to null, overwriting any earlier value. A non-String value
        // throws ClassCastException.
        this.buttonName = (String) bean.get("buttonName");
        this.defaultDestination = (String) bean.get("defaultDestination");
        this.executingTypeCode = (String) bean.get(EXECUTING_TYPE_CODE);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.workflow.util.XMLEncodable#toBean()
     */
    @Override
    public Map<String, Object> toBean() {
        // Each call builds a new map and writes all three keys, with null values for unset fields.
        Map<String, Object> bean = new HashMap<String, Object>();

        bean.put("buttonName", this.buttonName);
        bean.put("defaultDestination", this.defaultDestination);
        bean.put(EXECUTING_TYPE_CODE, this.executingTypeCode);

        return bean;
    }
}
