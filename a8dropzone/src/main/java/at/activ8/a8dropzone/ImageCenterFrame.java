/*
 * Window holding one tab per image to be cropped and uploaded; addImageTab builds each tab around
 * an image, and the tabs' actions reach back through tabs and mainWindow to close tabs or start
 * uploads.
 */
package at.activ8.a8dropzone;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public final class ImageCenterFrame extends JFrame
{
    protected DropzonePanel mainWindow;
    protected JTabbedPane tabs;
    
    public ImageCenterFrame(DropzonePanel mainWindow)
    {
	super();
        this.mainWindow = mainWindow;
	// A toolkit-wide setting that relays out window contents continuously while the frame is being
	// resized.
	Toolkit.getDefaultToolkit().setDynamicLayout(true);
	this.setTitle("A8Dropzone Image Center");
	this.setSize(new Dimension(600, 400));
        this.setLayout(new BorderLayout());
        
        this.tabs = new JTabbedPane(javax.swing.JTabbedPane.TOP);
        this.add(this.tabs, BorderLayout.CENTER);
    }
    
    
    /**
     * Adds and selects the new tab, then selects the whole suggested name in its title field and
     * focuses it, so typing replaces the name at once.
     */
    protected final ImageTabPanel addImageTab(BufferedImage image, String suggestedFilename)
    {
        ImageTabPanel tab = new ImageTabPanel(this, image, suggestedFilename);
        this.tabs.addTab(suggestedFilename, tab);
        this.tabs.setSelectedIndex(this.tabs.getTabCount() - 1);
        tab.titleField.setSelectionStart(0);
        tab.titleField.setSelectionEnd(suggestedFilename.length());
        tab.titleField.grabFocus();
        
        return tab;
    }
}
