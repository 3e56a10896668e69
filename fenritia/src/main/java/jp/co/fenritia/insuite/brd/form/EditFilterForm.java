package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;

/**
 * フィルタ条件編集画面のフォーム
 *
 */
public class EditFilterForm extends _BRDActionForm {

	private static final long serialVersionUID = 85435775465424180L;
	
	// 対象とするBinderのID
	private long binderId = 0;
	private Binder binder = null;
	
	// 編集対象のFilterのID
	private int filterId = 0;
	private DataFilter filter = null;

	// 新条件追加時の選択条件
	private String nextKey = null;

	// 名称、概要、連鎖条件
	private String name = null;
	private String description = null;
	private int condition = 0;
	
	private String action = null;
	private String ctx = null;
	private String param = null;
	
	private String transactionId = "";
	
	private int copyFromFilterId = 0;
	
	private boolean edited = false;
	
	private String key;
	// 追加条件選択マークcheckbox
	private boolean showPrerequisite = false;

	/**
	 * @return transactionId を戻します。
	 */
	public String getTransactionId() {
		return transactionId;
	}
	/**
	 * @param transactionId transactionId を設定。
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	/**
	 * @return name を戻します。
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name name を設定。
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return description を戻します。
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description description を設定。
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return condition を戻します。
	 */
	public int getCondition() {
		return condition;
	}
	/**
	 * @param condition condition を設定。
	 */
	public void setCondition(int condition) {
		this.condition = condition;
	}
	/**
	 * @return binderId を戻します。
	 */
	public long getBinderId() {
		return binderId;
	}
	/**
	 * @param binderId binderId を設定。
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}
    /**
     * @return binder を戻します。
     */
    public Binder getBinder() throws BinderException {
    	synchronized (this) {
	        if(binder == null) {
	            binder = BRD.getBinderFactory().loadBinder(binderId);
	        }
    	}
        return binder;
    }
    /**
     * @param binder binder を設定。
     */
    public void setBinder(Binder binder) {
    	synchronized (this) {
	        this.binder = binder;
	        binderId = binder != null ? binder.getId():0;
    	}
    }	
	/**
	 * @return filterId を戻します。
	 */
	public int getFilterId() {
		return filterId;
	}
	/**
	 * @param filterId filterId を設定。
	 */
	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}
	/**
	 * @return filter を戻します。
	 */
	public DataFilterImpl getFilter() throws BinderException, SmartCabinetException {
		synchronized (this) {
			if(filter == null) {
			    SmartCabinet cab = getBinder().getSmartCabinet();
	            DataFilterFactory dataFilterFactory = cab.getManager().getDataFilterFactory();
	            filter = dataFilterFactory.load(cab, filterId);
			}
		}
		return (DataFilterImpl)filter;
	}
	/**
	 * @return nextKey を戻します。
	 */
	public String getNextKey() {
		return nextKey;
	}
	/**
	 * nextKey を設定します
	 */
	public void setNextKey(String addingTypeDescriptor) {
		this.nextKey = addingTypeDescriptor;
	}
	
	/**
	 * @return action を戻します。
	 */
	public String getAction() {
		return action;
	}
	/**
	 * @param action action を設定。
	 */
	public void setAction(String action) {
		this.action = action;
	}
	/**
	 * @return ctx を戻します。
	 */
	public String getCtx() {
		return ctx;
	}
	/**
	 * @param ctx ctx を設定。
	 */
	public void setCtx(String ctx) {
		this.ctx = ctx;
	}
	/**
	 * @return param を戻します。
	 */
	public String getParam() {
		return param;
	}
	/**
	 * @param param param を設定。
	 */
	public void setParam(String param) {
		this.param = param;
	}
	
	public int getCopyFromFilterId() {
		return this.copyFromFilterId;
	}
	
	public void setCopyFromFilterId(int filterId) {
		this.copyFromFilterId = filterId;
	}
	
	public boolean isEdited() {
		return edited;
	}
	
	public void setEdited(boolean val) {
		edited = val;
	}
	
	public String getKey(){
		return key;
	}
	
	public void setKey(String key){
		this.key =key;
	}

	/**
	 * @return the showPrerequisite
	 */
	public boolean isShowPrerequisite() {
		return showPrerequisite;
	}
	/**
	 * @param showPrerequisite the showPrerequisite to set
	 */
	public void setShowPrerequisite(boolean showPrerequisite) {
		this.showPrerequisite = showPrerequisite;
	};
}
