/*
 * Renders a text as a QR code PNG in the constructor. The bean keeps the text, the size multiplier
 * and the PNG bytes for JAXB field serialization. Encoding, image and output failures are turned
 * into a 400 RestErrorException, so a caller never gets a half-built code.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;

/**
 * A text rendered as a QR code PNG of 100 &times; size pixels square.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class QRCode {
    private String text;
    private int size;
    private byte[] binary;

    public QRCode() {
    }

    public QRCode(String text, int size) throws RestErrorException {
        this.text = text;
        this.size = size;
        try {
            // The requested side is 100 pixels per size unit. Example: size 3 asks for a 300 by
            // 300 matrix.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100 * size, 100 * size);
            // The image takes the matrix's own width and height rather than 100 * size, so the
            // loops below always stay inside both.
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // Each set module is painted opaque black and each unset module opaque white,
                    // which the one-bit binary image type stores directly.
                    image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            this.binary = out.toByteArray();
        } catch (WriterException | IllegalArgumentException | IOException e) {
            // Any of the three failures becomes a client error whose message carries the text and
            // the cause's message.
            throw new RestErrorException(400, "cannot make a QR code of " + text + ": " + e.getMessage());
        }
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    /** The PNG image. */
    public byte[] getBinary() {
        return binary;
    }
}
