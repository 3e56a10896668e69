/*
 * Thread that drains the ffmpeg process's output stream, into which TranscodeThread merges stderr.
 * It passes each line, then a separate newline, to MainFrame.appendOutput until end of stream. A
 * read failure is appended to the log as text.
 */
package at.activ8.a8dropzone;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ProcessOutputReader extends Thread {

	private BufferedReader reader;
	private MainFrame frame;

	public ProcessOutputReader(MainFrame owner, Process p, MainFrame frame) {
		super("ProcessReader");
		reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		this.frame = frame;
	}

	public final void run() {

		try {

			String line;

			while ((line = reader.readLine()) != null) {
				frame.appendOutput(line);
				frame.appendOutput("\n");
			}

		} catch (Exception e) {
			frame.appendOutput(e.toString());
		}

	}

}
