/*
 * Swing action behind the icon-only cancel button. It closes the transcoder window by hiding the
 * frame it holds.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class CancelAction extends AbstractAction {

	private MainFrame frame;

	public CancelAction(MainFrame owner, MainFrame frame, Icon icon) {
		super(null, icon);
		this.frame = frame;
	}

	public final void actionPerformed(ActionEvent e) {
		frame.setVisible(false);
	}

}
