package at.activ8.a8dropzone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Repaints the drop button when the pointer enters or leaves it. Clicks start nothing: uploads start only
 * from a drop or from the open button.
 */
final class ButtonMouseListener extends MouseAdapter {

    private final DropzonePanel panel;

    public ButtonMouseListener(final DropzonePanel panel) {
        this.panel = panel;
    }

    public final void mouseEntered(final MouseEvent e) {
        panel.button.refresh();
    }

    public final void mouseExited(final MouseEvent e) {
        panel.button.refresh();
    }
}
