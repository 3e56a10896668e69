/*
 * Cuts the chosen crop out of the tab's original image and hands it, named after the title field
 * plus ".png", to an ImageUploadTask running on a new thread.
 */
package at.activ8.a8dropzone;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

final class SaveImageAction extends AbstractAction
{
    /**
     * Both fields refer to the tab panel, which ImageTabPanel passes for both; owner supplies
     * canvas and title, tab the path to the main window.
     */
    private final ImageTabPanel owner;
    private ImageTabPanel tab;

    public SaveImageAction(ImageTabPanel parent, ImageTabPanel tab, Icon icon)
    {
    	super(null, icon);
        this.owner = parent;
        this.tab = tab;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        try
        {
            // Copies the crop at full resolution by mapping the source rectangle cropRect onto a
            // new RGB image of the same size, so the zoom has no effect on the result.
            BufferedImage croppedImage = new BufferedImage(this.owner.canvas.cropRect.width,
                    this.owner.canvas.cropRect.height,
                    BufferedImage.TYPE_INT_RGB);
            Graphics g = croppedImage.createGraphics();
            g.drawImage(this.owner.canvas.image, 0, 0,
                    this.owner.canvas.cropRect.width,
                    this.owner.canvas.cropRect.height,
                    this.owner.canvas.cropRect.x,
                    this.owner.canvas.cropRect.y,
                    this.owner.canvas.cropRect.x + this.owner.canvas.cropRect.width,
                    this.owner.canvas.cropRect.y + this.owner.canvas.cropRect.height, null);
            DropzonePanel mainWindow = this.tab.imageCenter.mainWindow;
            ImageUploadTask task = new ImageUploadTask(mainWindow, croppedImage,
                    this.owner.titleField.getText() + ".png", this.tab);

            // The upload runs off the event thread, so failures inside it never reach the catch
            // below.
            new Thread(task).start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "The image could not be saved.",
                    "Save image", JOptionPane.ERROR_MESSAGE);
        }
    }
}
