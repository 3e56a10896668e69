/*
 * Background thread, started by MainFrame's constructor, that downloads ffmpeg.exe into
 * C:/A8Dropzone and reports any failure through MultipartFormWriter's error display.
 */
package at.activ8.a8dropzone;

import java.io.File;

final class FfmpegChecker extends Thread {

	private final DropzonePanel config;

	FfmpegChecker(MainFrame frame, DropzonePanel config) {
		this.config = config;
	}

	public final void run() {

		File f = new File("C:/A8Dropzone/ffmpeg.exe");

		try {
			MultipartFormWriter.downloadFile("   ----- YOUR FFMPEG URL HERE -----   ", f);
		} catch (Exception e) {
			MultipartFormWriter.showError(config.applet, e.toString());
		}

	}

}
