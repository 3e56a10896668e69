/*
 * Window for choosing audio and video settings for one dropped media file, transcoding it with
 * ffmpeg and uploading the result. The constructor builds the controls, disables submit and starts
 * an FfmpegChecker. GoAction then starts a TranscodeThread, whose ProcessOutputReader feeds each
 * ffmpeg output line to appendOutput. appendOutput turns the Duration and time= lines into
 * progress. After a successful run, TranscodeThread sets outputFile and enables submit, and
 * SubmitAction uploads that file.
 */
package at.activ8.a8dropzone;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class MainFrame extends JFrame {

	protected final static String[] audioExtensions = new String[] { "mp3", "wma", "wav", "oga" };
	/**
	 * matchesExtension against this list decides two things: whether the video row is built, and
	 * whether the output is .flv rather than .mp3.
	 */
	protected final static String[] videoExtensions = new String[] { "flv", "mpg", "mpeg", "avi", "wmv", "mov", "3gp", "mp4", "mkv", "ogv" };

	protected DropzonePanel config;
	protected File inputFile;

	protected JCheckBox audioCheckBox;
	protected JRadioButton speechButton;
	protected JRadioButton musicButton;

	/**
	 * The video controls stay null unless the input has a video extension, so every reader must
	 * check the extension first.
	 */
	protected JCheckBox videoCheckBox;
	protected JRadioButton screenButton;
	protected JRadioButton naturalButton;

	private JScrollPane outputScroll;
	protected JTextArea logArea;
	protected JProgressBar progressBar;
	protected JLabel statusLabel;
	protected JButton submitButton;

	/**
	 * Total length in whole seconds from ffmpeg's Duration line. It stays 0 until that line
	 * arrives, which keeps the progress bar untouched.
	 */
	private int durationSeconds;
	/**
	 * Set by TranscodeThread before ffmpeg starts and read by SubmitAction when uploading.
	 */
	protected File outputFile;

	// ffmpeg output lines: total duration and current transcoding position
	private Pattern durationPattern = Pattern.compile("^  Duration: ([0-9][0-9]):([0-9][0-9]):([0-9][0-9])\\.([0-9][0-9]), .*$");
	/**
	 * Captures only the whole seconds before the dot, at most five digits. The hundredths are
	 * ignored here, as group 4 is in the duration pattern.
	 */
	private Pattern timePattern = Pattern.compile("^.* time=([0-9]{1,5})\\..*$");

	public MainFrame(DropzonePanel config, File inputFile) {

		this.config = config;
		this.inputFile = inputFile;

		setTitle("A8Dropzone Media Transcoder");
		setSize(new Dimension(600, 300));
		setLayout(new BorderLayout());

		JPanel controls = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// The size is shown in megabytes, as formatted by MultipartFormWriter.
		JLabel inputLabel = new JLabel(inputFile.getName() + " (" + MultipartFormWriter.formatMegabytes(inputFile.length()) + " MB)");

		gbc.gridx = 0;
		gbc.gridy = 0;
		controls.add(new JLabel("Input File"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		controls.add(inputLabel, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		controls.add(new JLabel("Audio"), gbc);
		audioCheckBox = new JCheckBox();
		audioCheckBox.setSelected(true);
		gbc.gridx = 1;
		gbc.gridy = 1;
		controls.add(audioCheckBox, gbc);
		speechButton = new JRadioButton("Speech");
		speechButton.setSelected(true);
		gbc.gridx = 2;
		gbc.gridy = 1;
		controls.add(speechButton, gbc);
		musicButton = new JRadioButton("Music");
		gbc.gridx = 3;
		gbc.gridy = 1;
		controls.add(musicButton, gbc);
		ButtonGroup audioBg = new ButtonGroup();
		audioBg.add(speechButton);
		audioBg.add(musicButton);

		// Only video inputs get the second row of checkbox and Screen/Natural choice, with Natural
		// preselected.
		if (MultipartFormWriter.matchesExtension(inputFile, videoExtensions)) {
			gbc.gridx = 0;
			gbc.gridy = 2;
			controls.add(new JLabel("Video"), gbc);
			videoCheckBox = new JCheckBox();
			videoCheckBox.setSelected(true);
			gbc.gridx = 1;
			gbc.gridy = 2;
			controls.add(videoCheckBox, gbc);
			screenButton = new JRadioButton("Screen");
			gbc.gridx = 2;
			gbc.gridy = 2;
			controls.add(screenButton, gbc);
			naturalButton = new JRadioButton("Natural");
			naturalButton.setSelected(true);
			gbc.gridx = 3;
			gbc.gridy = 2;
			controls.add(naturalButton, gbc);
			ButtonGroup videoBg = new ButtonGroup();
			videoBg.add(screenButton);
			videoBg.add(naturalButton);
		}

		GoAction goAction = new GoAction(this, this);
		JButton goButton = new JButton(goAction);
		// GO sits in column 4 of row 2 even when no video row was added.
		gbc.gridx = 4;
		gbc.gridy = 2;
		controls.add(goButton, gbc);

		add(controls, BorderLayout.NORTH);

		logArea = new JTextArea();
		outputScroll = new JScrollPane(logArea);
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(outputScroll, BorderLayout.CENTER);
		centerPanel.add(progressBar, BorderLayout.SOUTH);
		add(centerPanel, BorderLayout.CENTER);
		
		statusLabel = new JLabel("");
		SubmitAction submitAction = new SubmitAction(this, this,
				new ImageIcon(MainFrame.class.getResource("save.png")));
		submitButton = new JButton(submitAction);
		// Stays disabled until a transcode exits with code 0, because outputFile is only valid
		// then.
		submitButton.setEnabled(false);
		submitButton.setToolTipText("submit");
		CancelAction cancelAction = new CancelAction(this, this,
				new ImageIcon(MainFrame.class.getResource("cancel.png")));
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.setToolTipText("cancel");

		JPanel statusPanel = new JPanel();
		statusPanel.add(statusLabel);
		statusPanel.add(submitButton);
		statusPanel.add(cancelButton);
		add(statusPanel, BorderLayout.SOUTH);

		// Runs concurrently with the window, so the download may still be in progress when GO is
		// pressed.
		FfmpegChecker checker = new FfmpegChecker(this, config);
		checker.start();

	}

	/**
	 * Called from the reader thread once per ffmpeg line and again with a lone "\n". Both patterns
	 * use matches() on the whole message, so only the line text can match. For example, "
	 * Duration: 00:02:30.50, start: ..." sets durationSeconds to 150. A later line containing "
	 * time=75.20 " gives 75*100/150 = 50, so the bar shows 50 with "75 / 150 sec transcoded".
	 */
	protected final void appendOutput(String msg) {

		logArea.append(msg);
		// Keeps the newest output visible by moving the scroll bar to its maximum after each
		// append.
		outputScroll.getVerticalScrollBar().setValue(outputScroll.getVerticalScrollBar().getMaximum());

		Matcher durationMatcher = durationPattern.matcher(msg);
		if (durationMatcher.matches()) {
			int durationHours = Integer.parseInt(durationMatcher.group(1));
			int durationMinutes = Integer.parseInt(durationMatcher.group(2));
			int durationSecondsOnly = Integer.parseInt(durationMatcher.group(3));
			durationSeconds = (3600 * durationHours) + (60 * durationMinutes) + durationSecondsOnly;
		}

		Matcher timeMatcher = timePattern.matcher(msg);
		// Requiring a known duration avoids dividing by zero when time= lines come before, or
		// without, a Duration line.
		if (timeMatcher.matches() && durationSeconds > 0) {
			int timeSeconds = Integer.parseInt(timeMatcher.group(1));
			// Integer division truncates, so 74 of 150 seconds shows 49.
			int progress = (timeSeconds * 100) / durationSeconds;
			progressBar.setValue(progress);
			progressBar.setString(timeSeconds + " / " + durationSeconds + " sec transcoded");
		}

	}

}
