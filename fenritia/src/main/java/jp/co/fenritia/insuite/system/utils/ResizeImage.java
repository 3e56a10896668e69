package jp.co.fenritia.insuite.system.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scales images. The result is always written as PNG.
 */
public class ResizeImage {

	private ResizeImage() {
	}

	/**
	 * The image format name for a file extension or a reader's format name: "jpeg", "png", "gif"
	 * or "bmp"; null for anything else.
	 */
	public static String getType(String ext) {
		if (ext == null) {
			return null;
		}
		switch (ext.toLowerCase()) {
		case "jpg":
		case "jpeg":
		case "jpe":
			return "jpeg";
		case "png":
		case "gif":
		case "bmp":
			return ext.toLowerCase();
		default:
			return null;
		}
	}

	public static void resize(String src, String type, String dest, int width, int height, boolean keepAspect) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			resize(src, in, type, dest, width, height, keepAspect);
		}
	}

	/**
	 * @param name the source's name, for messages
	 */
	public static void resize(String name, InputStream in, String type, String dest, int width, int height, boolean keepAspect) throws IOException {
		ImageIO.write(scale(read(name, in), width, height, keepAspect), "png", new File(dest));
	}

	/** @return the scaled image as PNG bytes */
	public static InputStream resize(InputStream in, String type, int width, int height, boolean keepAspect) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scale(read(type, in), width, height, keepAspect), "png", out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static BufferedImage read(String name, InputStream in) throws IOException {
		BufferedImage img = ImageIO.read(in);
		if (img == null) {
			throw new IOException("not a readable image: " + name);
		}
		return img;
	}

	/**
	 * Scales to width x height; a size of 0 or less leaves that side free. With keepAspect the image
	 * is shrunk to fit in the box, never enlarged.
	 */
	private static BufferedImage scale(BufferedImage img, int width, int height, boolean keepAspect) {
		int w = img.getWidth();
		int h = img.getHeight();
		int tw;
		int th;
		if (keepAspect) {
			double r = Math.min(width > 0 ? (double) width / w : 1, height > 0 ? (double) height / h : 1);
			r = Math.min(r, 1);
			tw = Math.max((int) Math.round(w * r), 1);
			th = Math.max((int) Math.round(h * r), 1);
		} else {
			tw = width > 0 ? width : w;
			th = height > 0 ? height : h;
		}
		BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, tw, th, null);
		g.dispose();
		return out;
	}
}
