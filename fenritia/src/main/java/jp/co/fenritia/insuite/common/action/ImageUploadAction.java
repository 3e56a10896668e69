package jp.co.fenritia.insuite.common.action;

import java.io.File;
import java.io.InputStream;

import jp.co.fenritia.insuite.common.uploader.UploadUtils;

import org.apache.commons.io.FileUtils;

/**
 * The image upload window: a target holds one image with its thumbnail.
 */
public class ImageUploadAction extends jp.co.fenritia.hibiki.smartcab.struts.ImageUploadAction {

	/**
	 * Sets the image read from the stream (e.g. a stored image) as the target's image and makes its
	 * thumbnail.
	 */
	public static void putTemporaryFile(InputStream in, String fileId, String clientFilename, long fileSize,
			UploadUtils uploadUtils) throws Exception {
		File tmp = File.createTempFile("image_", ".dat");
		try {
			FileUtils.copyInputStreamToFile(in, tmp);
			putTemporaryFile(tmp, clientFilename, uploadUtils);
		} finally {
			tmp.delete();
		}
	}
}
