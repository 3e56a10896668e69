/*
 * Reuses the shared image upload action, supplying a binder-side UploadUtils built from the
 * session and the target string.
 */
package jp.co.fenritia.insuite.brd.action;

import jp.co.fenritia.insuite.brd.service.UploadUtils;
import jp.co.fenritia.insuite.common.session.Session;

public class ImageUploadAction extends jp.co.fenritia.insuite.common.action.ImageUploadAction {

  @Override
  protected UploadUtils getUploadUtils(Session session, String target) {
    return new UploadUtils(session, target);
  }

}
