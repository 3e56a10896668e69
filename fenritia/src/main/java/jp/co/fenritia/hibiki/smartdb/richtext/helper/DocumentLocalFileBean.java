/*
 * Handles bridge document attachments stored as local files whose names encode binder, record,
 * item, a serial or UUID, and the URL-encoded base name. `parseDownloadName` and
 * `composeDownloadName` convert between that name and the inherited fields. `saveFileToRepository`
 * copies the current file to a target bean. For a document target it first reserves a fresh serial
 * by creating an empty file, then copies over it; for a SmartDB target it delegates to `saveFile`.
 * When `binderId` is 0 it is resolved from `dbId` through a database query and cached, both when
 * composing names and when choosing the data directory.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.utils.BaseDirGenerator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ブリッジ用ドキュメントファイルを取り扱う Bean
 */
public class DocumentLocalFileBean extends LocalFileBean {
	private static Log log = LogFactory.getLog(DocumentLocalFileBean.class);

	/**
	 * Four underscore-separated parts come before the name: binder, record, item, then the serial
	 * or UUID. For example, binder 12, record 34, item 5, serial 7 and "a.pdf" give
	 * "12_34_5_7_a.pdf".
	 */
	private static final String TEMPFILE_FORMAT = "%d_%d_%d_%s_%s";

	public static final String DOCUMENT_LOCAL_FILE_URL_LEGACY = "BRDDocumentLocalFile.do";
	public static final String DOCUMENT_LOCAL_FILE_URL = "DocumentLocalFile.do";

	/**
	 * エンコード後のファイル名の最大長。これを超える場合は切り詰める
	 */
	protected static final int MAX_NAME_LENGTH = 135;

	/**
	 * この長さ以下のファイル名はそのまま使用する
	 */
	private static final int SAFE_NAME_LENGTH = 15;

	private static final String UTF8 = "UTF-8";

	/** フォールバック用のファイル名 */
	private static final String DEFAULT_NAME = "sphinx";

	/** バインダー ID (TBL_BRD_BINDER.BINDER_ID) */
	private long binderId;

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * ファイル名をパースして、フィールドにセットする
	 * 
	 * @param fname
	 *            ファイル名
	 * @return Bean に値がセットされれば true、そうでない場合は false
	 */
	@Override
	public boolean parseDownloadName(String fname) {
		boolean valid = false;

		String s = fname;
		if (StringUtils.isNotEmpty(s)) {
			// ファイル名をアンダーバーのところで区切って、配列に保持
			String[] arr = s.split("_", 5);

			// 不正でない場合のみ、値を取得
			if (arr.length == 5) {
				// Fields are assigned one at a time, so a part that fails to parse returns false
				// but leaves the earlier fields already changed.
				try {
					binderId = Long.parseLong(arr[0]);
					recordId = Long.parseLong(arr[1]);
					itemId = Integer.parseInt(arr[2]);
					int sepIdx = arr[3].indexOf('-');
					// A fourth part containing '-' is taken as the UUID and leaves `serial`
					// untouched; otherwise it must parse as a serial number.
					if (sepIdx >= 0) {
						uuid = arr[3];
					} else {
						serial = Long.parseLong(arr[3]);
					}

					baseFilename = arr[4];
					valid = true;
				} catch (Exception e) {
				}
			}
		}
		return valid;
	}

	@Override
	public String composeDownloadName() {
		// Uses the UUID when it is set, otherwise the serial. `loadBinderId` may run a database
		// query here.
		return composeDownloadName(this.loadBinderId(), this
				.getRecordId(), this.getItemId(), this.getUuid() != null ? this
				.getUuid() : String.valueOf(this.getSerial()), this
				.getBaseFilename());
	}

	/**
	 * パスに含まれるベース名を取り出す。
	 * 
	 * @param path
	 *            要素パス
	 * @return ベース名
	 */
	private String getBaseName(String path) {
		String fname = null;

		if (path != null) {
			// Backslashes are converted so that both Windows and Unix paths give the last segment;
			// a null path returns null.
			String norm = path.replace('\\', '/');
			int index = norm.lastIndexOf('/');
			if (index >= 0) {
				fname = norm.substring(index + 1);
			} else {
				fname = norm;
			}
		}

		return fname;
	}

	@Override
	public void parseClientFilename(String clientFilename) {
		try {
			baseFilename = this.getSafeBaseFilename(clientFilename);
		} catch (UnsupportedEncodingException e) {
			// This is reached only if UTF-8 encoding is reported as unsupported.
			baseFilename = DEFAULT_NAME; // fal back
		}
	}

	/**
	 * テーブルフィールド長制限に対して破綻しないファイル名を返す
	 * 
	 * @param clientFilename
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getSafeBaseFilename(String clientFilename)
			throws UnsupportedEncodingException {
		String baseName = this.getBaseName(clientFilename);

		// 問題を起こし得る記号類を除去
		String safeName = StringUtils.replaceChars(baseName, ":*?\"<>|",
				null);

		int length = safeName.length();
		// Names of 15 characters or fewer are kept as they are. Longer names are cut so the
		// URL-encoded stem plus extension fits in 135 characters. For example, with ".pdf" (4) and
		// three-byte UTF-8 characters (9 encoded each), 14 characters fit (130 total), while a
		// 15th would make 139.
		if (length > SAFE_NAME_LENGTH) {
			// 長い場合はエンコード後の長さが拡張子部分を含めて MAX_NAME_LENGTH 以内に収まる名前を生成する
			String ext = "";
			int encodedLen = 0;
			int pos = safeName.lastIndexOf('.');
			if (pos >= 0) {
				ext = safeName.substring(pos);
				encodedLen = URLEncoder.encode(ext, UTF8).length();
			}
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < length - ext.length(); index++) {
				char c = safeName.charAt(index);
				int len = URLEncoder.encode(String.valueOf(c), UTF8)
						.length();
				if (encodedLen + len > MAX_NAME_LENGTH) {
					break;
				} else {
					sb.append(c);
					encodedLen += len;
				}
			}
			baseName = sb.append(ext).toString();
		} else {
			// 短い(15文字内)場合はそのまま
			baseName = safeName;
		}
		return baseName;
	}

	@Override
	public boolean saveFileToRepository(final LocalFileBean localBean) {
		boolean success = false;

		File file = this.getDownloadFile();
		// A missing source file returns false without touching the target.
		if (file.exists()) {
			if (localBean instanceof DocumentLocalFileBean) {
				// 保存時に連番を採番してデータファイル名を変える。
				DocumentLocalFileBean bean = (DocumentLocalFileBean) localBean;
				boolean isAttached = false;
				// With a serial set, copying to the same item, record and binder is skipped and
				// returns false.
				if (this.serial != 0l) {
					isAttached = this.isAttachedToSameData(bean);
				}

				if (!isAttached) {
					// The base name is set before numbering so that the reserved placeholder file
					// already has the final name.
					bean.setBaseFilename(this.baseFilename);

					long serial = generateNextSerialNumber(bean);

					if (serial != 0) {
						// The UUID is cleared so the target's name uses the new serial, and the
						// copy overwrites the empty placeholder file.
						bean.setUuid(null);
						bean.setSerial(serial);
						File dstFile = bean.getDownloadFile();

						try {
							FileUtils.copyFile(file, dstFile);
							success = true;
						} catch (IOException e) {
							success = false;
						}
					}
				}
			} else if (localBean instanceof SmartDBLocalFileBean) {
				// For a SmartDB target, the base name is passed on and any exception from
				// `saveFile` gives false.
				localBean.setBaseFilename(baseFilename);
				SmartDBLocalFileBean bean = (SmartDBLocalFileBean) localBean;
				try {
					bean.saveFile(file);
					success = true;
				} catch (Exception e) {
					success = false;
				}
			}
		}

		return success;
	}

	private boolean isAttachedToSameData(LocalFileBean localBean) {
		boolean same = false;
		DocumentLocalFileBean bean = (DocumentLocalFileBean) localBean;
		// Item and record must match. When both binder IDs are set, or both are unset, they are
		// compared directly, or by `dbId` when both are unset. When only one side is set, the
		// unset side is resolved from its `dbId` through `loadBinderId`, which may query the
		// database and caches the value.
		if (this.itemId == bean.getItemId()
				&& this.recordId == bean.getRecordId()) {
			boolean b1 = this.binderId != 0l;
			boolean b2 = bean.getBinderId() != 0l;

			if (b1 == b2) {
				if (this.binderId == 0l) {
					same = this.dbId == bean.getDbId();
				} else {
					same = this.binderId == bean.getBinderId();
				}
			} else {
				if (this.binderId == 0l) {
					same = this.loadBinderId() == bean.getBinderId();
				} else {
					same = this.binderId == bean.loadBinderId();
				}
			}
		}
		return same;
	}

	/**
	 * 該当データに対して新たにシリアル番号を割り振る
	 * 
	 * @param bean
	 * @return
	 */
	protected static long generateNextSerialNumber(
			final DocumentLocalFileBean bean) {
		long serial = 0;

		File dir = new File(bean.getBaseDirectory());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Only names that parse and share the bean's binder, record and item are counted.
		String[] fnames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				DocumentLocalFileBean temp = new DocumentLocalFileBean();
				return temp.parseDownloadName(s)
						&& bean.getBinderId() == temp.getBinderId()
						&& bean.getRecordId() == temp.getRecordId()
						&& bean.getItemId() == temp.getItemId();
			}
		});

		long maxSerial = 0;

		for (String fname : fnames) {
			LocalFileBean b = new DocumentLocalFileBean();
			b.parseDownloadName(fname);
			if (b.getSerial() > maxSerial) {
				maxSerial = b.getSerial();
			}
		}

		serial = maxSerial;
		boolean created = false;

		// The bean's UUID and serial are borrowed to compose candidate names and are restored
		// after the loop.
		String origUuid = bean.getUuid();
		long origSerial = bean.getSerial();
		bean.setUuid(null);

		// Tries up to 16 serials after the current maximum; for example, a maximum of 7 tries 8 to
		// 23. `createNewFile` atomically returns false when the file already exists, so concurrent
		// callers reserve different serials.
		while (!created && serial < maxSerial + 16) {
			serial++;
			bean.setSerial(serial);
			String fname = bean.composeDownloadName();
			File newFile = new File(dir, fname);
			try {
				created = newFile.createNewFile();
			} catch (IOException e) {
				// ログ出力のみ行い、採番を中断する
				log.error("Cannot create file for upload: " + newFile.getPath(),
						e);
				// An I/O error stops the numbering and leads to a return of 0.
				break;
			}
		}

		bean.setUuid(origUuid);
		bean.setSerial(origSerial);

		return created ? serial : 0;
	}

	/**
	 * ファイル名をエンコードして組み立てる
	 * 
	 * @param binderId
	 * @param recordId
	 * @param dataFieldId
	 * @param magic
	 * @param baseName
	 * @return
	 */
	private String composeDownloadName(long binderId, long recordId,
			int dataFieldId, String magic, String baseName) {
		String encodedFname = null;

		try {
			// `URLEncoder` turns spaces into '+' and non-ASCII characters into UTF-8 %XX
			// sequences.
			encodedFname = URLEncoder.encode(baseName, UTF8);
		} catch (UnsupportedEncodingException e) {
			encodedFname = baseName;
		}

		return String.format(TEMPFILE_FORMAT, binderId, recordId, dataFieldId,
				magic, encodedFname);
	}

	private long loadBinderId() {
		// A lookup is made only when `binderId` is 0 and `dbId` is not 0. A looked-up 0 leaves the
		// ID unset, so the next call queries again.
		if (this.binderId == 0l && this.dbId != 0l) {
			this.binderId = getBinderIdFromDbId(this.dbId);
		}

		return this.binderId;
	}

	private long getBinderIdFromDbId(long dbId) {
		Long binderId = null;
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		String sql = "SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE BINDER_ID>0 AND CABINET_ID=?";
		try {
			binderId = q.query(sql, ImprovedScalarHandler.longHandler,
					new Object[] { dbId });
		} catch (SQLException e) {
			log.warn("Error on get binderId for dbId: " + dbId, e);
		}

		// An SQL error is logged, and either that or a null result gives 0.
		return binderId == null ? 0l : binderId.longValue();
	}

	@Override
	public void setDataDirectory() {
		// The directory is set only for a positive serial, from the data directory plus "/brd",
		// the binder's generated subpath and the record directory; otherwise `baseDirectory` is
		// left unchanged.
		if (this.serial > 0) {
			this.baseDirectory = Application.getHibikiApplication()
					.getDataDirectory()
					+ "/brd"
					+ BaseDirGenerator.generate(loadBinderId())
					+ "/"
					+ AbstractFormItemData.getRecordDirectory(this.recordId);
		}
	}

}
