package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How many documents hold one value of an item.
 */
@XmlRootElement
public class ValueCount {
    private String value;
    private int count;

    public ValueCount() {
    }

    public ValueCount(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
