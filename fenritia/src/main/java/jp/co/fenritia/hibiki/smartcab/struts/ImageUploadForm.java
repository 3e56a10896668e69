/*
 * Carries the image upload screen's options on top of the folder upload form: whether the formal
 * store is used, a forced resize size with its aspect flag read before the upload is saved, and a
 * display size that commit fills from the stored formal image.
 */
package jp.co.fenritia.hibiki.smartcab.struts;

/**
 * 画像アップロード画面：フォーム
 */
public class ImageUploadForm extends FileFolderUploadForm {

	private static final long serialVersionUID = 1L;

	/** 提出用データを扱うか */
	private boolean formal = false;

	/** アップロード画像をこの大きさに縮小する（0 は指定なし） */
	private int forceWidth = 0;
	/**
	 * The resize runs when either forced value is above zero, so 0 or a negative value in both
	 * leaves the upload unchanged.
	 */
	private int forceHeight = 0;

	/** 縮小時に縦横比を保つか */
	private boolean preserveAspectRatio = true;

	/** 表示する画像の大きさ */
	private int width = 0;
	/**
	 * Commit sets this and width from the size of the stored formal image; both stay 0 when no
	 * formal file remains.
	 */
	private int height = 0;

	public boolean isFormal() {
		return formal;
	}

	public void setFormal(boolean formal) {
		this.formal = formal;
	}

	public int getForceWidth() {
		return forceWidth;
	}

	public void setForceWidth(int forceWidth) {
		this.forceWidth = forceWidth;
	}

	public int getForceHeight() {
		return forceHeight;
	}

	public void setForceHeight(int forceHeight) {
		this.forceHeight = forceHeight;
	}

	public boolean isPreserveAspectRatio() {
		return preserveAspectRatio;
	}

	public void setPreserveAspectRatio(boolean preserveAspectRatio) {
		this.preserveAspectRatio = preserveAspectRatio;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
