/*
 * Gives the drop button its label text and does nothing when clicked; both panel arguments are
 * ignored.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * No-Op
 */
final class EmptyAction extends AbstractAction {

    public EmptyAction(final DropzonePanel owner, final DropzonePanel parent, String label) {
        super(label);
    }

    public final void actionPerformed(final java.awt.event.ActionEvent e) {
    }

}
