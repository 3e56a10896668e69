/*
 * Holds the files attached to one file-folder item in one record as a list of FileEntry values.
 * Each entry pairs a repository id with the original upload name, a size and an index. Loading,
 * saving, row setting and purging all go through the FileFolderDAO singleton, and _save writes
 * only when the superclass dirty flag is set. Callers read the list through getFileList, which
 * returns a sorted copy, or through getRawFileList, which returns the live list. The data can also
 * be deep-copied, exported to search indexing, or turned into JSON.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartcab.helper.HtmlFileSelector;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FileFolderDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.math.RandomUtils;

public class FileFolderData extends AbstractFormItemData implements CacheableFormItemData, Indexable, Serializable {
	private static final long serialVersionUID = -7955287908615449862L;

	/**
	 * ファイルエントリ
	 */
	public static class FileEntry implements Cloneable,Serializable{
		/**
		 * FileEntry is one stored file; the owning FileFolderData keeps them in insertion order in
		 * its files list.
		 */
		private static final long serialVersionUID = -3133604073460817835L;
		/**
		 * コンストラクタ
		 */
		public FileEntry(){
			super();
		}
		
		/** ファイルリポジトリ上のID */
		private String repositoryFileId=null;
		
		/** アップロードされる前のオリジナルファイルの名前 */
		private String originalFilename=null;
		
		private long fileSize = 0L;
		
		/**
		 * Stays -1 until set; getIndexInfo puts it into each file's repository location key.
		 */
		private int index=-1;

		/**
		 * ファイルのサイズを取得します。
		 * @return
		 */
		public long getFileSize() {
			return fileSize;
		}

		/**
		 * ファイルのサイズをセットします。
		 * @param fileSize
		 */
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
		
		public int getIndex(){
			return this.index;
		}
		
		public void setIndex(int index){
			this.index=index;
		}
		
		/**
		 * オリジナルファイル名を取得します。
		 * @return
		 */
		public String getOriginalFilename() {
			return originalFilename;
		}

		/**
		 * オリジナルファイル名をセットします。
		 * @param clientFilename
		 */
		public void setOriginalFilename(String clientFilename) {
			this.originalFilename = clientFilename;
		}
		
		/**
		 * 拡張子だけを取り出します。
		 * @return
		 */
		public String getFileExtension(){
			return FileUtil.getExtension(originalFilename);
		}

		/**
		 * ユニークなファイル名を生成して返します
		 * @return 0以上2147483645未満の乱数と、拡張子
		 */
		public String getWebFilename() {
			// RandomUtils.nextInt(n) yields 0 to n-1, so the number is never negative and Math.abs
			// leaves it unchanged, giving for example "12345.pdf"; each call draws a new number,
			// so store the result if the same name is needed twice.
			return String.valueOf(Math.abs(RandomUtils.nextInt(Integer.MAX_VALUE-2)))+"."+this.getFileExtension();
		}

		/**
		 * リポジトリファイルIDを取得します。
		 * @return リポジトリファイルID
		 */
		public String getRepositoryFileId() {
			return repositoryFileId;
		}

		/**
		 * リポジトリファイルIDをセットします。
		 * @param repositoryFileId リポジトリファイルID
		 */
		public void setRepositoryFileId(String repositoryFileId) {
			this.repositoryFileId = repositoryFileId;
		}
		
		/**
		 * Builds a new entry field by field instead of calling super.clone; copy uses it to give
		 * the copied data its own entries.
		 */
		protected Object clone(){
			FileEntry entry = new FileEntry();
			entry.index = this.index;
			entry.repositoryFileId = this.repositoryFileId;
			entry.originalFilename = this.originalFilename;
			entry.fileSize = this.fileSize;
			return entry;
		}
		
		/**
		 * デバッグ用の情報を返します
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("repository: ");
			buf.append(this.repositoryFileId != null ? this.repositoryFileId : "null");
			buf.append(", original: ");
			buf.append(this.originalFilename != null ? this.originalFilename : "null");
			return buf.toString();
		}
		
		/**
		 * リポジトリファイルIDが等しい場合に等価とみなします。
		 */
		public boolean equals(Object obj){
			// Only repositoryFileId decides equality, so two entries with different names but the
			// same id are equal, and two entries with null ids are equal too.
			if( !(obj instanceof FileEntry) ){
				return false;
			}
			FileEntry cmp = (FileEntry)obj;
			if(this.repositoryFileId != null){
				return this.repositoryFileId.equals(cmp.getRepositoryFileId());
			}
			return cmp.getRepositoryFileId() == null ? true : false;
		}
		
		public int hashCode(){
			// Matches equals: a null id hashes to 0, like every other null-id entry.
			return repositoryFileId != null ? repositoryFileId.hashCode() : 0;
		}
	}
	
	
	/**
	 * Starts with capacity 5; getRawFileList hands out this list itself, so changes made through
	 * it change this data without touching the dirty flag.
	 */
	private final List<FileEntry> files = new ArrayList<FileEntry>(5);
	/**
	 * Name sort and order flags only affect what getFileList returns; the stored list keeps
	 * insertion order.
	 */
	private boolean sortByFileName = false;
	private boolean ascendingOrder = true;
	
	public void setSortByFileName(boolean sortByFileName) {
		this.sortByFileName = sortByFileName;
	}

	public boolean isSortByFileName() {
		return sortByFileName;
	}

	public void setAscendingOrder(boolean ascendingOrder) {
		this.ascendingOrder = ascendingOrder;
	}

	public boolean isAscendingOrder() {
		return ascendingOrder;
	}

	/**
	 * コンストラクタ
	 */
	public FileFolderData(){
		super();
	}
	
	/**
	 * Gives an independent copy, because copy clones each file entry rather than sharing them.
	 */
	public FormItemData cloneData(){
		FileFolderData obj = new FileFolderData();
		this.copy(obj);
		return obj;
	}
	
	public int getType(){
		return this.getDAO().getType();
	}
	
	//TODO CacheableFormItemDataとAbstractFormItemDataを共通化
	protected void _load(DatabaseSession db,SmartDatabaseImpl database,FormItem formItem,Account loadAccount) throws Exception{
		((FileFolderDAO)this.getDAO()).load(this,new DatabaseSessionQueryRunner(db), database, loadAccount);
	}
	
	protected boolean _save(DatabaseSession db,SmartDatabaseImpl database,FormItem formItem,Account updAccount,Date updDate) throws Exception{
		boolean result=false;
		// With nothing changed no database work is done and false is returned.
		if(!isDirty()){
			return false;
		}
		// Falls back to a fresh item when formItem is some other type, so the DAO always receives
		// a FileFolderItem.
		FileFolderItem fileFolderItem = FileFolderItem.createInstance();
		if(formItem instanceof FileFolderItem){
			fileFolderItem = (FileFolderItem)formItem;
		}
		// Update account and date are set before the DAO call, so they are part of what gets
		// saved.
		this.setUpdInfo(updAccount,updDate);
		try{
			((FileFolderDAO)this.getDAO()).save(this,new DatabaseSessionQueryRunner(db), database, fileFolderItem);
			result=true;
		}catch(IOException e){
			// Only IOException is turned into an ActionErrorException with the upload-save message
			// key; other exceptions pass through unchanged.
			throw new ActionErrorException(
					e,
					"smartcab.error.item.FileUpload.save.ioException",
					"CAB");
		}
		return result;
	}
	
	
	public void clear(){
		//変更がある場合
		if(files != null && files.size() > 0){
			setDirtyFlag(true);
		}
		files.clear();
	}
	
	/**
	 * 
	 * この項目に格納するファイルのインデックス情報を取得します。
	 * @return
	 */
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info = createIndexInfo();
		
		// Adds one repository location and one searchable file name per non-null entry; the binder
		// id is looked up again for every entry.
		for (int i = 0; i < files.size(); i++) {
			FileEntry entry = (FileEntry)files.get(i);
			if (entry == null) {
				continue;
			}
			long binderId = BRD.getBinderDAO().getBinderIdFromDbId(getDatabaseId());
			long memberId = getMemberId();
			
			String fileLocation = null;
			if (memberId > 0L) {
				// For binder 7, record 42, item 3, index 0 and member 5 this gives "7_42_3_0_5";
				// with no member the key is "7_42_3_0".
				fileLocation =
						String.format("%d_%d_%d_%d_%d", binderId,getRecordId(),getItemId(),entry.getIndex(),memberId);
			} else {
				fileLocation =
						String.format("%d_%d_%d_%d", binderId,getRecordId(),getItemId(),entry.getIndex());
			}
			info.addRepositoryFileId(fileLocation);
			info.addString(entry.getOriginalFilename());
		}
		return info;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#getDAO()
	 */
	public FormItemDataDAO getDAO(){
		return FileFolderDAO.getInstance();
	}

	/**
	 * ファイルエントリーを追加します。
	 * @param entry
	 */
	public void addFile(FileEntry entry){
		this.files.add(entry);
	}
	
	/**
	 * ファイルエントリーのリストを返します
	 * @return ファイルエントリーのリスト
	 */
	public List<FileEntry> getFileList(){
		// Works on a copy, so sorting never reorders the stored list; with name sort off and
		// descending order the result is simply reverse insertion order.
		List<FileEntry> sortedFileList = new ArrayList<FileEntry>(files);
		if(sortByFileName){
			Collections.sort(sortedFileList, new Comparator<FileEntry>() {
				public int compare(FileEntry f1, FileEntry f2) {
					// Compares original file names with String.compareTo, so the order is
					// case-sensitive by character code.
					return f1.getOriginalFilename().compareTo(f2.getOriginalFilename());
				}
			});
		}
		
		if(!ascendingOrder) {
			Collections.reverse(sortedFileList);
		}
		
		return sortedFileList;
	}
	
	/**
	 * ファイルエントリーのリストを返します
	 * @return ファイルエントリーのリスト
	 */
	public List<FileEntry> getRawFileList(){
		return this.files;
	}
	
	/**
	 * フィールドをコピーします。
	 * @param copyTo
	 */
	protected void copy(AbstractFormItemData copyTo){
		super.copy(copyTo);
		FileFolderData obj = (FileFolderData)copyTo;
		// ファイルをコピーします。
		obj.files.clear();
		for(FileEntry entry : this.files){
			if(entry != null){
				obj.files.add((FileEntry)entry.clone());
			}
		}
	}
	

	/**
	 *  (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#beforePurge(jp.co.fenritia.insuite.system.rdb.DatabaseSession, java.lang.String)
	 */
	public void beforePurge(DatabaseSession db, String recordListTable) {
		// Removes the stored files through the DAO before the record itself is purged.
		FileFolderDAO.getInstance().purgeStoredFiles(db, this);
	}

	/**
	 * JSONとして返します。
	 * @return
	 */
	public JSONObject toJSONObject(){
		JSONObject jsObj = super.toJSONObject();
        FileFolderUtil util = new FileFolderUtil();
        // The JSON file list comes from FileFolderUtil's selector built on this data, not directly
        // from the FileEntry objects.
        HtmlFileSelector selector = util.fileSelector(null).setFileFolderData(this);
        List<HtmlFileSelector.FileFolderFile> files = selector.getFiles();
        jsObj.put("dirty",isDirty())
                .put("files",JSONArray.fromCollection(files));
		return jsObj;
	}
	
	  public boolean isEmpty() throws Exception{
	        // getFileList copies and may sort the list, but its size always equals the stored
	        // list's size.
	        if(this.getFileList().size() == 0){
	            return true;
	        }
	        return false;
	    }
	  
	  public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> rows) throws Exception {
	    ((FileFolderDAO)this.getDAO()).set(this,new DatabaseSessionQueryRunner(db),rows);
	  }
}
