/*
 * Static helpers for the Excel export that resolve form items and images from a binder's cabinet
 * form. getTitleItem goes from binder to cabinet to form, finds the form's MetaBlock, reads its
 * "titleItem" property as a numeric item id and looks that item up. Any failure on that path is
 * logged and returns null. getItemIdByHandle turns an item handle into its numeric id, or 0. The
 * two image readers load pictures either from repository file storage or from a ".dat" file under
 * the form's base directory.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.excel.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.utils.ImageUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataUtilsクラス。
 */
public class ExcelExportDataUtils {

  private static Log log = LogFactory.getLog(ExcelExportDataUtils.class);

  /**
   * Binder からタイトル項目を取得する。
   * @param binder Binder
   * @return タイトル項目、エラーや存在しない場合はnull
   */
  public static FormItem getTitleItem(Binder binder) {
    // A null binder returns null at once, before the try block.
    if (binder == null) return null;
    try {
      SmartCabinet cabinet = binder.getSmartCabinet();
      if (cabinet == null) return null;
    // Exceptions from the cabinet or form lookup are caught below and logged, so callers get null
    // instead of an exception.
    return getTitleItem(cabinet.getForm());
    } catch (Exception e) {
      log.error("error looking up title item", e);
    }
    return null;
  }

  private static FormItem getTitleItem(SmartForm form) {
    MetaBlock metaBlock = getMetaBlock(form);
    if (metaBlock == null) return null;
    String strTitleItemId = metaBlock.getProperty("titleItem");
    // The id stays 0 when the property is missing or not a number, and only ids above 0 are looked
    // up: "12" finds item 12, while "abc" is logged and gives null.
    int titleItemId = 0;
    if (strTitleItemId != null) {
      try {
        titleItemId = Integer.parseInt(strTitleItemId);
      } catch (NumberFormatException e) {
        log.error("Invalid titleItem format: " + strTitleItemId);
      }
    }
    if (titleItemId > 0) {
      return form.findItem(titleItemId);
    }
    return null;
  }

  private static MetaBlock getMetaBlock(SmartForm form) {
    if (form == null) return null;
    try {
      // Takes the first block in the form's block list that is a MetaBlock. Errors are logged and
      // fall through to the trace message and null.
      FormBlock block = BeanFilter.isInstanceOf(MetaBlock.class).findFirst(form.getBlockList().getList());
      if (block != null) return (MetaBlock) block;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    if (log.isTraceEnabled()) {
      log.trace("MetaBlock is not found on '" + form.getXmlFilename() + "'");
    }
    return null;
  }

  /**
   * SmartDB用の項目ハンドルから項目IDを特定する。
   * @param cabinet SmartCabinet
   * @param handle ハンドル
   * @return 項目ID。存在しない場合は0
   */
  public static int getItemIdByHandle(SmartCabinet cabinet, String handle) {
    // A null, empty or whitespace-only handle returns 0 without touching the cabinet.
    if (StringUtils.isBlank(handle)) return 0;
    FormItem formItem = cabinet.getForm().findItem(handle);
    if (formItem != null) {
      return formItem.getId();
    } else {
      return 0;
    }
  }

  /**
   * ImageDataからBufferedImageを取得する。
   * @param imageData ImageData
   * @return BufferedImage
   * @throws IOException
   */
  public static BufferedImage getBufferedImage(ImageData imageData) throws IOException {
    BufferedImage image = null;
    // 画像読み込み
    String fileId = imageData.getRepositoryFileId();
    // With no repository file id the result stays null. The stream is closed even if decoding
    // throws, and IOException reaches the caller.
    if (fileId != null) {
      try (InputStream input = FileDAO.getInstance().openInputStream(fileId)) {
        image = ImageUtil.getImage(input);
      }
    }
    return image;
  }

  /**
   * 罫線の項目をBufferedImageで取得する。
   * @param cabinet SmartCabinet
   * @param formItem FormItem
   * @param designImageData DesignImageData
   * @return BufferedImage
   * @throws IOException
   */
  private static BufferedImage getDesignImage(SmartCabinet cabinet, FormItem formItem, DesignImageItem.DesignImageData designImageData) throws IOException {
    if (formItem != null && formItem instanceof DesignImageItem) {
      DesignImageItem item = (DesignImageItem) formItem;
      // The image path is the base directory plus "/i", the item id and ".dat", so item 7 reads
      // "<base>/i7.dat". ImageIO returns null when no reader can decode the file.
      String base = cabinet.getForm().getBaseDirectory() + "/i" + item.getId();
      File imgFile = new File(base + ".dat");
      return ImageIO.read(imgFile);
    }
    return null;
  }
}
