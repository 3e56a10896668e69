package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * How many documents hold one value of an item: a text, or a choice, category, file, account or link.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ Choice.class, Category.class, Attach.class, Account.class, Link.class })
public class ValueCount {
    private Object value;
    private int count;

    public ValueCount() {
    }

    public ValueCount(Object value, int count) {
        this.value = value;
        this.count = count;
    }

    public Object getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
