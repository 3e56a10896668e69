/*
 * Lets the user pick one or more files, or folders too when directory upload is on, and hands the
 * selection to DropzonePanel.addFiles as a non-drop. The action is icon-only with no text, and the
 * chooser's all-files filter is turned off. Cancelling the dialog does nothing.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * Open file chooser action for choosing the files to be uploaded
 */
final class OpenFileAction extends AbstractAction
{
    private DropzonePanel parent;
    private final DropzonePanel owner;

    public OpenFileAction(final DropzonePanel owner, final DropzonePanel parent, final Icon icon)
    {
        super(null, icon);
        this.owner = owner;
        this.parent = parent;
    }

    public final void actionPerformed(final java.awt.event.ActionEvent e)
    {
        final JFileChooser fc = new JFileChooser();

        // Passing null starts the chooser in the user's default directory.
        fc.setCurrentDirectory(null);
        fc.setMultiSelectionEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(owner.applet.directoryUpload ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);

        int returnVal = fc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            final List fileList = new ArrayList();
            final File[] files = fc.getSelectedFiles();
            for (int i = 0; i < files.length; i++)
            {
                fileList.add(files[i]);
            }

            owner.addFiles(fileList, false);
        }

    }
}
