package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.File;

/**
 * ローカルファイルを処理するBean
 * 
 *
 */
public abstract class LocalFileBean {
	/**
	 * DB Id.
	 */
	protected long dbId;

	/**
	 * Record Id.
	 */
	protected long recordId;

	/**
	 * Item Id.
	 */
	protected int itemId;

	/**
	 * Serial.
	 */
	protected long serial;

	/**
	 * ファイル名のベース.
	 */
	protected String baseFilename;

	/**
	 * ファイルからUUID.
	 */
	protected String uuid;

	/**
	 * ベースディレクトリ名.
	 */
	protected String baseDirectory;

	/**
	 * ターゲット
	 */
	protected String target;

	/**
	 * コンストラクタ.
	 */
	public LocalFileBean() {
		super();
	}

	/**
	 * DB Idの取得
	 * @return DB Id.
	 */
	public long getDbId() {
		return dbId;
	}

	/**
	 * DB Idの設定
	 * @param dbId DB Id.
	 */
	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	/**
	 * Record Idの取得
	 * @return Record Id.
	 */
	public long getRecordId() {
		return recordId;
	}

	/**
	 * Record Idの設定
	 * @param recordId Record Id.
	 */
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	/**
	 * Item Idの取得
	 * @return Item Id.
	 */
	public int getItemId() {
		return itemId;
	}

	/**
	 * Item Idの設定
	 * @param itemId Item Id.
	 */
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	/**
	 * Serialの取得
	 * @return Serial.
	 */
	public long getSerial() {
		// FlyingImageHandler treats a serial above zero as data-directory storage, and zero or
		// less as the session temporary directory.
		return serial;
	}

	/**
	 * Serialの設定
	 * @param serial Serial.
	 */
	public void setSerial(long serial) {
		this.serial = serial;
	}

	/**
	 * ファイル名のベースの取得
	 * @return ファイル名のベース.
	 */
	public String getBaseFilename() {
		return baseFilename;
	}

	/**
	 * ファイル名のベースの設定
	 * @param baseFilename ファイル名のベース.
	 */
	public void setBaseFilename(String baseFilename) {
		this.baseFilename = baseFilename;
	}

	/**
	 * ファイルUUIDの取得
	 * @return ファイルUUID
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * ファイルUUIDの設定
	 * @param uuid ファイルUUID
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * ベースディレクトリーの取得
	 * @return ベースディレクトリー.
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * ベースディレクトリーの設定
	 * @param baseDirectory ベースディレクトリー.
	 */
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * ターゲットの取得
	 * @return ターゲット
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * ターゲットの設定
	 * @param target ターゲット
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * ダウンロードファイル名の解析
	 * @param downloadName ダウンロードファイル名
	 * @return 成功したかどうか
	 */
	public abstract boolean parseDownloadName(String downloadName);

	/**
	 * ダウンロードファイル名の組み立て
	 * @return ダウンロードファイル名
	 */
	public abstract String composeDownloadName();

	/**
	 * クライアントファイルのファイル名を解析
	 * @param clientFilename クライアントファイル名
	 */
	public abstract void parseClientFilename(String clientFilename);

	/**
	 * レポジトリーにローカルファイルを保存
	 * @param repositoryBean ローカルファイルを管理するBean
	 * @return 成功したかどうか
	 */
	public abstract boolean saveFileToRepository(LocalFileBean repositoryBean);

	/**
	 * 現データに使用するディレクトリーの設定
	 */
	public abstract void setDataDirectory();

	/**
	 * ダウンロードファイルの取得
	 * @return ダウンロードファイル
	 */
	public File getDownloadFile() {
		// This returns null when no name can be composed. baseDirectory should be set first; if it
		// is null, the name resolves as a bare relative path.
		File file = null;
		String name = composeDownloadName();
		if (name != null) {
			file = new File(baseDirectory, name);
		}

		return file;
	}

}
