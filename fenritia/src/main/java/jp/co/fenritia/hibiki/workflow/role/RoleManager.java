/*
 * Holds, per individual activity type name, the roles offered for assignment, and converts role
 * lists to and from comma-separated text. In that text an integer entry stands for a
 * SingleAccountRole, and any other role is its class name, rebuilt by reflection. Adding and
 * removing entries compares these text forms; the HTML helpers render each role as an icon plus
 * its localized name inside a table.
 */
package jp.co.fenritia.hibiki.workflow.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.smartdb.TargetDocumentRole;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleManager {

    private static final Log log = LogFactory.getLog(RoleManager.class);
    /**
     * Maps each activity type name to its roles in registration order; filled by the constructor
     * and addRole, and held by this instance only.
     */
    private final Map<String, List<Role>> map = new HashMap<String, List<Role>>();

    public RoleManager() {
        // Every activity type gets the start-document, process-definition and executor-related
        // roles; the two document task types also get four more.
        for (String type : WfIndividualActivityUtil.getIndividualActivityNames()) {
            // 開始時の対象文書に関するロールを全アクティビティに登録します。
            addRole(type, new TargetDocumentRole.START_BINDER_ADMIN());
            addRole(type, new TargetDocumentRole.START_REG_ACCOUNT());

            // 業務書類ありアクティビティの場合のみアサイン可能にするロール
            if (WfActivity_DocumentTask.class.getName().equals(type) || WfActivity_DocumentApprovalTask.class.getName().equals(type)) {
                // Matching is by exact class name, so a type whose name differs from both document
                // task classes does not get these four roles.
                addRole(type, new TargetDocumentRole.BINDER_ADMIN());
                addRole(type, new TargetDocumentRole.DOCUMENT_MANAGER());
                addRole(type, new TargetDocumentRole.FORM_DESIGNER());
                addRole(type, new TargetDocumentRole.REG_ACCOUNT());
            }

            // プロセス定義権限ロールを各手順に対してアサイン可能にします。
            addRole(type, new ProcessDefinitionRole.STARTER());
            addRole(type, new ProcessDefinitionRole.VIEWER());
            addRole(type, new ProcessDefinitionRole.ADMIN());
            addRole(type, new ProcessDefinitionRole.INSTANCE_ADMIN());
            addRole(type, new ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER());

            // 作業者・開始者と、その上司・代行のロールを登録します。
            addRole(type, new PreviousTaskExecutor());
            addRole(type, new Superior());
            addRole(type, new SuperiorProxy());
            addRole(type, new ProcessStarter());
            addRole(type, new StarterSuperior());
            addRole(type, new StarterSuperiorProxy());
        }
    }

    /**
     * Creates the group's list on first use; adding the same role twice keeps both entries.
     */
    public void addRole(String group, Role role) {
        List<Role> roles = map.get(group);
        if (roles == null) {
            roles = new ArrayList<Role>();
            map.put(group, roles);
        }
        roles.add(role);
    }

    public List<Role> getRoleList(String group) {
        // Returns the stored list itself, so changes to it change the registry, or null for a
        // group never registered.
        return map.get(group);
    }

    /**
     * Example: " 12 ,,jp.co.fenritia.hibiki.workflow.role.AnyUser" gives a SingleAccountRole for
     * 12 and a new AnyUser; split drops the empty piece and stripToNull drops blank ones.
     */
    public static List<Role> fromString(String data) {
        List<Role> result = new ArrayList<Role>();
        for (String member : StringUtils.split(data, ',')) {
            member = StringUtils.stripToNull(member);
            if (member != null) {
                if (StringUtil.isIntegerString(member)) {
                    result.add(new SingleAccountRole(Integer.valueOf(member)));
                } else {
                    try {
                        // Needs a public no-arg constructor; a class that fails to load or is not
                        // a Role ends in the catch, is logged and is left out, so the result can
                        // be shorter than the text.
                        result.add((Role) Class.forName(member).newInstance());
                    } catch (Exception e) {
                        log.error("failed to create Role instance for '"
                                + member + "'", e);
                    }
                }
            }
        }
        return result;
    }

    public static String toString(Role r) {
        if (r instanceof SingleAccountRole) {
            return r.toString();
        } else {
            // Class name for every other role, matching what fromString loads by reflection.
            return r.getClass().getName();
        }
    }

    public static String toString(List<Role> list) {
        // An empty list gives ""; otherwise entries are joined by commas, and the trailing comma
        // is removed after the loop.
        if (list.isEmpty()) {
            return "";
        }
        StringBuilder st = new StringBuilder();
        for (Role r : list) {
            st.append(toString(r));
            st.append(',');
        }
        st.deleteCharAt(st.length() - 1);
        return st.toString();
    }

    public static String addToString(String roleList, Role role) {
        String r = toString(role);
        if (StringUtils.isBlank(roleList)) {
            return r;
        }
        // The substring test only rules out a match: if r does not occur at all it is appended at
        // once. A hit can be false, such as r being the front of a longer class name, so the list
        // is parsed to confirm.
        if (!roleList.contains(r)) {
            return roleList + "," + r;
        }
        List<Role> roles = fromString(roleList);
        // Compares the text form of each parsed entry, so roles without an equals override match
        // too.
        if (indexOfRole(roles, r) >= 0) {
            return roleList;
        }
        return roleList + "," + r;
    }

    public static String removeFromString(String roleList, Role role) {
        if (StringUtils.isBlank(roleList)) {
            return "";
        }
        String r = toString(role);
        // A list holding just this role with no spaces empties at once.
        if (r.equals(roleList)) {
            return "";
        }
        if (!roleList.contains(r)) {
            return roleList;
        }
        // Removes only the first entry with the same text form. Rebuilding also drops entries that
        // fail to load and strips the spaces around names.
        List<Role> roles = fromString(roleList);
        int index = indexOfRole(roles, r);
        if (index >= 0) {
            roles.remove(index);
        }
        return toString(roles);
    }

    private static int indexOfRole(List<Role> roles, String r) {
        for (int i = 0; i < roles.size(); i++) {
            if (toString(roles.get(i)).equals(r)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean indirectlyContainsAccount(WorkflowContext context,
            List<Role> roles, Account user) {
        if ((user == null) || (roles == null)) {
            return false;
        }
        for (Role r : roles) {
            try {
                // Stops at the first role whose accounts include the user.
                if (r.toAccountList(context).indirectlyContainsAccount(user)) {
                    return true;
                }
            } catch (Exception e) {
                // A failing role is logged and counted as no match, so the remaining roles are
                // still checked.
                log.error("failed to check user "
                        + user
                        + " against role "
                        + toString(r), e);
            }
        }
        return false;
    }

    public String roleIcon(Role role) {
        HttpServletRequest request = SessionValidator.getRequestContext();
        String imgSrc = ImageUtil.imageURL("ico_fc_userfsh", request != null ? request.getHeader("User-Agent") : null);
        String imgTitle = role.getClass().getName();
        String imgClass = "ImgIcoUser";
        String html =
                "<img src=\"" + imgSrc + "\" title=\"" + imgTitle
                        + "\" class=\"" + imgClass + "\" align=\"absmiddle\"/>";
        return html;
    }

    public String roleNameLink(Role role) {
        String html = null;
        if (role != null) {
            String icon = roleIcon(role);
            // The display name is looked up in the Wf messages with the role's class name as key,
            // then XML-escaped before it is joined to the icon.
            String roleName = Workflow.MESSAGE_TOOL.get(role.getClass().getName(), "Wf");
            html = icon + StringFormatter.escapeXml(roleName);
        }
        return html;
    }

    /**
     * ロールのリストをHTMLテーブルを用いてレイアウトします。
     *
     * @param roleList ロールのリスト
     * @param columns カラム数
     * @return レイアウトされたHTMLテーブルを表す文字列
     */
    public String layoutRoleList(List<Role> roleList, int columns) {
        if ((roleList == null) || (roleList.isEmpty())) {
            return "";
        }
        // Each cell gets an equal integer share, e.g. 3 columns give 33 each; columns must be
        // positive, since 0 throws ArithmeticException here.
        int width = 100 / columns;
        StringBuffer buf = new StringBuffer();
        buf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
        int endcol = 0; //処理したロール数
        int velocityCount = 0; //列の位置を示すためのカウンタ
        for (Role role : roleList) {
            velocityCount++;
            // Both counters rise once per role, endcol after the open test and velocityCount
            // before the close test, so a row opens before every columns-th role and closes after
            // it. Example: 5 roles in 2 columns open rows at roles 1, 3 and 5 and close them after
            // 2 and 4.
            if (endcol % columns == 0) {
                buf.append("<tr>");
            }
            buf.append("<td width=\"" + width + "%\" " + "nowrap=\"nowrap\" style=\"border:0;padding:0;\">");
            buf.append(roleNameLink(role));
            buf.append("</td>");
            endcol++;
            // 行が埋まったら閉じタグをつける
            if (velocityCount % columns == 0) {
                buf.append("</tr>");
            }
        }
        //末尾の最後の列だけ閉じタグがない時だけ閉じタグをつける
        if (endcol % columns != 0) {
            buf.append("</tr>");
        }
        buf.append("</table>");
        return buf.toString();
    }
}
