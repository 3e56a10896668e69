/*
 * Action for the GO button. It disables submit, clears the log and resets the progress bar, then
 * starts a TranscodeThread so that ffmpeg runs away from the event thread.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GoAction extends AbstractAction {

	private MainFrame frame;
	private final MainFrame owner;

	public GoAction(MainFrame owner, MainFrame frame) {
		super("GO");
		this.owner = owner;
		this.frame = frame;
	}

	public final void actionPerformed(ActionEvent e) {

		owner.submitButton.setEnabled(false);
		owner.logArea.setText("");
		owner.progressBar.setValue(0);
		owner.progressBar.setString(null);

		TranscodeThread t = new TranscodeThread(owner, frame);
		t.start();

	}
	
}
