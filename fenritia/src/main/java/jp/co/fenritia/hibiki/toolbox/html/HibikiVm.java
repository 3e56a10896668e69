/*
 * Builds HTML fragments as strings for page templates: account icons and names, column tables of
 * accounts with optional edit buttons, file-type icons and styled operation buttons. accountIcon
 * is the base piece. The name and link methods put its output before the XML-escaped account name,
 * and the list layout methods place one accountNameLink result in each table cell. Icon titles and
 * button labels come from the message tool, and image URLs are resolved together with the
 * User-Agent header of the current request. One FileTool is created on first use and then shared
 * by both file icon methods.
 */
package jp.co.fenritia.hibiki.toolbox.html;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.FileTool;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

public class HibikiVm {

  /**
   * Returns a new instance on each call, so the request fields and the lazily created file tool
   * belong to that instance alone.
   */
  public static HibikiVm getInstance() {
    return new HibikiVm();
  }

  /**
   * メッセージツール
   */
  private final HibikiMessageTool messageTool = new HibikiMessageTool();

  /**
   * Resolves a message key to its localized text through the shared message tool; used for account
   * icon titles and button tooltips.
   */
  private String getText(String key) {
    return messageTool.get(key);
  }
  
  /**
   * アカウントのアイコンを返します。
   * 
   * @param account アカウント
   * @return アイコン
   */
  public String accountIcon(Account account) {

    // Picks the image name, tooltip and CSS class from the account type, then from the status
    // within that type. For example, a user with restricted status gets ico_fc_userfsh with the
    // restrictUser caption. Groups, projects and roles check only for disabled status, and an
    // invalidated account gets one fixed image whatever its status. For any other type the three
    // values stay null.
    String imgSrc = null;
    String imgTitle = null;
    String imgClass = null;

    // 種別 1:ユーザ 2:組織 3:プロジェクト 4:役職 7:無効化 / 状態 8:無効 1:制限
    if (account.getType() == Acct.TYPE_USER) {
      if (account.getStatus() == Acct.STATUS_DISABLED) {
        imgSrc = "ico_fc_userx";
        imgTitle = getText("account.caption.disableUser");
        imgClass = "ImgIcoUser";
      } else if (account.getStatus() == Acct.STATUS_RESTRICTED) {
        imgSrc = "ico_fc_userfsh";
        imgTitle = getText("account.caption.restrictUser");
        imgClass = "ImgIcoUser";
      } else {
        imgSrc = "ico_fc_user";
        imgTitle = getText("account.caption.normalUser");
        imgClass = "ImgIcoUser";
      }
    } else if (account.getType() == Acct.TYPE_GROUP) {
      if (account.getStatus() == Acct.STATUS_DISABLED) {
        imgSrc = "ico_fc_organization_rpl";
        imgTitle = getText("account.caption.disableGroup");
      } else {
        imgSrc = "ico_fc_organization";
        imgTitle = getText("account.caption.group");
      }
      imgClass = "ImgIcoOrganization";
    } else if (account.getType() == Acct.TYPE_PROJECT) {
      if (account.getStatus() == Acct.STATUS_DISABLED) {
        imgSrc = "ico_fc_work_rpl";
        imgTitle = getText("account.caption.disableProject");
      } else {
        imgSrc = "ico_fc_project";
        imgTitle = getText("account.caption.project");
      }
      imgClass = "ImgIcoProject";
    } else if (account.getType() == Acct.TYPE_GRADE) {
      if (account.getStatus() == Acct.STATUS_DISABLED) {
        imgSrc = "ico_fc_executive_rpl";
        imgTitle = getText("account.caption.disableRole");
      } else {
        imgSrc = "ico_fc_executive";
        imgTitle = getText("account.caption.role");
      }
      imgClass = "ImgIcoExecutive";
    } else if (account.getType() == Acct.TYPE_INVALIDATE) {
      imgSrc = "ico_fc_deleted_account";
      imgTitle = getText("account.caption.invalidate");
      imgClass = "ImgIcoExecutive";
    }
    // The request is read on every call; when there is none, a null User-Agent is passed to the
    // image URL lookup.
    HttpServletRequest request = SessionValidator.getRequestContext();
    // The image is aligned absmiddle so that it sits level with the name text that callers append
    // right after it.
    String html = new StringBuilder()
        .append("<img src=\"")
        .append(ImageUtil.imageURL(imgSrc, request != null ? request.getHeader(
            "User-Agent") : null))
        .append("\" title=\"")
        .append(imgTitle)
        .append("\" class=\"")
        .append(imgClass)
        .append("\" align=\"absmiddle\"/>")
        .toString();
    return html;
  }

  /**
   * アカウントアイコン / アカウント名を返します。
   */
  public String accountNameWithoutLink(Account account) {
    // Returns null, not an empty string, for a null account; the name is XML-escaped while the
    // icon markup is kept as built.
    String html = null;
    if (account != null) {
      html = String.format("%s%s", accountIcon(account), StringFormatter.escapeXml(account
          .getName()));
    }
    return html;
  }

  /**
   * アカウントアイコン / アカウント名を返します。
   * <p>
   * 無効化アカウントの場合は空文字を返します。
   */
  public String accountNameWithoutLinkStrict(Account account) {

    // Unlike accountNameWithoutLink, a null or invalidated account yields an empty string instead
    // of null.
    String html = null;
    if (account != null && account.getType() != Acct.TYPE_INVALIDATE) {
      html = String.format("%s%s", accountIcon(account), StringFormatter.escapeXml(account
          .getName()));
    } else {
      html = "";
    }
    return html;
  }

  /** アカウント名をリンク化して返します。 */
  public String accountNameLink(Account account) {
    // With this flag false, the plain span form is chosen only for invalidated accounts; every
    // other account gets a link that calls openAccountInfo with its id and type. A null account
    // yields an empty string.
    boolean nonPopupAccountInfo = false;

    String html = "";
    if (account != null) {
      String icon = accountIcon(account);
      if (nonPopupAccountInfo || account.getType() == Acct.TYPE_INVALIDATE) {
        html = new StringBuilder()
            .append("<span class=\"accountInfo\" id=\"")
            .append(account.getId())
            .append("\">")
            .append(icon)
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</span>")
            .toString();
      } else {
        html = new StringBuilder()
            .append(icon)
            .append("<a href=\"#\" onclick=\"openAccountInfo(")
            .append(account.getId())
            .append(", ")
            .append(account.getType())
            .append("); return false;\">")
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</a>")
            .toString();
      }
    }
    return html;
  }

  /**
   * Same layout as the one-argument form, but the link calls openGenerationalAccountInfo and
   * passes generationId as a third argument, so account 12 in generation 3 gives arguments
   * starting with 12 and ending with 3.
   */
  public String accountNameLink(Account account, int generationId) {
    boolean nonPopupAccountInfo = false;

    String html = "";
    if (account != null) {
      String icon = accountIcon(account);
      if (nonPopupAccountInfo || account.getType() == Acct.TYPE_INVALIDATE) {
        html = new StringBuilder()
            .append("<span class=\"accountInfo\" id=\"")
            .append(account.getId())
            .append("\">")
            .append(icon)
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</span>")
            .toString();
      } else {
        html = new StringBuilder()
            .append(icon)
            .append("<a href=\"#\" onclick=\"openGenerationalAccountInfo(")
            .append(account.getId())
            .append(", ")
            .append(account.getType())
            .append(",")
            .append(generationId)
            .append("); return false;\">")
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</a>")
            .toString();
      }
    }
    return html;
  }

  /**
   * アカウント名をリンク化して返します。
   * accountNameLink メソッドと違い、無効化アカウントの場合は空文字を返します。
   */
  public String accountNameLinkStrict(Account account) {
    // With the flag false, an invalidated account returns an empty string and every other account
    // gets the openAccountInfo link; a null account also yields an empty string. The icon is built
    // before the type is checked.
    boolean nonPopupAccountInfo = false;

    String html = "";
    if (account != null) {
      String icon = accountIcon(account);
      if (nonPopupAccountInfo && account.getType() != Acct.TYPE_INVALIDATE) {
        html = new StringBuilder()
            .append("<span class=\"accountInfo\" id=\"")
            .append(account.getId())
            .append("\">")
            .append(icon)
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</span>")
            .toString();
      } else if (account.getType() == Acct.TYPE_INVALIDATE) {

        html = "";
      } else {
        html = new StringBuilder()
            .append(icon)
            .append("<a href=\"#\" onclick=\"openAccountInfo(")
            .append(account.getId())
            .append(", ")
            .append(account.getType())
            .append("); return false;\">")
            .append(StringFormatter.escapeXml(account.getName()))
            .append("</a>")
            .toString();
      }
    }
    return html;
  }

  /** Account リストのレイアウトを行います。（カラムレイアウト / 編集可能） */
  public String layoutAccountListEdit(AccountList accountList, int columns, String name,
      int type, boolean nowrap) {
    // Integer division gives each cell an equal whole percent, so 3 columns give 33. columns must
    // be positive, because zero throws ArithmeticException here.
    int width = 100 / columns;

    StringBuilder buf = new StringBuilder(1000);
    int endcol = 0;
    buf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" class=\"DataLayout\">");

    // velocityCount and endcol each grow by one per account. A row opens when the count before the
    // cell is a multiple of columns and closes when the count after it is. With 5 accounts in 3
    // columns, rows open before the 1st and 4th cells and close after the 3rd.
    int velocityCount = 0;
    HttpServletRequest request = SessionValidator.getRequestContext();
    String userAgent = request != null ? request.getHeader("User-Agent") : null;
    for (Account account : accountList.getObjectList()) {
      velocityCount++;
      if (endcol % columns == 0) {
        buf.append("<tr>");
      }
      buf.append("<td width='");
      buf.append(width);
      buf.append("%'");
      if (nowrap) {
        buf.append(" nowrap='nowrap'");
      }
      buf.append(">");
      buf.append(accountNameLink(account));
      // type selects the buttons: 0 or less adds none, 1 adds a remove button, and 2 or more adds
      // both remove and set-primary. Each button calls a page function with name and the account
      // id, for example removeAccount('members',12).
      if (type > 0) {
        buf.append(new StringBuilder()
            .append("<a href=\"javascript:removeAccount('")
            .append(name)
            .append("',")
            .append(account.getId())
            .append(")\"><img src=\"")
            .append(ImageUtil.imageURL("aqbtn_pcm_close_s", userAgent))
            .append("\" align=\"absmiddle\" title=\"" + getText("button.delete")
                + "\"/></a>")
            .toString());
      }
      if (type > 1) {
        buf.append(new StringBuilder()
            .append("<a href=\"javascript:setAccountPrimary('")
            .append(name)
            .append("',")
            .append(account.getId())
            .append(")\"><img src=\"")
            .append(ImageUtil.imageURL("aqbtn_pcm_up", userAgent))
            .append("\" align=\"absmiddle\" title=\"" + getText("button.toPrimaryAccount")
                + "\"/></a>")
            .toString());
      }
      buf.append("</td>");
      endcol++;
      if (velocityCount % columns == 0) {
        buf.append("</tr>");
      }
    }

    // Closes a last row that is only partly filled: with 5 accounts in 3 columns, 5 % 3 is 2, so
    // the second row gets its closing tag here. An empty list gives a table with no rows.
    if ((endcol % columns) != 0) {
      buf.append("</tr>");
    }
    buf.append("</table>");
    return buf.toString();
  }

  /** Account リストのレイアウトを行います。 */
  public String layoutAccountListEdit(AccountList accountList, int columns, String name,
      int type) {
    // Defaults nowrap to true.
    return layoutAccountListEdit(accountList, columns, name, type, true);
  }
  
  /** Account リストのレイアウトを行います。（カラムレイアウト） */
  public String layoutAccountList(AccountList accountList, int columns) {
    // Read-only form: with type 0 no buttons are added, so the empty name is never written out.
    return layoutAccountListEdit(accountList, columns, "", 0, true);
  }

  /** Account リストのレイアウトを行います。（カラムレイアウト） */
  public String layoutAccountList(AccountList accountList, int columns, boolean nowrap) {
    return layoutAccountListEdit(accountList, columns, "", 0, nowrap);
  }

  /**
   * Captured once when the instance is built and used by fileIcon, whereas accountIcon and the
   * list layout read the request again on every call.
   */
  private final HttpServletRequest request = SessionValidator.getRequestContext();
  private final String userAgent = request != null ? request.getHeader("User-Agent") : null;

  /**
   * Created on first use by fileIcon or unifiedFileIcon and then reused by both.
   */
  private FileTool fileTool;

  /**
   * ファイルアイコンを返します。
   * 
   * @param extension 拡張子
   * @return アイコン
   */
  public String fileIcon(String extension) {
    // The tool is initialised before its first lookup and kept for later calls.
    if (fileTool == null) {
      fileTool = new FileTool();
      fileTool.init(null);
    }
    // The tooltip key is AttachedDocument.FileType. followed by the type that getIconType returns
    // for the extension.
    return new StringBuilder()
        .append("<img src='")
        .append(ImageUtil.imageURL(fileTool.getIconName(extension), userAgent))
        .append("' class='ImgIcoObject' align='absmiddle' title='")
        .append(messageTool.get("AttachedDocument.FileType." + fileTool.getIconType(extension)))
        .append("' />")
        .toString();
  }

  /**
   * ファイルアイコンを返します。
   * 
   * @param extension 拡張子
   * @return アイコン
   */
  public String unifiedFileIcon(String extension) {
    if (fileTool == null) {
      fileTool = new FileTool();
      fileTool.init(null);
    }

    // Only the nine short icon names listed below get the unified icon at size 18; any other name
    // falls back to the image-based fileIcon. The short name also builds the CSS class, so pdf
    // gives unifiedObjectIcon-pdf.
    switch (fileTool.getShortIconName(extension)) {
    case "csv":
    case "doc":
    case "img":
    case "non":
    case "pdf":
    case "ppt":
    case "txt":
    case "xls":
    case "zip":
      return HtmlTool
          .newHtmlUnifiedIconBuilder("unifiedObjectIcon-" + fileTool.getShortIconName(extension),
              18)
          .style("vertical-align: middle; margin-left: -1px; margin-right: -3px;")
          .alt(messageTool.get("AttachedDocument.FileType." + fileTool.getIconType(extension)))
          .toString();
    default:
      return fileIcon(extension);
    }
  }

  /**
   * 独自デザインの操作ボタン
   * 
   * @param href
   *          URL
   * @param label
   *          表示ラベル
   * @param type
   *          ボタンの種別（0:リンク ,その他:テキストのみ）
   * @return 制御結果[ボタンのタグ]
   */
  public String operationButton(String href, String label, int type) {
    // Type 0 renders a styled link to href; any other type shows the label as plain text padded
    // with non-breaking spaces and ignores href.
    StringBuilder sb = new StringBuilder(100);
    sb.append("<div style='padding:0px 3px;'>");
    sb.append("<span class='BtnList'>");
    if (type == 0) {
      sb.append(new HtmlAnchorElement().setHref(href).setCSSClass("btnLinkList")
          .setLabel(" " + label + " "));
    } else {
      sb.append("&nbsp;");
      sb.append(label);
      sb.append("&nbsp;");
    }

    sb.append("</span>");
    sb.append("</div>");
    return sb.toString();
  }

  /**
   * 独自デザインの操作ボタン（JavaScript対応）
   * 
   * @param onclick
   *          イベント
   * @param label
   *          表示ラベル
   * @return 制御結果[ボタンのタグ]
   */
  public String actionButtonJS(String onclick, String label) {

    // The anchor gets href # and the given onclick code, and unlike operationButton it has no
    // surrounding padded div.
    StringBuilder sb = new StringBuilder(100);
    sb.append("<span class='BtnList'>");
    HtmlAnchorElement hae = new HtmlAnchorElement().setCSSClass("btnLinkList").setHref("#")
        .setLabel(" " + label + " ");
    hae.setOnclick(onclick);
    sb.append(hae.toString());
    sb.append("</span>");
    return sb.toString();
  }

}
