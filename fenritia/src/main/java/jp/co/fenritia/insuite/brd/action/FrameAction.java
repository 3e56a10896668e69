/*
 * Routes binder and cabinet screen requests to same-named forwards after loading the binder they
 * refer to. Before any handler runs, dispatchMethod copies every request parameter except key,
 * close and func into request attributes and into an "option" query string, so a screen opened
 * through a parameterized URL can pass those parameters on. Handlers use the private loadBinder,
 * which reads binderId from the TopPageForm and delegates to the inherited three-argument
 * loadBinder with the requesting account. Several handlers also record the binder as recently used
 * for that account through BinderService.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.form.TopPageForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FrameAction extends _BRDDispatchAction {
  @Override
  @SuppressWarnings("unchecked")
  protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
    // パラメータ付きURLとして開く場合に対応
    Set<String> keys = new HashSet<String>();
    // The servlet parameter map holds each name with an array of its values.
    Map<String, String[]> map = request.getParameterMap();
    keys.addAll(map.keySet());
    // These three names are left out of both the attributes and the option string.
    keys.remove("key");
    keys.remove("close");
    keys.remove("func");
    ArrayList<String> optionArray = new ArrayList<String>();
    // Keys come from a HashSet, so the order of pairs in option is not fixed.
    for (String key : keys) {
      Object value = map.get(key); // parameter
      // Each value of a multi-valued parameter becomes its own pair, so tag=a and tag=b add
      // "tag=a" and "tag=b".
      if (value.getClass().isArray()) {
        String[] values = (String[]) value;
        for (String s : values) {
          optionArray.add(key + "=" + s);
        }
      } else {
        // A non-array value is written in its toString form.
        optionArray.add(key + "=" + value);
      }
      // The attribute holds the raw parameter value, an array, not a single string.
      request.setAttribute(key, value);
    }
    // For example, the parameters binderId=5 and func=x give the option "binderId=5". If no
    // parameters remain, option is an empty string.
    String option = StringUtils.join(optionArray.toArray(), "&");
    request.setAttribute("option", option);
    // Attributes are set first, so the handler chosen by method and the page it forwards to can
    // read them.
    return super.dispatchMethod(mapping, form, request, response, method);
  }

  /**
   * The cabinet list and detail screens, along with the copy, notify and form item screens, load
   * the binder only; they do not mark it recently used.
   */
  public ActionForward cabinet_list(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("cabinet_list");
  }

  public ActionForward cabinet_detail(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("cabinet_detail");
  }

  public ActionForward binder_list(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("binder_list");
  }

  public ActionForward form_design(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Only a binder that was found is marked recently used. The account here comes from
    // getRequestAccount, while the other handlers pass getAccount(request).
    Binder binder = loadBinder(argForm, request);
    if (binder != null) {
      BinderService.singleton.markRecentlyUsed(binder.getId(), SessionValidator.getRequestAccount());
    }
    return mapping.findForward("form_design");
  }

  public ActionForward binder_detail(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder binder = loadBinder(argForm, request);
    if (binder != null) {
      BinderService.singleton.markRecentlyUsed(binder.getId(), SessionValidator.getAccount(request));
    }
    return mapping.findForward("binder_detail");
  }

  public ActionForward document_list(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder b = loadBinder(argForm, request);
    // The binder is dereferenced without a null check, so loadBinder must find one for this
    // screen; the same holds for the other document handlers.
    BinderService.singleton.markRecentlyUsed(b.getId(), SessionValidator.getAccount(request));
    return mapping.findForward("document_list");
  }

  /**
   * Unlike the other handlers, the insert screens forward without loading a binder or reading the
   * form.
   */
  public ActionForward binder_insert(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return mapping.findForward("binder_insert");
  }

  public ActionForward cabinet_insert(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return mapping.findForward("cabinet_insert");
  }

  public ActionForward binder_copy(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("binder_copy");
  }

  public ActionForward cabinet_copy(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("cabinet_copy");
  }

  public ActionForward document_detail(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder b = loadBinder(argForm, request);
    BinderService.singleton.markRecentlyUsed(b.getId(), SessionValidator.getAccount(request));
    return mapping.findForward("document_detail");
  }

  public ActionForward document_update(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder b = loadBinder(argForm, request);
    BinderService.singleton.markRecentlyUsed(b.getId(), SessionValidator.getAccount(request));
    return mapping.findForward("document_update");
  }

  public ActionForward document_insert(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder b = loadBinder(argForm, request);
    BinderService.singleton.markRecentlyUsed(b.getId(), SessionValidator.getAccount(request));
    return mapping.findForward("document_insert");
  }

  public ActionForward document_simple(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Binder b = loadBinder(argForm, request);
    BinderService.singleton.markRecentlyUsed(b.getId(), SessionValidator.getAccount(request));
    return mapping.findForward("document_simple");
  }

  public ActionForward notify_send(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("notify_send");
  }

  public ActionForward formitem_list(ActionMapping mapping, ActionForm argForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    loadBinder(argForm, request);
    return mapping.findForward("formitem_list");
  }

  /**
   * Casts the form to TopPageForm, so every handler calling this must be mapped with that form
   * type.
   */
  private Binder loadBinder(ActionForm argForm, HttpServletRequest request) {
    TopPageForm form = (TopPageForm) argForm;
    return loadBinder(form.getBinderId(), SessionValidator.getAccount(request), request);
  }
}
