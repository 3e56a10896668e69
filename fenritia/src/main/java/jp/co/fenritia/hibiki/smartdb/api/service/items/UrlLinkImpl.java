/*
 * Mutable holder for a link title, URL and list index, filled by the three-argument constructor or
 * the setters.
 */
package jp.co.fenritia.hibiki.smartdb.api.service.items;

import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;

public class UrlLinkImpl implements UrlLink {

	private String title = null;
	private String url = null;
	private int index = 0;

	public String getLinkTitle() {
		return title;
	}

	public String getLinkUrl() {
		return url;
	}

	@Override
	public int getIndex(){
		return this.index;
	}

	public UrlLinkImpl(String title, String url, int index) {
		this.title = title;
		this.url = url;
		this.index = index;
	}

	/**
	 * Leaves title and url null and index 0, and index has no setter.
	 */
	public UrlLinkImpl() {

	}

	public void setLinkTitle(String title) {
		this.title = title;
	}

	public void setLinkUrl(String url) {
		this.url = url;
	}

}
