/*
 * Encodes an in-memory image as PNG and posts it, with the configured form fields, as one
 * multipart request on a background thread. An optional ImageTabPanel shows a working icon while
 * sending, then "OK" or "error" on its status label. The counters on the panel's ProgressButton
 * are updated, and the reply goes through DropzonePanel.handleResponse. The button is repainted
 * when the task ends, whether or not it succeeded.
 */
package at.activ8.a8dropzone;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Uploads a single image as PNG in a background thread
 */
final class ImageUploadTask implements Runnable {
    private final DropzonePanel panel;
    private BufferedImage image;
    private String fileName;
    /**
     * May be null, in which case no status label is updated.
     */
    private ImageTabPanel status;

    public ImageUploadTask(final DropzonePanel panel, final BufferedImage image, final String fileName, final ImageTabPanel status) {
        this.panel = panel;
        this.image = image;
        this.fileName = fileName;
        this.status = status;
    }

    /**
     * Converts the image to a PNG and starts the upload
     */
    public final void run() {
        try {
            if (status != null) {
                status.statusLabel.setIcon(panel.workingIcon);
                status.statusLabel.setText("sending...");
            }

            // Only uploadedCount is raised here; handleResponse still lowers pendingCount once the
            // reply has been read.
            panel.button.uploadedCount++;
            panel.button.currentFileName = fileName;

            if (panel.applet.isTrialVersion()) {
                final Graphics2D g = image.createGraphics();
                g.setColor(new Color((int) (199 * Math.random()), 0, (int) (231 * Math.random())));
                final Font font = g.getFont();
                g.setFont(font.deriveFont((float) (font.getSize() << 1)));
                final String text = "uploaded using A8Dropzone";
                g.drawString(text, Math.max((image.getWidth() / 2) - (int) (g.getFontMetrics().getStringBounds(text, g).getWidth()/2), 0), image.getHeight() / 2);
                g.dispose();
            }

            // retrieve image writer
            ImageWriter imageWriter = null;
            // Takes the first PNG writer that ImageIO offers.
            final Iterator iter = ImageIO.getImageWritersByFormatName("png");
            if (iter.hasNext()) {
                imageWriter = (ImageWriter) iter.next();
            }

            // The initial capacity is one byte per pixel, so 800x600 reserves 480000 bytes; the
            // buffer grows if the PNG is larger.
            final ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(image.getHeight() * image.getWidth());

            // prepare output stream
            final ImageOutputStream ios = ImageIO.createImageOutputStream(imageBuffer);
            imageWriter.setOutput(ios);

            // The image stream is closed before the buffer is read, so all encoded bytes have been
            // flushed into it.
            try {
                imageWriter.write(new IIOImage(image, null, null));
            } finally {
                ios.close();
            }
            final byte[] imageData = imageBuffer.toByteArray();
            imageWriter.dispose();

            imageBuffer.close();

            final MultipartFormWriter writer = new MultipartFormWriter(panel.applet.getEncoding());
            for (final Iterator it = panel.applet.getPostParams().keySet().iterator(); it.hasNext();) {
                final String name = (String) it.next();
                final String value = (String) panel.applet.getPostParams().get(name);
                writer.addField(name, value);
            }

            //add the image data as file field
            writer.addFileBytes(panel.applet.getPostFileName(), "image/png", fileName, imageData);
            writer.finish();

            final URL url = new URL(panel.applet.getCodeBase(), panel.applet.getPostUrl());
            final HttpURLConnection urlConnection = (HttpURLConnection) panel.openPostConnection(url);

            //build header fields:
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Content-Type", writer.contentType());
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            // The body length is fixed in advance, so the header, image bytes and footer written
            // below must total writer.size().
            urlConnection.setFixedLengthStreamingMode(writer.size());

            //write all data to the output stream:
            final DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            try {
            out.write(writer.headerBuffer.toByteArray());
            out.write(imageData);
            out.write(writer.bodyBuffer.toByteArray());
            out.flush();
            } finally {
                out.close();
            }

            panel.handleResponse(urlConnection);

            if (status != null) {
                status.statusLabel.setIcon(null);
                status.statusLabel.setText("OK");
            }
        } catch (Exception ex) {
            // After a failure the status label shows "error".
            if (status != null) {
                status.statusLabel.setIcon(null);
                status.statusLabel.setText("error");
            }
            System.err.println("error uploading image");
            // Counted as failed, so the number passed to the completion script excludes this
            // image.
            panel.button.failedCount++;
            ex.printStackTrace();

        } finally {
            // Repaints on success and failure alike, so the button text picks up the new counts.
            panel.button.refresh();
        }
    }
}
