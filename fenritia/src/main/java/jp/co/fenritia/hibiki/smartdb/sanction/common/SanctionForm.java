/*
 * Provides the base form for the sanction screens, holding flags for Ajax, popup and portlet
 * display plus a generation id. SanctionAction reads the Ajax flag to choose between Ajax dispatch
 * and normal dispatch.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.common;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public abstract class SanctionForm extends HibikiActionForm {
	
	private static final long serialVersionUID = -1873256310725225656L;
	
	/**
	 * 画面がAjax処理かどうかの判定フラグ
	 */
	private boolean ajax = false;
	
	/**
	 * 画面がポップアップ画面かどうかの判定フラグ
	 */
	private boolean popup = false;
	
	/**
	 * 画面がPortlet画面かどうかの判定フラグ
	 */
	private boolean portlet = false;
	
	/**
	 * Defaults to 0 until the request binds a value.
	 */
	private int generationId = 0;
	
	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	public boolean isPortlet() {
		return portlet;
	}

	public void setPortlet(boolean portlet) {
		this.portlet = portlet;
	}

	public int getGenerationId() {
		return generationId;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}
	
	public boolean isAjax(){
		return ajax;
	}
	
	/**
	 * When true, SanctionAction sends the request through its Ajax wrapper, and errors come back
	 * as response text instead of exceptions.
	 */
	public void setAjax(boolean ajax){
		this.ajax = ajax;
	}

}
