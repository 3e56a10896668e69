/*
 * Provides one shared instance through getSingleton; PDFDocumentUtil.getFile calls convertPdfFile
 * on it to produce an Attach for a document, passing the head and body files inside that
 * document's cache directory.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.File;
import java.util.List;

import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;

public class PDFDocumentConverter {
  private static final PDFDocumentConverter singleton = new PDFDocumentConverter();

  public static PDFDocumentConverter getSingleton() {
    return singleton;
  }

  public Attach join(Binder binder, List<Document> documents,
      File cache, Integer span) {
    // TODO: implement join.
    return new Attach();
  }

  public Attach convertPdfFile(Binder binder, Document document,
      File head, File body) {
    return new Attach();
  }
}
