/*
 * Accepts drops on the dropzone button and passes the first file-list flavour to
 * DropzonePanel.addFiles as a drop. The shared uploading flag admits one drop at a time. It is set
 * before the transfer is examined and is cleared here only when the drop is rejected or fails.
 * Otherwise the upload task started by addFiles clears it.
 */
package at.activ8.a8dropzone;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

/**
 * Drop-Listener that looks for files that have been droppen
 */
final class FileDropListener extends DropTargetAdapter {
    private final DropzonePanel panel;

    public FileDropListener(DropzonePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void dragEnter(final DropTargetDragEvent event) {

        panel.requestFocusInWindow();
    }

    @Override
    public final void drop(final DropTargetDropEvent event) {
        if (panel.applet.isUploading())
        {
            event.rejectDrop();
            return;
        }
        // Set before the transfer is read, so a second drop arriving meanwhile is rejected.
        panel.applet.setUploading(true);

        try {
            final Transferable tr = event.getTransferable();
            final DataFlavor[] flavors = tr.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i].isFlavorJavaFileListType()) {
                    // Ok, now process the drop
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    final List fileList = (List) tr.getTransferData(flavors[i]);
                    panel.addFiles(fileList, true);
                    // Returns without clearing the flag; the upload task clears it when it is
                    // done.
                    return;
                }
            }
            // no flavor is a file list
            event.rejectDrop();
            panel.applet.setUploading(false);


        }
        catch (Exception e)
        {
            e.printStackTrace();
            event.rejectDrop();
            panel.applet.setUploading(false);
        }

    }
}
