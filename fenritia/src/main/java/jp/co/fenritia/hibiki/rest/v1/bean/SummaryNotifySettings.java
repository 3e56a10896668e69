package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup;

/**
 * The user's setting of the daily workflow summary notice: off, or on at the given hours.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SummaryNotifySettings {
    private boolean enable;
    private int[] hours;

    /** Disabled. */
    public SummaryNotifySettings() {
    }

    public SummaryNotifySettings(SummaryNotifySetup setup) {
        this.enable = true;
        this.hours = setup.getHours();
    }

    public boolean isEnable() {
        return enable;
    }

    public int[] getHours() {
        return hours;
    }
}
