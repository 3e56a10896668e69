/*
 * Shows binder license usage on the settings screen, to system administrators only. On each
 * request, the show handler rereads the license file and takes the binder checker from
 * LicenseManager. It then puts the licensed count, the enabled count and how many more binders can
 * be created into a licenseInfo map for the view.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.license.LicenseChecker;
import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class LicenseAction extends HibikiDispatchAction {

  public ActionForward show(ActionMapping mapping, ActionForm _actionForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // The settings panels are set before the administrator check, so the access-denied page also
    // receives them.
    SettingPanelsContainer.setToRequest(request);
    ActionMessages messages = new ActionMessages();
    Account account = SessionValidator.getRequestAccount();
    if (!account.isSystemAdministrator()) {
      messages.add("error",
          new ActionMessage("EditAdministrators.message.accessDenied", "BRD"));
      request.setAttribute("actionMessages", messages);
      request.setAttribute("bundle", "BRD");
      return mapping.findForward("access-denied");
    } else {
      LicenseManager man = LicenseManager.getInstance();
      man.readLicenseFile();
      LicenseChecker checker = man.getLicenseChecker(LicenseManager.CheckFor.BINDER);
      int binderLicenseNum = checker.getLicenseNum();
      int binderNum = checker.getEnableNum();
      // Clamped at zero, so 10 licenses with 12 enabled binders gives 0, not -2.
      int creatableBinderNum = Math.max(binderLicenseNum - binderNum, 0);
      Map<String, Integer> licenseInfo = new HashMap<String, Integer>();
      licenseInfo.put("BinderLicenseNum", binderLicenseNum);
      licenseInfo.put("BinderNum", binderNum);
      licenseInfo.put("CreatableBinderNum", creatableBinderNum);
      request.setAttribute("licenseInfo", licenseInfo);
      request.setAttribute("hasBinderNumLimit", checker.hasLimit());
      // In this branch actionMessages is set only when no further binder can be created, and it
      // then carries the alert.
      if (!checker.canCreate()) {
        messages.add("alert", new ActionMessage("ShowLicenseInfo.message.alert"));
        request.setAttribute("actionMessages", messages);
      }
      return mapping.findForward("show");
    }
  }

  /**
   * Names show, the only handler here, as the default function.
   */
  public String defaultFunctionName() {
    return "show";
  }
}
