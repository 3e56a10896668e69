/*
 * Thread that builds an ffmpeg command from the frame's settings and runs it in C:/A8Dropzone with
 * stderr merged into stdout, streaming the output through a ProcessOutputReader. On exit code 0 it
 * shows the output path and size, enables submit and marks the bar finished. On another exit code,
 * or any exception, it shows an error and leaves submit disabled.
 */
package at.activ8.a8dropzone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class TranscodeThread extends Thread {

	private MainFrame frame;
	private final MainFrame owner;

	public TranscodeThread(MainFrame owner, MainFrame frame) {
		this.owner = owner;
		this.frame = frame;
	}

	public final void run() {

		try {

			String suffix = ".mp3";
			// The short-circuit matters: videoCheckBox is null for non-video input.
			if (MultipartFormWriter.matchesExtension(owner.inputFile, MainFrame.videoExtensions) && owner.videoCheckBox.isSelected()) {
				suffix = ".flv";
			}
			// The original extension is kept, so talk.wav becomes C:/A8Dropzone/talk.wav.mp3.
			owner.outputFile = new File("C:/A8Dropzone/" + owner.inputFile.getName() + suffix);

			List cmd = new ArrayList();
			cmd.add("C:/A8Dropzone/ffmpeg.exe");
			cmd.add("-v");
			cmd.add("9");
			cmd.add("-i");
			cmd.add(owner.inputFile.getAbsolutePath());
			cmd.add("-y");

			// Speech gives mono at 22050 Hz and 24k. Music gives stereo at 44100 Hz and 128k. An
			// unchecked box adds -an to drop audio.
			if (owner.audioCheckBox.isSelected()) {
				if (owner.speechButton.isSelected()) {
					cmd.add("-ar");
					cmd.add("22050");
					cmd.add("-ab");
					cmd.add("24k");
					cmd.add("-ac");
					cmd.add("1");
				} else if (owner.musicButton.isSelected()) {
					cmd.add("-ar");
					cmd.add("44100");
					cmd.add("-ab");
					cmd.add("128k");
					cmd.add("-ac");
					cmd.add("2");
				}
			} else {
				cmd.add("-an");
			}

			if (MultipartFormWriter.matchesExtension(owner.inputFile, MainFrame.videoExtensions)) {
				if (owner.videoCheckBox.isSelected()) {
					// Screen caps the rate at 5 frames per second with bitrate 256000. Natural
					// uses 768000. An unchecked video box adds -vn.
					if (owner.screenButton.isSelected()) {
						cmd.add("-r");
						cmd.add("5");
						cmd.add("-b");
						cmd.add("256000");
					} else if (owner.naturalButton.isSelected()) {
						cmd.add("-b");
						cmd.add("768000");
					}
				} else {
					cmd.add("-vn");
				}
			}

			cmd.add(owner.outputFile.getAbsolutePath());

			owner.logArea.append(cmd.toString() + "\n\n");

			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.directory(new File("C:/A8Dropzone/"));
			pb.redirectErrorStream(true);
			Process p = pb.start();

			ProcessOutputReader ot = new ProcessOutputReader(owner, p, frame);
			ot.start();
			// Joining the reader after the exit ensures the final output lines are appended before
			// success is shown.
			int exitCode = p.waitFor();
			ot.join();
			if (exitCode != 0) {
				MultipartFormWriter.showError(owner.config.applet, "Conversion failed (exit code " + exitCode + ")");
				return;
			}

			owner.statusLabel.setText(owner.outputFile.getAbsolutePath() + " (" + MultipartFormWriter.formatMegabytes(owner.outputFile.length()) + " MB)");

			owner.submitButton.setEnabled(true);
			
			frame.appendOutput("\n");
			owner.progressBar.setValue(100);
			owner.progressBar.setString("finished");

		} catch (Exception e) {
			MultipartFormWriter.showError(owner.config.applet, e.toString());
		}

	}
}
