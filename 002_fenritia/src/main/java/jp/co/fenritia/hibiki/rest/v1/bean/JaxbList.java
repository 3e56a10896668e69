package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps a list so that it can be returned as one XML or JSON entity.
 */
@XmlRootElement(name = "list")
public class JaxbList<T> {
    private List<T> list;

    public JaxbList() {
    }

    public JaxbList(List<T> list) {
        this.list = list;
    }

    @XmlElement(name = "item")
    public List<T> getList() {
        return list;
    }
}
