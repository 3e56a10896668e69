/*
 * Handles image uploads for a form target and keeps two per-session upload stores for each target:
 * a working store keyed by the bare target name and a submitted store keyed by the target with
 * FORMAL_IMAGE in front. load fills the working store from the submitted one or empties it, add
 * saves a new upload into the working store, and commit copies the working file into the submitted
 * store and then empties the working store. Each stored data file can have sibling files on disk
 * whose names add the suffixes .rsz, .img or .thumb. Thumbnails are drawn from the first of these
 * that exists, and download and thumbnail hand the chosen file to the "download" forward. Most
 * paths read only the first temporary file of a store, through getOneTemporaryFile.
 */
package jp.co.fenritia.hibiki.smartcab.struts;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.DiskFile;
import org.apache.struts.upload.FormFile;

/**
 * アップロードされた画像ファイルに対して縮小画像を生成するアクションです。 アクションフォームで指定されたターゲットから、画像ファイルのダウンロードを行います。
 * リサイズ画像が存在する場合はPNG形式の画像ファイルを返します。
 */
public class ImageUploadAction extends HibikiDispatchAction {

	/**
	 * Bounding box for thumbnails, which are always resized with the aspect ratio kept, so a
	 * 800x400 image becomes at most 160 wide.
	 */
	private static final int THUMBNAIL_WIDTH = 160;
	private static final int THUMBNAIL_HEIGHT = 160;
	private static Log log = LogFactory.getLog(ImageUploadAction.class);
	private final Configuration defaultConfig = Application.getHibikiApplication().getSystemDefault();
	private static final String CONF_MAX_IMAGE_SIZE = "system.image-upload.max-size";
	/**
	 * Modes for getUploadUtilsFromRequest: INTELLIGENT picks the submitted or working store from
	 * the form's isFormal flag, FORMAL always uses the prefixed key, and INFORMAL or any other
	 * value uses the bare target.
	 */
	private static final int INTELLIGENT = 2;
	private static final int INFORMAL = 0;
	private static final int FORMAL = 1;
	private static Long maxSize = null;
	private static long DEFAULT_MAX_SIZE = 5 * 1024 * 1024;
	/**
	 * 提出用のファイルを識別するためにターゲット名の先頭に付加される文字列です。
	 */
	public static String FORMAL_IMAGE = "formal_";

	public ImageUploadAction() {
	}

	/**
	 * このメソッドは {@link HibikiDispatchAction#defaultFunctionName()} をオーバーライドしています。
	 * 
	 * @return デフォルトのdispatchメソッド名「load」を返します。
	 */
	public String defaultFunctionName() {
		return "load";
	}

	/**
	 * Creates the store bound to a session and key; it is protected, so a subclass can return
	 * another UploadUtils.
	 */
	protected UploadUtils getUploadUtils(final Session session, final String target) {
		return new UploadUtils(session, target);
	}

	/**
	 * Shared body of download and thumbnail. It uses INTELLIGENT mode, so the form's formal flag
	 * decides which store is served, and it forwards to "error" when the form has no target.
	 */
	private ActionForward downloadImage(final ActionMapping mapping, final ActionForm _actionForm,
	        final HttpServletRequest request, final boolean isThumbnail) throws Exception {
		final Session session = SessionValidator.verifySession(request);

		final ImageUploadForm actionForm = (ImageUploadForm) _actionForm;

		final UploadUtils uploadUtils = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.INTELLIGENT);
		if (uploadUtils == null) {
			return mapping.findForward("error");
		}

		return sendImage(mapping, request, uploadUtils, isThumbnail);
	}

	/**
	 * アクションフォームのターゲットから、画像ファイルをダウンロードするアクションです。
	 */
	public ActionForward download(final ActionMapping mapping, final ActionForm _actionForm, final HttpServletRequest request,
	        final HttpServletResponse response) throws Exception {
		return downloadImage(mapping, _actionForm, request, false);
	}

	/**
	 * 縮小画像を取得・ダウンロードします。
	 */
	public ActionForward thumbnail(final ActionMapping mapping, final ActionForm _actionForm, final HttpServletRequest request,
	        final HttpServletResponse response) throws Exception {
		return downloadImage(mapping, _actionForm, request, true);
	}

	/**
	 * 保存済みまたはアップロード済みのファイルを読み込んで入力フォームを表示します。
	 * 
	 * <p>
	 * 提出用のファイルが存在し、ID情報が無い場合は提出用のファイルを消去します。
	 * 提出用のファイルが残っている場合はそれを通常データへコピーして表示し、そうでない場合は通常データをクリアします。
	 * </p>
	 */
	public ActionForward load(final ActionMapping mapping, final ActionForm _actionForm, final HttpServletRequest request,
	        final HttpServletResponse response) throws Exception {
		final Session session = SessionValidator.verifySession(request);

		final ImageUploadForm actionForm = (ImageUploadForm) _actionForm;

		// formalデータをロード
		final UploadUtils uploadUtilsFormal = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.FORMAL);
		// The result is null only when the form's target is null.
		if (uploadUtilsFormal == null) {
			return mapping.findForward("error");
		}

		// formalデータに対して一時ファイル情報が合っても、ID情報が無ければformal消す
		TemporaryFile tmpFile = getOneTemporaryFile(uploadUtilsFormal);
		// Without ids, a leftover submitted file is dropped. Only index 0 is removed, and tmpFile
		// is read again so that it reflects what is left.
		if (StringUtils.isEmpty(actionForm.getIds()) && (tmpFile != null)) {
			// IDが無いから初回表示時だと思われる
			uploadUtilsFormal.removeTemporaryFile(0); // 1件しか無い筈
			tmpFile = getOneTemporaryFile(uploadUtilsFormal);
		}

		// 通常データをロード
		final UploadUtils uploadUtils = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.INFORMAL);

		// A surviving submitted file is copied into the working store, and putTemporaryFile also
		// rebuilds its thumbnail there. Otherwise the working store and its .img, .rsz and .thumb
		// siblings are deleted.
		if (tmpFile != null) {
			// formalの情報で通常データを上書き
			putTemporaryFile(new File(tmpFile.getAbsoluteFilename()), tmpFile.getClientFilename(), uploadUtils);
		} else {
			// 通常データのレポジトリをクリア
			clearTemporaryFiles(uploadUtils);
		}

		// The uploadForm view receives the working file through the "tmpFile" attribute, which is
		// left unset when the store is empty.
		tmpFile = getOneTemporaryFile(uploadUtils);
		if (tmpFile != null) {
			request.setAttribute("tmpFile", tmpFile);
		}

		return mapping.findForward("uploadForm");
	}

	/**
	 * アップロードされたファイルが新しい画像ファイルであることを前提として縮小画像を生成し画像データ入力フォームを表示します。
	 * 
	 * <p>
	 * アップロードファイルを新しい画像ファイルとして解釈します。一時ディレクトリにコピーした後、縮小画像を生成します。 縮小画像は入力フォームのアップロード済みのファイルとして表示されます。
	 * </p>
	 */
	public ActionForward add(final ActionMapping mapping, final ActionForm _actionForm, final HttpServletRequest request,
	        final HttpServletResponse response) throws Exception {
		final Session session = SessionValidator.verifySession(request);

		final ImageUploadForm actionForm = (ImageUploadForm) _actionForm;

		// 通常データをロード
		final UploadUtils uploadUtils = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.INFORMAL);
		if (uploadUtils == null) {
			return mapping.findForward("error");
		}

		final ActionMessages messages = getActionMessages(request);
		// The file-name check only controls whether old files are cleared. The resize runs for any
		// non-null formFile, and saveToTemporaryFile is called even when no file was chosen.
		try {
			// アップロードファイルを取得
			final FormFile formFile = actionForm.getUploadFile();

			// ファイル名のチェックを先にしてから、アップロードファイル保存する（旧ファイル削除）
			if ((formFile != null) && (formFile.getFileName() != null) && (formFile.getFileName().length() > 0)) {
				// サーバ側へ保存されているファイルを一旦削除
				clearTemporaryFiles(uploadUtils);
			}

			if (formFile != null) {
				// The resize does nothing unless the form forces a width or height greater than
				// zero.
				resizeUploadedImage(actionForm);
			}

			// アップロードファイルを一時ディレクトリへコピーする。
			uploadUtils.saveToTemporaryFile(session, actionForm.getUploadFile(), actionForm.getClientFilename(), actionForm
			        .getMaxSize(), actionForm.getMultiple());

			// サムネイルファイルを生成
			try {
				// If the thumbnail fails, makeThumbnailImage has already emptied the working store
				// before it rethrows. The failure becomes an error message and the request still
				// ends at uploadForm.
				makeThumbnailImage(uploadUtils, false);
			} catch (final Exception e) {
				log.error("Unsupported image format. " + e.getMessage());
				messages.add("error", new ActionMessage("ImageUpload.message.unsupportedImageFormat"));
			}
		} catch (final ActionErrorException e) {
			// These errors are only collected; the view always shows uploadForm with the messages.
			messages.add("error", new HibikiActionMessage(e));
		} catch (final IllegalArgumentException e) {
			messages.add("error", new ActionMessage("ImageUpload.message.invalidFile"));
		}

		final TemporaryFile tmpFile = getOneTemporaryFile(uploadUtils);
		if (tmpFile != null) {
			request.setAttribute("tmpFile", tmpFile);
		}
		return mapping.findForward("uploadForm");
	}

	/**
	 * Replaces the form's upload with a PNG resized to forceWidth x forceHeight in a new temp file
	 * and appends ".png" to the client name, so "photo.jpg" becomes "photo.jpg.png". On an
	 * IOException the temp file is deleted, the failure is only logged, and the form keeps its
	 * original upload.
	 */
	private static void resizeUploadedImage(final ImageUploadForm form) {
		final int height = form.getForceHeight();
		final int width = form.getForceWidth();
		File tmpFile = null;
		// When both forced sizes are zero or negative the upload is left as it is.
		if ((height > 0) || (width > 0)) {
			try {
				// アップロードファイルをforce height,widthで指定されたサイズにリサイズする

				final FormFile imageFile = form.getUploadFile();
				tmpFile = File.createTempFile("resized_", ".png");
				final String tmpPath = tmpFile.getAbsolutePath();
				final String filename = form.getClientFilename();
				final String ext = FileUtil.getExtension(filename);
				ResizeImage.resize(filename, imageFile.getInputStream(), ResizeImage.getType(ext), tmpPath, width, height, form
				        .isPreserveAspectRatio());

				// アクションフォームのファイル情報を、リサイズ済みファイルの情報に差し替える
				// リサイズ画像はPNG型式で保存するので、ファイル名に.pngを追加
				form.setClientFilename(filename + ".png");
				// The DiskFile points at the resized temp file, so a later saveToTemporaryFile
				// reads the resized bytes. Its size is cast to int.
				final FormFile newImageFile = new DiskFile(tmpPath);
				newImageFile.setFileName(form.getClientFilename());
				newImageFile.setFileSize((int) tmpFile.length());
				form.setUploadFile(newImageFile);

				// 元ファイル一時領域（imageFile）の削除
				imageFile.destroy();
			} catch (final IOException e) {
				// tmpFile is still null here when createTempFile itself failed.
				if (tmpFile != null) {
					tmpFile.delete();
				}
				log.info("failed to resize " + form.getClientFilename() + " to " + height + "x" + width, e);
			}
		}
	}

	/**
	 * アップロードされたファイルが新しい画像ファイルであると仮定して縮小画像を生成し、アップロード済みの提出用のファイルとして保存します。
	 * 既に提出用のファイルが存在する場合、古いファイルは削除されます。アップロード済みのファイルが存在しない場合、
	 * 既存の提出用のファイルは削除されます。
	 */
	public ActionForward commit(final ActionMapping mapping, final ActionForm _actionForm, final HttpServletRequest request,
	        final HttpServletResponse response) throws Exception {
		final Session session = SessionValidator.verifySession(request);

		final ImageUploadForm actionForm = (ImageUploadForm) _actionForm;

		// 通常データをロード
		final UploadUtils uploadUtils = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.INFORMAL);

		// 提出用データをロード
		final UploadUtils uploadUtilsFormal = getUploadUtilsFromRequest(request, actionForm, session, ImageUploadAction.FORMAL);
		// Both stores come from the same target, so they are null together.
		if (uploadUtils == null) {
			return mapping.findForward("error");
		}

		final ActionMessages messages = getActionMessages(request);
		// A new upload replaces the working data. Without an upload, whatever add left in the
		// working store is used.
		try {
			// アップロードファイルを取得
			final FormFile formFile = actionForm.getUploadFile();

			// アップロードファイルがあれば、アップロードファイルを「通常データ」として保存する。
			// アップロードファイルが無い場合は通常データをそのまま使う
			if ((formFile != null) && (formFile.getFileName() != null) && (formFile.getFileName().length() > 0)) {
				// サーバ側へ保存されているファイルを一旦削除
				clearTemporaryFiles(uploadUtils);

				// リサイズ処理を行う
				resizeUploadedImage(actionForm);

				// アップロードファイルの一時ディレクトリへのコピー（アップロードデータとしておく）
				uploadUtils.saveToTemporaryFile(session, actionForm.getUploadFile(), actionForm.getClientFilename(), actionForm
				        .getMaxSize(), actionForm.getMultiple());
			}

			// 通常データのファイルを取得し、提出用データとしてコピーする。
			final TemporaryFile tmpFile = getOneTemporaryFile(uploadUtils);
			// The working file is copied into the submitted store, and putTemporaryFile already
			// builds the thumbnail and sets the update flag there. A failure inside
			// putTemporaryFile is outside the inner try, so it reaches the outer handlers.
			// Afterwards the working store is emptied. If there was no working file, the submitted
			// store is cleared instead, which removes a previous submission.
			if (tmpFile != null) {
				putTemporaryFile(new File(tmpFile.getAbsoluteFilename()), tmpFile.getClientFilename(), uploadUtilsFormal);
				// サムネイルファイルを生成
				try {
					makeThumbnailImage(uploadUtilsFormal, false);
					uploadUtilsFormal.setUpdateFlag(); // 更新
				} catch (final Exception e) {
					log.error("Unsupported image format. " + e.getMessage());
					messages.add("error", new ActionMessage("ImageUpload.message.unsupportedImageFormat"));
				}

				// 通常データのレポジトリをクリア
				clearTemporaryFiles(uploadUtils);
			} else {
				// 通常データが無いので、提出用データのレポジトリをクリア
				clearTemporaryFiles(uploadUtilsFormal);
			}
		} catch (final InvalidFileException e) {
			// The message key is taken from the exception itself.
			messages.add("error", new ActionMessage(e.getResourceName()));
		} catch (final IOException e) {
			messages.add("error", new ActionMessage("ImageUpload.message.invalidFile"));
		} catch (final IllegalArgumentException e) {
			messages.add("error", new ActionMessage("ImageUpload.message.invalidFile"));
		} catch (final ActionErrorException e) {
			messages.add("error", new HibikiActionMessage(e));
		}

		// ここでは提出用データを表示する
		final TemporaryFile tmpFile = getOneTemporaryFile(uploadUtilsFormal);
		// The dimensions written into the form are read from the submitted data file's own path,
		// not from its .rsz or .img sibling.
		if (tmpFile != null) {
			request.setAttribute("tmpFile", tmpFile);
			final Dimension d = ImageUtil.getImageSize(tmpFile.getAbsoluteFilename());
			actionForm.setWidth(d.width);
			actionForm.setHeight(d.height);
		}

		// The "commit" forward is used only when no message at all was added, including the
		// unsupported-format message; any error goes back to uploadForm.
		return messages.isEmpty() ? mapping.findForward("commit") : mapping.findForward("uploadForm");
	}

	/**
	 * 指定された画像ファイルを対応するアップロード済みのファイルとして設定し、サムネイルを生成します。
	 * 
	 * @param file 設定する画像ファイルを指定します。
	 * @param clientFilename 画像ファイルのファイル名を指定します。
	 * @param uploadUtils 対応するアクションフォームの設定を格納した {@link UploadUtils} インスタンスです。
	 * @throws Exception コピーに失敗した場合に発生します。
	 */
	public static void putTemporaryFile(final File file, final String clientFilename, final UploadUtils uploadUtils)
	        throws Exception {
		// Same as the four-argument form with no resized file.
		putTemporaryFile(file, null, clientFilename, uploadUtils);
	}

	/**
	 * 指定された画像ファイルとリサイズ画像ファイルを対応するアップロード済みの画像ファイルとして設定し、サムネイルを生成します。
	 * 
	 * @param datFile アップロードされた画像ファイルを指定します。
	 * @param rszFile リサイズ画像ファイルを指定します。null または存在しない場合は設定されません。
	 * @param clientFilename 画像ファイルのファイル名を指定します。
	 * @param uploadUtils 対応するアクションフォームの設定を格納した {@link UploadUtils} インスタンスです。
	 * @throws Exception コピーに失敗した場合に発生します。
	 */
	public static void putTemporaryFile(final File datFile, final File rszFile, final String clientFilename,
	        final UploadUtils uploadUtils) throws Exception {
		// The data file is stored first with a null suffix. A resized sibling is added under the
		// same client name with ".rsz" only if it exists. The thumbnail is then built for the
		// store's first temporary file, and the store is flagged as updated.
		uploadUtils.putTemporaryFile(datFile, clientFilename, false, null);
		if ((rszFile != null) && (rszFile.exists())) {
			uploadUtils.putTemporaryFile(rszFile, clientFilename, false, ".rsz");
		}
		makeThumbnailImage(uploadUtils, false); // サムネイル自動生成
		uploadUtils.setUpdateFlag();
	}

	/**
	 * 現在アップロード済みの全ての画像ファイルを削除します。
	 * 
	 * @param uploadUtils 対象のアップロード済みファイルを管理する {@link UploadUtils} インスタンスです。
	 */
	public static void clearTemporaryFiles(final UploadUtils uploadUtils) throws IOException {
		// For every listed file, its .img, .rsz and .thumb siblings are deleted first, ignoring
		// the results of the deletes. The data files themselves are left to
		// uploadUtils.clearTemporaryFiles at the end.
		final List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(true, true);
		for (final TemporaryFile tmpFile : tmpFiles) {
			final String datFilename = tmpFile.getAbsoluteFilename();
			final String imgFilename = datFilename + ".img";
			final String rszFilename = datFilename + ".rsz";
			final String thumbFilename = datFilename + ".thumb";
			final File imgFile = new File(imgFilename);
			final File rszFile = new File(rszFilename);
			final File thumbFile = new File(thumbFilename);
			if (imgFile.exists()) {
				imgFile.delete();
			}
			if (rszFile.exists()) {
				rszFile.delete();
			}
			if (thumbFile.exists()) {
				thumbFile.delete();
			}
			if (ImageUploadAction.log.isTraceEnabled()) {
				ImageUploadAction.log.trace("Delete temporary file: " + tmpFile.getFilename());
			}
		}
		uploadUtils.clearTemporaryFiles();
	}

	/**
	 * An empty store does nothing. On any failure the store is cleared, without deleting its
	 * sibling files here, and the same exception is rethrown.
	 */
	private static void makeThumbnailImage(final UploadUtils uploadUtils, final boolean forEdit) throws Exception {
		final TemporaryFile tmpFile = getOneTemporaryFile(uploadUtils);
		if (tmpFile != null) {
			try {
				makeThumbnailImage(tmpFile, forEdit);
			} catch (final Exception e) {
				uploadUtils.clearTemporaryFiles();
				throw e;
			}
		}
	}

	/**
	 * The image type comes from the client filename's extension, or is "png" when forEdit is set.
	 * An unknown type throws IllegalArgumentException before any file is read. A .rsz source is
	 * always decoded as PNG. For example, client "cat.jpg" with /t/x.rsz present reads /t/x.rsz as
	 * PNG and writes /t/x.thumb.
	 */
	private static void makeThumbnailImage(final TemporaryFile tmpFile, final boolean forEdit) throws IOException {
		final String filename = tmpFile.getClientFilename();
		String ext = null;
		if (forEdit) {
			ext = "png";
		} else {
			ext = FileUtil.getExtension(filename);
		}

		String type = ResizeImage.getType(ext);
		if (type == null) {
			throw new IllegalArgumentException("Unsupported image file type");
		}
		final String absPath = ImageUploadAction.getExistingImageFileAbsolutePath(tmpFile);
		if (absPath != null) {
			// リサイズ画像はPNG形式
			if (absPath.endsWith(".rsz")) {
				type = "png";
			}
			ResizeImage.resize(absPath, type, tmpFile.getAbsoluteFilename() + ".thumb",
			        ImageUploadAction.THUMBNAIL_WIDTH, ImageUploadAction.THUMBNAIL_HEIGHT, true);
		}
	}

	/**
	 * リサイズ画像ファイル、.img ファイルの順に存在を検査し、最初に存在が確認されたファイルの絶対パスを返します。
	 * どちらも存在しない場合はアップロードファイル本体のパスを返します。
	 * 
	 * @param tmpFile 確認対象となるアップロード済みファイルを指定します。
	 * @return 画像ファイルのパスを文字列で返します。
	 */
	private static String getExistingImageFileAbsolutePath(final TemporaryFile tmpFile) {
		final String absPath = tmpFile.getAbsoluteFilename();
		final File rszFile = new File(absPath + ".rsz");
		if (rszFile.exists()) {
			return rszFile.getAbsolutePath();
		}
		final File imgFile = new File(absPath + ".img");
		if (imgFile.exists()) {
			return imgFile.getAbsolutePath();
		}
		return absPath;
	}

	/**
	 * Thumbnail requests serve the data path plus ".thumb" under a ".png" name. Full requests
	 * prefer the .rsz sibling, also named with ".png", and otherwise serve the data file under its
	 * client name. For example, "a.jpg" with a .rsz sibling downloads as "a.jpg.png". An empty
	 * store forwards to "error".
	 */
	private ActionForward sendImage(final ActionMapping mapping, final HttpServletRequest request,
	        final UploadUtils uploadUtils, final boolean thumbnail) throws IOException {
		final TemporaryFile tmpFile = getOneTemporaryFile(uploadUtils);

		if (tmpFile != null) {
			final TargetFile targetFile = new TargetFile();
			File absFile = null;
			boolean forcePNG = false;
			if (thumbnail) {
				absFile = FileUtil.getSafeFile(tmpFile.getAbsoluteFilename() + ".thumb");
				forcePNG = true;
			} else {
				absFile = FileUtil.getSafeFile(tmpFile.getAbsoluteFilename() + ".rsz");
				if (!absFile.exists()) {
					absFile = new File(tmpFile.getAbsoluteFilename());
				} else {
					forcePNG = true;
				}
			}
			targetFile.setRepositoryFileId(absFile.getAbsolutePath());
			if (forcePNG) {
				targetFile.setOriginalFilename(tmpFile.getClientFilename() + ".png");
			} else {
				targetFile.setOriginalFilename(tmpFile.getClientFilename());
			}
			request.setAttribute("targetFile", targetFile);
			request.setAttribute("isOctetStream", new Boolean(false));

			return mapping.findForward("download");
		}

		return mapping.findForward("error");
	}

	/**
	 * Maps the mode to a store key; for example, target "photo" in FORMAL mode gives
	 * "formal_photo". The form is exposed as the "actionForm" request attribute only when a target
	 * is present.
	 */
	private UploadUtils getUploadUtilsFromRequest(final HttpServletRequest request, final ImageUploadForm actionForm,
	        final Session session, final int mode) throws Exception {
		final String target = actionForm.getTarget();

		UploadUtils uploadUtils;
		if (target != null) {
			request.setAttribute("actionForm", actionForm);
			String key;
			if (mode == ImageUploadAction.INTELLIGENT) {
				key = actionForm.isFormal() ? ImageUploadAction.FORMAL_IMAGE + target : target;
			} else if (mode == ImageUploadAction.FORMAL) {
				key = ImageUploadAction.FORMAL_IMAGE + target;
			} else {
				key = target;
			}
			uploadUtils = getUploadUtils(session, key);
		} else {
			ImageUploadAction.log.fatal("No target name for image download.");
			uploadUtils = null;
		}

		return uploadUtils;
	}

	/**
	 * Returns the first listed file, or null when the list is null or empty.
	 */
	private static TemporaryFile getOneTemporaryFile(final UploadUtils uploadUtils) throws IOException {
		final List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false, true);
		return ((tmpFiles != null) && (tmpFiles.size() > 0)) ? tmpFiles.get(0) : null;
	}

}
