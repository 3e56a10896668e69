/*
 * Small progress window for a file download: a fixed message above a progress bar that also paints
 * a text string. downloadFile in MultipartFormWriter shows it, sets the percent and megabyte text
 * as bytes arrive, and hides it afterwards.
 */
package at.activ8.a8dropzone;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

final class FfmpegDownloadDialog extends JDialog
{
    JProgressBar progressBar;
    
    public FfmpegDownloadDialog()
    {
        this.setTitle("A8Dropzone FFMPEG Downloader");
        this.setSize(400,100);
        this.setLayout(new BorderLayout());
        this.add(new JLabel("downloading FFMPEG, please wait..."), BorderLayout.NORTH);
        this.progressBar = new JProgressBar();
        this.progressBar.setStringPainted(true);
        this.add(this.progressBar, BorderLayout.CENTER);
    }
}
