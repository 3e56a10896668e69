/*
 * Defines the image form item. Its target width and height, aspect flag and thumbnail size are
 * read from item-definition XML in createInstance, written back by marshalizeItem, and edited
 * through setProperties. Each rejected setting is recorded in validationMap, which isValid later
 * reports. On data entry, parseHttpFormParameters builds an ImageData from the first temporary
 * upload held in the session under a key derived from the database id and transaction id, and
 * stores that data in the session under the same key. catchDatabaseEvent works the other way,
 * copying a stored file back into that session upload area so that a later parse finds it.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.helper.ImageSelectorUtil;
import jp.co.fenritia.insuite.common.action.ImageUploadAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageItem extends AbstractFormItem implements
		SetToSessionHandler.SetToSessionHandlerListener2 {
	private static Log log = LogFactory.getLog(ImageItem.class);

	public static final String TYPE_DESCRIPTOR = "Image";
	// アイテム定義XMLの要素名
	private static final String ELM_WIDTH = "image-width";
	private static final String ELM_HEIGHT = "image-height";
	private static final String ELM_PRESERVE_ASPECT = "preserve-aspect";
	private static final String ELM_THUMBNAIL_WIDTH = "thumbnail-width";
	private static final String ELM_THUMBNAIL_HEIGHT = "thumbnail-height";

	// Configuration ファイル上のキー
	private static final String CONF_MAX_WIDTH = "cab.image.max-width";
	/**
	 * Configuration keys for the class-wide limits; when a key is absent or the configuration is
	 * null, the defaults given on the fields below stay in force.
	 */
	private static final String CONF_MAX_HEIGHT = "cab.image.max-height";
	private static final String CONF_MAX_THUMB_WIDTH = "cab.image.max-thumbnail-width";
	private static final String CONF_MAX_THUMB_HEIGHT = "cab.image.max-thumbnail-height";

	private static final String ERR_NOT_INTEGER = "smartcab.item.Number.error.notInteger";
	private static final String ERROR_NEED_INPUT_SIZE = "smartcab.item.LongText.message.need-thumbnail-size";

	/**
	 * Request attribute under which parseHttpFormParameters places a shared ImageSelectorUtil,
	 * created only if nothing has set it earlier in the same request.
	 */
	public static final String REQ_IMAGE_SELECTOR_UTIL = "imageSelectorUtil";

	private int width = 0;
	/**
	 * The str fields keep the text shown back on the settings screen, which can differ from the
	 * int value after rejected input; they start as the text of the defaults, for example "0" for
	 * width.
	 */
	private String strWidth = String.valueOf(width);

	/**
	 * Static and overwritten by the static initializer, so one configured limit applies to every
	 * ImageItem instance.
	 */
	private static int maxWidth = 1024;

	private int height = 0;
	private String strHeight = String.valueOf(height);

	private static int maxHeight = 768;
	private boolean preserveAspect = true;

	private int thumbnailWidth = 96;
	private String strThumbnailWidth = String.valueOf(thumbnailWidth);
	/**
	 * Thumbnail lower bounds are fixed at 1 and are not configurable; they take part in validation
	 * as the minimum passed to getIntParam in setProperties.
	 */
	private static final int minThumbWidth = 1;
	private static int maxThumbWidth = 640;

	private int thumbnailHeight = 96;
	private String strThumbnailHeight = String.valueOf(thumbnailHeight);
	private static final int minThumbHeight = 1;
	private static int maxThumbHeight = 640;

	/**
	 * Error messages keyed by group: "size" for width and height, "thumbnailSize" for the
	 * thumbnail. A later put to the same key replaces the earlier message, so each group reports
	 * at most one error. Nothing in this class removes entries.
	 */
	private final Map<String, ActionMessage> validationMap = new HashMap<String, ActionMessage>();

	static {
		// Runs once at class load. A failure while reading is logged, and every limit keeps
		// whatever value it held at that point, either its default or an already-read value.
		Configuration conf = Application.getHibikiApplication()
				.getSystemDefault();
		if (conf != null) {
			try {
				maxWidth = conf.getInt(CONF_MAX_WIDTH, maxWidth);
				maxHeight = conf.getInt(CONF_MAX_HEIGHT, maxHeight);
				maxThumbWidth = conf.getInt(CONF_MAX_THUMB_WIDTH,
						maxThumbWidth);
				maxThumbHeight = conf.getInt(CONF_MAX_THUMB_HEIGHT,
						maxThumbHeight);
			} catch (Exception e) {
				log.error(null, e);
			}
		}
	}

	public static int getMaxHeight() {
		return maxHeight;
	}

	public static int getMaxWidth() {
		return maxWidth;
	}

	public int getHeight() {
		return height;
	}

	private void putSizeError() {
		// The message arguments are the current limits, for example 1024 and 768 with the default
		// configuration.
		validationMap.put("size", new ActionMessage(
				"smartcab.item.Image.message.tooLargeImage", new Integer(
						maxWidth), new Integer(maxHeight)));
	}

	private void putThumbSizeError() {
		// Always reports the whole allowed range, minimums then maximums, for example 1, 1, 640,
		// 640 by default, whichever dimension failed.
		validationMap.put("thumbnailSize", new ActionMessage(
				"smartcab.item.Image.message.sizeError", new Integer(
						minThumbWidth), new Integer(minThumbHeight),
				new Integer(maxThumbWidth), new Integer(maxThumbHeight)));
	}

	public void setHeight(int height) {
		// The value is stored even when it is out of range; only the error is recorded. For
		// example, height 800 with maxHeight 768 stores 800 and adds the "size" error, while 0 is
		// accepted.
		this.height = height;
		if (height > maxHeight || height < 0) {
			putSizeError();
		}
	}

	public boolean isPreserveAspect() {
		return preserveAspect;
	}

	public void setPreserveAspect(boolean preserveAspect) {
		this.preserveAspect = preserveAspect;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		if (width > maxWidth || width < 0) {
			putSizeError();
		}
	}

	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	public void setThumbnailHeight(int thumbnailHeight) {
		// Only the upper limit is checked here; the lower limit is applied by the range passed to
		// getIntParam in setProperties.
		this.thumbnailHeight = thumbnailHeight;
		if (thumbnailHeight > maxThumbHeight) {
			putThumbSizeError();
		}
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	public void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
		if (thumbnailWidth > maxThumbWidth) {
			putThumbSizeError();
		}
	}

	public static ImageItem createInstance() {
		return new ImageItem();
	}

	public static ImageItem createInstance(SmartForm form, FormBlock block,
			Element itemElement) {
		// Common properties are applied before the null check, so a null element still yields an
		// item with those properties plus the field defaults.
		ImageItem _item = new ImageItem();
		_item.setCommonProperties(form, block, itemElement);
		if (itemElement == null) {
			return _item;
		}

		NodeList elements = itemElement.getChildNodes();
		// Only element children are examined and unknown names are ignored; a repeated element
		// overwrites the value set by the earlier one.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (ELM_WIDTH.equals(nodeName)) {
					try {
						// A width that fails to parse leaves width and strWidth at their defaults
						// instead of failing the whole definition.
						int intValue = XmlTools.getIntValue(node);
						_item.setWidth(intValue);
						_item.setStrWidth(String.valueOf(intValue));
					} catch (NumberFormatException e) {
					}
				} else if (ELM_HEIGHT.equals(nodeName)) {
					try {
						int intValue = XmlTools.getIntValue(node);
						_item.setHeight(intValue);
						_item.setStrHeight(String.valueOf(intValue));
					} catch (NumberFormatException e) {
					}
				} else if (ELM_PRESERVE_ASPECT.equals(nodeName)) {
					// Boolean parsing yields true only for the text "true" in any letter case; any
					// other content, including empty text, sets false.
					_item
							.setPreserveAspect((new Boolean(XmlTools
									.getTextContent(node)))
									.booleanValue());
				} else if (ELM_THUMBNAIL_WIDTH.equals(nodeName)) {
					// Unlike width and height, no NumberFormatException is caught here, so a bad
					// thumbnail value propagates out of createInstance.
					int intValue = XmlTools.getIntValue(node);
					_item.setThumbnailWidth(intValue);
					_item.setStrThumbnailWidth(String.valueOf(intValue));
				} else if (ELM_THUMBNAIL_HEIGHT.equals(nodeName)) {
					int intValue = XmlTools.getIntValue(node);
					_item.setThumbnailHeight(intValue);
					_item.setStrThumbnailHeight(String.valueOf(intValue));
				}
			}
		}
		return _item;
	}

	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		ImageData data = new ImageData();
		// Without a database the signature uses 0 as the database id; the record id is whatever a
		// new ImageData reports.
		data.setSignature((database != null ? database.getId() : 0L), data
				.getRecordId(), getId(), getDefId());
		return data;
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/*
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#marshalizeItem(org.w3c.dom.Document)
	 */
	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		// Writes five elements under the same names createInstance reads, so a marshalled item
		// parses back to the same width, height, aspect flag and thumbnail size.
		Element itemElement;

		// Get generic item XML.
		itemElement = super.createItemElement(dom);

		// Width
		Element widthElement = dom.createElement(ELM_WIDTH);
		XmlTools.setTextContent(widthElement, String.valueOf(getWidth()));
		itemElement.appendChild(widthElement);

		// Height
		Element heightElement = dom.createElement(ELM_HEIGHT);
		XmlTools.setTextContent(heightElement, String.valueOf(getHeight()));
		itemElement.appendChild(heightElement);

		// Aspect
		Element preserveAspectElement = dom.createElement(ELM_PRESERVE_ASPECT);
		XmlTools.setTextContent(preserveAspectElement, String
				.valueOf(preserveAspect));
		itemElement.appendChild(preserveAspectElement);

		// Thumbnail Width
		Element thumbnailWidthElement = dom.createElement(ELM_THUMBNAIL_WIDTH);
		XmlTools.setTextContent(thumbnailWidthElement, String
				.valueOf(thumbnailWidth));
		itemElement.appendChild(thumbnailWidthElement);

		// Thumbnail Height
		Element thumbnailHeightElement = dom
				.createElement(ELM_THUMBNAIL_HEIGHT);
		XmlTools.setTextContent(thumbnailHeightElement, String
				.valueOf(thumbnailHeight));
		itemElement.appendChild(thumbnailHeightElement);

		return itemElement;
	}

	/**
	 * Returning null provides no finder worker, in line with isSearchable returning false.
	 */
	@Override
	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		//画像アイテムでは、検索機能を提供しません。
		return null;
	}

	@Override
	public void setProperties(HttpFormParameters param, SmartForm form,
			boolean isFirstTime) {
		// On the first display the settings are left as loaded; only a submitted form updates
		// them.
		if (!isFirstTime) {
			// The trimmed text, after KanaConverter.hankakuConvert, is kept for redisplay, while
			// the number comes from getIntParam reading the same parameter. The range passed is
			// unlimited, so range errors come from setWidth instead: for example, 2000 with
			// maxWidth 1024 is stored and records the size error.
			strWidth = StringUtil.wtrim(param.getParameter("imageWidth"));
			if (StringUtils.isNotEmpty(strWidth)) {
				try {
					strWidth = KanaConverter.hankakuConvert(strWidth);
					setWidth(getIntParam(param, "imageWidth", Integer.MIN_VALUE,
							Integer.MAX_VALUE));
				} catch (NumberValidationException ex) {
					// Non-numeric and non-integer input both give the same not-integer message;
					// too small and too large give the size message with the limits.
					if (NumberValidationException.Reason.NOT_A_NUMBER == ex
							.getReason()) {
						validationMap.put("size", new ActionMessage(
								ERR_NOT_INTEGER));
					}

					if (NumberValidationException.Reason.TOO_SMALL == ex
							.getReason()
							|| NumberValidationException.Reason.TOO_LARGE == ex
									.getReason()) {
						putSizeError();
					}

					if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
							.getReason()) {
						validationMap.put("size", new ActionMessage(
								ERR_NOT_INTEGER));
					}
				}
			} else {
				// A blank field keeps the current width and shows it again.
				strWidth = String.valueOf(width);
			}

			// Height is handled the same way as width and shares the "size" key with it.
			strHeight = StringUtil.wtrim(param.getParameter("imageHeight"));
			if (StringUtils.isNotEmpty(strHeight)) {
				try {
					strHeight = KanaConverter.hankakuConvert(strHeight);
					setHeight(getIntParam(param, "imageHeight",
							Integer.MIN_VALUE, Integer.MAX_VALUE));
				} catch (NumberValidationException ex) {
					if (NumberValidationException.Reason.NOT_A_NUMBER == ex
							.getReason()) {
						validationMap.put("size", new ActionMessage(
								ERR_NOT_INTEGER));
					}

					if (NumberValidationException.Reason.TOO_SMALL == ex
							.getReason()
							|| NumberValidationException.Reason.TOO_LARGE == ex
									.getReason()) {
						putSizeError();
					}

					if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
							.getReason()) {
						validationMap.put("size", new ActionMessage(
								ERR_NOT_INTEGER));
					}
				}
			} else {
				strHeight = String.valueOf(height);
			}

			// The checkbox is read by presence: any submitted value turns the flag on, and a
			// missing parameter turns it off.
			String strPreserveAspect[] = param
					.getParameterValues("preserveAspect");
			if (strPreserveAspect != null && strPreserveAspect.length > 0) {
				setPreserveAspect(true);
			} else {
				setPreserveAspect(false);
			}

			// Thumbnail dimensions are required: a blank field keeps the old value but records the
			// need-size error. Here the allowed range is passed to getIntParam, so, for example, 0
			// fails as too small and records the thumbnail range error.
			strThumbnailWidth = StringUtil.wtrim(param
					.getParameter("thumbnailWidth"));
			if (strThumbnailWidth != null
					&& strThumbnailWidth.trim().length() > 0) {
				try {
					strThumbnailWidth = KanaConverter
							.hankakuConvert(strThumbnailWidth);
					setThumbnailWidth(getIntParam(param, "thumbnailWidth",
							minThumbWidth, maxThumbWidth));
				} catch (NumberValidationException ex) {
					if (NumberValidationException.Reason.NOT_A_NUMBER == ex
							.getReason()) {
						validationMap.put("thumbnailSize", new ActionMessage(
								ERR_NOT_INTEGER));
					}

					if (NumberValidationException.Reason.TOO_SMALL == ex
							.getReason()
							|| NumberValidationException.Reason.TOO_LARGE == ex
									.getReason()) {
						putThumbSizeError();
					}

					if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
							.getReason()) {
						validationMap.put("thumbnailSize", new ActionMessage(
								ERR_NOT_INTEGER));
					}
				}
			} else {
				strThumbnailWidth = String.valueOf(thumbnailWidth);
				validationMap.put("thumbnailSize", new ActionMessage(
						ERROR_NEED_INPUT_SIZE));
			}
			// Thumbnail height follows the same rules as thumbnail width and shares the
			// "thumbnailSize" key, so only the last error written for either dimension is
			// reported.
			strThumbnailHeight = StringUtil.wtrim(param
					.getParameter("thumbnailHeight"));
			if (strThumbnailHeight != null
					&& strThumbnailHeight.trim().length() > 0) {
				try {
					strThumbnailHeight = KanaConverter
							.hankakuConvert(strThumbnailHeight);
					setThumbnailHeight(getIntParam(param, "thumbnailHeight",
							minThumbHeight, maxThumbHeight));
				} catch (NumberValidationException ex) {
					if (NumberValidationException.Reason.NOT_A_NUMBER == ex
							.getReason()) {
						validationMap.put("thumbnailSize", new ActionMessage(
								ERR_NOT_INTEGER));
					}

					if (NumberValidationException.Reason.TOO_SMALL == ex
							.getReason()
							|| NumberValidationException.Reason.TOO_LARGE == ex
									.getReason()) {
						putThumbSizeError();
					}

					if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
							.getReason()) {
						validationMap.put("thumbnailSize", new ActionMessage(
								ERR_NOT_INTEGER));
					}
				}
			} else {
				strThumbnailHeight = String.valueOf(thumbnailHeight);
				validationMap.put("thumbnailSize", new ActionMessage(
						ERROR_NEED_INPUT_SIZE));
			}
		}
	}

	@Override
	public AbstractFormItemData parseHttpFormParameters(
			HttpFormParameters param, SmartDatabase database,
			boolean isFirstTime) throws Exception {
		// Set only when tracing is on; the elapsed-time log in finally is written under the same
		// condition.
		long beginTime = 0;

		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			Session session = SessionValidator.getRequestSession();

			long dbid = database != null ? database.getId() : 0L;
			// This key names the form field, the dirty-flag parameter and the session attribute,
			// and with a prefix it also names the upload area, so each transaction id gets its own
			// entries.
			String uploadKey = getTransactionHtmlFormName(dbid, SetToSessionHandler.getParamTransactionId(param));

			UploadUtils uploadUtils = new UploadUtils(session,
					ImageUploadAction.FORMAL_IMAGE + uploadKey);

			HttpServletRequest request = param.getHttpServletRequest();
			if (request != null
					&& request.getAttribute(REQ_IMAGE_SELECTOR_UTIL) == null) {
				request.setAttribute(REQ_IMAGE_SELECTOR_UTIL,
						new ImageSelectorUtil());
			}

			ImageData data = (ImageData) createNewDataObject(database);
			// On the first display any leftover uploads for this key are discarded, and an empty
			// data object is returned without setting the valid flag or writing to the session.
			if (isFirstTime) {
				if (session != null) {
					ImageUploadAction.clearTemporaryFiles(uploadUtils);
				}
				return data;
			}
			data.setValidFlag(true);

			// Boolean.valueOf gives true only for the text "true", so a missing parameter means
			// not dirty.
			boolean dirty = Boolean.valueOf(
					param.getParameter(uploadKey + "_dirtyFlag"))
					.booleanValue();
			data.setDirtyFlag(dirty);
			String[] idStrings = param.getParameterValues(uploadKey);

			// An absent or blank field value discards the session uploads before they are read
			// below.
			if (idStrings == null || null == StringUtils.trimToNull(idStrings[0])) {
				// セッションに保持されてる一時ファイルを開放する
				ImageUploadAction.clearTemporaryFiles(uploadUtils);
			}

			List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles();
			// Only the first temporary file is used. A client file name longer than 480 UTF-8
			// bytes marks the data invalid, but its name, path and size are still copied.
			if (tmpFiles.size() > 0) {
				TemporaryFile tmpFile = tmpFiles.get(0);
				if( StringUtil.getUtf8Length(tmpFile.getClientFilename()) > 480){
					data.setValidFlag(false);
					data.setValidationException(new ActionErrorException("smartcab.item.FileFolder.message.overMaxFileNameLen", "CAB"));
				}

				data.setClientFilename(tmpFile.getClientFilename());
				data.setRepositoryFileId(tmpFile.getAbsoluteFilename());
				data.setFileSize(tmpFile.getFileSize());
			} else {
				// With no upload the file fields are cleared. When the form's realtime filter is
				// usable and the request carries neither the field nor its dirty flag, null is
				// returned before anything is put in the session.
				data.setClientFilename(null);
				data.setRepositoryFileId(null);
				data.setFileSize(0L);
				// 画像削除状態の時
				// リアルタイムフィルタリング発動時、画像の情報を含まないリクエストでは処理を終了する
				if(database != null && ((SmartFormImpl)database.getCabinet().getForm()).isUseableExecuteRealtimeFilter() && request != null && request.getParameter(uploadKey) == null
						&& request.getParameter(uploadKey + "_dirtyFlag") == null){
					return null;
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("Set ImageData data to session.");
			}

			// The built data replaces any earlier value under this key, whether or not it is
			// valid.
			session.setAttribute(uploadKey, data);

			// The required-input check runs only at commit time, and only for a must-input flag of
			// 1 with no file.
			if (isCommitTime(param)) {
				if (getMustInputFlag() == 1 && data.getRepositoryFileId() == null) {
					data.checkMustInputError();
				}
			}

			return data;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#parseHttpFormParameters() took "
						+ (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		// Every recorded message is copied into messages under its own key, and any entry makes
		// the item invalid.
		if (validationMap.size() == 0) {
			return true;
		}
		for (Iterator<String> i = validationMap.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			messages.add(key, validationMap.get(key));
		}
		return false;
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	/**
	 * サムネイル画像のパス取得
	 *
	 * @param absPath
	 *            パス名
	 * @return サムネイル画像パス
	 */
	public static String getThumbnailPath(String absPath) {
		// For example, "/a/b.png" gives "/a/b.png.thumbnail".
		return absPath + ".thumbnail";
	}

	@Override
	public boolean isFullWidthHtml() {
		return true;
	}

	// 以下SetToSessionHandler関連
	/*
	 * @see jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler.SetToSessionHandlerListener2#catchDatabaseEvent(jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean,
	 *      jp.co.fenritia.insuite.smartcab.FormItemData)
	 */
	@Override
	public void catchDatabaseEvent(SessionHandlerBean info, FormItemData data) throws SmartFormException {
		/*
		 * DB情報をセッションで状態保持する
		 */
		Session session = SessionValidator.getRequestSession();
		// The data is stored under the same transaction key that parseHttpFormParameters uses, and
		// that key's upload area is emptied before the stored file is copied in.
		ImageData imageData = (ImageData) data;

		String name = getTransactionHtmlFormName(imageData.getDatabaseId(), info.getTransactionId());

		// Any failure, including one while opening the file, is logged and not thrown, so the
		// caller continues without the temporary copy.
		try
		{
			session.setAttribute(name, imageData);

			UploadUtils uploadUtils = new UploadUtils(session, ImageUploadAction.FORMAL_IMAGE + name);
			ImageUploadAction.clearTemporaryFiles(uploadUtils);

			if (imageData != null) {
				String fileId = imageData.getRepositoryFileId();
				if (fileId != null) {
					// The repository file is registered as a temporary upload, so the next parse
					// picks it up as its first temporary file. A file id containing a slash is
					// made absolute before registration, while the stream is opened with the id as
					// stored.
					try (InputStream ins = FileDAO.getInstance().openInputStream(fileId)) {
						if (StringUtil.isContainSlash(fileId)) {
							fileId = FileDAO.absolutizePath(fileId);
						}
						ImageUploadAction.putTemporaryFile(ins, fileId, imageData
								.getClientFilename(), imageData.getFileSize(),
								uploadUtils);
					}
				}
			}
		}catch(Exception e){ ImageItem.log.error(e.getMessage(), e); }
	}

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		// Only the size settings are copied; the clone gets a fresh, empty validationMap from its
		// field initializer, so errors recorded on this item do not carry over.
		ImageItem item = (ImageItem) super.createFormItem(form, block);

		item.strHeight = this.strHeight;
		item.strWidth = this.strWidth;
		item.height = this.height;
		item.width = this.width;
		item.preserveAspect = this.preserveAspect;
		item.strThumbnailHeight = this.strThumbnailHeight;
		item.strThumbnailWidth = this.strThumbnailWidth;
		item.thumbnailHeight = this.thumbnailHeight;
		item.thumbnailWidth = this.thumbnailWidth;

		return item;
	}

	public String getStrHeight() {
		return strHeight;
	}

	public void setStrHeight(String strHeight) {
		this.strHeight = strHeight;
	}

	public String getStrWidth() {
		return strWidth;
	}

	public void setStrWidth(String strWidth) {
		this.strWidth = strWidth;
	}

	public String getStrThumbnailHeight() {
		return strThumbnailHeight;
	}

	public void setStrThumbnailHeight(String strThumbnailHeight) {
		this.strThumbnailHeight = strThumbnailHeight;
	}

	public String getStrThumbnailWidth() {
		return strThumbnailWidth;
	}

	public void setStrThumbnailWidth(String strThumbnailWidth) {
		this.strThumbnailWidth = strThumbnailWidth;
	}

	@Override
	public JSONObject toJSONObject() {
		// Only width, height and the aspect flag are added; thumbnail sizes are not part of the
		// JSON.
		JSONObject jsObj = super.toJSONObject();
		jsObj.put("forceWidth", getWidth())
			.put("forceHeight", getHeight())
			.put("preserveAspectRatio", isPreserveAspect());

		return jsObj;
	}


	@Override
	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception{
		long dbid = database != null ? database.getId() : 0L;
		String uploadKey = getTransactionHtmlFormName(dbid, SetToSessionHandler.getParamTransactionId(param));

		// 画像の値が送信された時だけ解析する
		String strValue = StringUtils.join(param.getParameterValues(uploadKey));
		// StringUtils.join returns null for a null array, so the item is parsed as a submitted,
		// non-first request only when its field was sent with some non-empty text; otherwise null
		// is returned.
		if( strValue != null && !strValue.isEmpty() ){
			return parseHttpFormParameters(param, database, false);
		}
		return null;
	}

	@Override
	public boolean isCSVExportable() {
		return true;
	}
}
