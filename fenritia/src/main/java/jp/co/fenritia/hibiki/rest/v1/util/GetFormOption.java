/*
 * Holds the inputs for fetching a form: a binder, a document, an activity, and which form function
 * (insert, view, update or preview) is wanted.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;

public class GetFormOption {

	/** フォーム取得の機能 */
	public enum GetFormFunc { INSERT, VIEW, UPDATE, PREVIEW }

	private Binder binder;

	private Document document;

	private Activity activity;

	private GetFormFunc func;

	public Binder getBinder() {
		return binder;
	}

	/**
	 * Each setter returns this rather than void, so calls like
	 * setBinder(b).setFunc(GetFormFunc.VIEW) can chain; nothing is checked, so any field may stay
	 * null.
	 */
	public GetFormOption setBinder(Binder binder) {
		this.binder = binder;
		return this;
	}

	public Document getDocument() {
		return document;
	}

	public GetFormOption setDocument(Document document) {
		this.document = document;
		return this;
	}

	public GetFormFunc getFunc() {
		return func;
	}

	public GetFormOption setFunc(GetFormFunc func) {
		this.func = func;
		return this;
	}

	public Activity getActivity() {
		return activity;
	}

	public GetFormOption setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}
}
