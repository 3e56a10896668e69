/*
 * Serves a document's attachment from a cache directory holding "head" and "body" files and asks
 * PDFDocumentConverter for a new one when the cache is stale or absent; it also converts hex color
 * strings to RGB components.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.File;
import java.util.Date;

import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;

import org.apache.commons.lang.StringUtils;

public class PDFDocumentUtil extends LocalCacheFileUtil {

  /**
   * ドキュメントをキャッシュから取得する. (キャッシュが span 秒以内であれば、キャッシュからReturnする.)
   * 
   * @param binder
   * @param document
   * @param cache
   * @param span
   * @return
   * @throws Exception
   */
  public static Attach getFile(Binder binder, Document document,
          File cache, Integer span) throws Exception {
    // A null span becomes zero seconds, so the cache counts as stale unless the body file's
    // timestamp lies in the future.
    if (span == null) {
      span = new Integer(0);
    }
    File head = new File(cache, "head");
    File body = new File(cache, "body");
    if (body.exists()) {
      long lastModified = body.lastModified();
      long now = new Date().getTime();
      // Compares the body's age in milliseconds with the span in seconds: with span 60 and a body
      // written 30 seconds ago, 30000 < 60000, so the cached files are returned.
      if (now - lastModified < span.longValue() * 1000L) {
        return new Attach(head, body);
      }
      return PDFDocumentConverter
              .getSingleton().convertPdfFile(binder, document, head, body);
    }
    return PDFDocumentConverter
            .getSingleton().convertPdfFile(binder, document, head, body);
  }

  // #3030BF

  public static int[] toRGB(String hexColorRGB, String default_color) {

    if (StringUtils.isEmpty(hexColorRGB)) {
      hexColorRGB = default_color;
    }
    char[] rgb = hexColorRGB.toCharArray();

    // Skips the first character and reads three two-digit hex pairs, so "#3030BF" gives 48, 48,
    // 191; input shorter than seven characters throws ArrayIndexOutOfBoundsException.
    int[] rgbInt = new int[3];
    rgbInt[0] = (Character.digit(rgb[1], 16)) * 16
            + Character.digit(rgb[2], 16);
    rgbInt[1] = (Character.digit(rgb[3], 16)) * 16
            + Character.digit(rgb[4], 16);
    rgbInt[2] = (Character.digit(rgb[5], 16)) * 16
            + Character.digit(rgb[6], 16);

    return rgbInt;
  }
}
