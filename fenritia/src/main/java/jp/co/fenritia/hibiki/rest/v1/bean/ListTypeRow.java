/*
 * Carries one row of a list-type block: two nullable ids set by the caller, and an item list that
 * callers fill in place.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of a list type (一覧型) block with the items of the row.
 */
@XmlRootElement
public class ListTypeRow {
    private Long cabinetId;
    private Long memberId;
    /**
     * Never null, because it is created here and has no setter, so getItems always returns this
     * same list.
     */
    private final List<Item> items = new ArrayList<Item>();

    public Long getCabinetId() {
        return cabinetId;
    }

    public void setCabinetId(Long cabinetId) {
        this.cabinetId = cabinetId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    @XmlElement(name = "item")
    public List<Item> getItems() {
        return items;
    }
}
