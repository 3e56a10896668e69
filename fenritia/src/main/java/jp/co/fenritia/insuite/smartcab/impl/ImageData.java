/*
 * Holds an image form item's value in a data record: the repository file id of the stored image,
 * its title, the client's file name, its size and a load token. The pixels are read lazily from
 * the repository the first time a width or height is asked for, and cached in a transient field.
 * That cache is reset whenever the file id changes or the value is cleared. Loading, saving,
 * filling from table rows and purging stored files all go through the ImageDataDAO singleton. The
 * title is the only text added to the search index.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ImageDataDAO;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像データ
 * <p>
 * データレコードに含まれる画像フォームファイルのデータを表す
 * 
 */
public class ImageData extends AbstractFormItemData implements CacheableFormItemData,Serializable,Indexable {

	private static final long serialVersionUID = 426351379404164507L;

	/**
	 * ログ。
	 */
	private static Log log = LogFactory.getLog(ImageData.class);

	private String imageTitle = null;

	/**	「ステージ」に登録されているファイルのID */
	private String repositoryFileId = null;

	/**	画像 */
	transient BufferedImage image = null;

	private String clientFilename = null;

	/**
	 * ロードのときのトークン。
	 */
	private String token = StringUtil.getRandomString(16);
	
	private long fileSize;

	public ImageData() {
	}

	/**
	 * 画像タイトルを取得する。
	 * 
	 * @return 画像のタイトル
	 */
	public String getImageTitle() {
		return imageTitle;
	}

	/**
	 * 画像タイトルを設定する。
	 * 
	 * @param imageTitle 画像のタイトル
	 */
	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	/**
	 * Repositoryファイルのファイル Id を返す。
	 * 
	 * @return 「ステージ」に登録されているファイルのID
	 */
	public String getRepositoryFileId() {
		return repositoryFileId;
	}

	/**
	 * Repositoryファイルのファイル Id を設定する。
	 * 
	 * @param repositoryFileId 「ステージ」に登録されているファイルのID
	 */
	public void setRepositoryFileId(String repositoryFileId) {
		this.repositoryFileId = repositoryFileId;
		// Dropping the cached image makes the next getWidth or getHeight read the new file.
		this.image = null;
	}

	/**
	 * 画像の横幅を返す。
	 * 
	 * @return 画像の横幅
	 * @throws IOException 
	 */
	public int getWidth() throws IOException {
		// A repository file id must be set, because without one getImage returns null.
		return getImage().getWidth();
	}
	
	/**
	 * 画像の縦幅を返す。
	 * 
	 * @return 画像の縦幅
	 * @throws IOException 
	 */
	public int getHeight() throws IOException {
		return getImage().getHeight();
	}

	@Deprecated
	public String getFullPath() {
		var path = getRepositoryFileId();
		if (path == null) {
			// 何もしない。
			return null;
		} else {
			// The stored id is turned into an absolute path by FileDAO.absolutizePath; a null id
			// yields null.
			return FileDAO.absolutizePath(path);
		}
	}

	/**
	 * Repositoryから画像を読み込む。
	 * 
	 * @return 画像
	 * @throws IOException 
	 */
	synchronized private BufferedImage getImage() throws IOException {
		// The method is synchronized so the cache check and the read happen together. The file is
		// read only when nothing is cached and a file id exists. The field is transient, so after
		// deserialization the image is read again here.
		if (image == null && repositoryFileId != null) {
			// try-with-resources closes the stream, and IOExceptions reach the caller unchanged.
			try(var input = FileDAO.getInstance().openInputStream(repositoryFileId)) {
				image = ImageUtil.getImage(input);
			} catch (IOException e) {
				throw e;
			}
		}
		return image;
	}

	/**
	 * クライアント側のファイル名を受け取る。
	 * 
	 * @return クライアント側のファイル名を受け取る。
	 */
	public String getClientFilename() {
		return clientFilename;
	}

	/**
	 * クライアント側のファイル名を設定する。
	 * 
	 * @param newValue 新しい設定値
	 */
	public void setClientFilename(String newValue) {
		this.clientFilename = newValue;
	}

	/**
	 * ロードのトークンを取得する。
	 * 
	 * @return ロードのトークンを返す。
	 */
	public String getToken() {
		return token;
	}

	/**
	 * セーブ時のトークンを設定する。
	 * 
	 * @param token
	 *            ロードのトークンを受け取る。
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	public int getType() {
		return IMAGE;
	}

	protected void _load(DatabaseSession db,SmartDatabaseImpl sdb, FormItem item,
			Account loadAccount) throws Exception {

		((ImageDataDAO) getDAO()).load(this,new DatabaseSessionQueryRunner(db),sdb,loadAccount);
	}

	protected boolean _save(DatabaseSession db, SmartDatabaseImpl sdb,
			FormItem item, Account updAccount, Date updDate) throws Exception {
		// Unchanged data is not written and returns false. Otherwise the update account and date
		// are stamped before the DAO save.
		if (!isDirty())
			return false;

		// The item must be an ImageItem for this save.
		ImageItem imageItem = (ImageItem)item;
		setUpdInfo(updAccount, updDate);
		
		((ImageDataDAO) getDAO()).save(this,new DatabaseSessionQueryRunner(db),sdb,imageItem);
		return true;
	}


	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.common.search.Indexable#getIndexInfo()
	 */
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo indexInfo = createIndexInfo();
		// The title is the only text this data contributes, so an untitled image adds nothing to
		// what createIndexInfo starts with.
		if (imageTitle != null) {
			indexInfo.addString(imageTitle);
		}
		return indexInfo;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#getDAO()
	 */
	@Override
	public FormItemDataDAO getDAO() {
		return ImageDataDAO.getInstance();
	}

	public void clear() {
		// The value is marked dirty only when a stored file is being dropped. Clearing an already
		// empty value leaves the flag as it was.
		if (repositoryFileId != null)
			this.setDirtyFlag(true);
		this.imageTitle = null;
		this.repositoryFileId = null;
		this.image = null;
		this.clientFilename = null;
		this.fileSize=0;
	}

	public JSONObject toJSONObject(){

		JSONObject jsObj = super.toJSONObject();
		// The base JSON is extended with the file metadata, the token, the dirty state and the
		// database and definition ids.
		jsObj.put("clientFilename", this.getClientFilename())
			.put("fileSize", this.getFileSize())
			.put("token", this.getToken())
			.put("dirty", this.isDirty())
			.put("databaseId", this.getDatabaseId())
			.put("defId", this.getDefId())
			;
		return jsObj;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#beforePurge(jp.co.fenritia.insuite.system.rdb.DatabaseSession, java.lang.String)
	 */
	@Override
	public void beforePurge(DatabaseSession dbs, String tableName) {
		// The DAO removes the files stored for this data before the record is purged.
		ImageDataDAO.getInstance().purgeStoredFiles(dbs,this);
	}


	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#cloneData()
	 */
	@Override
	public ImageData cloneData() {
		// Base fields come from copy(), then the file fields are copied. The token and the cached
		// image are not carried over, so the clone keeps the fresh random token from its
		// constructor and reads its image on demand.
		ImageData obj = new ImageData();
		super.copy(obj);
		obj.repositoryFileId = this.repositoryFileId;
		obj.clientFilename = this.clientFilename;
		obj.imageTitle = this.imageTitle;
		obj.fileSize = this.fileSize;
		return obj;
	}


	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Empty means no file id, whatever the title holds.
		return this.getRepositoryFileId()==null;
	}


	@Override
	public void set(DatabaseSession dbs, SmartDatabaseImpl sdb, FormItem aitem,List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> it) throws Exception {
		// A null or empty row list leaves the value untouched, and only the first row is used.
		if(it==null||it.isEmpty())return;
		((ImageDataDAO) getDAO()).set(this,it.get(0));
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
