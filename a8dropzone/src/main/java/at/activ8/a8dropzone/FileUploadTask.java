/*
 * Sends each queued file to the configured URL as its own multipart POST on a background thread
 * and updates the panel's ProgressButton as it goes. run resolves the post URL against the
 * applet's code base, uploads item by item, sets the total progress, and finally clears the
 * applet's uploading flag. uploadFile builds the form with MultipartFormWriter, streams the
 * header, the file bytes and the footer, and hands the reply to DropzonePanel.handleResponse. With
 * directory upload on, a directory is walked recursively instead of being sent.
 */
package at.activ8.a8dropzone;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Uploader-Thread which takes a list of files together with a source folder
 * and sends the files and optionally the folder-structure
 */
final class FileUploadTask implements Runnable {
    private List files;
    private final DropzonePanel panel;
    /**
     * Canonical path of the dropped folder's parent with a trailing separator, or null;
     * A8RelativePath is derived from it.
     */
    private String basePath;


    public FileUploadTask(DropzonePanel panel, List files, String baseDir) {
        this.panel = panel;
        this.files = files;
        this.basePath = baseDir;

    }

    public final void run() {
        // An empty list, for example after a moreThanMax rejection, only clears the busy flag so
        // new drops are accepted.
        if (files.isEmpty()) {
            panel.applet.setUploading(false);
            return;
        }
        try {
            final URL url = new URL(panel.applet.getCodeBase(), panel.applet.getPostUrl());
            int i = 0;
            for (final Iterator iterator = files.iterator(); iterator.hasNext();) {
                final File f = (File) iterator.next();
                //skip files above the trial size limit
                if (!panel.applet.isTrialVersion() || f.length() <= 10*1024) {
                    uploadFile(url, f);
                }

                // Total progress counts top-level items: the 2nd of 4 gives 200/4 = 50. A
                // directory counts as one item however many files it holds.
                panel.button.setTotalProgress((++i * 100) / files.size());
            }

            // Reached only if no exception escaped; the repaint and the flag reset in finally
            // always run.
            panel.button.reset();
        } catch (Exception ex) {
            System.err.println("error uploading files: " + ex.toString());
            ex.printStackTrace();
        } finally {
            panel.button.refresh();
            panel.applet.setUploading(false);
        }
    }


    private void uploadFile(final URL url, final File file) throws IOException {
        // Counted before sending, so with directory upload each directory visited adds to
        // uploadedCount as well as each of its files.
        panel.button.uploadedCount++;
        panel.button.currentFileName = file.getName();
        System.out.println("sending " + file.getCanonicalPath());

        try {

            // upload recursively
            if (!panel.applet.directoryUpload || !file.isDirectory())
            {
                //build form fields:
                final MultipartFormWriter writer = new MultipartFormWriter(panel.applet.getEncoding());
                // Every configured post parameter becomes a form field ahead of the file part.
                for (final Iterator it = panel.applet.getPostParams().keySet().iterator(); it.hasNext();) {
                    final String name = (String) it.next();
                    final String value = (String) panel.applet.getPostParams().get(name);
                    writer.addField(name, value);
                }

                //add the file field
                writer.addFile(panel.applet.getPostFileName(), "application/octet-stream", file);
                writer.finish();

                final HttpURLConnection urlConnection = (HttpURLConnection) panel.openPostConnection(url);

                //build header fields:
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setRequestProperty("Content-Type", writer.contentType());
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                //add a8 specific headers:
                urlConnection.setRequestProperty("A8AbsolutePath",  new String(file.getCanonicalPath().getBytes(panel.applet.getEncoding())));
                if (basePath != null)
                {
                    // Strips the base prefix: /home/u/pics/a.jpg with the base /home/u/ gives
                    // pics/a.jpg. Without a base, only the file name is sent.
                    urlConnection.setRequestProperty("A8RelativePath",  new String(file.getCanonicalPath().substring(basePath.length()).getBytes(panel.applet.getEncoding())));
                }
                else
                {
                    urlConnection.setRequestProperty("A8RelativePath",  new String(file.getName().getBytes(panel.applet.getEncoding())));
                }

                // Fixed-length streaming sends the body without buffering it, so the bytes written
                // below must total exactly writer.size().
                urlConnection.setFixedLengthStreamingMode(writer.size());

                //write all data to the output stream:
                final DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                try {
                //write header
                os.write(writer.headerBuffer.toByteArray());
                //write file
                final InputStream fileStream = new FileInputStream(file);
                try {
                final long size = file.length();
                final byte[] tempBuf = new byte[4096];
                int fileReadBytes;
                long written = 0;
                while ((fileReadBytes = fileStream.read(tempBuf, 0, tempBuf.length)) != -1) {
                    os.write(tempBuf, 0, fileReadBytes);
                    written += fileReadBytes;
                    // Per-file percent: 8192 of 16384 bytes gives 50. An empty file never enters
                    // the loop, so there is no division by zero.
                    panel.button.setFileProgress((int) (written * 100 / size));
                }

                //write footer
                os.write(writer.bodyBuffer.toByteArray());
                os.flush();
                } finally {
                    fileStream.close();
                }
                } finally {
                    os.close();
                }

                panel.handleResponse(urlConnection);
            }
            else
            {
                // listFiles returns null for an unreadable directory; the resulting exception is
                // caught below and counted as a failure.
                final File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    final File listFile = files[i];
                    uploadFile(url, listFile);
                }
            }
        } catch (Exception ex) {
            // Failures are counted and logged but do not stop the remaining files.
            panel.button.failedCount++;
            System.err.println("error uploading image");
            ex.printStackTrace();
        }
    }


}
