/*
 * REST bean for a URL link. Its name carries the link title and its value the URL, both copied
 * from an UrlLink, and ItemValueCount uses it as a sorted map key.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;

@XmlRootElement
public class Link extends BaseBean {
    private String value;

    public Link() {
    }

    public Link(UrlLink link) {
        setName(link.getLinkTitle());
        setValue(link.getLinkUrl());
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
