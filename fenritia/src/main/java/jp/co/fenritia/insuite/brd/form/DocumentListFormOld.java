/*
 * Carries the state of the list screen built from *.brd definitions: the binder being listed,
 * paging totals, the ids checked on screen, and flags for csv, popup and selector modes. Setting a
 * binder id loads the matching Binder through the BRD binder factory, and getBinder falls back to
 * creating an empty one, so binder access goes through these synchronized methods. Several modes
 * are read from the func value inherited from the base form: isRss, isSelector and getType all
 * derive from it.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文書一覧画面(旧 *.brdで記述したもの)のフォーム
 *
 */
public class DocumentListFormOld extends AbstractDocumentListForm {

    /** logger */
    private static Log log = LogFactory.getLog(DocumentListFormOld.class);
    
    private static final long serialVersionUID = 4702333908691943223L;

    //-- ドキュメントの条件指定用パラメータ
    private int defaultViewId ;    
    
    private Binder binder;

    private boolean csv;

    private boolean popup = false;
    
    
    //-- check ID と check value の array
    private Long[] sortedCheckedId = new Long[20];
    private int length = 0;
    
    //-- ドキュメント数
    private int recordNum = 0;
    private ArrayList<Long> allRecordIdList = new ArrayList<Long>();
    
    private boolean allDelFlag = false;
    private boolean isAllDeleteFunction = false;
    
    private boolean toggle = false;
    
    private int totalNum = 0;
    private int totalNumFlag = 1;
    private int noDocumentFlag;
	private String showType;
	
	private String selectorTarget;
	private long selectedRecordId = 0;
	
	
	private long recordSelector;
	
    public boolean isAllDelFlag() {
		return allDelFlag;
	}
	public void setAllDelFlag(boolean allDelFlag) {
		this.allDelFlag = allDelFlag;
	}
	
	public ArrayList<Long> getAllRecordIdList() {
		return allRecordIdList;
	}
	/**
	 * Appends value to the end of the list in call order.
	 */
	public void setAllRecordId(int i, Long value) {
		this.allRecordIdList.add(value);
	}
	
	public int getRecordNum() {
		return recordNum;
	}
	public void setRecordNum(int recordNum) {
		this.recordNum = recordNum;
	}
	
	/**
	 * Grows the array when i is past its end, to the larger of i + 1 and twice the current size;
	 * for example, with 20 slots and i = 25 the array becomes 40 long. Each call adds one to
	 * length, even when the same index is set again.
	 */
	public void setCheckedId(int i, Long value) {
    	if (i >= sortedCheckedId.length) {
    		sortedCheckedId = Arrays.copyOf(sortedCheckedId, Math.max(i + 1, sortedCheckedId.length * 2));
    	}
    	sortedCheckedId[i] = value;
    	length++;
    }
     
    public int getCheckedIdSize() {
    	return length;
    }
    
    /**
     * Returns the backing array itself, which may be longer than getCheckedIdSize and holds null
     * in slots never set.
     */
    public Long[] getSortedCheckedId() {
    	return sortedCheckedId;
    }
  
    /**
     * Calls super first so the id is stored even when loading fails. Ids of 0 or below leave the
     * current binder unchanged, and a BinderException is swallowed, which also keeps the previous
     * binder.
     */
    @Override
    public synchronized void setBinderId(long binderId) {
        super.setBinderId(binderId);
        if(binderId > 0) {
            try {
                // 有効なバインダーか?
                this.binder = BRD.getBinderFactory().loadBinder(binderId);
            } catch (BinderException be) {
            }
        }
    }
    
	/**
	 * Returns the binder loaded by setBinderId or given to setBinder. When there is none, it logs
	 * at fatal level and creates a new binder from null; if that creation throws, it returns null.
	 */
	public synchronized Binder getBinder() {
        if(this.binder == null) {
            try {
                // 新規作成?
                log.fatal("#getBinder() is called, but no binder object. create null binder. use 'binderId' parameter instead of 'binder.id'.");
                this.binder = BRD.getBinderFactory().createNewBinder(null);
            } catch (BinderException be) {
            }
        }
        return this.binder;
    }
    public synchronized void setBinder(Binder binder) {
        this.binder = binder;
    }
    /**
     * @return defaultViewId を戻します。
     */
    public int getDefaultViewId() {
        return defaultViewId;
    }
    /**
     * @param defaultViewId defaultViewId を設定。
     */
    public void setDefaultViewId(int defaultViewId) {
        this.defaultViewId = defaultViewId;
    }
 
    public boolean isCsv() {
        return csv;
    }


    public void setCsv(boolean csv) {
        this.csv = csv;
    }


    /**
     * True only when func is non-null and starts with "rss"; a null func gives false.
     */
    public boolean isRss() {
        String func = this.getFunc();
        if(func != null) {
            return func.startsWith("rss");
        } else {
            return false;
        }
    }

    
    /**
     * @return popup を戻します。
     */
    @Override
    public boolean isPopup() {
        return this.popup;
    }
    /**
     * @param popup popup を設定。
     */
    @Override
    public void setPopup(boolean popup) {
        this.popup = popup;
    }


	public int getTotalNum() {
		return totalNum;
	}


	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}


	public int getTotalNumFlag() {
		return totalNumFlag;
	}


	public void setTotalNumFlag(int totalNumFlag) {
		this.totalNumFlag = totalNumFlag;
	}
    
	/**
	 * Comparing from the literal side makes a null func return false instead of throwing.
	 */
	public boolean isSelector() {
		return "selector".equals(getFunc());
	}
	
	/**
	 * @return the selectorTarget
	 */
	public String getSelectorTarget() {
		return selectorTarget;
	}
	/**
	 * @param selectorTarget the selectorTarget to set
	 */
	public void setSelectorTarget(String selectorTarget) {
		this.selectorTarget = selectorTarget;
	}
	/**
	 * @return the selectedRecordId
	 */
	public long getSelectedRecordId() {
		return selectedRecordId;
	}
	/**
	 * @param selectedRecordId the selectedRecordId to set
	 */
	public void setSelectedRecordId(long selectedRecordId) {
		this.selectedRecordId = selectedRecordId;
	}
	/**
	 * @return the noDocumentFlag
	 */
	public int getNoDocumentFlag() {
		return noDocumentFlag;
	}
	/**
	 * @param noDocumentFlag the noDocumentFlag to set
	 */
	public void setNoDocumentFlag(int noDocumentFlag) {
		this.noDocumentFlag = noDocumentFlag;
	}
	/**
	 * @return the toggle
	 */
	public boolean isToggle() {
		return toggle;
	}
	/**
	 * @param toggle the toggle to set
	 */
	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}
	/**
	 * @return the showType
	 */
	public String getShowType() {
		return showType;
	}
	/**
	 * @param showType the showType to set
	 */
	public void setShowType(String showType) {
		this.showType = showType;
	}
	
	/**
	 * func の値を type として返します。
	 */
	public String getType() {
		return this.getFunc();
	}
	
	/**
	 * type を func として設定します。
	 */
	public void setType(String type) {
		this.setFunc(type);
	}
	
	/**
	 * @return the recordSelector
	 */
	public long getRecordSelector() {
		return recordSelector;
	}
	/**
	 * @param recordSelector the recordSelector to set
	 */
	public void setRecordSelector(long recordSelector) {
		this.recordSelector = recordSelector;
	}
    
	public boolean isAllDeleteFunction(){
		return this.isAllDeleteFunction;
	}
	
	public void setAllDeleteFunction(boolean isAllDeleteFunction){
		this.isAllDeleteFunction = isAllDeleteFunction;
	}
}
