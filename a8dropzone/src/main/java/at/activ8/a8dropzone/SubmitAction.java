/*
 * Action for the submit button. It wraps the transcoded outputFile in a one-element list and
 * starts a FileUploadTask for it on a new thread with the frame's DropzonePanel. It then hides the
 * window without waiting for the upload to finish.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class SubmitAction extends AbstractAction {

	private MainFrame frame;
	private final MainFrame owner;

	public SubmitAction(MainFrame owner, MainFrame frame, Icon icon) {
		super(null, icon);
		this.owner = owner;
		this.frame = frame;
	}

	public final void actionPerformed(ActionEvent e) {

		try {
			
			ArrayList list = new ArrayList();
			list.add(owner.outputFile);

			DropzonePanel panel = frame.config;

			FileUploadTask task = new FileUploadTask(panel, list, null);
			new Thread(task).start();
			
			frame.setVisible(false);

		} catch (Exception x) {
			// A failure while creating or starting the task is only printed, and the window stays
			// open.
			x.printStackTrace();
		}

	}
	
}
