package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The session cookie set by the request, for clients that keep it themselves.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Cookie {
    private String name;
    private String value;

    public Cookie() {
    }

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
