/*
 * Stands in for a SmartDocument identified by binder and record id, and loads it through the
 * DocumentManager only when a data accessor is first called. getBinderId and getRecordId answer
 * from the constructor values without loading. Every other accessor calls load() and delegates,
 * returning null or false when loading produced no document.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 初回のアクセスの時加載のDocument
 *
 */
public class LazyLoadingDocument implements SmartDocument {
	
	private static Log log = LogFactory.getLog(LazyLoadingDocument.class);
	
	private long binderId;

	private long recordId;
	private DocumentManager docMan;

	/**
	 * Loaded document; null before the first load and also after a failed one.
	 */
	private SmartDocument doc;

	/**
	 * 既にLoadされたかどうか
	 */
	private transient boolean loaded;

	public LazyLoadingDocument(DocumentManager docMan, long binderId, long recordId) {
		this.docMan = docMan;
		this.binderId = binderId;
		this.recordId = recordId;
		this.loaded = false;
	}

	@Override
	public long getBinderId() {
		return binderId;
	}

	@Override
	public String getItemData(String itemHandle) {
		load();
		return doc != null ? doc.getItemData(itemHandle) : null;
	}

	@Override
	public Account getLastUpdAccount() {
		load();
		return doc != null ? doc.getLastUpdAccount() : null;
	}

	@Override
	public Date getLastUpdDate() {
		load();
		return doc != null ? doc.getLastUpdDate() : null;
	}

	@Override
	public long getRecordId() {
		return this.recordId;
	}

	@Override
	public Account getRegAccount() {
		load();
		return doc != null ? doc.getRegAccount() : null;
	}

	@Override
	public Date getRegDate() {
		load();
		return doc != null ? doc.getRegDate() : null;
	}

	@Override
	public Account getDelAccount() {
		load();
		return doc != null ? doc.getDelAccount() : null;
	}

	@Override
	public Date getDelDate() {
		load();
		return doc != null ? doc.getDelDate() : null;
	}

	@Override
	public String getTitle() {
		load();
		return this.doc != null ? this.doc.getTitle() : null;
	}

	/**
	 * documentをload
	 */
	private void load() {
		// The flag is set even when loading throws, so a failed load is logged once and not
		// retried; later calls see a null document.
		if (!this.loaded) {
			try {
				this.doc = this.docMan.loadEmptyDocument(this.binderId, this.recordId);
			} catch (Exception e) {
				log.error("Failure on load Document: " + this.binderId + " " + this.recordId, e);
			}
			this.loaded = true;
		}
	}
	
	@Override
	public boolean isDeleted() {
		load();
		// With no loaded document, the record is reported as not deleted.
		return this.doc != null ? this.doc.isDeleted() : false;
	}
}
