/*
 * Assembles a multipart/form-data body in two buffers. headerBuffer holds every boundary, plain
 * field and file part header up to where file content starts; bodyBuffer holds what follows it, a
 * line break and the closing boundary. The file content is never written here: only its length is
 * kept in pendingLength, so the caller sends header bytes, the file bytes and then body bytes, and
 * size() gives their total. Fields come first, then a single file part, then finish(). Static
 * helpers format megabytes, match extensions, download a file with a progress dialog and show
 * error dialogs.
 */
package at.activ8.a8dropzone;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;

public class MultipartFormWriter {

    /**
     * Everything that precedes the file content.
     */
    public ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
    public DataOutputStream headerStream = new DataOutputStream(headerBuffer);
    /**
     * Length of the file content that belongs between headerBuffer and bodyBuffer; each file call
     * overwrites it, so this layout holds only one file part.
     */
    public int pendingLength;
    
    /** Bytes that follow the file content (line break and closing boundary).
     */
    public ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    public DataOutputStream bodyStream = new DataOutputStream(bodyBuffer);

    /**
     * Charset for field values and file names; other header text goes through writeBytes, which
     * keeps only the low byte of each char.
     */
    private String charset; 
    
    /**
     * Fixed per writer at construction, so every part of one request uses the same separator.
     */
    private String boundary;
    
    /**
     * Bytes as megabytes with two decimals, e.g. 1572864 gives 1.50; DecimalFormat follows the
     * default locale, so the separator may be a comma.
     */
    public static String formatMegabytes(long bytes)
    {
        return new DecimalFormat("0.00").format(bytes / 1024. / 1024.);
    }
    
    /**
     * Case-insensitive match on the suffix including its dot: "Clip.MP4" matches "mp4", "mp4.txt"
     * does not, and an empty array matches nothing.
     */
    public static boolean matchesExtension(File file, String[] extensions)
    {
        String ext;
        String filename = file.getName().toLowerCase();
        
        for (int i = 0; i < extensions.length; i++)
        {
            ext = extensions[i];
            
            if (filename.endsWith("." + ext.toLowerCase()))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Downloads a file and displays a progressBar that gets updated.
     * The download is skipped if the file already exists with the same length.
     * 
     * @param address
     * @param destination
     * @throws IOException
     */
    public static void downloadFile(String address, File destination) throws IOException
    {
        if ( ! destination.exists() && ! destination.getParentFile().exists())
        {
            destination.getParentFile().mkdirs();
        }
        
        OutputStream out = null;
        HttpURLConnection conn = null;
        InputStream in = null;

        int totalBytes    = 0;
        int lastPercent   = 0;
        int currentPercent= 0;
        FfmpegDownloadDialog ffmpegDownloadDialog = null;
        URL url;

        try
        {
            url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            
            // -1 when the server sends no length; then an existing file never matches, the
            // download always runs and progress updates are skipped.
            int contentLength = conn.getContentLength();
            
            // An existing file whose size equals the reported length counts as already downloaded:
            // no dialog appears and nothing is read.
            if ( ! destination.exists() || destination.length() != contentLength)
            {
                ffmpegDownloadDialog = new FfmpegDownloadDialog();
                ffmpegDownloadDialog.setVisible(true);

                in = new BufferedInputStream (conn.getInputStream());
                out = new BufferedOutputStream(new FileOutputStream(destination));

                int ch = 0;

                while ((ch = in.read()) != -1)
                {
                    out.write((byte)ch);
                    totalBytes++;

                    if (contentLength >= 0)
                    {
                        // The 100L makes the product a long so counts past about 21 MB do not
                        // overflow an int; e.g. 2,500,000 of 5,000,000 bytes gives 50.
                        currentPercent = (int) ((totalBytes * 100L) / contentLength);

                        // The bar is updated only when the whole percent changes, about a hundred
                        // times per download instead of once per byte.
                        if (currentPercent != lastPercent)
                        {
                            ffmpegDownloadDialog.progressBar.setValue(currentPercent);
                            ffmpegDownloadDialog.progressBar.setString(formatMegabytes(totalBytes) + " / " + formatMegabytes(contentLength) + "MB");
                            lastPercent = currentPercent;
                        }
                    }
                }

                ffmpegDownloadDialog.setVisible(false);
            }
        }
        finally
        {
            // Hides the dialog even after an exception; the nested finally blocks still close the
            // input and disconnect if closing the output throws.
            if (ffmpegDownloadDialog != null)
            {
                ffmpegDownloadDialog.setVisible(false);
            }

            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }
    }
    
    /**
     * Display a nice message.
     *
     * @param c
     * @param msg
     */
    public static void showError(Component c, String msg)
    {
        // A modal error dialog positioned relative to c.
        JOptionPane.showMessageDialog(c, msg, "a8dropzone: ERROR", JOptionPane.ERROR_MESSAGE);
    }
    
	/** Uses the given charset to encode file names.
	 */
	MultipartFormWriter(String charset)
	{
		this.charset = charset;
        
		// Twenty dashes followed by the current time in hexadecimal.
		boundary = "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}
    
	public String contentType()
	{
		return "multipart/form-data; boundary=" + boundary;
	}

	public void addField(String name, String value)
	throws IOException
	{
		if (value == null) value = "";
		// Each part opens with two dashes and the boundary, then its headers, an empty line and
		// the content.
		headerStream.writeBytes("--");
		headerStream.writeBytes(boundary);
		headerStream.writeBytes("\r\n");
		headerStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
		headerStream.writeBytes("\r\n");
		headerStream.writeBytes("\r\n");
		// Only the value is encoded with charset; the field name goes through writeBytes like the
		// rest of the header.
		headerStream.write(value.getBytes(charset));
		headerStream.writeBytes("\r\n");
	}

	public void addFile(String name, String mimetype, File file)
	throws IOException
	{
		headerStream.writeBytes("--");
		headerStream.writeBytes(boundary);
		headerStream.writeBytes("\r\n");
		headerStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"");
		// The filename sent is the file's full canonical path, not just its name.
		headerStream.write(file.getCanonicalPath().getBytes(charset));
		headerStream.writeBytes("\"");
		headerStream.writeBytes("\r\n");
	
		if (mimetype != null) 
		{
			headerStream.writeBytes("Content-Type: " + mimetype);
			headerStream.writeBytes("\r\n");
		}

		headerStream.writeBytes("\r\n");
		// The content is left to the caller; only its length is recorded, cast to int.
		pendingLength = (int) file.length();
		// The line break after the file content goes into bodyBuffer because it must follow bytes
		// this writer never holds.
		bodyStream.writeBytes("\r\n");
	}

	public void addFileBytes( String name, String mimetype, String filename ,byte[] data)
	throws IOException
	{
		headerStream.writeBytes("--");
		headerStream.writeBytes(boundary);
		headerStream.writeBytes("\r\n");
		headerStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"");
		headerStream.write(filename.getBytes(charset));
		headerStream.writeBytes("\"");
		headerStream.writeBytes("\r\n");
	
		if (mimetype != null) 
		{
			headerStream.writeBytes("Content-Type: " + mimetype);
			headerStream.writeBytes("\r\n");
		}

		headerStream.writeBytes("\r\n");
		// Same layout as addFile, but the length comes from data and the filename is given
		// directly; data itself is not written into either buffer.
		pendingLength = data.length;
		bodyStream.writeBytes("\r\n");
	}
	
	/** Writes the closing boundary.
	 */
	public void finish()
	throws IOException
	{
		// The closing delimiter has two dashes before and after the boundary and lands after the
		// file's trailing line break, so finish must follow the file part.
		bodyStream.writeBytes("--");
		bodyStream.writeBytes(boundary);
		bodyStream.writeBytes("--");
		bodyStream.writeBytes("\r\n");
	}

	/** Get generated byte count.
	 */
	public int size()
	{
		// Total request length, e.g. 180 header bytes, a 1000-byte file and 40 trailing bytes give
		// 1220.
		return headerBuffer.toByteArray().length + pendingLength + bodyBuffer.toByteArray().length;
	}

}
