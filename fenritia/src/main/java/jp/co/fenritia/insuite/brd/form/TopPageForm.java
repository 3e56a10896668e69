/*
 * Form for the top page holding a display style and a Binder; binder ID reads and writes go
 * through the held Binder, which getBinder creates from the binder factory on first use.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;

public class TopPageForm extends _BRDActionForm {

	private static final long serialVersionUID = 1L;

	private int style = 0;

	private long binderId = 0;

	private Binder binder = null;


	public int getStyle() {
		return style;
	}
	public void setStyle(int style) {
		this.style = style;
	}

	public long getBinderId() {
		// 内部のBinderオブジェクトのIDを返す
		return this.getBinder().getId();
	}

	public void setBinderId(long binderId) {
		// 内部のBinderオブジェクトにIDを設定する
		this.getBinder().setId(binderId);
	}

	public Binder getBinder() {
		// 未設定の場合は新しいBinderを生成する
		if (this.binder == null) {
			try {
				this.binder = BRD.getBinderFactory().createNewBinder(null);
			} catch (BinderException e) {
			}
		}
		return this.binder;
	}

	public synchronized void setBinder(Binder binder) {
		this.binder = binder;
		// Takes its ID from the given binder.
		this.binderId = binder.getId();
	}

}
