/*
 * Struts form bean for firing a workflow event on several selected documents. It holds the button,
 * activity, comment, paging and step state. convertSelectedToRecordIdList parses the
 * "binderId,recordId,..." selected string into recordIdList and requires every pair to belong to a
 * single binder. If binderId is unset, the first pair's binder is adopted.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.form.PageBean;

import org.apache.commons.lang.StringUtils;

public class BulkFireWorkflowEventForm extends _BRDActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty and has no setter; it grows only through convertSelectedToRecordIdList, and
	 * each call appends, so calling it twice duplicates the IDs.
	 */
	private List<Long> recordIdList = new ArrayList<Long>();
	private long binderId;
	private int viewId;
	private String selected;
	private String buttonId;
	private long defActvId;
	private int buttonIndex;
	private Boolean isMeOwner;
	private String comment;
	private String carrier;

	public String getCarrier() {
		return carrier;
	}
	public void setCarrier( String carrier ) {
		this.carrier = carrier;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//START ページ管理

	/** ページ管理 */
	private PageBean page = new PageBean();

	/**
	 * ページ情報を返す。
	 *
	 * @return ページ情報
	 */
	public PageBean getPage() {
		return page;
	}

	/**
	 * ページ情報を設定する。
	 *
	 * @param page ページ情報
	 */
	public void setPage( PageBean page ) {
		this.page = page;
	}

	//END ページ管理
	//////////////////////////////////////////////////////////////////////////////////////////////////

	private String type;
	private int step;
	private String transactionId;

	public List<Long> getRecordIdList() {
		return recordIdList;
	}

	public long getBinderId() {
		return binderId;
	}
	public void setBinderId( long binderId ) {
		this.binderId = binderId;
	}

	public int getViewId() {
		return viewId;
	}
	public void setViewId( int viewId ) {
		this.viewId = viewId;
	}

	public String getSelected() {
		return selected;
	}
	public void setSelected( String selected ) {
		this.selected = selected;
	}

	public String getButtonId() {
		return buttonId;
	}
	public void setButtonId( String buttonId ) {
		this.buttonId = buttonId;
	}

	public long getDefActvId() {
		return defActvId;
	}
	public void setDefActvId( long defActvId ) {
		this.defActvId = defActvId;
	}

	public int getButtonIndex() {
		return buttonIndex;
	}
	public void setButtonIndex( int buttonIndex ) {
		this.buttonIndex = buttonIndex;
	}

	public Boolean getIsMeOwner() {
		return isMeOwner;
	}
	public void setIsMeOwner( Boolean isMeOwner ) {
		this.isMeOwner = isMeOwner;
	}

	public String getComment() {
		return comment;
	}
	public void setComment( String comment ) {
		this.comment = comment;
	}

	/**
	 * choColumnの選択値からrecordIdListを抜き出す。
	 * binderIdが空の場合は、最初のbinderIdがセットされる。
	 * binderIdが最初と異なる場合は、recordIdの抜き出し処理をエラーとする。
	 *
	 * @return
	 */
	public Boolean convertSelectedToRecordIdList(){
		// Stays true when selected is null or empty, because there is nothing to parse.
		Boolean result = true;

		// Commons-lang split returns null for null input and drops empty tokens, so "5,,101"
		// yields two elements.
		final String[] elms = StringUtils.split(this.selected, ',');

		if(elms != null && elms.length > 0){
			try{
				long binderId = 0L;
				long recordId = (Long.valueOf(elms[1]));

				for(int i = 0; i < elms.length; i++){
					// The i++ inside the loop reads the binder at an even index and moves i to the
					// record; the loop's own i++ then skips to the next pair. For "5,101,5,102",
					// i=0 reads binder 5 and i=1 reads record 101, then i=2 and i=3 read the
					// second pair.
					binderId = Long.valueOf(elms[i++]);

					// A binderId of 0 means none was set, so the first pair's binder becomes the
					// form's binder.
					if(this.binderId == 0L){
						this.binderId = binderId;
					}
					if(binderId != this.binderId){
						// The method stops at the first pair from a different binder, and IDs
						// already added for earlier pairs remain in the list.
						return false;
					}
					recordId = Long.valueOf(elms[i]);

					recordIdList.add(recordId);
				}
			}catch(final ClassCastException | NumberFormatException ex){
				// A non-numeric token makes the result false; pairs parsed before it stay in
				// recordIdList.
				result = false;
			}
		}
		return result;
	}

	public String getType() {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public int getStep() {
		return step;
	}

	public void setStep( int step ) {
		this.step = step;
	}

	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId( String transactionId ) {
		this.transactionId = transactionId;
	}

}
