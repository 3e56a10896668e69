package jp.co.fenritia.insuite.system.utils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Image URLs of the web application and image reading.
 */
public class ImageUtil {

	private ImageUtil() {
	}

	public static String imageURL(String name) {
		return imageURL(name, null);
	}

	/**
	 * The URL, relative to the application, of an image under images/. A name without extension
	 * gets ".png", or ".gif" for Internet Explorer 6 and older, which cannot show PNG transparency.
	 */
	public static String imageURL(String name, String userAgent) {
		if (name.lastIndexOf('.') > name.lastIndexOf('/')) {
			return "images/" + name;
		}
		boolean oldIE = userAgent != null && userAgent.matches(".*MSIE [1-6]\\..*");
		return "images/" + name + (oldIE ? ".gif" : ".png");
	}

	/** @return the image, or null when no reader knows the format */
	public static BufferedImage getImage(String path) throws IOException {
		return ImageIO.read(new File(path));
	}

	/** The width and height of the image in the file. */
	public static Dimension getImageSize(String path) throws IOException {
		BufferedImage img = getImage(path);
		if (img == null) {
			throw new IOException("not a readable image: " + path);
		}
		return new Dimension(img.getWidth(), img.getHeight());
	}

	/** @return the image, or null when no reader knows the format */
	public static BufferedImage getImage(InputStream in) throws IOException {
		return ImageIO.read(in);
	}
}
