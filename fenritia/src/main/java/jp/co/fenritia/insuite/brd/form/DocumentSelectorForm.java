/*
 * Keeps the selection state of the document selector: which documents across binders are chosen,
 * the limits and target of the selection, and the binder and view it was opened from. The
 * selection lives in the selected string as binder and record id pairs. resolveSelectedRecordId
 * parses that string, applies the checkbox choices from recordSelector and recordSelectorOption,
 * rewrites selected, and fills selectedRecordId with the ids that belong to the current binder.
 * getSelectedRecordId runs that resolution lazily, only while selectedRecordId is null.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DocumentSelectorForm extends AbstractDocumentListForm {

    private static final long serialVersionUID = 1554717522021719193L;
    
    private boolean selectView = false;
    private boolean selectBinder = false;
    private int maxSelected = 0;
    private String selectorTarget = null;
    private long[] selectedRecordId = null;
    private long[] recordSelector = null;
    private long[] recordSelectorOption = null;
    private long orgBinderId = 0L;
    private int orgViewId = 0;
    
    /**
     * 選択された文書を表す文字列。
     * [CommaList<binder_id,record_id>]
     */
    private String selected = null;
    
    /**
     * 呼び出されたコンテキスト。
     * 通常 'DocumentSelector' だが、ViewからDocumentSelectorに遷移した際には'DocumentSelectorView'
     */
    private String context = "DocumentSelector";
    
    /**
     * @return context を戻します。
     */
    public String getContext() {
        return context;
    }
    
    /**
     * @param context context を設定。
     */
    public void setContext(String context) {
        this.context = context;
    }
    
	public boolean isSelectView() {
		return selectView;
	}
	public void setSelectView(boolean selectView) {
		this.selectView = selectView;
	}
	public boolean isSelectBinder() {
		return selectBinder;
	}
	public void setSelectBinder(boolean selectBinder) {
		this.selectBinder = selectBinder;
	}
	public int getMaxSelected() {
		return maxSelected;
	}
	public void setMaxSelected(int maxSelected) {
		this.maxSelected = maxSelected;
	}
	public String getSelectorTarget() {
		return selectorTarget;
	}
	public void setSelectorTarget(String selectorTarget) {
		this.selectorTarget = selectorTarget;
	}
	/**
	 * @return the selectedRecordId
	 */
	public synchronized long[] getSelectedRecordId() {
	    if(this.selectedRecordId == null) {
	        resolveSelectedRecordId();
	    }
		return selectedRecordId;
	}
	
	/**
	 * Worked example with getBinderId() 5: selected "5,10,5,0,7,3" gives beans (5,10) and (7,3),
	 * since record ids of 0 or less are dropped. With orgBinderId 5, options [20,21] and
	 * recordSelector [21], (5,20) is removed and (5,21) is added. Selected becomes "5,10,7,3,5,21"
	 * and selectedRecordId becomes [10,21].
	 */
	public void resolveSelectedRecordId() {
        //-- 前処理
        Set<RecordBean> selectedRecords = new LinkedHashSet<RecordBean>();
        //-- selected から
        if(this.selected != null && this.selected.length() > 0) {
            String[] elms = this.selected.split(",");
            if(elms != null) {
                List<Long> recordList = new ArrayList<Long>();
                int i = 0;
                // binder_id と record_id の組ごとに読み進める
                while(i < elms.length && i+1 < elms.length) {
                    // A NumberFormatException from either parse is swallowed. Since i has already
                    // moved past each element consumed, a bad binder id moves on by one element
                    // and a bad record id by two.
                    try {
                        Long _binderId = new Long(elms[i++]);
                        Long recordId = new Long(elms[i++]);
                        if(recordId > 0) {
                            selectedRecords.add(new RecordBean(_binderId, recordId));
                            if(_binderId.longValue() == getBinderId()) {
                                recordList.add(recordId);
                            }
                        }
                    } catch(NumberFormatException nfe) {
                    }
                }
                this.selectedRecordId = new long[recordList.size()];
                for(int i1 = 0; i1 < recordList.size(); i1++) {
                    this.selectedRecordId[i1] = recordList.get(i1);
                }
            }
        }
        
        //-- tag & option
        if(this.recordSelectorOption != null && orgBinderId > 0) {
            for(int i = 0; i < this.recordSelectorOption.length; i++) {
                boolean selected = false;
                if(this.recordSelector != null) {
                    for(int j = 0; j < this.recordSelector.length; j++) {
                        if(this.recordSelector[j] == this.recordSelectorOption[i]) {
                            selected = true;
                            break;
                        }
                    }
                }
                if(selected) {
                    selectedRecords.add(new RecordBean(orgBinderId, this.recordSelectorOption[i]));
                } else {
                    selectedRecords.remove(new RecordBean(orgBinderId, this.recordSelectorOption[i]));
                }
            }
        }
     
        //-- get list. and update current selected state
        RecordBean[] selectedRecordsList = selectedRecords.toArray(new RecordBean[0]);
        StringBuffer currentSelected = new StringBuffer();
        List<Long> recList = new ArrayList<Long>();
        Iterator<RecordBean> it = Arrays.asList(selectedRecordsList).iterator();
        while(it.hasNext()) {
            RecordBean b = it.next();
            if(currentSelected.length() > 0) {
                currentSelected.append(",");
            }
            currentSelected.append(b.getBinderId());
            currentSelected.append(",");
            currentSelected.append(b.getRecordId());
            
            if(b.getBinderId() == this.getBinderId()) {
                recList.add(b.recordId);
            }
        }
        // Replaces any array built earlier in this method. Only pairs whose binder id equals
        // getBinderId() contribute, and the ids are then sorted ascending.
        this.selectedRecordId = new long[recList.size()];
        for(int i = 0; i < recList.size(); i++) {
            this.selectedRecordId[i] = recList.get(i);
        }
        Arrays.sort(this.selectedRecordId);
        
        //-- now
        this.selected = currentSelected.toString();
	}
	
	/**
	 * Value key for one binder and record pair. equals compares both ids, while hashCode uses only
	 * recordId; this still agrees with equals because equal beans share a recordId.
	 */
	private static class RecordBean {
        public RecordBean(long binderId, long recordId) {
            setBinderId(binderId);
            setRecordId(recordId);
        }
        private long binderId = 0L;
        private long recordId = 0L;
        public long getBinderId() {
            return binderId;
        }
        public void setBinderId(long binderId) {
            this.binderId = binderId;
        }
        public long getRecordId() {
            return recordId;
        }
        public void setRecordId(long recordId) {
            this.recordId = recordId;
        }
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof RecordBean)) {
                return false;
            } else {
                RecordBean cmp = (RecordBean)obj;
                return cmp.recordId == recordId && cmp.binderId == binderId;
            }
        }
        @Override
        public int hashCode() {
            return new Long(recordId).hashCode();
        }
	}

	/**
	 * @param selectedRecordId the selectedRecordId to set
	 */
	public void setSelectedRecordId(long[] selectedRecordId) {
		this.selectedRecordId = selectedRecordId;
	}

	/**
	 * ViewからDocumentSelectorに遷移する際の初期値指定用
	 * @param selectedRecordId the selectedRecordId to set
	 */
	public void setSelectedRecordId(long selectedRecordId) {
		this.selectedRecordId = new long[]{selectedRecordId};
	}

	/**
	 * @return the selected
	 */
	public String getSelected() {
		return selected;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(String selected) {
		this.selected = selected;
	}

	/**
	 * @return the recordSelector
	 */
	public long[] getRecordSelector() {
		return recordSelector;
	}

	/**
	 * @param recordSelector the recordSelector to set
	 */
	public void setRecordSelector(long[] recordSelector) {
		this.recordSelector = recordSelector;
	}

	/**
	 * @return the recordSelectorOption
	 */
	public long[] getRecordSelectorOption() {
		return recordSelectorOption;
	}

	/**
	 * @param recordSelectorOption the recordSelectorOption to set
	 */
	public void setRecordSelectorOption(long[] recordSelectorOption) {
		this.recordSelectorOption = recordSelectorOption;
	}
	
    /**
     * @return the orgBinderId
     */
    public long getOrgBinderId() {
        return orgBinderId;
    }
    /**
     * @param orgBinderId the orgBinderId to set
     */
    public void setOrgBinderId(long orgBinderId) {
        this.orgBinderId = orgBinderId;
    }
    
    public int getOrgViewId() {
        return orgViewId;
    }
    
    public void setOrgViewId(int orgViewId) {
        this.orgViewId = orgViewId;
    }
}
