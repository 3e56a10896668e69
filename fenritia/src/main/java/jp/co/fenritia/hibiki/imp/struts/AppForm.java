/*
 * Holds the fields of an app edit request as a Struts form bean. It carries plain properties, a
 * list of hyperlinks, and lists of binder ids and process numbers. The indexed accessors getLink,
 * setBinderId and setProcessNum grow their lists on demand, so a request can bind a value at any
 * index without the list being sized first. fromBinder and fromBinderId are separate plain
 * properties that nothing here ties together.
 */
package jp.co.fenritia.hibiki.imp.struts;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class AppForm extends HibikiActionForm {

	private static final long serialVersionUID = -1L;

	private int id;
	private String name;
	private String phoneticName;
	private int ownerId;
	private int categoryId;
	private String description;
	private String manual;
	private boolean restrictView;
	private List<HyperLink> linkList = new ArrayList<>();
	private List<Long> binderIdList = new ArrayList<>();
	private List<Integer> processNumList = new ArrayList<>();
	private long fromBinderId;
	/**
	 * Starts false; the Boolean.FALSE constant is unboxed into the primitive field.
	 */
	private boolean fromBinder = Boolean.FALSE;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getManual() {
		return manual;
	}

	public void setManual(String manual) {
		this.manual = manual;
	}

	public List<HyperLink> getLinkList() {
		return linkList;
	}

	public void setLinkList(List<HyperLink> linkList) {
		this.linkList = linkList;
	}

	/**
	 * Pads linkList with new empty HyperLink objects until indx is valid, then returns the element
	 * there, so binding can set properties on, for example, index 3 of an empty list. That call
	 * leaves four links, of which the first three are blank. A negative indx skips the loop, and
	 * get then throws.
	 */
	public HyperLink getLink(int indx) {
		while (this.linkList.size() <= indx) {
			this.linkList.add(new HyperLink());
		}
		return this.linkList.get(indx);
	}

	/**
	 * Pads the list with zeros up to indx and then overwrites that slot; for example,
	 * setBinderId(2, 7) on an empty list gives [0, 0, 7]. Positions never set stay 0.
	 */
	public void setBinderId(int indx, long binderId) {
		while (this.binderIdList.size() <= indx) {
			this.binderIdList.add(new Long(0));
		}
		this.binderIdList.set(indx, binderId);
	}

	public List<Long> getBinderIdList() {
		return this.binderIdList;
	}

	public void setBinderIdList(List<Long> binderIdList) {
		this.binderIdList = binderIdList;
	}

	/**
	 * Uses the same padding rule as setBinderId, with 0 filling every position that was never set.
	 */
	public void setProcessNum(int indx, int num) {
		while (this.processNumList.size() <= indx) {
			this.processNumList.add(new Integer(0));
		}
		this.processNumList.set(indx, num);
	}

	public List<Integer> getProcessNumList() {
		return this.processNumList;
	}

	public void setProcessNumList(List<Integer> processNumList) {
		this.processNumList = processNumList;
	}

	public boolean isRestrictView() {
		return restrictView;
	}

	public void setRestrictView(boolean restrictView) {
		this.restrictView = restrictView;
	}

	public boolean isFromBinder() {
		return fromBinder;
	}

	public void setFromBinder(boolean fromBinder) {
		this.fromBinder = fromBinder;
	}

	public long getFromBinderId() {
		return fromBinderId;
	}

	public void setFromBinderId(long fromBinderId) {
		this.fromBinderId = fromBinderId;
	}

}
