/*
 * Holds a link item's value as an ordered list of LinkEntry title/URL pairs, loaded, saved and
 * bulk-filled through the LinkDataDAO singleton with a query runner wrapping the given session.
 * The single-link accessors work on the first entry, and their setters replace the whole list with
 * one entry of index 1, while addLink, getLinkList and setLinkList handle several links. The same
 * list feeds search indexing, JSON output and the newline-joined text forms.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.LinkDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * ビジネス情報（項目データ作成）（リンク項目）
 *
 */
public class LinkData extends AbstractFormItemData implements CacheableFormItemData,Serializable, Indexable {
  
	private static final long serialVersionUID = -1797065349474626273L;
	
	/**
	 * Entries in display order; getLinkList and setLinkList share this list by reference, so
	 * outside changes show up here, and addLink, getLinkTitle and getLinkUrl tolerate a null list.
	 */
	protected List<LinkEntry> linkList = new ArrayList<LinkEntry>();

    /**
     * この項目データの複製を行う。 複製は新しく作成された項目データを返却し、 同項目に含まれている属性や値は全て
     * 複写される。
     * 
     * @return 新しく作成されたデータクラス。
     */
    public FormItemData cloneData() {
        LinkData obj = new LinkData();
        // super.copy carries over the common attributes, and each entry is cloned so the copy's
        // entries can change without touching this object.
        super.copy(obj);

	      for(LinkEntry entry : linkList){
	    	  obj.linkList.add(entry.clone());
	      }
	      
        return obj;
    }
    
    /**
     * Returns the first entry's title, which falls back to its URL when the title is null; null
     * when there are no entries.
     */
    public String getLinkTitle() {
    	if(linkList == null || linkList.isEmpty()){
    		return null;
    	}
    	
    	return linkList.get(0).getLinkTitle();
    }
    
    /**
     * Drops every entry, including any URL already set, so setLinkTitle after setLinkUrl loses the
     * URL, while the reverse order keeps both.
     */
    public void setLinkTitle(String title) {
        LinkEntry entry = new LinkEntry();
        entry.setLinkTitle(title);
        entry.setIndex(1);
        linkList.clear();
        linkList.add(entry);
    }
    
    public String getLinkUrl() {
    	if(linkList == null || linkList.isEmpty()){
    		return null;
    	}
    	
    	return linkList.get(0).getLinkUrl();
    }
    
    public void setLinkUrl(String url) {
    	// The lone entry is reused only when it has no URL yet, so setLinkTitle("Docs") then
    	// setLinkUrl("u") gives one entry Docs/u; with no entries, several entries or a URL
    	// already present, a fresh title-less entry is used.
    	LinkEntry entry = linkList.isEmpty() ? null : linkList.get(0);
    	if(linkList.size() == 1 && entry != null && entry.getLinkUrl() == null){
    		entry.setLinkUrl(url);
    		entry.setIndex(1);
    	}
    	else{
    		entry = new LinkEntry();
    		entry.setLinkUrl(url);
    		entry.setIndex(1);
    	}
    	// In the reuse branch the entry is still in the list, so clearing and re-adding leaves it
    	// as the only element.
    	linkList.clear();
    	linkList.add(entry);
    }
    
    /**
     * 具体的な値を持つFormItemDataのサブクラスを意味する項目タイプコードを返却するためのメソッド。
     * 
     * @return 項目タイプを示すコード
     */
    public int getType() {
        return LINK;
    }
    
    /**
     * データベースへの接続セッションを用いて、 本項目のデータをロードする。
     * 
     * @param db データベースへの接続セッション
     * @param database 本項目を収容するSmartDatabase部品
     * @param formItem このFormItemDataを掌握しているフォーム項目
     * @param loadAccount ロードを要求するアカウント
     * @throws Exception Data Access系例外
     */
    protected void _load(DatabaseSession db,SmartDatabaseImpl database,FormItem formItem,Account loadAccount) throws Exception {
        // Only the session and database reach the DAO; formItem and loadAccount are not passed on.
        LinkDataDAO.singleton.load(this,new DatabaseSessionQueryRunner(db),database);
    }
    
    /**
     * データベースへの接続セッションを用いて、 本項目のデータをセーブを行う。
     * 
     * @param db データベースへの接続セッション
     * @param database 本項目を収容するSmartDatabase部品
     * @param formItem このFormItemDataを掌握しているフォーム項目
     * @param updAccount 更新を要求するアカウント
     * @param updDate 更新日
     * @return 実際の更新が行われた場合true,実際に更新されずスキップした場合false.
     * @throws Exception Data Access系例外
     */
    protected boolean _save(DatabaseSession db,SmartDatabaseImpl database,FormItem formItem,Account updAccount,Date updDate) throws Exception {
        // Returns the DAO's result: true when a write happened, false when it was skipped.
        return LinkDataDAO.singleton.save(this,new DatabaseSessionQueryRunner(db),database,formItem,updAccount,updDate);
    }
    
    /**
     * @see jp.co.fenritia.insuite.common.search.Indexable#getIndexInfo()
     */
    public Indexable.IndexInfo getIndexInfo() throws Exception {
        Indexable.IndexInfo info = super.createIndexInfo();
        for (LinkEntry linkEntry : linkList) {
	        // Because getLinkTitle falls back to the URL, an entry without a title adds its URL
	        // twice.
	        info.addString(linkEntry.getLinkTitle());
	        info.addString(linkEntry.getLinkUrl());
		}
        return info;
    }

    /**
     * 本データを格納するテーブルのアクセス手段を持つDAOを返す。
     * 
     * @return DAOインスタンス
     */
    public FormItemDataDAO getDAO() {
        return LinkDataDAO.singleton;
    }

    /**
     * このデータの内容を削除する。
     * 
     * 
     */
    public void clear() {
    	linkList.clear();
    }

    /**
     * One link; index is its position number, 0 until set, and the single-link setters always use
     * 1.
     */
    public static class LinkEntry implements Cloneable, Serializable {
        private static final long serialVersionUID = -3133604073460817835L;
        
        private String linkTitle;
        private String linkUrl;
        private int index = 0;

        public LinkEntry(){
        }
        
        public LinkEntry(String title, String url, int index){
        	setLinkTitle(title);
        	setLinkUrl(url);
        	setIndex(index);
        }
        
        public String getLinkTitle() {
        	if(linkTitle == null){
        		return getLinkUrl();
        	}
			return linkTitle;
		}

		public void setLinkTitle(String title) {
			this.linkTitle = title;
		}

		public String getLinkUrl() {
			return linkUrl;
		}

		public void setLinkUrl(String url) {
			this.linkUrl = url;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public LinkEntry clone(){
        	LinkEntry entry = new LinkEntry();
        	// Copies the raw fields, so a null title stays null instead of taking the URL as the
        	// getter would.
        	entry.index = index;
        	entry.linkTitle = linkTitle;
        	entry.linkUrl = linkUrl;
        	return entry;
        }
        
        public String toString(){
        	StringBuilder sb = new StringBuilder();
        	toString(sb);
        	return sb.toString();
        }
        
        public void toString(StringBuilder sb){
        	// Writes nothing for a null URL; the title follows after a space only when it is not
        	// blank and differs from the URL, so ("u","Docs") gives "u Docs" and ("u","u") gives
        	// "u".
        	if(linkUrl != null){
        		sb.append(linkUrl);
        		if(StringUtils.isNotBlank(linkTitle)){
        			if(!linkUrl.equals(linkTitle)){
        				sb.append(" ");
        				sb.append(linkTitle);
        			}
        		}
        	}
        }
    }
    
    public void addLink(LinkEntry entry){
    	if(linkList != null){
    		linkList.add(entry);
    	}
    }
    
    public List<LinkEntry> getLinkList() {
		return linkList;
	}
    
	public String getLinkUrls() {
		StringBuilder builder = new StringBuilder();
        int index = 1;
        for(LinkEntry link : linkList){
          // The counter only decides whether a newline goes before the entry, so two entries a and
          // b give "a\nb"; a null URL is appended as "null".
          if(index++ > 1){
        	  builder.append("\n");
          }
    	  builder.append(link.getLinkUrl());
      }

        return builder.toString();
	}

	public void setLinkList(List<LinkEntry> links) {
		this.linkList = links;
	}

	public String toString(){
        StringBuilder builder = new StringBuilder();
        int index = 1;
        for(LinkEntry link : linkList){
          if(index++ > 1){
        	  builder.append("\n");
          }
    	  // Each line is "url title" using getLinkTitle, so an entry with only URL u prints "u u",
    	  // unlike LinkEntry.toString.
    	  builder.append(link.getLinkUrl()).append(" ").append(link.getLinkTitle());
      }

        return builder.toString();
    }
	
	@Override
	public JSONObject toJSONObject() {
		return super.toJSONObject().put("linkList", getLinkList());
	}
	
	@Override
	public boolean isEmpty(){
		// An entry with null URL and title still counts, so only an empty list makes this true.
		if(getLinkList().size() == 0){
			return true;
		}
		return false;
	}

	public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list) throws Exception{
		// With no rows the current entries are left as they are and the DAO is not called.
		if(list == null || list.isEmpty()){
			return;
		}	         

		LinkDataDAO.singleton.set(this, new DatabaseSessionQueryRunner(db), list);
	}
}
